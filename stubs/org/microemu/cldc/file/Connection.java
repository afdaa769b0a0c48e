// Stand-in for the phone's file system (JSR-75 "file:///" connections), which MicroEmulator lacks
// (the one of its microemu-jsr-75 extension refuses the bare "file:///" that FileChooser lists
// first): MicroEmulator's Connector opens a "file:" URL with this class. The phone's files are the
// files under the folder named by the system property file.root (default: the working folder).
package org.microemu.cldc.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, FileConnection {
    private File file;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        String path = name.substring(name.indexOf(":///") + 4);
        c.file = new File(System.getProperty("file.root", "."), path);
        return c;
    }

    /**
     * JSR-75 list() leaves hidden files out; this lists them all.
     */
    public Enumeration list() throws IOException {
        String[] names = file.list();
        if (names == null) {
            throw new IOException("not a folder: " + file);
        }
        java.util.Arrays.sort(names);
        Vector v = new Vector();
        for (String n : names) {
            v.addElement(new File(file, n).isDirectory() ? n + "/" : n);
        }
        return v.elements();
    }

    public long fileSize() throws IOException {
        if (!file.isFile()) {
            throw new IOException("no file: " + file);
        }
        return file.length();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Does nothing; in JSR-75, later calls on a closed connection throw.
     */
    public void close() {
    }
}
