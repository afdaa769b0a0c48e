package unnamed;

/**
 * A text message: outgoing to a contact (Contact.sendText), or incoming from a user id, with the
 * speaker's name in group chats.
 */
public final class TextMessage extends ChatMessage {
    private final String text;

    public TextMessage(Account account, Contact to, long time, String text) {
        // to must not be null, because its user id is read here. false marks the message as
        // outgoing.
        super(account, to.getUserId(), null, time, false);
        this.text = text;
    }

    public TextMessage(Account account, String userId, String sender, long time, String text) {
        super(account, userId, sender, time, true);
        this.text = text;
    }

    public TextMessage(Account account, String userId, long time, String text) {
        // An incoming message with no speaker name, as outside group chats.
        this(account, userId, null, time, text);
    }

    public final String getText() {
        return text;
    }
}
