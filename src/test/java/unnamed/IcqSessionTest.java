/*
 * Drives IcqAccount sessions end to end against stub IcqServer instances on free local ports.
 * server() starts a server and writes its address into account settings 1 and 2, accounts() builds
 * accounts through AppController.rebuildAccounts, and online() and waitFor() poll until the
 * session settles. lastReport() reads the heading of the error box the app shows. Every server a
 * test starts goes into the shared servers vector, so the @AfterClass hook can close them after
 * taking the ICQ accounts offline. MraAccountTest reuses waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.IcqServer;

/** ICQ accounts against the stand-in server: login, refused login, reconnect, connect watchdog. */
public class IcqSessionTest {
    /**
     * Holds every IcqServer started by any test in the class; it is closed and cleared only in
     * offline().
     */
    private static final Vector servers = new Vector();

    @BeforeClass
    public static void phone() {
        // Phone.start launches the MIDlet at most once per JVM, so other test classes can call it
        // again without harm.
        Phone.start();
    }

    /** Takes the ICQ accounts offline and stops the stand-ins, so no session outlives its class. */
    @AfterClass
    public static void offline() throws IOException {
        Vector accounts = AppController.getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            // Only IcqAccount instances get status 0; accounts of other protocols are left as they
            // are.
            if (accounts.elementAt(i) instanceof IcqAccount) ((Account) accounts.elementAt(i)).changeStatus(0, "");
        }
        for (int i = 0; i < servers.size(); i++) {
            ((IcqServer) servers.elementAt(i)).close();
        }
        // Emptied so the static vector keeps no closed servers.
        servers.removeAllElements();
    }

    /** A stand-in server named by settings 1 and 2; logins are "uin:password[:nick]". */
    static IcqServer server(String... logins) throws IOException {
        // Port 0 lets the OS choose a free port, and getPort reports the port actually bound,
        // which goes into setting 2 below.
        IcqServer server = new IcqServer(0, logins).start();
        servers.addElement(server);
        // Tests that need several servers overwrite setting 1 afterwards, as
        // aDroppedConnectionReconnectsToTheNextServer does.
        AccountSettings.setString(1, "127.0.0.1");
        AccountSettings.setString(2, String.valueOf(server.getPort()));
        return server;
    }

    /** The accounts AppController.rebuildAccounts makes for "uin:password" logins. */
    static IcqAccount[] accounts(String... logins) {
        Vector infos = new Vector();
        for (int i = 0; i < logins.length; i++) {
            AccountInfo info = new AccountInfo();
            // Splits at the first colon only, so "100001:secret" gives login "100001" and password
            // "secret". A login with no colon makes indexOf return -1, and substring(0, -1)
            // throws.
            info.login = logins[i].substring(0, logins[i].indexOf(':'));
            info.password = logins[i].substring(logins[i].indexOf(':') + 1);
            info.protocol = 0;
            info.autoLogin = true;
            infos.addElement(info);
        }
        // The same AccountInfo objects are used afterwards as keys to look up the created
        // accounts, so the returned array follows the order of the logins.
        AppController.getInstance().rebuildAccounts(infos);
        IcqAccount[] accounts = new IcqAccount[logins.length];
        for (int i = 0; i < logins.length; i++) {
            accounts[i] = (IcqAccount) AppController.getInstance().findAccount((AccountInfo) infos.elementAt(i));
        }
        return accounts;
    }

    static void online(final IcqAccount account, int status) {
        account.changeStatus(status, "");
        // Proceeds only once the account is connected and no longer connecting, that is, after the
        // login has settled.
        waitFor(() -> account.isConnected() && !account.isConnecting());
    }

    static void waitFor(BooleanSupplier condition) {
        // The deadline is five seconds and the poll interval is 20 ms, so there are about 250
        // checks before the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // An interrupt is swallowed and polling goes on until the condition holds or the
                // deadline passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    /** The heading (error code) of the newest reported error box, or null. */
    static String lastReport() {
        Object box = Device.getCurrent();
        if (!(box instanceof StackedMessageBox)) return null;
        while (((ScreenHolder) box).result instanceof StackedMessageBox) box = ((ScreenHolder) box).result;
        try {
            // heading is private, so it is read by reflection; a renamed or missing field fails
            // the test as an AssertionError.
            Field heading = StackedMessageBox.class.getDeclaredField("heading");
            heading.setAccessible(true);
            return (String) heading.get(box);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void logsInThroughTheRedirectAndGoesOnlineWithItsStatus() throws Exception {
        server("100001:secret");
        IcqAccount account = accounts("100001:secret")[0];
        online(account, 10);
        assertEquals(10, account.presence.getCode());
        assertTrue(account.connection.thread.isAlive());
    }

    @Test
    public void wrongPasswordIsReportedAndTheAccountStaysOffline() throws Exception {
        server("100011:secret");
        // Setting 149 is on here and in the reconnect test, and off in the silent-server test.
        AccountSettings.setBoolean(149, true);
        final IcqAccount account = accounts("100011:guess")[0];
        account.changeStatus(1, "");
        // The password "guess" differs from the server's "secret", so an error box headed "111"
        // must appear, and the account must then have no connection object at all.
        waitFor(() -> "111".equals(lastReport()));
        assertFalse(account.isConnecting());
        assertFalse(account.isConnected());
        assertEquals(null, account.connection);
    }

    @Test
    public void aDroppedConnectionReconnectsToTheNextServer() throws Exception {
        IcqServer first = server("100021:secret");
        final IcqServer second = new IcqServer(0, "100021:secret").start();
        servers.addElement(second);
        // Setting 1 now holds a space-separated list of host:port entries with the first server
        // ahead of the second, replacing the single address that server() wrote.
        AccountSettings.setString(1, "127.0.0.1:" + first.getPort() + " 127.0.0.1:" + second.getPort());
        AccountSettings.setBoolean(149, true);
        AccountSettings.setInt(91, 3);
        AccountSettings.setBoolean(128, true); // keep-alive every second: a write finds the dropped socket
        // Setting 13 is lowered to "1" only for this test. The finally block puts back "120" even
        // if the wait times out, so later tests see that value.
        AccountSettings.setString(13, "1");
        final IcqAccount account = accounts("100021:secret")[0];
        online(account, 1);
        // The old connection object is kept so the wait below can tell a new connection from this
        // one.
        SocketConnection before = account.connection;
        first.close();
        try {
            waitFor(() -> account.connection != before && account.isConnected() && !account.isConnecting());
        } finally {
            AccountSettings.setString(13, "120");
        }
        // After the reconnect, the second server's address must lead the list in setting 1.
        assertTrue(AccountSettings.getString(1).startsWith("127.0.0.1:" + second.getPort()));
    }

    @Test
    public void aSilentServerIsLeftWithError126() throws Exception {
        // The socket is bound with backlog 1 but never accepts or answers, so the TCP connect
        // succeeds while no data ever arrives.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        AccountSettings.setString(1, "127.0.0.1:" + silent.getLocalPort());
        AccountSettings.setBoolean(149, false);
        final IcqAccount account = accounts("100031:secret")[0];
        account.changeStatus(1, "");
        // Waits until the connection exists and connectProgress is 10 before the timers are
        // driven.
        waitFor(() -> account.connection != null && account.connectProgress == 10);
        // The timer is ticked 121 times by hand instead of waiting in real time; after that the
        // account must have given up with an error box headed "126" and no connection.
        for (int i = 0; i < 121; i++) {
            AppController.getInstance().tickTimers();
        }
        waitFor(() -> "126".equals(lastReport()));
        assertFalse(account.isConnecting());
        assertEquals(null, account.connection);
        silent.close();
    }
}
