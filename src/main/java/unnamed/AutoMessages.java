package unnamed;

/**
 * Auto-messages between clients: asks a contact for its x-status text, and answers the requests
 * of others with this account's status text or x-status (ICBM 0x0B, reason 3).
 */
public final class AutoMessages {
    public static void requestXStatus(IcqContact contact) {
        IcqAccount account = (IcqAccount) contact.getAccount();
        account.submit(new AutoMessageRequest(new ContactMessage(account, contact, 0x1A)));
    }

    /** Answers the request in an incoming ICBM on channel 2, whose cursor stands after the user block. */
    static void answer(IcqAccount account, byte[] cookie, String uin, DataMessage request) {
        byte[] rendezvous = (byte[]) request.readTlvs(-1).get(new Integer(5));
        // Byte 30 of TLV 5 holds the requested kind; shorter blocks are ignored.
        if (rendezvous == null || rendezvous.length < 31) return;
        int kind = rendezvous[30] & 0xFF;
        AccountInfo info = account.info;
        // Kind 0x1A asks for the x-status as "title\ntext". Any other kind gets the status text.
        String text = kind == 0x1A ? StringUtil.normalize(info.xStatusTitle) + '\n' + StringUtil.normalize(info.xStatusText) : info.statusText;
        SequencedMessage reply = new SequencedMessage(4, 0x0B);
        // The request's cookie is echoed so the asker's AutoMessageRequest can match the reply.
        reply.putBytes(cookie).putShort(2).putUin(uin).putShort(3);
        // AutoMessageRequest.accept reads this layout back, so the two must change together.
        reply.putByte(kind).putByte(3).putShort(account.presence.getCode()).putShort(1).putText(StringUtil.normalize(text));
        account.send(reply);
    }
}
