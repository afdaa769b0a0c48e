package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen Canvas that every CanvasScreen is drawn on. It paints the active screen,
 * the status notice and the soft-key bar (labels by resource key) below getHeight(), and turns
 * device keys into the codes the screens use: 1048576 left soft key, 1048577 right soft key,
 * 1048578 clear key, 1048579 back key, 1048580/1048581 camera keys; game actions 1048585 right,
 * 1048586 left, 1048587 up, 1048588 down, 1048589 fire. Event types: 1 press, 2 repeat, 3 release.
 */
public final class ScreenCanvas {
    public static final Object lock = new Object();
    /**
     * One canvas for the whole run, made when the class loads.
     */
    private static final View canvas = new View();
    private static CanvasScreen active;
    private static String leftLabel, rightLabel;

    private ScreenCanvas() {
    }

    public static Displayable getCanvas() {
        return canvas;
    }

    /** The screen drawn on the canvas, null before the first one is shown. */
    public static CanvasScreen getActive() {
        return active;
    }

    public static int getWidth() {
        return canvas.getWidth();
    }

    /** Height above the soft-key bar. */
    public static int getHeight() {
        // The bar height follows the labels, so setLabels can change the usable height.
        return canvas.getHeight() - Painter.softKeyBarHeight(leftLabel, rightLabel);
    }

    /** The canvas draws its own header and soft-key bar. */
    public static boolean isTitled() {
        return true;
    }

    public static boolean isTouchMode() {
        return canvas.hasPointerEvents();
    }

    /** Title for the platform's title bar, shown only when the canvas does not draw its own. */
    public static void showTitle(String title) {
        canvas.setTitle(title);
    }

    /** Soft-key labels by resource key, null for none. */
    public static void setLabels(String left, String right) {
        // A null key stays null and shows no label.
        leftLabel = null == left ? null : Resources.getString(left);
        rightLabel = null == right ? null : Resources.getString(right);
        // Repainted because the bar and the usable height may have changed.
        canvas.repaint();
    }

    public static void setActive(CanvasScreen screen) {
        active = screen;
    }

    public static void repaintIfActive(CanvasScreen screen) {
        if (screen == active) {
            // Only the screen on the canvas causes a repaint; changes to other screens paint
            // nothing.
            canvas.repaint();
        }
    }

    /** The 250 ms tick of the screen drawn on the canvas (its onTick). */
    public static void tick() {
        // active is read once, so a setActive from another thread between the check and the call
        // cannot yield null.
        CanvasScreen screen = active;
        if (screen != null) {
            screen.onTick();
        }
    }

    /** Paints what is queued now, e.g. from a long task's progress. */
    public static void refresh() {
        // serviceRepaints blocks until the queued repaints are painted.
        canvas.serviceRepaints();
    }

    /** Closes the chain of message boxes on top, so the screen beneath shows again. */
    public static void dismissAll() {
        Object current = Device.getCurrent();
        if (current instanceof StackedMessageBox) {
            // Follows result from box to box down to the first screen that is no message box. When
            // the top is no box, nothing is shown again.
            while (current instanceof StackedMessageBox) {
                current = ((ScreenHolder) current).result;
            }
            Device.show(current);
        }
        // The notice is cleared even when no box was open.
        StatusNotice.clear(StatusNotice.instance.screen, null);
    }

    /** Soft, clear, back and camera keys to the codes 1048576..1048581; other keys stay as they are. */
    public static int translateKey(int keyCode) {
        switch (keyCode) {
        // Different key codes that devices use for the same soft key all map to one code.
        case -6: case -21: case 21: return 1048576;
        case -7: case -22: case 22: return 1048577;
        case -8: return 1048578;
        case -11: return 1048579;
        case -24: return 1048580;
        case -25: return 1048581;
        default: return keyCode;
        }
    }

    /** The game action code of a key, or the translated key itself for the special keys. */
    public static int resolveKey(int key, int keyCode) {
        // Translated keys are never passed to getGameAction, so a soft key never also counts as a
        // direction or fire.
        if (key >= 1048576) {
            return key;
        }
        int action = 0;
        try {
            // getGameAction throws on a key code the device does not know; such keys give 0.
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
        case Canvas.RIGHT: return 1048585;
        case Canvas.LEFT: return 1048586;
        case Canvas.UP: return 1048587;
        case Canvas.DOWN: return 1048588;
        case Canvas.FIRE: return 1048589;
        // 0 means no key action.
        default: return 0;
        }
    }

    private static final class View extends Canvas {
        private final Painter painter = new Painter();

        View() {
            // Full screen, so the canvas draws its own header and soft-key bar (isTitled is true).
            setFullScreenMode(true);
        }

        private static void dispatch(int keyCode, int type) {
            CanvasScreen screen = active;
            if (screen != null) {
                int key = translateKey(keyCode);
                screen.onKey(key, resolveKey(key, keyCode), type);
            }
        }

        protected final void keyPressed(int keyCode) {
            dispatch(keyCode, 1);
        }

        protected final void keyRepeated(int keyCode) {
            dispatch(keyCode, 2);
        }

        protected final void keyReleased(int keyCode) {
            dispatch(keyCode, 3);
        }

        /** A tap on the soft-key bar presses the soft key of that half. */
        protected final void pointerPressed(int x, int y) {
            CanvasScreen screen = active;
            // Only taps on the bar are handled; taps above it reach no screen.
            if (screen != null && y >= ScreenCanvas.getHeight()) {
                int key = x < getWidth() / 2 ? 1048576 : 1048577;
                // A tap is a press and a release with no repeat in between.
                screen.onKey(key, key, 1);
                screen.onKey(key, key, 3);
            }
        }

        protected final void paint(Graphics g) {
            CanvasScreen screen = active;
            painter.setGraphics(g);
            int h = ScreenCanvas.getHeight();
            // Full canvas height minus usable height. A 320-pixel canvas with a 20-pixel bar gives
            // h = 300 and bar = 20.
            int bar = getHeight() - h;
            // A repaint of the bar alone skips the screen and the notice.
            if (g.getClipY() < h) {
                // Clipped to h so screen drawing cannot spill into the bar.
                g.clipRect(0, 0, getWidth(), h);
                CanvasScreen.paintScreen(painter, screen);
                StatusNotice.paint(painter, screen);
            }
            if (bar > 0) {
                painter.setClip(0, h, getWidth(), bar);
                painter.drawSoftKeyBar(leftLabel, "", rightLabel, bar);
            }
            painter.release();
        }
    }
}
