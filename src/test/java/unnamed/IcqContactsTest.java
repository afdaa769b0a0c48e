/*
 * Drives pairs of ICQ accounts on the test server through contact-list work: adding and
 * authorizing contacts, statuses and x-statuses, messages and typing, the invisible list, privacy
 * modes and deletion. add() and befriend() run the authorization exchange and poll until each side
 * shows its result. reload() takes an account offline, empties its lists and deletes its
 * "cl-<login>" record store, then logs in again, so the list comes from the server. Setting 88 is
 * set to 1 once for the class, IcqSessionTest.offline() runs after all tests, and each test uses
 * its own uin range.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.IcqSessionTest.accounts;
import static unnamed.IcqSessionTest.online;
import static unnamed.IcqSessionTest.server;
import static unnamed.IcqSessionTest.waitFor;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Two ICQ accounts on the stand-in server: contact list, statuses, messages, requests, lists. */
public class IcqContactsTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
        AccountSettings.setInt(88, 1);
    }

    @AfterClass
    public static void offline() throws Exception {
        IcqSessionTest.offline();
    }

    /** a adds b (user id entered in the "C3" dialog) and gets the contact awaiting authorization. */
    static IcqContact add(IcqAccount a, IcqAccount b) {
        Dialog dialog = new Dialog(a);
        // Dialog type 15 carries b's login as text and is submitted as a task. The wait lasts
        // until a has the contact with a nonzero itemId and no subscription yet.
        dialog.type = 15;
        dialog.text = b.login;
        a.submitTask(dialog);
        waitFor(() -> a.findContact(b.login) != null && ((IcqContact) a.findContact(b.login)).itemId != 0
                && !a.findContact(b.login).isSubscribed());
        return (IcqContact) a.findContact(b.login);
    }

    /** a asks b for authorization, b grants it from its record of a (made by the request). */
    static IcqContact befriend(IcqAccount a, IcqAccount b) {
        IcqContact record = add(a, b);
        // Command 1004 sends the request, which b receives as an active session on its new record
        // of a. Command 1021 there grants it, after which a's record is subscribed and sees b
        // online.
        record.handleCommand(1004);
        waitFor(() -> b.findContact(a.login) != null && b.findContact(a.login).hasActiveSession());
        b.findContact(a.login).handleCommand(1021);
        waitFor(() -> record.isSubscribed() && record.isOnline());
        return record;
    }

    static String lastText(Contact contact) {
        // This returns null when there is no session or no message, so waitFor can compare it to a
        // literal with equals.
        if (!contact.hasActiveSession()) return null;
        Vector all = contact.getOrCreateSession().messages;
        return all.isEmpty() ? null : ((ChatMessage) all.lastElement()).getText();
    }

    /** Goes offline, forgets the stored list, and loads the list from the server. */
    static void reload(IcqAccount a) throws Exception {
        Dispatcher dispatcher = a.connection.dispatcher;
        // The wait for an empty queue and an empty pending list lets work already submitted, such
        // as renames, finish before the account goes offline.
        waitFor(() -> dispatcher.queue.isEmpty() && dispatcher.pending.isEmpty());
        a.changeStatus(0, "");
        for (int i = 0; i < a.contacts.size(); i++) {
            ((Contact) a.contacts.elementAt(i)).releaseSession();
        }
        // Emptying the lists and deleting the stored list leaves the next login nothing but the
        // server's list.
        a.setLists(new Vector(), new Vector());
        RecordStore.deleteRecordStore("cl-" + a.login);
        online(a, 1);
    }

    @Test
    public void theContactListLoadsWithGroupsStatusXStatusAndCapabilities() throws Exception {
        server("200001:a", "200002:b:Bob");
        IcqAccount[] p = accounts("200001:a", "200002:b");
        online(p[0], 1);
        // p[1] logs in with status code 10 and x-status 3, and the reloaded contact must show code
        // 10.
        online(p[1], 10);
        p[1].setXStatus(3, "Coffee", "second cup");
        IcqContact bob = befriend(p[0], p[1]);
        ContactGroup group = p[0].createGroup("Friends");
        p[0].addGroup(group);
        p[0].moveContact(bob, group);
        p[0].renameContact(bob, "Bobby");
        p[0].setGroupName(group, "Mates");
        // After the reload the contact is a new object. Its nickname "Bobby" and group name
        // "Mates" both came from the server.
        reload(p[0]);
        IcqContact loaded = (IcqContact) p[0].findContact("200002");
        waitFor(() -> loaded.isOnline());
        assertNotSame(bob, loaded);
        assertEquals("Bobby", loaded.getNickname());
        assertEquals("Mates", loaded.getGroup().name);
        assertEquals(10, loaded.getStatus().getCode());
        assertTrue(loaded.capabilities.hasFlag(4) && loaded.capabilities.hasFlag(1));
        assertTrue(XStatus.EMPTY != loaded.xStatus);
        // The x-status subtitle is present only after an explicit request.
        AutoMessages.requestXStatus(loaded);
        waitFor(() -> "second cup".equals(loaded.xStatus.getSubtitle()));
        assertEquals("Coffee", loaded.xStatus.getTitle());
    }

    @Test
    public void arrivalsAndDeparturesReachTheListWithOfflineContactsHidden() throws Exception {
        server("200041:a", "200042:b");
        IcqAccount[] p = accounts("200041:a", "200042:b");
        online(p[0], 1);
        online(p[1], 1);
        IcqContact bob = befriend(p[0], p[1]);
        bob.releaseSession();
        ContactGroup friends = p[0].createGroup("Friends");
        p[0].addGroup(friends);
        p[0].moveContact(bob, friends);
        // With 130 on, Bob going offline takes both him and his now-empty group out of the tree.
        // The label counts online out of total, e.g. "Friends (0/1)".
        AccountSettings.setBoolean(130, true);
        AppController.getInstance().reloadAccounts();
        GroupNode entry = ((ItemTree) AppController.getInstance().getMainCanvas().getTree()).findEntry(p[0]);
        assertTrue(entry.containsChild(friends) && friends.containsChild(bob));
        p[1].changeStatus(0, "");
        waitFor(() -> !entry.containsChild(friends) && !friends.containsChild(bob));
        assertEquals("Friends (0/1)", friends.getLabel());
        p[1].changeStatus(1, "");
        waitFor(() -> entry.containsChild(friends) && friends.containsChild(bob));
        assertEquals("Friends (1/1)", friends.getLabel());
        AccountSettings.setBoolean(130, false);
    }

    @Test
    public void aContactInNoGroupStaysOnTheRebuiltListAfterALogin() throws Exception {
        server("200051:a", "200052:b");
        IcqAccount[] p = accounts("200051:a", "200052:b");
        online(p[0], 1);
        online(p[1], 1);
        befriend(p[0], p[1]);
        reload(p[0]);
        Contact bob = p[0].findContact("200052");
        waitFor(() -> bob.isOnline());
        AppController.getInstance().reloadAccounts();
        assertTrue(((ItemTree) AppController.getInstance().getMainCanvas().getTree()).findEntry(p[0]).containsChild(bob));
    }

    @Test
    public void messagesAndTypingGoBothWays() throws Exception {
        server("200011:a", "200012:b");
        IcqAccount[] p = accounts("200011:a", "200012:b");
        online(p[0], 1);
        online(p[1], 1);
        IcqContact bob = befriend(p[0], p[1]);
        Contact ann = p[1].findContact("200011");
        // Visibility true makes Ann see typing, and the sent message ends it.
        bob.onVisibilityChanged(true);
        waitFor(() -> ann.isTyping());
        bob.sendText("hello, Bob", true);
        waitFor(() -> !ann.isTyping());
        assertEquals("hello, Bob", lastText(ann));
        // A Cyrillic text checks a non-ASCII round trip.
        ann.sendText("привет, Ann", true);
        waitFor(() -> "привет, Ann".equals(lastText(bob)));
    }

    @Test
    public void authorizationIsDeniedThenGrantedAndInfoAndStatusTextAreFetched() throws Exception {
        server("200021:a", "200022:b:Bob");
        IcqAccount[] p = accounts("200021:a", "200022:b");
        online(p[0], 1);
        online(p[1], 1);
        IcqContact bob = add(p[0], p[1]);
        bob.handleCommand(1004);
        waitFor(() -> p[1].findContact("200021") != null && p[1].findContact("200021").hasActiveSession());
        Contact ann = p[1].findContact("200021");
        // The request arrives as an unread message of type 2 in Ann's chat.
        assertTrue(ann.getOrCreateSession().hasUnreadType(2));
        // the chat's menu offers grant (1021) and deny (1022) for the request
        AppFixture.chatMenu(ann, 1022);
        waitFor(() -> bob.hasActiveSession() && bob.getOrCreateSession().hasUnreadType(2));
        assertFalse(bob.isSubscribed());
        // The request is sent again, and after a 200 ms pause Ann grants it directly with 1021.
        bob.handleCommand(1004);
        Thread.sleep(200);
        ann.handleCommand(1021);
        waitFor(() -> bob.isSubscribed() && bob.isOnline());
        // Command 8 fetches the contact's info, which brings the nickname "Bob" given in the
        // server entry.
        bob.handleCommand(8);
        waitFor(() -> "Bob".equals(bob.getNickname()));
        p[1].changeStatus(2, "out for lunch");
        waitFor(() -> 2 == bob.getStatus().getCode());
        // The status text is fetched on request through an AutoMessageRequest with 1000.
        p[0].submit(new AutoMessageRequest(new ContactMessage(p[0], bob, 1000)));
        waitFor(() -> "out for lunch".equals(bob.getStatus().getText()));
    }

    @Test
    public void invisibleListPrivacyModeAndDeletingAContact() throws Exception {
        server("200031:a", "200032:b");
        IcqAccount[] p = accounts("200031:a", "200032:b");
        online(p[0], 1);
        online(p[1], 1);
        IcqContact bob = befriend(p[0], p[1]);
        IcqContact ann = befriend(p[1], p[0]);
        // Command 1035 puts Bob on p[0]'s invisible list, so p[1] sees p[0] offline. A second 1035
        // takes him off and clears invisibleItemId.
        bob.handleCommand(1035);
        waitFor(() -> !ann.isOnline() && bob.invisibleItemId != 0);
        assertTrue(bob.isInInvisibleList());
        bob.handleCommand(1035);
        waitFor(() -> ann.isOnline() && bob.invisibleItemId == 0);
        // Privacy mode 4 makes p[1] see p[0] offline after a reload, and mode 2 makes p[0] visible
        // again.
        p[0].setPrivacyMode((byte) 4);
        reload(p[0]);
        waitFor(() -> !ann.isOnline());
        p[0].setPrivacyMode((byte) 2);
        reload(p[0]);
        waitFor(() -> ann.isOnline());
        // The deletion reaches the server: after a reload the contact is gone.
        p[0].removeContact(p[0].findContact("200032"));
        reload(p[0]);
        assertSame(null, p[0].findContact("200032"));
    }
}
