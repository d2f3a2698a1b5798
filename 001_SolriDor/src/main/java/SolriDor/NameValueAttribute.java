/*
 * Attribute holding a flags word, a name and a value, serialized as a 4-byte flags field, 2-byte
 * name and value lengths, then the two encoded strings. encode and decode use that same field
 * order. Each getter calls ensureParsed before reading its field.
 */
package SolriDor;

/**
 * Name value attribute
 *
 */
class NameValueAttribute extends BaseAttribute {

    private int flags;
    private Buffer name = new Buffer();
    private Buffer value = new Buffer();

    public NameValueAttribute() {
        init(20, false);
        flags = 0;
    }

    public int getFlags() {
        ensureParsed();
        return flags;
    }

    public String getName() {
        ensureParsed();
        return name.getValue();
    }

    public String getValue() {
        ensureParsed();
        return value.getValue();
    }

    @Override
    protected void encode(Buffer outputBuffer) throws DecodeException {
        // Each string is encoded into its own buffer first, so its byte length is known before the
        // length header is written.
        Buffer nameBuffer = new Buffer();
        Buffer valueBuffer = new Buffer();

        encodeString(nameBuffer, name.getValue());
        encodeString(valueBuffer, value.getValue());

        encodeInt(outputBuffer, flags, 4);
        encodeInt(outputBuffer, nameBuffer.length(), 2);
        encodeInt(outputBuffer, valueBuffer.length(), 2);

        outputBuffer.append(nameBuffer.getBytes(), nameBuffer.length());
        outputBuffer.append(valueBuffer.getBytes(), valueBuffer.length());
    }

    @Override
    protected void decode() throws DecodeException {

        // Reads the fields in the order encode writes them; the buffers are cleared so a second
        // decode does not append to old text.
        flags = readInt(4);
        int nameLength = readInt(2);
        int valueLength = readInt(2);

        name.clear();
        readString(name, nameLength);
        value.clear();
        readString(value, valueLength);
    }

    @Override
    public String toString() {
        // The base call fills the inherited details buffer, and its return value is not used; the
        // lines added here are appended to that buffer.
        super.toString();
        details.append("\r\n\t\t\tFlags: ");
        details.append(getFlags());

        details.append("\r\n\t\t\tName: ");
        details.append(getName());

        details.append("\r\n\t\t\tValue: ");
        details.append(getValue());
        return details.getValue();
    }


}
