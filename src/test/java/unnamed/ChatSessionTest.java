/*
 * Runs chats between pairs of ICQ accounts on the test server and checks each side's ChatSession,
 * unread counts, current screen and the OpenChats list. pair() brings two accounts online with
 * each in the other's roster. Each test gives pair() its own base (300100, 300200, ...), so the
 * accounts it logs in are its own. text() renders a message as "<" for incoming or ">" for
 * outgoing, followed by its text, and the assertions compare against that form. Reflection reaches
 * private Command fields of the composer's TextBox so tests can fire them directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.IcqSessionTest.waitFor;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Chats between two ICQ accounts on the stand-in server: receive, open, compose, history, switching. */
public class ChatSessionTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /** Two accounts online, uins base+1 and base+2; each has the other in its roster. */
    static IcqAccount[] pair(int base) throws Exception {
        // For base 300100 the logins are "300101:pw" and "300102:pw".
        String a = (base + 1) + ":pw", b = (base + 2) + ":pw";
        IcqSessionTest.server(a, b);
        IcqAccount[] acc = IcqSessionTest.accounts(a, b);
        for (int i = 0; i < 2; i++) {
            IcqSessionTest.online(acc[i], 1);
            // For i = 0 the roster gets base+2, and for i = 1 it gets base+1, so each account
            // holds the other one.
            acc[i].insertContact(acc[i].ensureContact(String.valueOf(base + 2 - i)));
        }
        Thread.sleep(300); // the stand-in relays to a session only once it has taken its roster
        return acc;
    }

    static String text(ChatSession chat, int i) {
        ChatMessage m = (ChatMessage) chat.messages.elementAt(i);
        return (m.isIncoming() ? "<" : ">") + m.getText();
    }

    @Test
    public void aReceivedMessageIsUnreadUntilTheChatIsOpened() throws Exception {
        AccountSettings.setInt(84, 2); // a message box unless this chat is shown and selected
        IcqAccount[] acc = pair(300100);
        final Contact ann = acc[1].findContact("300101");
        acc[0].findContact("300102").sendText("hello Bob", true);
        waitFor(() -> 1 == ann.getUnreadCount());

        ChatSession chat = ann.getOrCreateSession();
        // The last message is read, so any entries already in the session do not move the checked
        // index.
        assertEquals("<hello Bob", text(chat, chat.messages.size() - 1));
        assertTrue(ann.hasMessagesOfType(1));
        assertTrue(acc[1].hasMessagesOfType(1));
        // The chat is listed in OpenChats, at an index above 0.
        assertTrue(0 < OpenChats.INSTANCE.indexOfItem(chat));
        waitFor(() -> Device.getCurrent() instanceof StackedMessageBox);
        assertSame(Icon.of(IconStrip.messages.get(3)), BaseForm.getMessageIcon()); // the blinking message icon

        // Opening the chat makes it the current screen, clears the unread count on the contact and
        // the account, and removes the message icon.
        ann.openSession();
        assertSame(chat, Device.getCurrent());
        assertEquals(0, ann.getUnreadCount());
        assertFalse(acc[1].hasMessagesOfType(1));
        assertEquals(null, BaseForm.getMessageIcon());
    }

    static Command command(TextBox box, String name) throws Exception {
        Field f = TextBox.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(box);
    }

    @Test
    public void okInTheComposerSendsAndAnEmptyTextIsNotSent() throws Exception {
        IcqAccount[] acc = pair(300200);
        final Contact bob = acc[0].findContact("300202");
        final Contact ann = acc[1].findContact("300201");
        Composer composer = AppController.getInstance().getComposer();
        TextBox form = composer.chatForm;

        composer.showContact(bob, "");
        // OK with an empty text sends nothing, and Bob's session stays empty.
        composer.commandAction(command(form, "okCommand"), null);
        assertTrue(bob.getOrCreateSession().isEmpty());

        // Bob writes first, so his name is the reply prefix; a smiley comes from the grid
        ann.sendText("ping", true);
        waitFor(() -> 1 == bob.getOrCreateSession().getUnreadCount());
        composer.showContact(bob, "");
        // The symbol command and then the insert command open a GridPicker, and onSelect inserts
        // its selection into the text.
        form.commandAction(command(form, "symbolCommand"), null);
        form.commandAction(command(form, "insertCommand"), null);
        ((GridPicker) Device.getCurrent()).onSelect();
        composer.commandAction(command(form, "okCommand"), null);
        waitFor(() -> 1 == ann.getUnreadCount());
        // The reply carries Bob's uin 300202 as prefix, then ":-)". trim drops the surrounding
        // spaces. The same text arrives on Ann's side as incoming.
        assertEquals(">300202  :-)", text(bob.getOrCreateSession(), 1).trim());
        assertSame(bob.getOrCreateSession(), Device.getCurrent());
        assertEquals("<300202  :-)", text(ann.getOrCreateSession(), 1).trim());
    }

    @Test
    public void theStoredConversationComesBackInOrderWhenTheChatOpensAgain() throws Exception {
        IcqAccount[] acc = pair(300300);
        final Contact ann = acc[1].findContact("300301");
        Contact bob = acc[0].findContact("300302");
        bob.sendText("one", true);
        waitFor(() -> 1 == ann.getUnreadCount());
        ann.sendText("two", true);
        bob.sendText("three", true);
        waitFor(() -> 2 == ann.getUnreadCount());
        ChatSession before = ann.getOrCreateSession();

        // Releasing the session makes getOrCreateSession return a new, empty one. openSession then
        // loads the three stored messages in order, with the first sender 300301, and unread back
        // at 0.
        ann.releaseSession();
        ChatSession after = ann.getOrCreateSession();
        assertNotSame(before, after);
        assertTrue(after.isEmpty());
        ann.openSession();
        assertEquals(3, after.messages.size());
        assertEquals("<one >two <three", text(after, 0) + " " + text(after, 1) + " " + text(after, 2));
        assertEquals("300301", ((ChatMessage) after.messages.elementAt(0)).getSender());
        assertEquals(0, after.getUnreadCount());
    }

    @Test
    public void sidewaysKeysGoToTheNextOpenChatAndTheMenuClosesOne() throws Exception {
        IcqAccount[] acc = pair(300400);
        final Contact ann = acc[1].findContact("300401");
        Contact bob = acc[0].findContact("300402");
        bob.sendText("hi", true);
        waitFor(() -> 1 == ann.getUnreadCount());
        ChatSession first = bob.getOrCreateSession(), second = ann.getOrCreateSession();
        // Removing and adding both again puts first directly before second in OpenChats.
        OpenChats.INSTANCE.removeItem(first);
        OpenChats.INSTANCE.removeItem(second);
        OpenChats.INSTANCE.addItem(first);
        OpenChats.INSTANCE.addItem(second);

        bob.openSession();
        // Key code 1048585 on the first chat moves to the second, and 1048586 on the second moves
        // back to the first.
        first.onKey(0, 1048585, 1);
        assertSame(second, Device.getCurrent());
        second.onKey(0, 1048586, 1);
        assertSame(first, Device.getCurrent());

        // Option 4 closes the first chat: Bob's session is no longer active, while Ann's stays
        // active.
        first.onOptionSelected(new MenuView(new OptionList()), null, 4);
        assertEquals(0, OpenChats.INSTANCE.indexOfItem(first));
        assertFalse(bob.hasActiveSession());
        assertTrue(ann.hasActiveSession());
    }
}
