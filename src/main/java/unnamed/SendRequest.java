package unnamed;

/**
 * A text message to a contact (ICBM channel 1): a random cookie, the channel, the user id, TLV 2
 * with the capability fragment and the text fragment (charset 2, UCS-2 big-endian) and TLV 3,
 * which asks the server to confirm delivery.
 */
public final class SendRequest extends SequencedMessage {
    public SendRequest(TextMessage message) {
        super(4, 6);
        byte[] text = toUcs2(message.getBody());
        // Two random ints form the 8-byte cookie.
        putInt(ByteCodec.randomInt());
        putInt(ByteCodec.randomInt());
        putShort(1);
        putUin(message.getUserId());
        Packet fragments = new Packet(0);
        fragments.putInt(0x05010001).putByte(1);
        // 4 + text.length also counts the four bytes of putInt(0x00020000) before the text. "hi"
        // gives 4 + 4 = 8.
        fragments.putShort(0x0101).putShort(4 + text.length).putInt(0x00020000).putBytes(text);
        putTlv(2, fragments.getBody());
        putTlv(3, new byte[0]);
    }

    static byte[] toUcs2(String text) {
        // Two bytes per char, high first; "hi" gives 00 68 00 69. A surrogate pair goes out as two
        // chars.
        byte[] b = new byte[text.length() * 2];
        for (int i = 0; i < text.length(); i++) {
            ByteCodec.putShort(b, 2 * i, text.charAt(i));
        }
        return b;
    }
}
