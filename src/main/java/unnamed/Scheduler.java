package unnamed;

import java.util.Vector;

public final class Scheduler implements Runnable {

    public static final Scheduler INSTANCE = new Scheduler();

    static boolean blinkPhase = true;
    private Vector handlers;

    private Scheduler() {
        this.handlers = new Vector();
    }

    public final void start() {
        new Thread(this).start();
    }

    public static final IconRef getEntry(IconRef target) {
        BlinkingIcon entry;
        if (target == null)
            return null;

        Vector handlers = INSTANCE.handlers;
        int i = 0;
        while (i < handlers.size()) {
            entry = (BlinkingIcon) handlers.elementAt(i);
            if (entry.target == target) {
                return entry;
            }
            ++i;
        }

        entry = new BlinkingIcon(target);
        INSTANCE.handlers.addElement(entry);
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
                while (i < this.handlers.size()) {
                    if (((BlinkingIcon) this.handlers.elementAt(i)).dirty) {
                        needsRepaint = true;
                        break;
                    }
                    ++i;
                }

                if (!needsRepaint) {
                    continue;
                }

                i = 0;
                while (i < this.handlers.size()) {
                    ((BlinkingIcon) this.handlers.elementAt(i)).dirty = false;
                    ++i;
                }

                Object displayable;
                if ((displayable = Notifier.getCurrent()) instanceof CanvasScreen) {
                    ((CanvasScreen) displayable).requestRepaint();
                }
            }
        } catch (Exception ignore) {
            blinkPhase = true;
        }
    }
}
