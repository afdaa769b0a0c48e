/*
 * Wraps a platform stream connection so callers get blocking full reads, flushed writes and a
 * single close, with I/O failures turned into an AppException carrying a numeric code pair. open
 * must run first, because the other methods use the streams it stores. A failed read, write or
 * availability check closes the connection before throwing, so callers need no cleanup after such
 * an error.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SocketStream {

    private InputStream inputStream;
    private StreamConnection connection;
    private OutputStream outputStream;

    /**
     * Opens a read/write stream connection to the given URL.
     *
     * @param url connection URL including its scheme
     */
    public final void open(String url) {

        try {
            // READ_WRITE is requested because both an output and an input stream are opened on the
            // same connection.
            connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE);
            outputStream = connection.openOutputStream();
            inputStream = connection.openInputStream();
        } catch (ConnectionNotFoundException err) {
            // ConnectionNotFoundException is caught before IOException because it is a subclass of
            // it; in the reverse order it would receive the generic I/O codes.
            throw new AppException(121, 0, (byte) 0);
        } catch (SecurityException err) {
            throw new AppException(120, 9, (byte) 0);
        } catch (IllegalArgumentException err) {
            throw new AppException(122, 0, (byte) 0);
        } catch (IOException err) {
            throw new AppException(120, 0, (byte) 0);
        } catch (Exception err) {
            throw new AppException(120, 10, (byte) 0);
        }
    }

    /**
     * Reads until the buffer is full; on failure the connection is closed.
     *
     * @param buffer Buffer to read to
     * @return How much bytes read
     */
    public final int readFully(byte[] buffer) {
        int offset = 0;
        try {
            do {
                // A single read may return fewer bytes than asked for, so the loop resumes at
                // offset until the buffer is full.
                int count = inputStream.read(buffer, offset, buffer.length - offset);
                // End of stream before the buffer is full counts as a failure.
                if (-1 == count) {
                    throw new IOException();
                }
                // A zero-byte read pauses 100 ms before retrying instead of spinning.
                if (count == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {

                    }
                }
                offset += count;
            } while (offset < buffer.length);
        } catch (Exception err) {
            // Any failure, including a NullPointerException once close has cleared the streams,
            // closes the connection and surfaces as code 120/1. On success the returned count
            // equals buffer.length.
            close();
            throw new AppException(120, 1, (byte) 0);
        }
        return offset;
    }

    /**
     * Writes data into socket and adds it to the traffic counter
     *
     * @param buffer
     */
    public final void write(byte[] buffer) {
        try {
            outputStream.write(buffer);
            outputStream.flush();
        } catch (Exception err) {
            close();
            throw new AppException(120, 2, (byte) 0);
        }
        // The counter is credited only after a successful flush, with 51 added to the payload
        // length of each write.
        TrafficMonitor.getInstance().addSent(buffer.length + 51);
    }

    /**
     * @return number of bytes that can be read without blocking
     */
    public final int available() {
        try {
            return inputStream.available();
        } catch (Exception err) {
            close();
            throw new AppException(120, 3, (byte) 0);
        }
    }

    /**
     * Each resource is closed in its own try so that one failure does not skip the rest. The
     * fields are then nulled, which makes a repeated close do nothing.
     */
    public final void close() {
        try {
            if (null != inputStream) {
                inputStream.close();
            }
        } catch (Exception err) {
        }
        inputStream = null;
        try {
            if (null != outputStream) {
                outputStream.close();
            }
        } catch (Exception err) {
        }
        outputStream = null;
        try {
            if (null != connection) {
                connection.close();
            }
        } catch (Exception err) {
        }
        connection = null;
    }
}
