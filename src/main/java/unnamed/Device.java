package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The display and the device: which screen is current, showing screens (a ScreenHolder is asked to
 * show itself, a Displayable goes to the Display), the platform name and its options, key lock,
 * minimising, opening URLs, and leaving the application.
 * <p>
 * Device options, bit i for option i, come from the vendor in microedition.platform: 0 Sony
 * Ericsson, 1 Motorola, 2 Nokia, 3 and 4 Nokia S60, 5 Samsung, 6 Siemens, 9 LG.
 */
public final class Device {
    public static final String platformName = property("microedition.platform", "");
    /**
     * Without either property this is null.
     */
    public static final String buildInfo = property("com.sonyericsson.java.platform",
            System.getProperty("com.nokia.mid.impl.nativeversion"));
    /**
     * Index i is option bit i. The nulls keep bits 7 and 8 unset, and "S60" sets bits 3 and 4
     * together.
     */
    private static final String[] vendors = {"SonyEricsson", "Motorola", "Nokia", "S60", "S60", "SAMSUNG",
            "SIE", null, null, "LG"};
    private static int options;
    private static MIDlet midlet;
    private static Display display;
    private static Object current;
    private static int showing;
    private static boolean minimized, keysLocked;

    static {
        String name = platformName.toUpperCase();
        for (int i = 0; i < vendors.length; i++) {
            // Matching is a case-insensitive substring test, so one platform name can set several
            // bits.
            if (null != vendors[i] && -1 != name.indexOf(vendors[i].toUpperCase())) {
                options |= 1 << i;
            }
        }
    }

    /** Reads the platform once; nothing else to set up without a MIDlet. */
    public Device() {
    }

    /** Called by the MIDlet before any screen is shown. */
    public static void init(MIDlet owner) {
        midlet = owner;
        display = Display.getDisplay(owner);
    }

    /** The MIDlet's Display, null before init. */
    static Display getDisplay() {
        return display;
    }

    private static String property(String key, String fallback) {
        String value = System.getProperty(key);
        return null == value ? fallback : value;
    }

    public static boolean isOptionOn(byte option) {
        // Java uses only the low five bits of the shift, so option 32 reads bit 0.
        return 0 != (options & 1 << option);
    }

    /** Screens up to 128 pixels wide. */
    public static boolean isCompact() {
        return ScreenCanvas.getWidth() <= 128;
    }

    /** First number in the platform name, 0 without one. */
    public static int getPlatformVersion() {
        // "X123/4.5" gives 123. Digits are added until the first non-digit after them, and a very
        // long run wraps.
        int value = 0;
        boolean found = false;
        for (int i = 0; i < platformName.length(); i++) {
            char c = platformName.charAt(i);
            if (c >= '0' && c <= '9') {
                value = value * 10 + c - '0';
                found = true;
            } else if (found) {
                break;
            }
        }
        return value;
    }

    /** A JAD/manifest attribute, else a system property, else the fallback. */
    public static String getProperty(String key, String fallback) {
        // Before init only system properties are read.
        String value = null == midlet ? null : midlet.getAppProperty(key);
        return null == value ? property(key, fallback) : value;
    }

    /** An attribute set to anything but "false" or "0". */
    public static boolean isFeatureOn(String key) {
        String value = getProperty(key, null);
        // The comparison is case-sensitive, so "False" counts as on.
        return null != value && !"false".equals(value) && !"0".equals(value);
    }

    /**
     * The current screen: a ScreenHolder or a Displayable shown directly; while the shared canvas is
     * shown, the CanvasScreen drawn on it.
     */
    public static Object getCurrent() {
        return current instanceof CanvasScreen || current == ScreenCanvas.getCanvas()
                ? ScreenCanvas.getActive() : current;
    }

    public static void show(Object screen) {
        if (screen instanceof ScreenHolder) {
            current = screen;
            // showing counts nested holder shows. While it is above 0, a Displayable the holder
            // shows does not replace current. finally keeps the count right if show throws.
            showing++;
            try {
                ((ScreenHolder) screen).show();
            } finally {
                showing--;
            }
        } else if (screen instanceof Displayable) {
            // A holder that shows its Displayable stays the current screen.
            if (0 == showing) {
                current = screen;
            }
            // Showing any Displayable clears the minimized state.
            minimized = false;
            // Before init the screen is recorded but not displayed.
            if (null != display) {
                display.setCurrent((Displayable) screen);
            }
        }
    }

    /** Shows the current screen again. */
    public static void refresh() {
        show(getCurrent());
    }

    /** true sends the application to the background, false brings it back. */
    public static void setMinimized(boolean hide) {
        if (hide) {
            minimized = true;
            if (null != display) {
                // A MIDP Display given null asks to move the application to the background.
                display.setCurrent(null);
            }
        } else if (minimized) {
            // This only acts when the application was minimized, and it shows the remembered
            // screen again.
            refresh();
        }
    }

    /** The application is in the background. */
    public static boolean isMinimized() {
        return minimized;
    }

    public static boolean isKeyLocked() {
        return keysLocked;
    }

    /** Locks the keys: the splash screen shows until '#' is held again. */
    public static void lockKeys() {
        keysLocked = true;
        SplashScreen.INSTANCE.reset();
    }

    public static void unlockKeys() {
        keysLocked = false;
        AppController.refreshView();
    }

    public static void openUrl(String url) throws Exception {
        // Requires init; before it midlet is null.
        midlet.platformRequest(url);
    }

    /** Reconnects the accounts in the current status. */
    public static void reconnect() {
        AppController controller = AppController.getInstance();
        // Nothing happens while the controller's mode is 0.
        if (0 != controller.getMode()) {
            controller.openMain();
        }
    }

    /** Takes every account offline, then ends the application. */
    public static void exit() {
        // Accounts go offline before shutdown. notifyDestroyed comes last and is skipped before
        // init.
        AppController.getInstance().stop();
        AppController.getInstance().shutdown();
        if (null != midlet) {
            midlet.notifyDestroyed();
        }
    }
}
