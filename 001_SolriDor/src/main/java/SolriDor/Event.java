package SolriDor;

/** One parse event of a BaseStatement: the record read from a resource, or null when its load is finished. */
class Event {
    final String resource;
    final String record;

    Event(String resource, String record) {
        this.resource = resource;
        this.record = record;
    }
}
