package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Blinking wrapper of an icon, handed out by Blinker.blinkingIcon. Drawing marks it dirty, which tells
 * the blink thread that a repaint is needed; the target shows only in the visible blink phase.
 */
public final class BlinkingIcon extends IconRef {
    public final IconRef target;
    public boolean dirty;

    public BlinkingIcon(IconRef target) {
        // The wrapper has no image of its own. It takes the target's size so layout is unchanged.
        super(null, 0, 0, target.width, target.height);
        this.target = target;
    }

    public final void draw(Graphics g, int x, int y) {
        // The icon is marked before the phase check, so a hidden phase still counts as drawn and
        // the blinking goes on.
        dirty = true;
        if (Blinker.blinkPhase) {
            target.draw(g, x, y);
        }
    }
}
