package unnamed;

/**
 * A SNAC on channel 2: family, subtype, flags and the request id, which SocketConnection.send sets
 * from its counter; replies carry the same id.
 */
public class SequencedMessage extends Packet {
    public final int family;
    public final int subtype;
    public int requestId;

    public SequencedMessage(int family, int subtype) {
        super(2);
        this.family = family;
        this.subtype = subtype;
    }

    /**
     * The header is built at encode, so requestId must be set before encode is called.
     */
    protected final byte[] getBody() {
        byte[] body = data.toByteArray();
        // A 10-byte header: family, subtype, flags at bytes 4 and 5 left zero, then the id in
        // bytes 6 to 9.
        byte[] snac = new byte[10 + body.length];
        ByteCodec.putShort(snac, 0, family);
        ByteCodec.putShort(snac, 2, subtype);
        // High half first; id 0x00010002 gives 00 01 00 02.
        ByteCodec.putShort(snac, 6, requestId >> 16);
        ByteCodec.putShort(snac, 8, requestId);
        System.arraycopy(body, 0, snac, 10, body.length);
        return snac;
    }
}
