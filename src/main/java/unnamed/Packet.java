package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * One FLAP frame: byte 42, the channel, a sequence number that SocketConnection fills in, the body
 * length and the body. All numbers are big-endian; strings are UTF-8.
 */
public class Packet {
    public final int channel;
    /** The body being built; SequencedMessage puts the SNAC header in front of it. */
    protected final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public Packet(int channel) {
        this.channel = channel;
    }

    protected byte[] getBody() {
        return data.toByteArray();
    }

    public final byte[] encode() {
        byte[] body = getBody();
        // Six header bytes: 42, the channel, two sequence bytes left zero here, then the body
        // length. A 10-byte body gives a 16-byte frame with bytes 4 and 5 = 0x00 0x0A.
        byte[] frame = new byte[6 + body.length];
        frame[0] = 42;
        frame[1] = (byte) channel;
        ByteCodec.putShort(frame, 4, body.length);
        System.arraycopy(body, 0, frame, 6, body.length);
        return frame;
    }

    public final Packet putByte(int value) {
        data.write(value);
        return this;
    }

    public final Packet putShort(int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so no masking is needed; 0x1234
        // writes 0x12 then 0x34.
        data.write(value >> 8);
        data.write(value);
        return this;
    }

    public final Packet putInt(int value) {
        putShort(value >> 16);
        return putShort(value);
    }

    public final Packet putBytes(byte[] value) {
        data.write(value, 0, value.length);
        return this;
    }

    /** A user id with a one-byte length in front. */
    public final Packet putUin(String uin) {
        byte[] b = StringUtil.toBytes(uin);
        // Only the low byte of the length is written, so the id must be 0..255 bytes long.
        putByte(b.length);
        return putBytes(b);
    }

    /** A text with a two-byte length in front. */
    public final Packet putText(String text) {
        byte[] b = StringUtil.toBytes(text);
        // The length must fit in 0..65535 bytes.
        putShort(b.length);
        return putBytes(b);
    }

    public final Packet putTlv(int tag, byte[] value) {
        putShort(tag);
        putShort(value.length);
        return putBytes(value);
    }
}
