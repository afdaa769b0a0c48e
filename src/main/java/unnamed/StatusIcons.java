/*
 * Maps a status code to an icon index, a localized name key and a sort rank, using three 15-entry
 * tables indexed by code, so codes outside 0 to 14 throw. A null or empty strip falls back to the
 * strip loaded from /status.png.
 */
package unnamed;

public final class StatusIcons {
    private static final int[] sortOrder = new int[]{13, 1, 7, 0, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 14};
    private static final int[] iconIndex = new int[]{1, 0, 4, 3, 10, 11, 8, 9, 12, 5, 6, 7, 2, 13, 14};
    private static final String[] nameKeys = new String[]{"g5", "h5", "95", "a5", "i5", "k5", "l5", "m5", "j5", "e5", "f5", "b5", "c5", "d5", "M3"};
    private IconStrip icons;
    private static final IconStrip defaultIcons = IconStrip.load("/status.png");

    public StatusIcons(IconStrip source) {
        if (source == null || 0 == source.size()) {
            source = defaultIcons;
        }
        this.icons = source;
    }

    public static String statusName(byte code) {
        return Resources.getString(nameKeys[code]);
    }

    public static String statusNameFor(Presence presence) {
        return statusName(presence == null ? (byte) 0 : presence.getCode());
    }

    public final IconRef iconAt(byte code) {
        return this.icons.get(iconIndex[code]);
    }

    public final IconRef iconFor(Presence presence) {
        return iconAt(presence == null ? (byte) 0 : presence.getCode());
    }

    public final IconRef getPendingAuthIcon() {
        IconRef icon;
        // Uses the code 14 icon, or the code 0 icon when the strip returns null for it.
        if ((icon = this.iconAt((byte) 14)) != null) {
            return icon;
        }
        return this.iconAt((byte) 0);
    }

    public static int orderOf(Presence presence) {
        // DEFAULT is matched by identity. Null or DEFAULT ranks 29, after every table value. Any
        // other code-0 presence ranks 13.
        if (presence == null || Presence.DEFAULT == presence) {
            return 29;
        }
        return sortOrder[presence.getCode()];
    }
}
