/*
 * Tests sending a file or a camera snapshot to a contact over XMPP. Uploads go to
 * stub.FileService, which the JVM reaches as its HTTP proxy through http.proxyHost and
 * http.proxyPort. Each test creates a fresh pair of online accounts through contact, optionally
 * registers the sender with the service, and starts the upload either from the contact's menu or
 * directly through SnapshotTask.send. Results are checked in three places: the service's call list
 * and stored files, the chat history where the download link is posted, and the error boxes that
 * SyncProfileTest.reported finds. Tests that change the proxy port or the snapshot encoding
 * property restore them in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.XmppFixture.online;
import static unnamed.XmppFixture.until;
import static unnamed.XmppFixture.user;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.FileService;

/** Sending a file or a camera snapshot to a contact through the file service stand-in (the JVM's HTTP proxy). */
public class UploadTest {
    private static FileService service;

    @BeforeClass
    public static void servers() throws Exception {
        XmppFixture.start();
        // Port 0 lets the service pick a free port, which port() then supplies for the proxy
        // setting.
        service = new FileService(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
    }

    /** A contact of a new online account that the file service knows when known is set. */
    private static Contact contact(String name, boolean known) throws Exception {
        // Each side gets the other with subscription both, and the peer is online before the
        // sender logs in.
        String me = user(name, "pw"), you = user("peer", "pw");
        XmppFixture.server.addContact(me, you, "Peer", null, "both");
        XmppFixture.server.addContact(you, me, "Me", null, "both");
        online(you, "pw");
        if (known) {
            // Only a registered sender has a login the service accepts; for an unknown one the
            // service refuses the login.
            service.addUser(me, "pw");
        }
        XmppAccount account = online(me, "pw");
        // The roster arrives asynchronously, so the test waits until the peer appears in it.
        until(() -> null != account.findContact(you));
        return account.findContact(you);
    }

    /**
     * Walks the whole files map and keeps the last value in its iteration order, or null when no
     * file is stored.
     */
    private static FileService.StoredFile last() {
        FileService.StoredFile f = null;
        for (FileService.StoredFile each : service.files.values()) {
            f = each;
        }
        return f;
    }

    @Test
    public void fileGoesToTheServiceAndItsLinkToTheChat() throws Exception {
        Contact peer = contact("ann", true);
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 'x');
        // A temporary directory becomes file.root, so the phone's file chooser lists notes.txt as
        // its only file.
        java.io.File root = java.nio.file.Files.createTempDirectory("phone").toFile();
        java.nio.file.Files.write(new java.io.File(root, "notes.txt").toPath(), data);
        System.setProperty("file.root", root.getPath());
        // Calls made before this test are skipped when the call sequence is compared below.
        int calls = service.calls.size();
        // the contact's menu: send a file (1005), then the file in the phone's file chooser
        MenuView menu = new MenuView(peer.getAction());
        menu.goBack();
        menu.list.select(menu, 1005);
        MenuView files = (MenuView) Device.getCurrent();
        // Selecting position 0 in the chooser picks notes.txt.
        files.list.select(files, 0);
        until(() -> XmppFixture.history(peer.getUserId()).contains("Link: "));
        String text = XmppFixture.history(peer.getUserId());
        // The link is everything after "Link: ", trimmed, and it is downloaded through the proxy
        // to compare with the bytes written.
        String link = text.substring(text.indexOf("Link: ") + 6).trim();
        // 5000 bytes is shown as 4KB: 5000 / 1024 = 4.88, rounded down.
        assertTrue(text, text.contains(">File: notes.txt\nSize: 4KB\n"));
        assertArrayEquals(data, readAll(new URL(link).openStream()));
        // For one upload the service must see exactly this sequence of calls.
        assertEquals("[isExistsLoginPassword, getNewFileDataCenter, createUploadSessionKey, getUploadFormUrl,"
                + " uploadStartFile, uploadFinishFile, getFileDownloadLink]",
                service.calls.subList(calls, service.calls.size()).toString());
    }

    @Test
    public void cancelPartWayCancelsTheFileOnTheService() throws Exception {
        Contact peer = contact("bea", true);
        // Once the stream position passes 40000 of the 100000 bytes, each read presses key 1048577
        // on the splash screen, which cancels the upload part way.
        InputStream file = new ByteArrayInputStream(new byte[100000]) {
            public synchronized int read(byte[] b, int off, int len) {
                if (pos > 40000) {
                    SplashScreen.INSTANCE.onKey(1048577, 0, 1);
                }
                return super.read(b, off, len);
            }
        };
        new SnapshotTask(peer).send("big.bin", 100000, file);
        until(() -> service.calls.toString().endsWith("uploadCancelFile]"));
        assertTrue(last().cancelled);
        // A cancelled upload posts nothing to the chat.
        assertEquals("", XmppFixture.history(peer.getUserId()));
        // the phone closes the upload's socket, so the service stops waiting for the rest of the body
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("FileService connection")));
    }

    @Test
    public void refusedLoginAndUnreachableServiceAreReportedApart() throws Exception {
        // The sender is not registered with the service, so the login is refused and error #194.7
        // is shown.
        Contact peer = contact("cid", false);
        new SnapshotTask(peer).send("a.txt", 1, new ByteArrayInputStream(new byte[] {1}));
        until(() -> SyncProfileTest.reported("#194.7"));
        // Pointing the proxy at port 1 makes the service unreachable, reported with a separate
        // code, #194.20.
        System.setProperty("http.proxyPort", "1");
        try {
            new SnapshotTask(peer).send("b.txt", 1, new ByteArrayInputStream(new byte[] {1}));
            until(() -> SyncProfileTest.reported("#194.20"));
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(service.port()));
        }
    }

    @Test
    public void cameraSnapshotIsPreviewedThenUploaded() throws Exception {
        Contact peer = contact("dee", true);
        Object before = Device.getCurrent();
        // Setting video.snapshot.encodings lets the camera open; the last test leaves it unset to
        // get error 185.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg");
        try {
            peer.handleCommand(1006);
            CameraCanvas camera = (CameraCanvas) Device.getCurrent();
            // Key 1048577 leaves the camera and goes back to the screen that was current before it
            // opened.
            press(camera, 1048577);
            assertEquals(before, Device.getCurrent());

            peer.handleCommand(1006);
            CameraCanvas again = (CameraCanvas) Device.getCurrent();
            // The first FIRE takes the snapshot; the test waits for the private previewImage to
            // appear, and a second FIRE uploads it.
            press(again, 1048589);
            Field preview = CameraCanvas.class.getDeclaredField("previewImage");
            preview.setAccessible(true);
            until(() -> null != preview.get(again));
            press(again, 1048589);
            until(() -> XmppFixture.history(peer.getUserId()).contains("Link: "));
            assertEquals("snapshot.jpg", last().name);
            // The bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the stored file holds
            // JPEG data.
            assertEquals((byte) 0xFF, last().data[0]);
            assertEquals((byte) 0xD8, last().data[1]);
        } finally {
            System.clearProperty("video.snapshot.encodings");
        }
    }

    @Test
    public void phoneWithoutCaptureReportsError185() throws Exception {
        Contact peer = contact("eli", true);
        // Without the encodings property the phone cannot capture, shown as #185.0 followed by the
        // account login.
        peer.handleCommand(1006);
        until(() -> SyncProfileTest.reported("#185.0 " + peer.getAccount().login));
    }

    private static void press(CameraCanvas camera, int key) throws Exception {
        // handleCommand is private in CameraCanvas, so it is invoked by reflection with the key
        // code.
        Method m = CameraCanvas.class.getDeclaredMethod("handleCommand", int.class);
        m.setAccessible(true);
        m.invoke(camera, key);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1 at the end of the stream.
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
