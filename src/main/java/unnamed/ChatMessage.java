package unnamed;

/**
 * One message of a conversation, incoming or outgoing. It belongs to the contact whose user id
 * getUserId gives (the sender of an incoming message, the addressee of an outgoing one).
 */
public abstract class ChatMessage {
    public final Account account;
    /** The user id of the conversation the message belongs to. */
    protected final String userId;
    /** Who wrote it, as shown; null means the contact (incoming) or the account (outgoing). */
    protected final String sender;
    public final long time;
    /**
     * Not final: ChatSession.loadHistory sets it on a stored message after the constructor has
     * run.
     */
    boolean incoming;

    protected ChatMessage(Account account, String userId, String sender, long time, boolean incoming) {
        this.account = account;
        this.userId = userId;
        this.sender = sender;
        this.time = time;
        this.incoming = incoming;
    }

    /** The text shown for the message. */
    public abstract String getText();

    /**
     * By default the body is the shown text; a subclass may override it.
     */
    public String getBody() {
        return getText();
    }

    public final String getUserId() {
        return userId;
    }

    /** The writer's name: the speaker in a group chat, the contact's nick or the own title. */
    public final String getSender() {
        if (null != sender) {
            return sender;
        }
        if (!incoming) {
            return account.getTitle();
        }
        // A contact that is no longer in the account's list falls back to the bare user id.
        Contact contact = account.findContact(userId);
        return null == contact ? userId : contact.getNickname();
    }

    /** A service notice rather than a line of the conversation. */
    public boolean isSystem() {
        return false;
    }

    public final boolean isIncoming() {
        return incoming;
    }
}
