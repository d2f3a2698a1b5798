package SolriDor;

import belvomex.RSBException;

/**
 * One frame of ElementNode's state stack. What is written to a buffered frame is held back until
 * commit or flush; an unbuffered frame takes it at once. toString gives the frame's value.
 */
class StateFrame {

    private final boolean buffered;
    private final StringBuilder pending = new StringBuilder();
    private final StringBuilder value = new StringBuilder();

    StateFrame(String name, boolean buffered) {
        this.buffered = buffered;
    }

    void record(String text) throws RSBException {
        (buffered ? pending : value).append(text);
    }

    void addValue(String text) throws RSBException {
        record(text);
    }

    void addPair(String key, String val) throws RSBException {
        record(key + "=" + val);
    }

    void commit() throws RSBException {
        value.append(pending);
        pending.setLength(0);
    }

    void flush() throws RSBException {
        commit();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
