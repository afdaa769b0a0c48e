package unnamed;

/**
 * Builds the x-status icon of one type: setType sets the type (it replaces, so one holder can
 * be reused) and getIcon returns that icon from the x-status strip, or null for none (-1).
 */
public final class XStatusIcon {
    public static final IconStrip icons = IconStrip.load("/xstatus.png");

    private byte type = -1;

    public final void setType(byte type) {
        this.type = type;
    }

    public final IconRef getIcon() {
        // Types outside the strip, -1 among them, give null.
        return 0 <= type && type < icons.size() ? icons.get(type) : null;
    }
}
