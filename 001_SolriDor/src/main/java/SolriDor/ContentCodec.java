package SolriDor;

/** Encodes and decodes the content of a ProtocolState. */
interface ContentCodec {
}
