/*
 * Checks meta contacts of the merged list, built locally over ICQ accounts on the test server.
 * merged() turns setting 178 on or off and syncs the controller as the settings screen does, then
 * returns the controller's MetaAccount. The @After hook turns it off after every test. Tests
 * either let the meta account build meta contacts from account lists, or create a MetaContact by
 * hand and add sub-contacts. They then check primary choice, shared groups and which account a
 * chat goes through.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.IcqSessionTest.waitFor;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Meta contacts merged locally (no profile on the storage server) over ICQ accounts. */
public class ContactMetaTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /** The merged list (setting 178) as the settings screen turns it on; its meta account. */
    static MetaAccount merged(boolean on) {
        AccountSettings.setBoolean(178, on);
        AppController.getInstance().syncState();
        return AppController.getInstance().getMetaAccount();
    }

    @After
    public void separateLists() {
        merged(false);
    }

    @Test
    public void withoutAProfileEachContactGetsAMetaContactAndGroupsAreNotDoubled() throws Exception {
        MetaAccount meta = merged(true);
        IcqAccount[] acc = ChatSessionTest.pair(301100);
        ContactGroup friends = acc[0].createGroup("Friends");
        Contact cat = acc[0].ensureContact("301103"), dan = acc[0].ensureContact("301104");
        cat.setGroup(friends);
        dan.setGroup(friends);
        Vector groups = new Vector(), contacts = new Vector();
        groups.addElement(friends);
        contacts.addElement(acc[0].findContact("301102"));
        contacts.addElement(cat);
        // setLists replaces acc[0]'s lists. Every listed contact, and acc[1]'s contact too, gets a
        // meta contact whose primary is that contact.
        acc[0].setLists(groups, contacts);

        for (Contact c : new Contact[] {cat, acc[0].findContact("301102"), acc[1].findContact("301101")}) {
            assertSame(c, meta.findMetaContact(c).getPrimary());
        }
        ContactGroup metaFriends = meta.findMetaContact(cat).getGroup();
        assertEquals("Friends", metaFriends.name);
        // a contact that turns up later joins the same meta group, which is listed once
        assertSame(metaFriends, meta.metaContactFor(dan).getGroup());
        // Cat and Dan share one Friends meta group, so the meta account holds a single group.
        assertEquals(1, meta.groups.size());
    }

    @Test
    public void theChatMenuGrantsARequestThroughTheMetaContact() throws Exception {
        MetaAccount meta = merged(true);
        String[] logins = {"301301:pw", "301302:pw"};
        IcqSessionTest.server(logins);
        IcqAccount[] acc = IcqSessionTest.accounts(logins);
        IcqSessionTest.online(acc[0], 1);
        IcqSessionTest.online(acc[1], 1);
        IcqContact ann = IcqContactsTest.add(acc[1], acc[0]);
        // Command 1004 sends the authorization request, as in IcqContactsTest.befriend. The
        // request then shows up as an active session on acc[0]'s meta contact for 301302.
        ann.handleCommand(1004);
        waitFor(() -> null != acc[0].findContact("301302") && meta.findMetaContact(acc[0].findContact("301302")).hasActiveSession());
        // Option 1021 from the meta contact's chat menu grants the request, so Ann becomes
        // subscribed and online.
        AppFixture.chatMenu(meta.findMetaContact(acc[0].findContact("301302")), 1021);
        waitFor(() -> ann.isSubscribed() && ann.isOnline());
    }

    @Test
    public void aMetaContactChatsThroughItsPrimaryAndCommand2000PicksAnother() throws Exception {
        MetaAccount meta = merged(true);
        // Ann and Bob each know Cat: two sub-contacts of one meta contact
        String[] logins = {"301201:pw", "301202:pw", "301203:pw"};
        IcqSessionTest.server(logins);
        IcqAccount[] acc = IcqSessionTest.accounts(logins);
        for (int i = 0; i < 3; i++) {
            IcqSessionTest.online(acc[i], 1);
        }
        // This gives the server time to take each roster before messages are relayed, as in
        // ChatSessionTest.pair.
        Thread.sleep(300);
        Contact viaAnn = acc[0].ensureContact("301203"), viaBob = acc[1].ensureContact("301203");
        // The meta contact is created with the current size as its index and then appended, so the
        // index matches its place in contacts.
        MetaContact cat = new MetaContact(meta, new Vector(), meta.contacts.size());
        meta.contacts.addElement(cat);
        for (Contact c : new Contact[] {viaAnn, viaBob}) {
            c.getAccount().insertContact(c);
            // Both sub-contacts get status 1 before joining, and the first one added, viaAnn,
            // becomes primary.
            c.setStatusWithText((byte) 1, "");
            cat.addSubContact(c);
        }
        assertSame(viaAnn, cat.getPrimary());

        // Option 2000 shows a chooser. Selecting item 1 makes viaBob primary and leaves the
        // chooser screen.
        cat.onOptionSelected(new MenuView(new OptionList()), null, 2000);
        MenuView chooser = (MenuView) Device.getCurrent();
        chooser.list.select(chooser, 1);
        assertSame(viaBob, cat.getPrimary());
        assertTrue(chooser != Device.getCurrent());

        cat.openSession();
        assertSame(cat.getOrCreateSession(), Device.getCurrent());
        cat.sendText("via Bob", true);
        assertEquals(">via Bob", ChatSessionTest.text(cat.getOrCreateSession(), cat.getOrCreateSession().messages.size() - 1));
        final Account catAccount = acc[2];
        // Cat's account receives the text from Bob's uin 301202 and has no record of Ann's uin
        // 301201, so the text went only through the primary.
        waitFor(() -> null != catAccount.findContact("301202") && 1 == catAccount.findContact("301202").getOrCreateSession().getUnreadCount());
        assertEquals(null, catAccount.findContact("301201"));
    }

    @Test
    public void aMetaContactWhoseAccountIsGoneOpensItsOwnChat() {
        MetaAccount meta = merged(true);
        AccountInfo info = new AccountInfo();
        info.protocol = 0;
        info.login = "301401";
        // This account is never added to the controller, yet opening its meta contact still shows
        // the meta contact's own chat.
        IcqAccount removed = new IcqAccount();
        removed.setProfile(info);
        MetaContact dan = new MetaContact(meta, new Vector(), meta.contacts.size());
        dan.addSubContact(removed.ensureContact("301402"));
        dan.openSession();
        assertSame(dan.getOrCreateSession(), Device.getCurrent());
    }
}
