/*
 * Exercises DialogScreen's hot keys, its confirm dialog and its quoting prefix on a phone that
 * Phone.start brings up once for the class. The hot-key tests first write an action into a
 * settings slot with AccountSettings.setInt. They then call DialogScreen.handleKey with a null
 * contact, checking both the return value and the setting that the action changes. The confirm
 * tests show a dialog with showWithListener, fetch it from Device.getCurrent, and either press its
 * soft keys or call its listener directly. Settings and the prefix are reached through static
 * calls, so each test sets the slots it reads before it relies on them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dialogs: the confirm dialog and the hot keys bound in settings slots 77..82. */
public class ToolkitDialogTest {
    /**
     * Starts the phone once per class; the tests below reach Device and AccountSettings through
     * it.
     */
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test
    public void boundKeyRunsItsActionOnPressOnly() {
        AccountSettings.setInt(78, 4); // '*' toggles hiding offline contacts (slot 130)
        // Records the current value, so the test holds whatever state earlier tests left behind
        // instead of assuming false.
        boolean hidden = AccountSettings.getBoolean(130);
        assertTrue(DialogScreen.isKeyBound(42));
        // Event types 2 and 3 return false and leave slot 130 unchanged; only type 1 runs the
        // bound action and returns true.
        assertFalse(DialogScreen.handleKey(null, 42, 2));
        assertFalse(DialogScreen.handleKey(null, 42, 3));
        assertEquals(hidden, AccountSettings.getBoolean(130));
        assertTrue(DialogScreen.handleKey(null, 42, 1));
        assertEquals(!hidden, AccountSettings.getBoolean(130));
        // A second press restores the first value, so the action flips the setting each time
        // rather than setting it to a fixed value.
        assertTrue(DialogScreen.handleKey(null, 42, 1));
        assertEquals(hidden, AccountSettings.getBoolean(130));
    }

    @Test
    public void contactActionsNeedAContactAndUnboundKeysDoNothing() {
        AccountSettings.setInt(79, 8); // '4' opens the chat of the selected contact
        // With a null contact the chat action has nothing to open, so handleKey reports the key as
        // not handled even though it is bound.
        assertFalse(DialogScreen.handleKey(null, 52, 1));
        // Writing 0 into slot 80 clears that binding, after which key 54 is neither bound nor
        // handled; key 55 is expected to do nothing with the settings as they stand.
        AccountSettings.setInt(80, 0);
        assertFalse(DialogScreen.isKeyBound(54));
        assertFalse(DialogScreen.handleKey(null, 54, 1));
        assertFalse(DialogScreen.handleKey(null, 55, 1));
    }

    @Test
    public void confirmAcceptsWithLeftSoftKeyAndAnotherDialogShownMeanwhileStays() {
        // A one-element array lets the anonymous listener count its calls, because the locals it
        // captures must be final.
        final int[] accepted = {0};
        CommandListener listener = new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (DialogScreen.isOkCommand(c)) {
                    accepted[0]++;
                    DialogScreen.show("g2"); // the exit path shows its notice from here
                }
            }
        };
        DialogScreen.showWithListener("L2", listener);
        // The dialog is a ListScreen, so the test takes it from Device.getCurrent and feeds raw
        // keys straight to onKey.
        ListScreen confirm = (ListScreen) Device.getCurrent();
        // Key code 1048576, which the menu test names LEFT_SOFT, with event type 1 accepts the
        // dialog and calls the listener once.
        confirm.onKey(1048576, 0, 1);
        assertEquals(1, accepted[0]);
        // The listener showed another dialog from inside commandAction; closing the confirm must
        // not cover it, so the current screen is that new dialog, not the confirm.
        ListScreen notice = (ListScreen) Device.getCurrent();
        assertTrue(notice != confirm);
        assertEquals(1, notice.getItemCount());
        notice.onKey(1048577, 0, 1); // no listener: the notice ignores keys
        assertEquals(1, notice.getItemCount());
    }

    @Test
    public void aSecondCommandToAConfirmAlreadyAnsweredDoesNothing() {
        final int[] heard = {0};
        DialogScreen.showWithListener("L2", new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                heard[0]++;
            }
        });
        ListScreen confirm = (ListScreen) Device.getCurrent();
        // Two calls with the close command simulate a repeated answer; a count of 1 shows that the
        // confirm forwards only its first command.
        confirm.listener.commandAction(confirm.closeCommand, null);
        confirm.listener.commandAction(confirm.closeCommand, null);
        assertEquals(1, heard[0]);
    }

    @Test
    public void prefixComesBackWithOneSpaceAndQuotesEveryLine() {
        // A null prefix reads back as empty, and a non-empty prefix comes back with exactly one
        // space appended.
        DialogScreen.setPrefix(null);
        assertEquals("", DialogScreen.getPrefix());
        DialogScreen.setPrefix("Bob:");
        assertEquals("Bob: ", DialogScreen.getPrefix());
        StringBuffer sb = new StringBuffer();
        // appendQuoted puts "> " before each line split at '\n', so a\nb becomes two quoted lines
        // joined by the same newline.
        DialogScreen.appendQuoted(sb, "a\nb");
        assertEquals("> a\n> b", sb.toString());
        // Resets the static prefix so later tests start from an empty one.
        DialogScreen.setPrefix(null);
    }
}
