package unnamed;

import java.util.Hashtable;

/**
 * A SNAC received on channel 2, read front to back: the header is parsed, the cursor then stands on
 * the SNAC data.
 */
public final class DataMessage extends SequencedMessage {
    private final byte[] body;
    /**
     * The SNAC header takes 10 bytes: family at 0, subtype at 2, request id at 6. Bytes 4 and 5
     * are not read.
     */
    private int offset = 10;

    private DataMessage(byte[] body) {
        super(ByteCodec.readUnsignedShort(body, 0), ByteCodec.readUnsignedShort(body, 2));
        this.body = body;
        requestId = (int) ByteCodec.readInt(body, 6);
    }

    /** Null when the body is too short for a SNAC header. */
    public static DataMessage parse(byte[] body) {
        // Ten bytes are the least that the header reads in the constructor need.
        return body.length < 10 ? null : new DataMessage(body);
    }

    /** Puts the cursor back on the SNAC data, for the next reader. */
    public final DataMessage rewind() {
        offset = 10;
        return this;
    }

    public final boolean is(int family, int subtype) {
        return this.family == family && this.subtype == subtype;
    }

    public final boolean hasMore() {
        return offset < body.length;
    }

    /**
     * There is no bounds check: reading past the body throws ArrayIndexOutOfBoundsException.
     */
    public final int readByte() {
        return body[offset++] & 0xFF;
    }

    public final int readShort() {
        // The cursor moves first, so the value is read from the two bytes it just passed.
        offset += 2;
        return ByteCodec.readUnsignedShort(body, offset - 2);
    }

    public final int readInt() {
        offset += 4;
        return (int) ByteCodec.readInt(body, offset - 4);
    }

    public final byte[] readBytes(int length) {
        byte[] value = new byte[length];
        System.arraycopy(body, offset, value, 0, length);
        offset += length;
        return value;
    }

    /** A string with a one-byte length (user ids). */
    public final String readUin() {
        int length = readByte();
        offset += length;
        return StringUtil.fromBytes(body, offset - length, length);
    }

    /** A string with a two-byte length. */
    public final String readText() {
        int length = readShort();
        offset += length;
        return StringUtil.fromBytes(body, offset - length, length);
    }

    /** Up to count TLVs (-1: to the end), keyed by their tag. */
    public final Hashtable readTlvs(int count) {
        return readTlvs(count, body.length);
    }

    /** A two-byte length, then that many bytes of TLVs. */
    public final Hashtable readTlvBlock() {
        // end is an absolute offset. The cursor is set to it even when the TLV loop stops early.
        int end = readShort() + offset;
        Hashtable tlvs = readTlvs(-1, end);
        offset = end;
        return tlvs;
    }

    private Hashtable readTlvs(int count, int end) {
        Hashtable tlvs = new Hashtable();
        // A count of -1 never reaches 0, so it reads to end. A count of 0 reads nothing.
        for (; count != 0 && offset < end; count--) {
            byte[] value = ByteCodec.getTlvValue(body, offset);
            // A null value ends the list and leaves the cursor on that TLV.
            if (value == null) break;
            // When tags repeat, the later value replaces the earlier one.
            tlvs.put(new Integer(ByteCodec.readUnsignedShort(body, offset)), value);
            // The tag and length take 4 bytes ahead of the value.
            offset += 4 + value.length;
        }
        return tlvs;
    }
}
