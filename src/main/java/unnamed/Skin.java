package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The look of every canvas screen: the colour palette (indexes 0..49) and the optional title,
 * top and background images; without an image Painter draws gradients instead.
 */
public final class Skin {
    /**
     * All three are loaded once, when the class loads.
     */
    public static final Image titleImage = Images.load("/title.png");
    public static final Image topImage = Images.load("/top.png");
    public static final Image backgroundImage = Images.load("/background.png");
    /** A filled selection band under the items instead of only an outline. */
    public static boolean highContrast = false;
    public static boolean roundedCorners = true;

    private Skin() {
    }

    /**
     * 0 list, 1 text, 2/3 header, 4 links, 8-11 contacts (online, chatting, offline, pending), 12
     * scroll bar, 13 selection, 14 fallback, 15-22 splash, 29-31 filter badge, 35-38 message box,
     * 39 groups, 41 selection fill, 42 details, 43/44 accounts, 45-49 forms.
     */
    public static int[] palette() {
        // A new array on each call, so a caller may change its copy without touching anyone
        // else's. There are 50 entries, 0..49.
        return new int[] {
            0xFFFFFF, 0x000000, 0x3A6EA5, 0xFFFFFF, 0x0033CC, 0x000000, 0x000000, 0x000000,
            0x000000, 0x0033CC, 0x808080, 0xA00000, 0xC8D4E0, 0x1E4D8C, 0xFFFFFF, 0xFFFFFF,
            0x1E4D8C, 0x000000, 0x404040, 0x1E4D8C, 0xFFFFFF, 0xFFFFE8, 0x000000, 0x000000,
            0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0xFFFFE8, 0x808080, 0x000000,
            0x000000, 0x000000, 0x000000, 0x808080, 0x1E4D8C, 0xEEF3FA, 0x000000, 0x1E4D8C,
            0x000000, 0xC8DCF0, 0x606060, 0x000000, 0xD8E6F4, 0x000000, 0xFFFFFF, 0x1E4D8C,
            0x808080, 0xD0D0D0
        };
    }
}
