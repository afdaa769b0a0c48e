/*
 * Tests profile sync against a StorageServer that is set up as the JVM's HTTPS proxy. The JVM's
 * default HTTPS socket factory trusts the certificate read from a temporary PKCS12 file given to
 * that server. Tests drive AppController.syncState, mode changes or StorageSyncTask directly, then
 * check the accounts and meta contacts in AccountSettings or the texts of the StackedMessageBox
 * chain on screen. Settings and proxy properties changed by a test are restored in finally blocks,
 * because every test in the JVM shares them. One test checks the Inflater routine against
 * java.util.zip.Deflater output.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.StorageServer;

/** Profile sync against the storage stand-in, reached as the JVM's HTTPS proxy with its own certificate. */
public class SyncProfileTest {
    /**
     * Shared by all tests and started once in storage().
     */
    private static StorageServer server;
    private static File keys;

    @BeforeClass
    public static void storage() throws Exception {
        Phone.start();
        // nanoTime in the name keeps the files of separate runs apart. The file goes to the
        // StorageServer and is then loaded as the trust store with password "changeit".
        keys = new File(System.getProperty("java.io.tmpdir"), "storage-" + System.nanoTime() + ".p12");
        keys.deleteOnExit();
        // The trailing strings are the profile the server holds, "a:" entries for accounts and
        // "c:" entries for contacts. The tests read back account 12345 with password "icqpw" and
        // title "Work ICQ", Bob in "Friends" and Eve in "Work".
        server = new StorageServer(0, keys, "me", "pw", "a:JABBERQIP:me@ralnerel.ru:pw:Me",
                "a:ICQ:12345:icqpw:Work ICQ", "c:Bob:Friends:12345/777+me@ralnerel.ru/bob@ralnerel.ru",
                "c:Eve:Work:12345/888");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(new FileInputStream(keys), "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // The default factory is replaced for the whole JVM, so every HttpsURLConnection trusts
        // only the certificates in that keystore.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Through the proxy properties, HTTPS connections go to the local server without changing
        // the host names the app uses.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
    }

    private static AccountInfo self(String password) {
        AccountInfo info = new AccountInfo();
        // Protocol 15 with login "me" is the record that find(15, ...) removes during cleanup.
        info.protocol = 15;
        info.login = "me";
        info.password = password;
        info.autoLogin = true;
        return info;
    }

    private static int find(int protocol, String login) {
        // A linear scan that returns the index of the first match, or -1.
        for (int i = 0; i < AccountSettings.getAccountCount(); i++) {
            AccountInfo info = AccountSettings.getAccount(i);
            if (info.protocol == protocol && login.equals(info.login)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void metaListLoadSyncsAccountsAndMetaContacts() throws Exception {
        AppController app = AppController.getInstance();
        AccountSettings.insertAccount(1000, self("pw"));
        // Setting 178 is on only for this test and is switched off again in finally, followed by
        // another syncState.
        AccountSettings.setBoolean(178, true);
        try {
            app.syncState();
            // Polls up to 200 times at 50 ms, about ten seconds, until ICQ account 12345 exists
            // and two meta contacts are loaded. The loop asserts nothing, so a timeout shows up as
            // failures below.
            for (int i = 0; i < 200 && (-1 == find(0, "12345") || app.getMetaAccount().contacts.size() < 2); i++) {
                Thread.sleep(50);
            }
            AccountInfo icq = AccountSettings.getAccount(find(0, "12345"));
            assertEquals("icqpw", icq.password);
            assertEquals("Work ICQ", icq.title);
            Vector metas = app.getMetaAccount().contacts;
            assertEquals(2, metas.size());
            MetaContact bob = (MetaContact) metas.elementAt(0);
            assertEquals("Bob", bob.getNickname());
            assertEquals("Friends", bob.getGroup().name);
            assertEquals("Work", ((MetaContact) metas.elementAt(1)).getGroup().name);
            // The ICQ account from the profile must also be reachable through the meta account by
            // its guid.
            assertNotNull(app.getMetaAccount().findAccount(icq.guid));
        } finally {
            AccountSettings.setBoolean(178, false);
            app.syncState();
            // Removes one matching record at a time and searches again after each removal, because
            // indexes shift. Math.max picks whichever record is still present, and the loop ends
            // when both searches return -1.
            for (int i; -1 != (i = Math.max(find(0, "12345"), find(15, "me")));) {
                AccountSettings.removeAccount(i);
            }
            AccountSettings.ensureDefaultAccount();
        }
    }

    @Test
    public void goingOnlineSyncsFirstThenReloadsTheList() throws Exception {
        XmppFixture.start();
        XmppFixture.server.addAccount("you@ralnerel.ru", "pw2");
        // A second server holds the profile for user "you" with one account. The proxy port points
        // to it and is restored in finally.
        StorageServer own = new StorageServer(0, keys, "you", "pw2", "a:JABBERQIP:you@ralnerel.ru:pw2:You");
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", String.valueOf(own.port()));
        AccountInfo info = self("pw2");
        info.login = "you";
        AccountSettings.insertAccount(1000, info);
        AccountSettings.ensureDefaultAccount();
        AppController app = AppController.getInstance();
        try {
            app.setMode(0);
            // In this test, switching to mode 0 and then mode 1 starts the sync and the login.
            app.setMode(1);
            final Account you = app.findAccount(info);
            XmppFixture.until(() -> !own.served.isEmpty() && you.isConnected());
            // own.served must hold exactly one entry, 200, and the title "You" must have come from
            // the profile.
            assertEquals("[200]", own.served.toString());
            assertEquals("You", info.title);
        } finally {
            app.setMode(0);
            System.setProperty("https.proxyPort", port);
            AccountSettings.removeAccount(find(15, "you"));
            AccountSettings.ensureDefaultAccount();
            own.close();
        }
    }

    @Test
    public void refusedLoginAndOtherFailuresAreReported() throws Exception {
        // run() executes on this thread, so its report is already on screen when it returns; the
        // wrong password must give "#111.403".
        new StorageSyncTask(self("wrong")).run();
        assertTrue(reported("#111.403"));
        String port = System.getProperty("https.proxyPort");
        // The proxy moves to local port 1, and the resulting failure must be reported as "#128.0".
        System.setProperty("https.proxyPort", "1");
        try {
            new StorageSyncTask(self("pw")).run();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        assertTrue(reported("#128.0"));
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; text.length() < 40000; i++) {
            // i * 7919 % 1000 spreads the numbers so the text is not one line repeated; the loop
            // stops once the text reaches 40000 characters.
            text.append("contact ").append(i * 7919 % 1000).append(i % 3 == 0 ? " Friends\n" : " Work\n");
        }
        String[] inputs = {"*short", text.toString(), text.toString()};
        // Levels 6, 9 and 0 are paired with the inputs to cover the fixed, dynamic and stored
        // blocks named in the test; level 0 makes Deflater write stored blocks.
        int[] levels = {6, 9, 0};
        for (int k = 0; k < inputs.length; k++) {
            byte[] plain = inputs[k].getBytes();
            java.util.zip.Deflater z = new java.util.zip.Deflater(levels[k]);
            z.setInput(plain);
            z.finish();
            // 100 spare bytes leave room for output slightly larger than the input; deflate
            // returns the packed length, which becomes inLimit.
            byte[] packed = new byte[plain.length + 100];
            InflateState c = new InflateState();
            c.input = packed;
            c.inLimit = z.deflate(packed);
            c.output = new byte[plain.length];
            c.outLimit = plain.length;
            // start() is called after the fields are set. inflate then writes at most outLimit
            // bytes, and outPos is the count that came out.
            c.start();
            Inflater.inflate(c);
            assertEquals(inputs[k], new String(c.output, 0, c.outPos));
        }
    }

    /** Some message box of the chain on screen shows the text. */
    static boolean reported(String text) throws Exception {
        Field content = StackedMessageBox.class.getDeclaredField("content");
        content.setAccessible(true);
        // Follows the result links and checks each box's private content, so a matching text
        // anywhere in the chain counts.
        for (Object box = Device.getCurrent(); box instanceof StackedMessageBox; box = ((ScreenHolder) box).result) {
            if (text.equals(content.get(box))) {
                return true;
            }
        }
        return false;
    }
}
