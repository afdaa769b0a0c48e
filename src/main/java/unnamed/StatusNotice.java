package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Ticker;

/**
 * The one status notice: text shown over a screen for delay steps of 20 ms. On a canvas screen it
 * is a box position pixels from the top; on a TextBox it is the editor's ticker.
 */
public final class StatusNotice implements Runnable {
    /**
     * The single notice shared by every screen. Its thread starts on demand and stops on its own.
     */
    public static final StatusNotice instance = new StatusNotice();
    public Object screen;
    public String text;
    public int position;
    public int delay;
    private Thread thread;
    private int idle;

    private StatusNotice() {
    }

    public static void show(ScreenHolder holder, String text) {
        if (holder instanceof TextBox) {
            ((TextBox) holder).textBox.setTicker(new Ticker(text));
        } else if (holder instanceof CanvasScreen) {
            ((CanvasScreen) holder).requestRepaint();
        }
        // The lock is the one run() holds when it sets thread to null. So a show() that races the
        // thread's exit starts a new thread instead of relying on one that is ending.
        synchronized (instance) {
            // Resetting idle keeps a running thread alive for another full second.
            instance.idle = 0;
            if (null == instance.thread) {
                instance.thread = new Thread(instance);
                instance.thread.start();
            }
        }
    }

    /** Removes the notice from the screen, leaving ticker (null for none) on an editor. */
    public static void clear(Object screen, String ticker) {
        // The field is cleared only if the notice belongs to this screen. The screen is repainted,
        // or its ticker replaced, in either case.
        if (instance.screen == screen) {
            instance.screen = null;
        }
        if (screen instanceof TextBox) {
            ((TextBox) screen).textBox.setTicker(null == ticker ? null : new Ticker(ticker));
        } else if (screen instanceof CanvasScreen) {
            ((CanvasScreen) screen).requestRepaint();
        }
    }

    /** Counts the delay down; the thread ends after a second without a notice. */
    public final void run() {
        while (true) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            Object shown;
            synchronized (this) {
                // Idle time counts only while no screen holds a notice. 50 steps of 20 ms make the
                // one second after which the thread ends.
                if (null == (shown = screen) && ++idle >= 50) {
                    thread = null;
                    return;
                }
            }
            // delay is counted down outside the lock. When it reaches 0 the notice is removed from
            // the screen it was on.
            if (null != shown && --delay <= 0) {
                clear(shown, null);
            }
        }
    }

    static void paint(Painter p, CanvasScreen screen) {
        String s = instance.text;
        // The notice is drawn only on the screen that holds it.
        if (null == screen || instance.screen != screen || null == s) {
            return;
        }
        Font font = Painter.getFonts(8)[0];
        // Width is the text plus 3 px on each side, capped at the canvas width less 8. For
        // example, text 100 px wide gives a 106 px box.
        int w = Math.min(ScreenCanvas.getWidth() - 8, font.stringWidth(s) + 6);
        int h = font.getHeight() + 4;
        int x = (ScreenCanvas.getWidth() - w) / 2;
        p.drawShadowBox(x, instance.position, w, h, (byte) 37, (byte) 36, (byte) 35);
        p.setColor((byte) 38);
        p.setFont(font);
        p.drawClippedText(s, x + 3, instance.position + 2, w - 6, h - 4);
    }
}
