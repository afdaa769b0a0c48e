package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Strip of square icons in one PNG: the cell side is the image height, so a 60x12 image holds 5
 * icons. A missing image gives an empty strip.
 */
public final class IconStrip {
    /** Message icons: 0 message of type 4, 1 of type 2, 2 typing, 3 of type 1. */
    public static final IconStrip messages = load("/messages.png");

    private final IconRef[] cells;
    private final int cellSize;

    private IconStrip(Image image) {
        // A null image gives size 0 and no cells, which also keeps the division below from
        // dividing by zero.
        cellSize = image == null ? 0 : image.getHeight();
        // Leftover width is ignored, so a 65x12 image still holds 5 cells.
        cells = new IconRef[cellSize == 0 ? 0 : image.getWidth() / cellSize];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new IconRef(image, i * cellSize, 0, cellSize, cellSize);
        }
    }

    public static IconStrip load(String path) {
        return new IconStrip(Images.load(path));
    }

    public final int size() {
        return cells.length;
    }

    /** Out-of-range indexes, -1 included, give null. */
    public final IconRef get(int index) {
        return index >= 0 && index < cells.length ? cells[index] : null;
    }

    public final int getCellSize() {
        return cellSize;
    }
}
