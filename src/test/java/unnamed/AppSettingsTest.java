/*
 * Opens SettingsScreen sections by main menu index and rereads the saved slots with
 * AccountSettings.loadSettings, so the checks see what a save wrote. The first test edits section
 * 1 and saves six more sections with one field typed, checking that untouched slots keep their
 * values. It also binds a hotkey in section 5, fires it through DialogScreen.handleKey, and resets
 * through entry 12, which empties the record stores. The second test saves section 6 first without
 * and then with the media version property set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.AppFixture.FIRE;
import static unnamed.AppFixture.LEFT_SOFT;
import static unnamed.AppFixture.RIGHT;
import static unnamed.AppFixture.press;
import static unnamed.AppFixture.type;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings: each section opens and saves its slots (blob 2), hotkeys act, reset deletes the stores. */
public class AppSettingsTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    private static ListScreen open(SettingsScreen settings, int section) {
        settings.onOptionSelected(null, settings.mainMenu, section);
        // Each section reuses the one settings.view, which must become the current display.
        assertSame(settings.view, Device.getCurrent());
        return settings.view;
    }

    @Test
    public void sectionsSaveTheirSlotsHotkeysActAndResetDeletesEveryStore() throws Exception {
        SettingsScreen settings = new SettingsScreen();
        settings.buildMainMenu();
        ListScreen view = open(settings, 1);
        view.setSelectedIndex(5);
        // Fire on row 5 toggles the check box of slot 139.
        press(view, FIRE);
        assertTrue(view.isChecked(139));
        type(view, 8, "60");
        press(view, LEFT_SOFT);
        AccountSettings.loadSettings();
        assertTrue(AccountSettings.getBoolean(139));
        // The 60 typed at row 8 reads back from slot 91 as 50.
        assertEquals(50, AccountSettings.getInt(91));

        // These slots are noted before saving unchanged sections, to prove that saving keeps them.
        int zone = AccountSettings.getInt(87), fix = AccountSettings.getInt(90);
        int sort = AccountSettings.getInt(65), level = AccountSettings.getInt(67);
        int[] sections = {3, 6, 7, 8, 9, 11};
        for (int i = 0; i < sections.length; i++) {
            view = open(settings, sections[i]);
            if (7 == sections[i]) {
                type(view, 2, "64");
            }
            press(view, LEFT_SOFT);
        }
        AccountSettings.loadSettings();
        // The 64 typed at row 2 of section 7 reads back from slot 72 as 65536, that is 64 times
        // 1024.
        assertEquals(65536, AccountSettings.getInt(72));
        assertEquals(zone, AccountSettings.getInt(87));
        assertEquals(fix, AccountSettings.getInt(90));
        assertEquals(sort, AccountSettings.getInt(65));
        assertEquals(level, AccountSettings.getInt(67));

        settings.onOptionSelected(null, settings.mainMenu, 5);
        MenuView keys = (MenuView) Device.getCurrent();
        keys.list.select(keys, 82);
        MenuView actions = (MenuView) Device.getCurrent();
        // Picking slot 82 in the key list, then action 4, stores 4 in that slot.
        actions.list.select(actions, 4);
        AccountSettings.loadSettings();
        assertEquals(4, AccountSettings.getInt(82));
        boolean hidden = AccountSettings.getBoolean(130);
        // Key code 35 is handled, returning true, and flips slot 130 through the action just
        // bound.
        assertTrue(DialogScreen.handleKey(null, 35, 1));
        assertEquals(!hidden, AccountSettings.getBoolean(130));

        settings.onOptionSelected(null, settings.mainMenu, 12);
        String[] stores = RecordStore.listRecordStores();
        // After the reset, listRecordStores may return null or an empty array; both count as zero
        // stores.
        assertEquals(0, null == stores ? 0 : stores.length);
        // After the reset, slot 82 reads 7 and slot 139 false.
        assertEquals(7, AccountSettings.getInt(82));
        assertFalse(AccountSettings.getBoolean(139));
    }

    @Test
    public void alertLevelsAreSavedFromTheSlidersShownAndKeptWithoutThem() {
        AccountSettings.setInt(67, 70);
        AccountSettings.setInt(109, 30);
        SettingsScreen settings = new SettingsScreen();
        settings.buildMainMenu();
        // Without the media property, section 6 saves and slot 67 keeps its 70.
        press(open(settings, 6), LEFT_SOFT);
        assertEquals(70, AccountSettings.getInt(67));

        System.setProperty("microedition.media.version", "1.1");
        ListScreen view = open(settings, 6);
        // With the property set, the slider for slot 109 shows 3 for the stored 30, and one press
        // right saves 40, a step of 10.
        assertEquals(3, view.getValue(109));
        view.setSelectedIndex(6);
        press(view, RIGHT);
        press(view, LEFT_SOFT);
        assertEquals(70, AccountSettings.getInt(67));
        assertEquals(40, AccountSettings.getInt(109));
    }
}
