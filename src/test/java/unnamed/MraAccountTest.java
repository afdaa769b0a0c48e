/*
 * Runs MraAccount sessions against a single stub MraServer shared by the whole class and reached
 * through the "mra.server" system property. Each test registers its own mail addresses on the
 * server, so tests share the server and the INFOS list but no users. account() appends an
 * AccountInfo to INFOS and rebuilds the accounts from the whole list. online() then logs in and
 * polls with IcqSessionTest.waitFor. add(), awaitContact() and lastText() act in place of the UI
 * and read the newest stored message back from RMS.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.MraServer;

/** Mail.ru Agent accounts (MraAccount) against the stand-in server; each test has its own users. */
public class MraAccountTest {
    /**
     * Grows through the whole class and is never cleared, so each rebuild includes every
     * AccountInfo made by earlier tests.
     */
    private static final Vector INFOS = new Vector();
    private static MraServer server;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        server = new MraServer(0).start();
        System.setProperty("mra.server", "127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /** A new account in the contact list, made by the controller from its record as at startup. */
    private static MraAccount account(String email, String password) {
        AccountInfo info = new AccountInfo();
        info.protocol = 1;
        info.login = email;
        info.password = password;
        info.autoLogin = true;
        INFOS.addElement(info);
        AppController.getInstance().rebuildAccounts(INFOS);
        // The lookup uses the same AccountInfo object, and the cast relies on protocol 1 producing
        // an MraAccount.
        return (MraAccount) AppController.getInstance().findAccount(info);
    }

    /** A new account object (empty lists) logged in with the status. */
    private static MraAccount online(String email, int status) {
        // Each call makes a new account object even for an address used before. That is how a test
        // gets a second session for the same user, or a fresh reload of the contact list after
        // logging out.
        MraAccount account = account(email, "pw");
        account.changeStatus(status, "");
        // Waits only for isConnected; the method reference serves as the BooleanSupplier.
        IcqSessionTest.waitFor(account::isConnected);
        return account;
    }

    /** Logs out, giving the server time to read what the session sent before. */
    private static void offline(Account account) {
        account.changeStatus(0, "");
        try {
            // A fixed 200 ms pause, not a poll; an interrupt fails the test.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Contact awaitContact(Account account, String id) {
        // Polled because contacts arrive through the session, not at once; the second lookup
        // returns the contact that was found.
        IcqSessionTest.waitFor(() -> account.findContact(id) != null);
        return account.findContact(id);
    }

    /** Adds a contact the way the account menu's dialog does. */
    private static Contact add(Account account, String email) {
        Dialog dialog = new Dialog(account);
        // Type 15 is the dialog value these tests use for adding a contact, and submitTask hands
        // the dialog to the account.
        dialog.type = 15;
        dialog.text = email;
        account.submitTask(dialog);
        return account.findContact(email.toLowerCase());
    }

    private static String lastText(Contact contact) {
        // A cache is opened only to read the contact's newest record, and release runs even if
        // findLast or the read throws.
        RecordStoreCache cache = new RecordStoreCache();
        try {
            byte[] data = cache.findLast(contact).record.data;
            return StringUtil.fromBytes(data, 0, data.length);
        } finally {
            RecordStoreCache.release();
        }
    }

    @Test
    public void logsInWithStatusAndWrongPasswordStaysOffline() throws Exception {
        server.addAccount("ann@mail.ru", "right");
        MraAccount wrong = account("ann@mail.ru", "wrong");
        wrong.changeStatus(1, "");
        // The account must report connecting right after changeStatus, before any server reply.
        assertTrue(wrong.isConnecting());
        IcqSessionTest.waitFor(() -> !wrong.isConnecting());
        // The extra 300 ms checks that the account does not start connecting again after the
        // failed login.
        Thread.sleep(300);
        assertFalse(wrong.isConnected());
        assertFalse(wrong.isConnecting());
        assertTrue(Device.getCurrent() instanceof StackedMessageBox);

        MraAccount ann = account("ann@mail.ru", "right");
        ann.changeStatus(2, "out");
        IcqSessionTest.waitFor(ann::isConnected);
        assertFalse(ann.isConnecting());
        assertEquals(2, ann.presence.getCode());
        // After a fresh login, the first group of the account must be "General".
        assertEquals("General", ((ContactGroup) ann.groups.elementAt(0)).name);
    }

    @Test
    public void contactListComesWithGroupsAndStatuses() {
        server.addAccount("cat@mail.ru", "pw");
        server.addAccount("dan@mail.ru", "pw");
        MraAccount cat = online("cat@mail.ru", 1);
        ContactGroup work = cat.createGroup("Work");
        cat.addGroup(work);
        Contact danAtCat = add(cat, "dan@mail.ru");
        cat.moveContact(danAtCat, work);
        MraAccount dan = online("dan@mail.ru", 10);
        // Dan runs command 1019 on cat's contact, and this must make dan subscribed in cat's list.
        awaitContact(dan, "cat@mail.ru").handleCommand(1019);
        IcqSessionTest.waitFor(danAtCat::isSubscribed);
        offline(cat);

        // A new account object for cat reloads the list from the server, so the two groups, dan in
        // "Work", the subscription and dan's status 10 must all come back.
        MraAccount again = online("cat@mail.ru", 1);
        assertEquals(2, again.groups.size());
        Contact contact = again.findContact("dan@mail.ru");
        assertEquals("Work", contact.getGroup().name);
        assertTrue(contact.isSubscribed());
        assertEquals(10, contact.getStatus().getCode());
        assertEquals(1, contact.getGroup().contacts.size());

        dan.changeStatus(2, "");
        // Dan's status changes reach cat's copy of the contact, and status 0 must show as offline.
        IcqSessionTest.waitFor(() -> 2 == contact.getStatus().getCode());
        dan.changeStatus(0, "");
        IcqSessionTest.waitFor(() -> !contact.isOnline());
    }

    @Test
    public void messagesGoBothWays() {
        server.addAccount("eve@mail.ru", "pw");
        server.addAccount("fay@mail.ru", "pw");
        MraAccount eve = online("eve@mail.ru", 1);
        MraAccount fay = online("fay@mail.ru", 1);
        // The text includes Cyrillic letters, so the non-ASCII text must pass unchanged through
        // the server and the history store.
        eve.ensureContact("fay@mail.ru").sendText("hello \u0444\u044d\u0439", true);
        Contact from = awaitContact(fay, "eve@mail.ru");
        IcqSessionTest.waitFor(() -> 1 == from.getUnreadCount());
        assertTrue(from.hasMessagesOfType(1));
        assertEquals("hello \u0444\u044d\u0439", lastText(from));

        from.sendText("hi eve", true);
        Contact back = eve.findContact("fay@mail.ru");
        IcqSessionTest.waitFor(() -> 1 == back.getUnreadCount());
        assertEquals("hi eve", lastText(back));
    }

    @Test
    public void addRenameAndDeleteAreKeptOnTheServer() {
        server.addAccount("gil@mail.ru", "pw");
        server.addAccount("hal@mail.ru", "pw");
        MraAccount gil = online("gil@mail.ru", 1);
        Contact hal = add(gil, "Hal@Mail.ru");
        // Right after the add, the contact must not be pending authorization.
        assertFalse(hal.isPendingAuth());
        gil.renameContact(hal, "Hal");
        offline(gil);

        gil = online("gil@mail.ru", 1);
        hal = gil.findContact("hal@mail.ru");
        assertEquals("Hal", hal.getNickname());
        // Removal takes effect locally at once, and the empty list after the next login shows that
        // the server kept it.
        gil.removeContact(hal);
        assertNull(gil.findContact("hal@mail.ru"));
        offline(gil);

        gil = online("gil@mail.ru", 1);
        assertEquals(0, gil.contacts.size());
    }

    @Test
    public void authorizationLetsTheContactSeeTheStatus() {
        server.addAccount("ivy@mail.ru", "pw");
        server.addAccount("jon@mail.ru", "pw");
        MraAccount ivy = online("ivy@mail.ru", 1);
        Contact jonAtIvy = add(ivy, "jon@mail.ru");
        // jon is offline: the request waits for his login
        MraAccount jon = online("jon@mail.ru", 1);
        // Jon logging in does not by itself make ivy subscribed to him.
        assertFalse(jonAtIvy.isSubscribed());
        Contact ivyAtJon = awaitContact(jon, "ivy@mail.ru");
        assertTrue(ivyAtJon.isPendingAuth());
        // The request reaches jon as a type-2 message on ivy's contact.
        IcqSessionTest.waitFor(() -> ivyAtJon.hasMessagesOfType(2));
        assertFalse(jonAtIvy.isOnline());

        // Command 1021 from jon's chat menu answers the request; ivy then sees jon online and
        // subscribed, with a type-2 message on her side too.
        AppFixture.chatMenu(ivyAtJon, 1021);
        IcqSessionTest.waitFor(jonAtIvy::isOnline);
        assertTrue(jonAtIvy.isSubscribed());
        assertTrue(jonAtIvy.hasMessagesOfType(2));
    }

    @Test
    public void loginElsewhereEndsTheSessionWithoutRetry() throws Exception {
        server.addAccount("kim@mail.ru", "pw");
        MraAccount first = online("kim@mail.ru", 1);
        // A second session for the same address must end the first one.
        MraAccount second = online("kim@mail.ru", 1);
        IcqSessionTest.waitFor(() -> !first.isConnected());
        // After the pause, the first session must not be trying to reconnect.
        Thread.sleep(300);
        assertFalse(first.isConnecting());
        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
    }

    @Test
    public void temporaryContactsOutliveTheContactListReload() {
        server.addAccount("lea@mail.ru", "pw");
        server.addAccount("max@mail.ru", "pw");
        MraAccount lea = online("lea@mail.ru", 1);
        // Max writes to lea, who does not have max in her list, so the contact appears at lea's
        // side as pending authorization.
        online("max@mail.ru", 1).ensureContact("lea@mail.ru").sendText("ping", true);
        Contact max = awaitContact(lea, "max@mail.ru");
        assertTrue(max.isPendingAuth());
        // Going offline and back online reloads the list, and the temporary contact must still be
        // there with its one unread message.
        lea.changeStatus(0, "");
        lea.changeStatus(1, "");
        IcqSessionTest.waitFor(lea::isConnected);
        assertNotNull(lea.findContact("max@mail.ru"));
        assertEquals(1, max.getUnreadCount());
    }
}
