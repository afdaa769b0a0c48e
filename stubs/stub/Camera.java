// Stand-in for the phone's camera: a JSR-135 capture player with its VideoControl, handed out by
// the Manager stand-in. The viewfinder shows nothing here; a snapshot is a JPEG it draws (a scene
// with the time of the shot) in the size the encoding asks for (default 320x240).
package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class Camera implements Player, VideoControl {
    private int state = UNREALIZED;
    private int width = 160;
    private int height = 120;
    private boolean visible;
    /** Snapshots taken by all cameras. */
    public static int shots;

    /**
     * In JSR-135, realize is ignored once a player is realized or further along; this stub instead
     * moves a prefetched or started camera back to REALIZED.
     */
    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() throws MediaException {
        // A JSR-135 player realizes and prefetches itself when started while unrealized; this stub
        // throws instead.
        if (state == UNREALIZED) {
            throw new MediaException("not realized");
        }
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/jpeg";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped here, so no player events are delivered, unlike JSR-135.
     */
    public void addPlayerListener(PlayerListener l) {
    }

    public void removePlayerListener(PlayerListener l) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        // JSR-135 throws IllegalStateException in the unrealized or closed state; this stub
        // returns null.
        return type.endsWith("VideoControl") && state != UNREALIZED && state != CLOSED ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int w, int h) {
        width = w;
        height = h;
    }

    public void setDisplayFullScreen(boolean full) {
    }

    public int getDisplayWidth() {
        return width;
    }

    public int getDisplayHeight() {
        return height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte[] getSnapshot(String type) throws MediaException {
        if (state != STARTED || !visible) {
            throw new MediaException("camera not running");
        }
        if (type != null && !type.toLowerCase().contains("jpeg")) {
            throw new MediaException("unsupported encoding " + type);
        }
        int w = param(type, "width", 320);
        int h = param(type, "height", 240);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < h; y++) {
            g.setColor(new Color(40, 90 + 120 * y / h, 200));
            g.drawLine(0, y, w, y);
        }
        g.setColor(Color.YELLOW);
        g.fillOval(w / 8, h / 8, w / 5, w / 5);
        g.setColor(Color.WHITE);
        g.drawString("shot " + (++shots) + " " + new java.util.Date(), 4, h - 8);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    private static int param(String type, String name, int fallback) {
        int i = type == null ? -1 : type.indexOf(name + "=");
        if (i < 0) {
            return fallback;
        }
        int end = type.indexOf('&', i);
        return Integer.parseInt(type.substring(i + name.length() + 1, end < 0 ? type.length() : end));
    }
}
