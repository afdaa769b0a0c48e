package unnamed;

import javax.microedition.lcdui.Image;

public final class Images {
    private Images() {
    }

    /** Loads an image from the application resources, or returns null when it cannot. */
    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
