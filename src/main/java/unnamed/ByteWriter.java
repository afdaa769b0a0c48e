package unnamed;

/**
 * Builds the x-status icon of one type: writeByte sets the type (it replaces, so one writer can
 * be reused) and build returns that icon from the x-status strip, or null for none (-1).
 */
public final class ByteWriter {
    public static final ImageCache icons = ImageCache.load("/xstatus.png");

    private byte type = -1;

    public final void writeByte(byte type) {
        this.type = type;
    }

    public final IconRef build() {
        return 0 <= type && type < icons.size() ? icons.get(type) : null;
    }
}
