package SolriDor;

/** Handles the messages of a ProtocolState. */
interface MessageHandler {
}
