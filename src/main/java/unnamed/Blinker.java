/*
 * Drives a shared blink clock. A background thread started by start() waits 2 s, then every 500 ms
 * flips the static blinkPhase. Only when at least one registered BlinkingIcon is marked dirty does
 * it clear every dirty flag and ask the current CanvasScreen to repaint. blinkingIcon keeps one
 * wrapper per target in the shared vector, so repeated calls for the same target return the same
 * entry.
 */
package unnamed;

import java.util.Vector;

public final class Blinker implements Runnable {

    public static final Blinker INSTANCE = new Blinker();

    static boolean blinkPhase = true;
    private Vector icons;

    private Blinker() {
        this.icons = new Vector();
    }

    public final void start() {
        new Thread(this).start();
    }

    /**
     * Targets are compared by identity, so an equal but distinct IconRef gets its own wrapper;
     * null yields null and registers nothing.
     */
    public static final IconRef blinkingIcon(IconRef target) {
        BlinkingIcon entry;
        if (target == null)
            return null;

        Vector icons = INSTANCE.icons;
        int i = 0;
        while (i < icons.size()) {
            entry = (BlinkingIcon) icons.elementAt(i);
            if (entry.target == target) {
                return entry;
            }
            ++i;
        }

        entry = new BlinkingIcon(target);
        INSTANCE.icons.addElement(entry);
        return entry;
    }

    public final void run() {
        try {
            Thread.sleep(2000L);
        } catch (Exception ignore) {
        }

        try {
            while (true) {
                try {
                    Thread.sleep(500L);
                } catch (Exception ignore) {
                }

                blinkPhase = !blinkPhase;
                boolean needsRepaint = false;
                int i = 0;
                while (i < this.icons.size()) {
                    if (((BlinkingIcon) this.icons.elementAt(i)).dirty) {
                        needsRepaint = true;
                        break;
                    }
                    ++i;
                }

                if (!needsRepaint) {
                    continue;
                }

                // Flags are cleared only once a repaint is decided, so a single repaint covers all
                // dirty icons.
                i = 0;
                while (i < this.icons.size()) {
                    ((BlinkingIcon) this.icons.elementAt(i)).dirty = false;
                    ++i;
                }

                Object displayable;
                if ((displayable = Device.getCurrent()) instanceof CanvasScreen) {
                    ((CanvasScreen) displayable).requestRepaint();
                }
            }
        } catch (Exception ignore) {
            // Any exception ends the thread with the phase left at true.
            blinkPhase = true;
        }
    }
}
