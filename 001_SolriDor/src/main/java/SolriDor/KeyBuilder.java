package SolriDor;

/** Builds a pool key suffix from name and value parts, each set off so no two lists give one key. */
class KeyBuilder {
    private final StringBuilder key = new StringBuilder();

    void add(String part) {
        key.append(';').append(part.length()).append(':').append(part);
    }

    String build() {
        return key.toString();
    }
}
