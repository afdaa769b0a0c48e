/*
 * Tests XmppAccount against the XmppFixture servers. Each test creates fresh users with user,
 * writes roster entries on the server with addContact, and brings the accounts online. It then
 * polls with until, because presence, roster pushes and messages arrive asynchronously. Results
 * are read from the account's contacts, the server's stored roster items, the chat history, and
 * message boxes on screen; the local reported method finds those boxes by following
 * ScreenHolder.result links. The subscription test also reads the last AccountNotice in a
 * contact's chat session to see which request or answer arrived.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.XmppFixture.account;
import static unnamed.XmppFixture.dialog;
import static unnamed.XmppFixture.history;
import static unnamed.XmppFixture.online;
import static unnamed.XmppFixture.server;
import static unnamed.XmppFixture.until;
import static unnamed.XmppFixture.user;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * XMPP accounts against the stand-ins: logging in (the server from the SRV record, the chosen
 * status, a wrong password, hosted domains), the contact list, messages, privacy lists, transports.
 */
public class XmppAccountTest {
    @BeforeClass
    public static void servers() throws Exception {
        XmppFixture.start();
    }

    @Test
    public void logsInWithTheChosenStatusThatContactsSee() throws Exception {
        String ann = user("ann", "pw"), ben = user("ben", "pw");
        // Each addContact call adds one direction of a roster item; both directions are needed for
        // each side to see the other.
        server.addContact(ann, ben, "Ben", null, "both");
        server.addContact(ben, ann, "Ann", null, "both");
        // Logs in with protocol 2 and status code 9, which ben's contact for ann must show once
        // ann is online.
        XmppAccount annAccount = account(2, ann, "pw", 9);
        until(() -> annAccount.isConnected() && !annAccount.isConnecting());
        Contact annAtBen = online(ben, "pw").findContact(ann);
        until(() -> 9 == annAtBen.getStatus().getCode());
    }

    @Test
    public void wrongPasswordIsReportedAndTheAccountStaysOffline() throws Exception {
        String jid = user("cat", "right");
        XmppAccount account = account(2, jid, "wrong", 1);
        // A wrong password shows #111.0 with the login and leaves the account neither connected
        // nor connecting.
        until(() -> reported("#111.0 " + jid));
        assertFalse(account.isConnected());
        assertFalse(account.isConnecting());
    }

    @Test
    public void hostedProtocolLogsInAtItsOwnDomain() throws Exception {
        String jid = user("dan", "pw");
        // Only the local part before '@' is passed, with protocol 14; the account must log in as
        // that name at gmail.com, which the server registered just above.
        String name = jid.substring(0, jid.indexOf('@'));
        server.addAccount(name + "@gmail.com", "pw");
        XmppAccount account = account(14, name, "pw", 1);
        until(account::isConnected);
        assertEquals(name + "@gmail.com", account.login);
    }

    /** A message box on screen, or under the screens shown over it, shows the text. */
    private static boolean reported(String text) throws Exception {
        Field content = StackedMessageBox.class.getDeclaredField("content");
        content.setAccessible(true);
        Object screen = Device.getCurrent();
        // Follows result links from the current screen for at most 50 steps, stopping at the first
        // screen that is not a ScreenHolder, so a loop of links cannot hang the check.
        for (int i = 0; i < 50 && screen instanceof ScreenHolder; i++, screen = ((ScreenHolder) screen).result) {
            // Compares the private content field, so only an exact match of the whole text counts.
            if (screen instanceof StackedMessageBox && text.equals(content.get(screen))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rosterBringsGroupsSubscriptionsAndPresence() throws Exception {
        String eve = user("eve", "pw"), fay = user("fay", "pw"), gus = user("gus", "pw");
        server.addContact(eve, fay, "Fay", "Work", "both");
        // Subscription from leaves eve's contact for gus unsubscribed, while fay, with both, is
        // subscribed.
        server.addContact(eve, gus, "Gus", "Home", "from");
        server.addContact(fay, eve, "Eve", null, "both");
        XmppAccount account = online(eve, "pw");
        Contact f = account.findContact(fay), g = account.findContact(gus);
        assertEquals("Fay", f.getNickname());
        assertEquals("Work", f.getGroup().name);
        assertEquals("Home", g.getGroup().name);
        assertTrue(f.isSubscribed());
        assertFalse(g.isSubscribed());
        // Fay stays offline until she logs in, and then her presence reaches eve's contact.
        assertFalse(f.isOnline());
        online(fay, "pw");
        until(f::isOnline);
    }

    @Test
    public void addAuthorizeRenameMoveAndDelete() throws Exception {
        String hal = user("hal", "pw"), ivy = user("ivy", "pw");
        XmppAccount h = online(hal, "pw"), i = online(ivy, "pw");
        // Hal adds ivy through dialog 15; until ivy answers, hal's entry is neither pending nor
        // subscribed, while ivy sees hal as pending; her dialog 2 answer then makes ivy subscribed
        // and online for hal.
        dialog(h, 15, "C3", ivy);
        Contact ivyAtHal = h.findContact(ivy);
        until(() -> !ivyAtHal.isPendingAuth() && !ivyAtHal.isSubscribed());
        until(() -> null != i.findContact(hal) && i.findContact(hal).isPendingAuth());
        dialog(i, 2, hal, "welcome");
        until(() -> ivyAtHal.isSubscribed() && ivyAtHal.isOnline());
        // ivy asked back; she is in hal's roster, so hal answers from the chat menu: deny, then grant
        Contact halAtIvy = i.findContact(hal);
        // Notice type 5 in hal's chat with ivy marks her request back; chat menu entry 1022
        // answers it, ivy's chat then shows type 4 and hal stays unsubscribed.
        until(() -> 5 == lastType(ivyAtHal) && !halAtIvy.isSubscribed());
        AppFixture.chatMenu(ivyAtHal, 1022);
        until(() -> 4 == lastType(halAtIvy));
        assertFalse(halAtIvy.isSubscribed());
        // The message count is taken before ivy asks again, so the wait below needs a new notice
        // and cannot match the earlier type 5 one.
        int asked = ivyAtHal.getOrCreateSession().messages.size();
        halAtIvy.handleCommand(1004);
        until(() -> asked < ivyAtHal.getOrCreateSession().messages.size() && 5 == lastType(ivyAtHal));
        // Entry 1021 grants the request, after which hal is subscribed and online for ivy.
        AppFixture.chatMenu(ivyAtHal, 1021);
        until(() -> halAtIvy.isSubscribed() && halAtIvy.isOnline());

        h.renameContact(ivyAtHal, "Ivy");
        ContactGroup work = h.createGroup("Work");
        h.addGroup(work);
        h.moveContact(ivyAtHal, work);
        // The server's stored item must carry both the new name and the group, matched as a
        // regular expression on its XML text.
        until(() -> server.rosterItem(hal, ivy).matches(".*name='Ivy'.*<group>Work</group>.*"));

        h.removeContact(ivyAtHal);
        // Removal must clear both the server's item and the local contact.
        until(() -> null == server.rosterItem(hal, ivy) && null == h.findContact(ivy));
    }

    /** The type of the notice last shown in the contact's chat, -1 for none. */
    private static int lastType(Contact contact) {
        // An empty session gives null, which is not an AccountNotice, so the result is -1.
        Object last = contact.getOrCreateSession().messages.isEmpty() ? null : contact.getOrCreateSession().messages.lastElement();
        return last instanceof AccountNotice ? ((AccountNotice) last).type : -1;
    }

    @Test
    public void messagesGoBothWays() throws Exception {
        String jon = user("jon", "pw"), kim = user("kim", "pw");
        server.addContact(jon, kim, "Kim", null, "both");
        server.addContact(kim, jon, "Jon", null, "both");
        XmppAccount j = online(jon, "pw"), k = online(kim, "pw");
        j.findContact(kim).sendText("Hello <Kim> & co", true);
        // History marks sent text with '<' and received text with '>', and ends each message with
        // a space; '<', '>' and '&' in the text come back unchanged.
        until(() -> history(jon).equals("<Hello <Kim> & co "));
        k.findContact(jon).sendText("Hi Jon", true);
        until(() -> history(kim).equals(">Hello <Kim> & co <Hi Jon "));
    }

    @Test
    public void listsAreSentAndMarkTheContactsOfTheNextSession() throws Exception {
        String lea = user("lea", "pw"), mia = user("mia", "pw"), ned = user("ned", "pw"), oli = user("oli", "pw");
        for (String jid : new String[] {mia, ned, oli}) {
            server.addContact(lea, jid, null, null, "both");
        }
        XmppAccount first = online(lea, "pw");
        // Commands 1034, 1035 and 1036 put contacts on lists; ned gets two commands and ends with
        // 0x20 in flag bits 0x70, so the later one replaces the earlier.
        first.findContact(mia).handleCommand(1034);
        first.findContact(ned).handleCommand(1034);
        first.findContact(ned).handleCommand(1035);
        first.findContact(oli).handleCommand(1036);
        assertEquals(0x20, first.findContact(ned).getFlags() & 0x70);
        // Going offline with status 0 ends the session; the next login must show the same flag
        // bits for all three contacts.
        first.changeStatus(0, "");

        XmppAccount next = online(lea, "pw");
        assertEquals(0x10, next.findContact(mia).getFlags() & 0x70);
        assertEquals(0x20, next.findContact(ned).getFlags() & 0x70);
        assertEquals(0x40, next.findContact(oli).getFlags() & 0x70);
    }

    @Test
    public void transportLogsInAndOut() throws Exception {
        String rae = user("rae", "pw");
        server.addContact(rae, "icq.example.org", "ICQ", null, "both");
        // The gateway entry comes back as a ChatRoom in the Transports group; commands 0 and 1 log
        // it in and out, seen through its online state.
        ChatRoom gateway = (ChatRoom) online(rae, "pw").findContact("icq.example.org");
        assertEquals("Transports", gateway.getGroup().name);
        gateway.handleCommand(0);
        until(gateway::isOnline);
        gateway.handleCommand(1);
        until(() -> !gateway.isOnline());
    }
}
