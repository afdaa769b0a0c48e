package unnamed;

/**
 * A contact's x-status: its type from the capabilities (icon from the x-status strip), and the
 * title and text that the contact's client sends on request. EMPTY (no x-status) is shared and
 * never changes.
 */
public final class XStatus {
    public static final XStatus EMPTY = new XStatus(-1);

    private final int type;
    private String title;
    private String text;

    private XStatus(int type) {
        this.type = type;
    }

    /** The x-status for these capabilities: the same one while the type stays. */
    public static XStatus withPayload(XStatus current, byte[] caps) {
        int at = IcqCapability.xStatusPrefix.find(caps);
        // The type is the byte 15 past the start of the matched capability, from 0 to 255. It is
        // -1 when there is no match.
        int type = at < 0 ? -1 : caps[at + 15] & 0xFF;
        // Returning the same object keeps the title and text already received.
        if (type == current.type) return current;
        return type < 0 ? EMPTY : new XStatus(type);
    }

    public final IconRef getIcon() {
        return type < 0 ? null : XStatusIcon.icons.get(type);
    }

    public final String getTitle() {
        return title;
    }

    public final String getSubtitle() {
        return text;
    }

    public final void setTitle(String title) {
        // EMPTY is shared, so it never takes a title or a text.
        if (this != EMPTY) this.title = title;
    }

    public final void setText(String text) {
        if (this != EMPTY) this.text = text;
    }
}
