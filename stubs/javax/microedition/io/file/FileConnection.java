// Stand-in for the phone's file API (JSR-75 FileConnection), which MicroEmulator's jar lacks:
// only the members that FileChooser calls.
package javax.microedition.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    /** Names in this folder; folder names end with '/'. */
    Enumeration list() throws IOException;

    long fileSize() throws IOException;
}
