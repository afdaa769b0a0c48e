package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Icon variants of the message icons: of() blinks (Blinker), badged() adds a corner mark that
 * tells the session holds messages. Badged icons are shared per base icon.
 */
public final class Icon extends IconRef {
    private static final Vector badges = new Vector();
    private final IconRef base;

    private Icon(IconRef base) {
        // With no base, the mark takes the size of a messages strip cell.
        super(null, 0, 0, base == null ? IconStrip.messages.getCellSize() : base.width,
                base == null ? IconStrip.messages.getCellSize() : base.height);
        this.base = base;
    }

    public static IconRef of(IconRef icon) {
        return Blinker.blinkingIcon(icon);
    }

    /** A null icon gives the mark alone. */
    public static synchronized IconRef badged(IconRef icon) {
        // Lookup is by identity and synchronized, so one base never gets two badges.
        for (int i = 0; i < badges.size(); i++) {
            Icon b = (Icon) badges.elementAt(i);
            if (b.base == icon) {
                return b;
            }
        }
        Icon b = new Icon(icon);
        badges.addElement(b);
        return b;
    }

    public final void draw(Graphics g, int x, int y) {
        // The mark is drawn over the base.
        if (base != null) {
            base.draw(g, x, y);
        }
        // The mark's side is a quarter of the width, at least 3 pixels: a 16-pixel icon gets a
        // 4-pixel square in the bottom-right corner.
        int s = Math.max(3, width / 4);
        g.setColor(Painter.colorOf((byte) 13));
        g.fillRect(x + width - s, y + height - s, s, s);
    }
}
