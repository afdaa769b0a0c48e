package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Sending a file or a camera snapshot to a contact (Contact commands 1005 and 1006): the chosen
 * bytes are uploaded by FileUploader, with progress on the splash screen, and the link goes to the
 * chat.
 */
public final class SnapshotTask implements SnapshotListener {

    public Contact contact;
    /** The camera, for command 1006. */
    public CameraCanvas camera;

    public SnapshotTask(Contact contact) {
        this.contact = contact;
    }

    /** The camera's JPEG. */
    public final void onSnapshot(byte[] jpeg) {
        // The size is the array length, so the whole picture is sent.
        send("snapshot.jpg", jpeg.length, new ByteArrayInputStream(jpeg));
    }

    /** Uploads size bytes of stream under the file name name on its own thread. */
    public final void send(String name, int size, InputStream stream) {
        // Started before the thread, so the splash shows first. The name is the message key, and
        // Resources shows it as it is.
        SplashProgress.getInstance().start(name);
        // The upload runs on its own thread so the caller is not held up.
        new Thread(new FileUploader(name, new UploadTask(this.contact, size, stream))).start();
    }
}
