package unnamed;

/**
 * A notice of an account about a user: 4 authorization granted or denied (granted tells which),
 * 5 authorization requested, 6 authorization given in advance, 8 a service notice. ICQ sends the
 * user's own notices to the contact (AuthorizationNotice) and shows the contact's in the chat.
 */
public final class AccountNotice extends ChatMessage {
    public final int type;
    public final boolean granted;
    private final String text;

    public AccountNotice(Account account, int type, String userId, String text) {
        // Only type 4 answers use granted; every other notice passes false.
        this(account, type, userId, text, false);
    }

    public AccountNotice(Account account, int type, String userId, String text, boolean granted) {
        // The time is the local clock at creation. The text is kept here normalized, not in the
        // base class.
        super(account, userId, null, ByteCodec.currentTime(false), true);
        this.type = type;
        this.text = StringUtil.normalize(text);
        this.granted = granted;
    }

    public final String getText() {
        return text;
    }

    public final boolean isSystem() {
        return true;
    }
}
