package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handle of one icon: a width x height cell of an image, drawn with its top-left corner at the
 * given point. Subclasses that draw something else pass a null image.
 */
public class IconRef {
    public int width, height;
    private final Image image;
    private final int left, top;

    public IconRef(Image image, int left, int top, int width, int height) {
        this.image = image;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void draw(Graphics g, int x, int y) {
        if (image != null) {
            // Only the width x height cell at left, top is drawn, untransformed.
            g.drawRegion(image, left, top, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
