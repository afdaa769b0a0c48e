/*
 * Opens the main menu from the contact list and chooses its entries by id while two ICQ accounts
 * use the test server. It checks the order of the ten entries, then picks a status that connects
 * the first account and sets a global x-status through its form. Next it sets a status and
 * x-status for that account alone in its own menu, and toggles the contact filter and setting slot
 * 150, whose labels change. It then opens the traffic and about screens, and ends with the exit
 * confirmation, which disconnects while the stored status metadata keeps the global x-status.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.AppFixture.LEFT_SOFT;
import static unnamed.AppFixture.RIGHT_SOFT;
import static unnamed.AppFixture.press;
import static unnamed.AppFixture.type;
import static unnamed.IcqSessionTest.accounts;
import static unnamed.IcqSessionTest.server;
import static unnamed.IcqSessionTest.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu on the contact list's left soft key, each entry once, with an ICQ account. */
public class AppMenuTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /** The main menu as the left soft key opens it, then the entry with that id chosen. */
    private static Object choose(int id) {
        AppController.getInstance().showMenu();
        MenuView menu = (MenuView) Device.getCurrent();
        menu.list.select(menu, id);
        // Returns whatever screen the selection made current; each caller casts it to the type
        // that id should open.
        return Device.getCurrent();
    }

    private static String label(int id) {
        AppController.getInstance().showMenu();
        OptionList list = ((MenuView) Device.getCurrent()).list;
        // Finds the entry's position by id, since positions differ from ids, and returns its raw
        // label.
        return list.entryAt(list.indexOf(id)).label;
    }

    @Test
    public void everyEntryOfTheMainMenuDoesItsJob() throws Exception {
        AppController app = AppController.getInstance();
        MainCanvas canvas = app.getMainCanvas();
        server("400001:pw", "400002:pw");
        IcqAccount[] p = accounts("400001:pw", "400002:pw");
        final IcqAccount account = p[0];
        press(canvas, LEFT_SOFT);
        MenuView menu = (MenuView) Device.getCurrent();
        // The menu opens with its selection at position 7.
        assertEquals(7, menu.getSelection());
        // Expected ids in display order; id 13 is checked later to be absent.
        int[] ids = {6, 7, 8, 21, 22, 4, 14, 5, 12, 20};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu.list.entryAt(i).id);
        }

        // Entry 1 of the status picker connects the account, leaving mode 1 with the canvas shown
        // again.
        StatusPicker status = (StatusPicker) choose(7);
        status.list.select(status, 1);
        waitFor(() -> account.isConnected() && !account.isConnecting());
        assertEquals(1, app.getMode());
        assertSame(canvas, Device.getCurrent());

        XStatusPicker xStatus = (XStatusPicker) choose(8);
        xStatus.list.select(xStatus, 5);
        ListScreen form = (ListScreen) Device.getCurrent();
        // Row 0 of the x-status form holds the title and row 1 the description; the left soft key
        // saves both.
        type(form, 0, "Coffee");
        type(form, 1, "second cup");
        press(form, LEFT_SOFT);
        assertEquals(5, account.getXStatus().getType());
        assertEquals("Coffee", account.getXStatus().getTitle());

        MenuView list = (MenuView) choose(21);
        list.list.select(list, 0);
        MenuView own = (MenuView) Device.getCurrent();
        // Entry 0 of the accounts list opens that account's own menu, which must offer ids 9, 15
        // and 10.
        assertTrue(0 <= own.list.indexOf(9) && 0 <= own.list.indexOf(15) && 0 <= own.list.indexOf(10));
        own.list.select(own, 7);
        StatusPicker accountStatus = (StatusPicker) Device.getCurrent();
        accountStatus.list.select(accountStatus, 10);
        waitFor(() -> 10 == account.presence.getCode());
        list = (MenuView) choose(21);
        list.list.select(list, 0);
        own = (MenuView) Device.getCurrent();
        own.list.select(own, 9);
        XStatusPicker accountXStatus = (XStatusPicker) Device.getCurrent();
        accountXStatus.list.select(accountXStatus, 2);
        press((ListScreen) Device.getCurrent(), LEFT_SOFT);
        assertEquals(2, account.getXStatus().getType());
        // The account's own x-status is now 2, but the app-wide type stays 5 from the main menu
        // choice.
        assertEquals(5, app.getType());

        TextBox filter = (TextBox) choose(22);
        filter.setAllText("zz");
        filter.commandAction(ToolkitFormTest.okOf(filter), null);
        assertEquals("zz", MainCanvas.currentFilter);
        assertSame(canvas, Device.getCurrent());
        // With a filter set, entry 22 shows a different label, and choosing it again clears the
        // filter without a text box.
        assertEquals("v2", label(22));
        choose(22);
        assertEquals("", MainCanvas.currentFilter);

        assertTrue(((MenuView) choose(4)).list.indexOf(12) >= 0);
        boolean lit = AccountSettings.getBoolean(150);
        choose(14);
        assertEquals(!lit, AccountSettings.getBoolean(150));
        // Entry 14 flips slot 150, and its label shows H0 or G0 depending on the value before the
        // flip.
        assertEquals(lit ? "H0" : "G0", label(14));
        assertTrue(choose(5) instanceof TrafficScreen);
        InfoScreen about = (InfoScreen) choose(12);
        assertTrue(0 < about.getItemCount());
        press(about, RIGHT_SOFT);
        assertTrue(Device.getCurrent() instanceof MenuView);
        assertEquals(-1, menu.list.indexOf(13));

        // The second account comes online and befriends the first, leaving unread items before
        // exit is chosen.
        IcqSessionTest.online(p[1], 1);
        IcqContactsTest.befriend(p[1], account);
        assertTrue(0 < app.countAllUnread());
        ListScreen confirm = (ListScreen) choose(20);
        press(confirm, LEFT_SOFT);
        waitFor(() -> 0 == app.getMode() && !account.isConnected());
        // Reloading the metadata after exit shows that the global x-status type and its
        // description were saved.
        app.loadMeta();
        assertEquals(5, app.getType());
        assertEquals("second cup", app.getDescription());
        assertFalse(Device.isMinimized());
    }
}
