package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * One file transfer for FileUploader: size bytes of stream go to the file service, and the link
 * goes to the chat with the contact.
 */
public final class UploadTask {

    public Contact chat;
    /**
     * The number of bytes of stream to send.
     */
    public int size;
    public InputStream stream;

    public UploadTask(Contact chat, int size, InputStream stream) {
        this.chat = chat;
        this.size = size;
        this.stream = stream;
    }

    /** The transfer has ended (sent, failed or cancelled): the file is closed. */
    public final void complete() {
        // A failed close is ignored. The stream must not be used after this call.
        try {
            this.stream.close();
        } catch (IOException e) {
        }
    }
}
