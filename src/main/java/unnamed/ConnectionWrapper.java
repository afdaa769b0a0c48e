package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket of a text stream (StreamConnectionThread): it is read as an InputStream and counts the
 * bytes read until the owner takes the count.
 */
public final class ConnectionWrapper extends InputStream {

    /** True while the socket is open. */
    public boolean open;

    /** True while the stream is compressed (its traffic is counted while deflating). */
    public boolean compressed;

    /** Bytes read since the last takeReceived. */
    private int received;

    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;

    /**
     * @param uri socket://host:port
     */
    public final void open(String uri) {
        // Each failure becomes an AppException whose codes tell apart no connection, a security
        // refusal, a bad URI and other I/O errors.
        try {
            connection = (StreamConnection) Connector.open(uri, Connector.READ_WRITE);
            out = connection.openOutputStream();
            in = connection.openInputStream();
            // Set only after both streams were obtained.
            open = true;
        } catch (ConnectionNotFoundException err) {
            throw new AppException(121, 0, (byte) 0);
        } catch (SecurityException err) {
            throw new AppException(120, 9, (byte) 0);
        } catch (IllegalArgumentException err) {
            throw new AppException(122, 0, (byte) 0);
        } catch (IOException err) {
            throw new AppException(120, 0, (byte) 0);
        }
    }

    public final void send(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    public final int available() {
        try {
            return in.available();
        } catch (IOException err) {
            // A failed available closes the whole socket before throwing.
            close();
            throw new AppException(120, 3, (byte) 0);
        }
    }

    /**
     * InputStream's bulk reads call this method byte by byte, so they are counted too.
     */
    public final int read() throws IOException {
        int c = in.read();
        // The end of stream (-1) is not counted.
        if (c >= 0) {
            received++;
        }
        return c;
    }

    /**
     * @return the bytes read since the last call
     */
    public final int takeReceived() {
        int n = received;
        received = 0;
        return n;
    }

    /**
     * Each part is closed on its own, so one failure doesn't stop the others. The null checks let
     * this run before open or after a failed open.
     */
    public final void close() {
        open = false;
        try {
            if (null != in) {
                in.close();
            }
        } catch (IOException err) {
        }
        try {
            if (null != out) {
                out.close();
            }
        } catch (IOException err) {
        }
        try {
            if (null != connection) {
                connection.close();
            }
        } catch (IOException err) {
        }
    }
}
