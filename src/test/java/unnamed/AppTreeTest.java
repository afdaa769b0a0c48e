/*
 * Checks the contact tree on the main canvas over three ICQ accounts logged in to the test server:
 * folding, the sort setting, hiding offline contacts, two-line rows and the merged meta list.
 * rows() reads the canvas's private viewItems vector through reflection. After every settings
 * change, apply() repeats what the settings screen does, so the tree is rebuilt before its rows
 * are checked. Settings 130 and 178 are turned back off before each test ends, so the separate
 * ItemTree is back for later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AppFixture.FIRE;
import static unnamed.AppFixture.press;
import static unnamed.IcqContactsTest.befriend;
import static unnamed.IcqSessionTest.online;
import static unnamed.IcqSessionTest.server;
import static unnamed.IcqSessionTest.waitFor;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The contact tree: expand and collapse, hide offline, sort, two-line rows, merged meta list. */
public class AppTreeTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /** The rows the contact list shows. */
    private static Vector rows() throws Exception {
        // This reads a private field by name, so a renamed field makes every test here fail with
        // NoSuchFieldException.
        Field rows = MainCanvas.class.getDeclaredField("viewItems");
        rows.setAccessible(true);
        return (Vector) rows.get(AppController.getInstance().getMainCanvas());
    }

    /** What section 3 of the settings does after saving. */
    private static void apply() {
        AppController.getInstance().syncState();
        AppController.getInstance().reloadAccounts();
    }

    @Test
    public void groupsFoldOfflineHidesSortTwoLineRowsAndTheMergedList() throws Exception {
        MainCanvas world = AppController.getInstance().getMainCanvas();
        server("600001:a", "600002:b:Amy", "600003:c:Bob");
        IcqAccount[] p = new IcqAccount[3];
        for (int i = 0; i < 3; i++) {
            AccountInfo info = new AccountInfo();
            info.protocol = 0;
            info.login = "60000" + (i + 1);
            // The passwords 'a', 'b' and 'c' match the entries given to server() for logins 600001
            // to 600003.
            info.password = String.valueOf((char) ('a' + i));
            info.autoLogin = true;
            AccountSettings.insertAccount(i, info);
        }
        AccountSettings.ensureDefaultAccount();
        for (int i = 0; i < 3; i++) {
            p[i] = (IcqAccount) AppController.getInstance().findAccount(AccountSettings.getAccount(i));
            online(p[i], 1);
        }
        // Amy and Bob are both on p[0]'s list. Amy's account then goes offline, so the sort checks
        // have one offline and one online contact.
        final Contact amy = befriend(p[0], p[1]);
        final Contact bob = befriend(p[0], p[2]);
        amy.releaseSession();
        p[1].changeStatus(0, "");
        waitFor(() -> !amy.isOnline());

        // With setting 65 at 0, Bob (online) is listed before Amy (offline) once row 0 is
        // expanded. At 2 the order flips.
        AccountSettings.setInt(65, 0);
        apply();
        // The collapsed row count is kept so that a later FIRE on row 0 can be checked to fold the
        // group back to exactly this size.
        int collapsed = rows().size();
        world.setSelectedIndex(0);
        press(world, FIRE);
        Vector shown = rows();
        assertTrue(shown.indexOf(bob) >= 0 && shown.indexOf(bob) < shown.indexOf(amy));
        AccountSettings.setInt(65, 2);
        apply();
        assertTrue(rows().indexOf(amy) < rows().indexOf(bob));

        // With setting 130 on, offline Amy is dropped from the rows and online Bob stays.
        AccountSettings.setBoolean(130, true);
        apply();
        assertFalse(rows().contains(amy));
        assertTrue(rows().contains(bob));
        AccountSettings.setBoolean(130, false);

        int height = world.getItemHeight(0);
        // Setting 177 makes row 0 taller than before, i.e. two-line rows.
        AccountSettings.setBoolean(177, true);
        apply();
        assertTrue(world.getItemHeight(0) > height);

        world.setSelectedIndex(0);
        press(world, FIRE);
        assertEquals(collapsed, rows().size());

        // Bob is moved into a new Friends group before the merged list is turned on. Its meta
        // group is labelled with 1 online of 1 contact and shows his meta contact once expanded.
        ContactGroup friends = p[0].createGroup("Friends");
        p[0].addGroup(friends);
        p[0].moveContact(bob, friends);
        AccountSettings.setBoolean(178, true);
        apply();
        assertTrue(world.getTree() instanceof MetaTree);
        MetaAccount merged = AppController.getInstance().getMetaAccount();
        ContactGroup metaFriends = merged.metaGroupFor(friends);
        assertEquals("Friends (1/1)", metaFriends.getLabel());
        world.setSelectedIndex(rows().indexOf(metaFriends));
        press(world, FIRE);
        assertTrue(rows().contains(merged.metaContactFor(bob)));
        // each contact once (none is keyed, so a meta contact each), also after an account change
        int contacts = p[0].contacts.size() + p[1].contacts.size() + p[2].contacts.size();
        assertEquals(contacts, merged.contacts.size());
        // The count is checked again after an account change, so a rebuild must not add meta
        // contacts twice.
        AccountSettings.ensureDefaultAccount();
        assertEquals(contacts, merged.contacts.size());
        AccountSettings.setBoolean(178, false);
        apply();
        assertTrue(world.getTree() instanceof ItemTree);
        assertTrue(rows().size() >= 3);
    }

    @Test
    public void aFilterOnTheMergedListIsAppliedOnce() {
        AccountSettings.setBoolean(178, true);
        apply();
        // filterChanged is set to true first. After setFilter on the merged list it must be false,
        // meaning the filter was applied once and the flag cleared. The filter is then emptied and
        // the merged list turned off.
        MainCanvas.filterChanged = true;
        AppController.getInstance().getMainCanvas().setFilter("x");
        assertFalse(MainCanvas.filterChanged);
        AppController.getInstance().getMainCanvas().setFilter("");
        AccountSettings.setBoolean(178, false);
        apply();
    }
}
