package unnamed;

/** Typing notifications (ICBM 0x14): typing begun (2) while the chat is being typed in, else finished (0). */
public final class TypingNotice {
    public static void send(IcqContact contact, boolean typing) {
        SocketConnection connection = ((IcqAccount) contact.getAccount()).connection;
        // Without a connection nothing is sent.
        if (connection == null) return;
        SequencedMessage message = new SequencedMessage(4, 0x14);
        // Eight zero bytes, then 1, the user id and the state: 2 while typing, 0 when finished.
        message.putInt(0).putInt(0).putShort(1).putUin(contact.getUserId()).putShort(typing ? 2 : 0);
        connection.send(message);
    }
}
