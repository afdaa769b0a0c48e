package unnamed;

/**
 * Asks a contact's client for a text (ICBM channel 2, an auto-message request): the status text
 * (types 1000..1003 for away, occupied, not available, do not disturb: message types 0xE8..0xEB)
 * or the x-status title and text (type 0x1A). The answer comes back as ICBM 0x0B with the cookie.
 */
public final class ContactMessage extends SequencedMessage {
    final byte[] cookie = new byte[8];
    final IcqContact contact;
    final int kind;

    public ContactMessage(Account account, IcqContact contact, int type) {
        super(4, 6);
        this.contact = contact;
        // Types 1000..1003 become 0xE8..0xEB, so 1002 gives 0xEA. Any other type, such as 0x1A,
        // passes unchanged.
        kind = type >= 1000 ? 0xE8 + type - 1000 : type;
        // Four random 16-bit values fill the 8-byte cookie that pairs the answer with this
        // request.
        ByteCodec.putShort(cookie, 0, ByteCodec.randomInt());
        ByteCodec.putShort(cookie, 2, ByteCodec.randomInt());
        ByteCodec.putShort(cookie, 4, ByteCodec.randomInt());
        ByteCodec.putShort(cookie, 6, ByteCodec.randomInt());
        putBytes(cookie).putShort(2).putUin(contact.getUserId());
        Packet body = new Packet(0);
        body.putShort(0).putBytes(cookie).putBytes(new byte[16]);
        body.putTlv(0x2711, new Packet(0).putByte(kind).putByte(3).putShort(account.presence.getCode()).putShort(1).putText("").getBody());
        putTlv(5, body.getBody());
    }
}
