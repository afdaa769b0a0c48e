package unnamed;

import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.concurrent.Callable;

import stub.DnsServer;
import stub.XmppServer;

/**
 * Test support for XMPP accounts: the phone, the XMPP stand-in and the DNS stand-in on port 53
 * (the JVM property dns.server points the accounts at it), and accounts made as AppController does.
 */
final class XmppFixture {
    static XmppServer server;
    private static int count;
    private static final Vector infos = new Vector();

    private XmppFixture() {
    }

    static synchronized void start() throws Exception {
        Phone.start();
        // Every test class calls start, but the server and DNS run once per JVM. synchronized
        // keeps two callers from starting them twice.
        if (null == server) {
            server = new XmppServer(0);
            daemon(server);
            daemon(dns(300));
            // Set after the DNS thread is started, so accounts find it from their first login.
            System.setProperty("dns.server", "127.0.0.1");
        }
    }

    /** Port 53 is shared by every test run on this machine: wait while another one holds it. */
    private static DnsServer dns(int tries) throws Exception {
        try {
            return new DnsServer(53, "127.0.0.1", server.getPort());
        } catch (java.net.BindException e) {
            if (0 == tries) {
                throw e;
            }
            Thread.sleep(1000);
            return dns(tries - 1);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        // Daemon threads do not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
    }

    /** A new account on the stand-in: a jid no other test uses. */
    static synchronized String user(String name, String password) {
        String jid = name + ++count + "@example.org";
        server.addAccount(jid, password);
        return jid;
    }

    /**
     * An account made from its settings record as AppController makes the accounts (the records of
     * the earlier ones are kept, so their accounts stay), then logging in with the status.
     */
    static XmppAccount account(int protocol, String id, String password, int status) {
        AccountInfo info = new AccountInfo();
        info.protocol = (byte) protocol;
        info.login = id;
        info.password = password;
        info.autoLogin = true;
        // infos only grows, so each rebuild keeps the accounts made before.
        infos.addElement(info);
        AppController app = AppController.getInstance();
        app.rebuildAccounts(infos);
        XmppAccount account = (XmppAccount) app.findAccount(info);
        app.updateAccountMode(account, status);
        return account;
    }

    static XmppAccount online(String jid, String password) throws Exception {
        // Protocol 2 with status 1.
        final XmppAccount account = account(2, jid, password, 1);
        until(() -> account.isConnected() && !account.isConnecting());
        return account;
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // 200 tries 50 ms apart give about 10 seconds before the test fails. An exception from the
        // condition ends the wait at once.
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** The texts kept in the history of a jid, each marked "<" (incoming) or ">" (outgoing). */
    static String history(String jid) {
        StringBuffer texts = new StringBuffer();
        new RecordStoreCache();
        try {
            CacheEntry entry = RecordStoreCache.findEntry(jid);
            // A jid with no entry gives "".
            Vector records = null == entry ? new Vector() : RecordStoreCache.readRecords(entry);
            for (int i = 0; i < records.size(); i++) {
                CacheRecord r = (CacheRecord) records.elementAt(i);
                // Every text is followed by a space, so one incoming "psst" reads "<psst ".
                texts.append(r.incoming ? '<' : '>').append(StringUtil.fromBytes(r.data, 0, r.data.length)).append(' ');
            }
        } finally {
            // release runs even when reading throws.
            RecordStoreCache.release();
        }
        return texts.toString();
    }

    /** A request the user completes in a Dialog, carried out by the account. */
    static void dialog(Account account, int type, String jid, String text) {
        Dialog dialog = new Dialog(account);
        dialog.type = (byte) type;
        dialog.jid = jid;
        dialog.text = text;
        // Callers wait with until for the effect of the task.
        account.submitTask(dialog);
    }
}
