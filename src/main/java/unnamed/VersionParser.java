package unnamed;

/**
 * The version check. parse splits a dotted version into numbers. A VersionParser shows this
 * build's version in a message box whose left key runs check; check opens the form of the options
 * that came with this version (slots 137 and 142), and its CloseListener stores the version. At
 * start check runs when the stored version is older than this build.
 */
public final class VersionParser {
    private final int parts;

    /**
     * parts is how many version parts the box shows, 0 for all.
     */
    VersionParser(int parts) {
        // 0 shows every part.
        this.parts = parts;
    }

    final void show() {
        // The -2 duration marks the box whose left key runs check.
        new StackedMessageBox("o3", Versions.current.describe(parts), -2).goBack();
    }

    public static void check() {
        SettingsScreen settings = new SettingsScreen();
        settings.addCheckbox("G5", 137);
        settings.addCheckbox("C", 142);
        // The CloseListener stores the version when the form closes.
        settings.view.listener = new CloseListener(settings);
        settings.view.goBack();
    }

    /**
     * Always at least three numbers; a part that is not a number counts as 0.
     */
    static int[] parse(String version) {
        String[] items = ByteCodec.split(version, '.');
        // At least three numbers, so "1.3" reads as 1.3.0.
        int[] parts = new int[Math.max(3, items.length)];
        for (int i = 0; i < items.length; ++i) {
            // A part that is not a number counts as 0: "1.x.2" gives 1, 0, 2.
            parts[i] = ByteCodec.parseInt(items[i], 0);
        }
        return parts;
    }
}
