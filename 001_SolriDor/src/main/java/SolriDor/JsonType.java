package SolriDor;

/** How JsonWriter.add writes a value: a JSON string, the text as it is, or a boolean. */
public enum JsonType {
    STRING, STRING_RAW, BOOLEAN
}
