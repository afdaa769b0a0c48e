/*
 * Starts the MIDlet once through the Phone harness and checks what its start produces: the account
 * list on the main canvas, the traffic figure in the list title, the day stored with a charge, the
 * new-options prompt after an upgrade, and the key lock. The setup in phone() runs once for the
 * class and records the screen that start ends on. All tests share the AppController singleton and
 * the record stores. Several tests write stored state and then call restart() so the start runs
 * again over it, e.g. an inserted ICQ account or an older version string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.AppFixture.FIRE;
import static unnamed.AppFixture.LEFT_SOFT;
import static unnamed.AppFixture.press;
import static unnamed.AppFixture.restart;
import static unnamed.IcqSessionTest.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet's start, the traffic in the list title, the key lock and the upgrade prompt. */
public class AppStartTest {
    /** The screen the MIDlet's own start ends on. */
    private static Object started;

    @BeforeClass
    public static void phone() {
        Phone.start();
        final MainCanvas canvas = AppController.getInstance().getMainCanvas();
        // The start reaches the canvas on its own schedule, so the setup polls until the canvas is
        // the current screen before recording it.
        waitFor(() -> canvas == Device.getCurrent());
        started = Device.getCurrent();
    }

    @Test
    public void aFirstStartListsTheDefaultAccountAndTheNextOneTheStoredAccounts() {
        MainCanvas canvas = AppController.getInstance().getMainCanvas();
        // The very first start ends on the canvas with one auto-login XMPP account, and that
        // account is not among the stored accounts, whose count is 0.
        assertSame(canvas, started);
        assertEquals(1, canvas.getAccountCount());
        assertEquals(0, AccountSettings.getAccountCount());
        assertTrue(canvas.getAccount(0).info.autoLogin);
        assertTrue(canvas.getAccount(0) instanceof XmppAccount);

        AccountInfo info = new AccountInfo();
        info.protocol = 0;
        info.login = "100200";
        info.autoLogin = true;
        // Stores an ICQ account (protocol 0) with auto-login, passing 999 as the index. After the
        // restart the canvas lists this stored account alone, in place of the default one.
        AccountSettings.insertAccount(999, info);
        restart();
        assertSame(canvas, Device.getCurrent());
        assertEquals(1, canvas.getAccountCount());
        assertTrue(canvas.getAccount(0) instanceof IcqAccount);
        assertEquals("100200", canvas.getAccount(0).login);
    }

    @Test
    public void theListTitleShowsTheTrafficFromOneKilobyte() {
        MainCanvas canvas = AppController.getInstance().getMainCanvas();
        TrafficMonitor traffic = TrafficMonitor.getInstance();
        // After a reset the session count is zero, and the title is the plain application name.
        traffic.reset();
        AppController.getInstance().updateTitle();
        assertEquals("Chat Client", canvas.getTitle());
        // 3000 bytes is past one kilobyte, so the title becomes the formatted session size. The
        // expected text comes from the same formatter, so the test does not fix its wording.
        traffic.addReceived(3000);
        assertEquals(StringUtil.formatSize(traffic.getSessionBytes()), canvas.getTitle());
    }

    @Test
    public void aSaveOnANewDayStoresTheDayOfItsCharge() throws Exception {
        // A fresh monitor is built through reflection, so it loads the record store itself rather
        // than reusing the shared instance.
        java.lang.reflect.Constructor<TrafficMonitor> run = TrafficMonitor.class.getDeclaredConstructor();
        run.setAccessible(true);
        // a stored day long past: the next save after sending charges the day
        RecordStoreWrapper store = new RecordStoreWrapper("traffic");
        store.open(true);
        store.ensureRecord(2);
        // Record 2 is written with 28 zero bytes before the new monitor is built, so that monitor
        // starts from this record.
        store.writeRecord(2, new byte[28]);
        store.close();
        TrafficMonitor next = run.newInstance();
        next.addSent(100);
        next.saveQuietly();
        store.open(false);
        java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.readRecord(2)));
        store.close();
        // The long after the first 16 bytes must lie within 60000 ms of now. This shows the save
        // after sending wrote the current time.
        saved.skip(16);
        assertTrue(System.currentTimeMillis() - saved.readLong() < 60000);
    }

    @Test
    public void anOlderStoredVersionShowsTheNewOptionsOnceAndAboutOffersThemAgain() {
        MainCanvas canvas = AppController.getInstance().getMainCanvas();
        // Record 1 holds the stored version string. "1.2.99" counts as older, so the restart ends
        // on a list screen with a CloseListener instead of the canvas.
        RecordStoreWrapper.writeBlob(1, StringUtil.toBytes("1.2.99"));
        restart();
        ListScreen form = (ListScreen) Device.getCurrent();
        assertTrue(form.listener instanceof CloseListener);
        // Choosing item 0 with FIRE and leaving with the left soft key returns to the canvas and
        // marks the stored version current, so the next restart goes straight to the canvas.
        form.setSelectedIndex(0);
        press(form, FIRE);
        press(form, LEFT_SOFT);
        assertSame(canvas, Device.getCurrent());
        assertFalse(AccountSettings.isVersionOutdated());
        restart();
        assertSame(canvas, Device.getCurrent());
        assertFalse(AccountSettings.getBoolean(137));

        // Option 12 opens an InfoScreen. Its first menu entry shows a message box, and that box's
        // left soft key brings back the options list with a CloseListener.
        AppController.getInstance().onOptionSelected(null, null, 12);
        InfoScreen about = (InfoScreen) Device.getCurrent();
        about.getMenu().select(null, 0);
        StackedMessageBox box = (StackedMessageBox) Device.getCurrent();
        press(box, LEFT_SOFT);
        assertTrue(((ListScreen) Device.getCurrent()).listener instanceof CloseListener);
    }

    @Test
    public void holdingHashLocksTheKeysOnTheSplashScreenUntilItIsHeldAgain() throws Exception {
        MainCanvas canvas = AppController.getInstance().getMainCanvas();
        AppController.refreshView();
        // Key 35 with a third argument of 1 and then 2 counts as a hold on the canvas: it locks
        // the keys and shows the splash screen.
        canvas.onKey(35, 0, 1);
        canvas.onKey(35, 0, 2);
        assertTrue(Device.isKeyLocked());
        assertSame(SplashScreen.INSTANCE, Device.getCurrent());
        // Single presses on the splash screen, even two of them 950 ms apart, leave the lock on.
        press(SplashScreen.INSTANCE, 35);
        assertTrue(Device.isKeyLocked());
        Thread.sleep(950); // a second short tap later is no hold either
        press(SplashScreen.INSTANCE, 35);
        assertTrue(Device.isKeyLocked());
        // the unlocking hold goes on repeating on the list, which stays unlocked
        SplashScreen.INSTANCE.onKey(35, 0, 1);
        // This time the two events come 950 ms apart on the splash screen itself, which is a hold
        // and unlocks. The repeat events that follow on the canvas must not lock again.
        Thread.sleep(950);
        SplashScreen.INSTANCE.onKey(35, 0, 2);
        assertFalse(Device.isKeyLocked());
        canvas.onKey(35, 0, 2);
        canvas.onKey(35, 0, 3);
        assertFalse(Device.isKeyLocked());
        assertSame(canvas, Device.getCurrent());
    }

    @Test
    public void versionsCompareByNumberPartByPart() {
        // Parts are compared as numbers. "1.3.9" is older while "1.3.85" and "1.3.100" are not,
        // which a text comparison would get wrong. A non-numeric "x" also counts as older.
        for (String older : new String[] {"1.3.9", "1.2.99", "0.9", "x"}) {
            RecordStoreWrapper.writeBlob(1, StringUtil.toBytes(older));
            assertTrue(older, AccountSettings.isVersionOutdated());
        }
        for (String newer : new String[] {"1.3.85", "1.3.100", "1.4", "2"}) {
            RecordStoreWrapper.writeBlob(1, StringUtil.toBytes(newer));
            assertFalse(newer, AccountSettings.isVersionOutdated());
        }
    }
}
