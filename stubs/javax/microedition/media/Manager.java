// Stand-in for the phone's media Manager (JSR-135) with a camera. It replaces MicroEmulator's
// Manager, which has no capture, by coming first on the class path (the program's classes come
// before MicroEmulator's jar). Tones play as in MicroEmulator. Capture ("capture://video",
// "capture://image") is there when the phone reports snapshot encodings (the system property
// video.snapshot.encodings, e.g. -Dvideo.snapshot.encodings=encoding=jpeg) and is the camera of
// stub.Camera. Only the members the program calls.
package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    private static final PCTone pcTone = new PCTone();

    private static boolean hasCamera() {
        String encodings = System.getProperty("video.snapshot.encodings");
        return encodings != null && encodings.length() > 0;
    }

    /**
     * A null protocol gives no types in this stub; JSR-135 returns every supported type.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return hasCamera() && "capture".equals(protocol) ? new String[] {"image/jpeg"} : new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (hasCamera() && locator.startsWith("capture://")) {
            return new stub.Camera();
        }
        throw new MediaException("no player for " + locator);
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
