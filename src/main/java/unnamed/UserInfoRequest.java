package unnamed;

import java.util.Hashtable;

/**
 * The user info of a contact (SNAC 2/5, answered by 2/6): made from the contact, it waits for the
 * reply and shows it in its info's view; the info's dispatch then asks for it
 * (IcqAccount.onMessage sends one made from the info).
 */
public final class UserInfoRequest extends PendingRequest {
    public final ContactInfo info;
    /**
     * Set for an instance built from an info: it sends the request and accepts no replies. An
     * instance built from a contact sends nothing and waits for the reply.
     */
    private final boolean asks;

    public UserInfoRequest(IcqContact contact) {
        info = new ContactInfo(contact.getAccount());
        info.title = contact.getNickname();
        info.userId = contact.getUserId();
        asks = false;
    }

    public UserInfoRequest(ContactInfo info) {
        this.info = info;
        asks = true;
    }

    protected final SequencedMessage build() {
        // With asks the request is complete as soon as it is sent. Otherwise build() returns null
        // and complete stays false until accept() takes the reply.
        complete = asks;
        return asks ? request(info.userId) : null;
    }

    protected final boolean accept(DataMessage reply) {
        // readUin consumes the user id, so fill() starts right after it.
        if (asks || !reply.is(2, 6) || !info.userId.equals(reply.readUin())) return false;
        complete = true;
        fill(info, reply);
        info.show();
        return true;
    }

    /** The user info request for a user id: type 1 (general info). */
    static SequencedMessage request(String uin) {
        SequencedMessage request = new SequencedMessage(2, 5);
        // Type 1 asks for the general info.
        request.putShort(1).putUin(uin);
        return request;
    }

    /** The reply after its user id: the warning level, the user TLVs, then TLV 2, the nickname. */
    static void fill(ContactInfo info, DataMessage reply) {
        // Skips the warning level, then reads the count of user TLVs and drops those TLVs. The
        // rest are read to the end (-1).
        reply.readShort();
        reply.readTlvs(reply.readShort());
        Hashtable tlvs = reply.readTlvs(-1);
        byte[] nick = (byte[]) tlvs.get(new Integer(2));
        // The nickname already held is kept when TLV 2 is absent.
        if (nick != null) info.nickname = StringUtil.fromBytes(nick, 0, nick.length);
    }
}
