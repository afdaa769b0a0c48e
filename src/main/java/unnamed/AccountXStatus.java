package unnamed;

/**
 * The own x-status of an account (type, title and text, kept in its AccountInfo x-status fields),
 * as the protocol publishes it and the account row shows its icon.
 */
public final class AccountXStatus {
    private final XStatusIcon icon = new XStatusIcon();
    /**
     * -1 means no x-status has been set.
     */
    private byte type = -1;
    private String title;
    private String text;

    public final void setType(byte type) {
        this.type = type;
        // setType is the only way to change the type, so the icon always follows it.
        icon.setType(type);
    }

    public final void setText(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public final byte getType() {
        return type;
    }

    public final String getTitle() {
        // The title is normalized on each read; the stored value stays as set.
        return StringUtil.normalize(title);
    }

    /** The x-status icon, or null without one. */
    public final IconRef getIcon() {
        return icon.getIcon();
    }
}
