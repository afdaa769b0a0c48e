package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.XmppFixture.dialog;
import static unnamed.XmppFixture.history;
import static unnamed.XmppFixture.online;
import static unnamed.XmppFixture.until;
import static unnamed.XmppFixture.user;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Group chat: two accounts in one room, the owner a moderator (MembersForm lists them by role). */
public class XmppRoomTest {
    private static int rooms;
    private String room, pat, quin;
    private ChatRoom atPat, atQuin;

    @BeforeClass
    public static void servers() throws Exception {
        XmppFixture.start();
    }

    @Before
    public void joinBoth() throws Exception {
        room = "talk" + ++rooms + "@conference.example.org";
        atPat = join(online(user("pat", "pw"), "pw"));
        atQuin = join(online(user("quin", "pw"), "pw"));
        pat = atPat.getRoomNick();
        quin = atQuin.getRoomNick();
        // Without this wait a test could act before Quin's join has reached Pat's side.
        until(() -> null != atPat.findMember(quin) && 1 == atQuin.getStatus().getCode());
    }

    /** Joins through the account menu's dialog (3): the room opens with the jid's node as nick. */
    private ChatRoom join(XmppAccount account) throws Exception {
        dialog(account, 3, "G4", room);
        ChatRoom r = (ChatRoom) account.findContact(room);
        // Polled, since the room can still be joining when dialog returns.
        until(r::isAvailable);
        return r;
    }

    @Test
    public void occupantsMessagesPrivateChatAndLeaving() throws Exception {
        MembersForm occupants = new MembersForm(atPat);
        assertEquals(4, occupants.getItemCount());
        atQuin.sendText("hello room", true);
        until(() -> 0 < atPat.getUnreadCount());
        occupants.setSelectedIndex(3);
        occupants.onOptionSelected(null, null, 1);
        Contact chat = atPat.getAccount().findContact(room + "/" + quin);
        chat.sendText("psst", true);
        // Both accounts keep their history in one store in this JVM, so Pat's text shows as
        // incoming under room/pat, which is Quin's side of the private chat.
        until(() -> history(room + "/" + pat).equals("<psst "));
        atQuin.handleCommand(7);
        until(() -> null == atPat.findMember(quin));
        assertFalse(atQuin.isOnline());
    }

    @Test
    public void nickInUseRevertsAndNickChangeRenames() throws Exception {
        // Asking for Pat's nick must fail and leave Quin's nick as it was.
        atQuin.setRoomNick(pat);
        atQuin.joinRoom();
        until(() -> quin.equals(atQuin.getRoomNick()));
        atQuin.setRoomNick("Q");
        atQuin.joinRoom();
        until(() -> null != atPat.findMember("Q") && null == atPat.findMember(quin));
    }

    @Test
    public void moderatorChangesVoiceKicksAndBans() throws Exception {
        MembersForm occupants = new MembersForm(atPat);
        occupants.setSelectedIndex(3);
        occupants.onOptionSelected(null, null, 6);
        until(() -> 0 == atPat.findMember(quin).role);
        occupants.onOptionSelected(null, null, 7);
        until(() -> 1 == atPat.findMember(quin).role);
        AppController.refreshView(); // the contact list is on screen: the kick notice stays unread
        occupants.onOptionSelected(null, null, 4);
        until(() -> !atQuin.isOnline() && atQuin.hasMessagesOfType(2) && null == atPat.findMember(quin));

        atQuin.joinRoom();
        until(() -> null != atPat.findMember(quin));
        occupants.setSelectedIndex(3);
        occupants.onOptionSelected(null, null, 5);
        until(() -> !atQuin.isOnline() && null == atPat.findMember(quin));
        // The ban must also take the room off the joined rooms of Quin's account.
        assertTrue(((XmppAccount) atQuin.getAccount()).joinedRooms.isEmpty());
    }
}
