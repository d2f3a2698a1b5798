package SolriDor;

/** Receives the parse events a DocumentLoader forwards. */
interface EventHandler {
    void handleEvent(Event e);
}
