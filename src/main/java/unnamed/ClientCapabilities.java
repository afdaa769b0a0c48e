package unnamed;

/**
 * What a contact's client announced in its capabilities: flag 1 answers x-status text requests,
 * 4 sends and takes typing notifications; getPlatform gives the client's platform.
 */
public final class ClientCapabilities {
    public static final ClientCapabilities DEFAULT = new ClientCapabilities(null);
    private static final IconStrip icons = IconStrip.load("/clients.png");

    private int flags;
    private String platform;

    public ClientCapabilities(byte[] caps) {
        if (IcqCapability.xtraz.foundIn(caps)) flags |= 1;
        if (IcqCapability.typing.foundIn(caps)) flags |= 4;
        int at = IcqCapability.platformPrefix.find(caps);
        if (at >= 0) {
            // The platform text starts 4 bytes after the prefix and runs to a zero byte or at most
            // 12 bytes. With the prefix at 10, it is read from 14 and stops before 26.
            int end = at + 4;
            while (end < at + 16 && caps[end] != 0) end++;
            platform = StringUtil.fromBytes(caps, at + 4, end - at - 4);
        }
    }

    /** Forgets the announcement; DEFAULT has none to forget. */
    public final void reset() {
        flags = 0;
        platform = null;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final String getPlatform() {
        return platform;
    }

    public final IconRef getIcon() {
        // Every announced platform shows the strip's first icon; without a platform there is no
        // icon.
        return platform == null ? null : icons.get(0);
    }
}
