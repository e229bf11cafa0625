package protocol;

/** One TLV attribute: on the wire its type code, its total length (value + 2) and the value. */
public final class Attribute {
    public final AttributeType type;
    public final byte[] value;

    public Attribute(AttributeType type, byte[] value) {
        this.type = type;
        this.value = value;
    }
}
