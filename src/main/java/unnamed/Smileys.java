package unnamed;

/**
 * Smiley grid for the message editor: the icons of /smiles.png in the order of codes, each
 * inserted as its text code.
 */
public final class Smileys {
    private static final IconStrip smileys = IconStrip.load("/smiles.png");
    /**
     * Code i is the text of icon i in the strip, so an icon added to the image needs a code at the
     * same place.
     */
    private static final String[] codes = {":-)", ";-)", ":-(", ":-D", ":-P", ":-O", ":-*", "8-)",
            ":'(", ":-/", ":-|", ">:-("};

    private Smileys() {
    }

    public static boolean isAvailable() {
        // With an empty strip there is no grid to offer.
        return smileys.size() > 0;
    }

    public static void open(TextBox box) {
        GridPicker picker = new GridPicker(smileys, codes, codes);
        // The text box gets the chosen smiley through onPicked.
        picker.pickerListener = box;
        picker.goBack();
    }
}
