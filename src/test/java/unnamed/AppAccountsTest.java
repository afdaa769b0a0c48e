/*
 * Drives the account form in settings section 0 through the fixture's keys and typing, then checks
 * what the restart sequence loads back from the record stores. The first test adds an ICQ account
 * with a login and title but no password, so setting mode 1 opens a prompt for it. It then edits
 * the title and clears the login, which removes the stored entry. The second test stores an
 * auto-login account directly and closes the prompt instead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.AppFixture.LEFT_SOFT;
import static unnamed.AppFixture.RIGHT;
import static unnamed.AppFixture.RIGHT_SOFT;
import static unnamed.AppFixture.noAccounts;
import static unnamed.AppFixture.press;
import static unnamed.AppFixture.restart;
import static unnamed.AppFixture.type;
import static unnamed.IcqSessionTest.server;
import static unnamed.IcqSessionTest.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

/** Accounts: added, edited and removed in settings section 0, the password asked when missing. */
public class AppAccountsTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /** Settings section 0, then the form of the entry with that id. */
    private static ListScreen open(int id) {
        SettingsScreen settings = new SettingsScreen();
        settings.buildMainMenu();
        // Option 0 of the settings main menu opens the account editor, which the next line checks
        // is now the current display.
        settings.onOptionSelected(null, settings.mainMenu, 0);
        AccountEditor accounts = settings.accountEditor;
        assertSame(accounts, Device.getCurrent());
        // Selecting an id replaces the current screen with that entry's form, so the form is read
        // back from Device.
        accounts.list.select(accounts, id);
        return (ListScreen) Device.getCurrent();
    }

    @Test
    public void anAccountIsAddedEditedAndRemovedAndItsMissingPasswordIsAskedAtLogin() throws Exception {
        // Clears the stores so the single stored account counted below can only come from this
        // form.
        noAccounts();
        AppController app = restart();
        MainCanvas world = app.getMainCanvas();

        ListScreen form = open(0);
        press(form, RIGHT);
        type(form, 1, "300001");
        type(form, 3, "Ann");
        press(form, LEFT_SOFT);
        assertEquals(1, AccountSettings.getAccountCount());
        restart();
        // world is the canvas taken before this restart, so the test expects restart to reuse that
        // canvas with the reloaded accounts.
        final Account account = world.getAccount(0);
        assertTrue(account instanceof IcqAccount);
        assertEquals("300001", account.login);
        assertTrue(account.hasLogin());
        assertFalse(new IcqAccount().hasLogin());
        assertEquals("Ann", account.getTitle());

        server("300001:pw");
        app.setMode(1);
        // The account has a login but no password, so asking for mode 1 makes the password prompt
        // current.
        ListScreen prompt = (ListScreen) Device.getCurrent();
        type(prompt, 1, "pw");
        press(prompt, LEFT_SOFT);
        // The connection completes later, so the test polls until the account is connected and no
        // longer connecting.
        waitFor(() -> account.isConnected() && !account.isConnecting());
        assertEquals(1, account.presence.getCode());

        form = open(0);
        assertEquals("300001", form.getText(1));
        type(form, 3, "Annie");
        press(form, LEFT_SOFT);
        restart();
        assertEquals("Annie", world.getAccount(0).getTitle());
        // The password answered at the prompt was saved with the account and survives the edit and
        // the restart.
        assertEquals("pw", world.getAccount(0).getPassword());

        form = open(0);
        // Saving with an empty login deletes the account instead of storing it empty.
        type(form, 1, "");
        press(form, LEFT_SOFT);
        assertEquals(0, AccountSettings.getAccountCount());
        restart();
        // Nothing is stored, yet after restart the canvas still holds one account, an XmppAccount.
        assertEquals(1, world.getAccountCount());
        assertTrue(world.getAccount(0) instanceof XmppAccount);
    }

    @Test
    public void closingThePasswordPromptDropsTheStatusAndNothingConnects() {
        noAccounts();
        AccountInfo info = new AccountInfo();
        info.protocol = 0;
        info.login = "300009";
        info.autoLogin = true;
        AccountSettings.insertAccount(0, info);
        AppController app = restart();
        app.setMode(1);
        ListScreen prompt = (ListScreen) Device.getCurrent();
        assertTrue(prompt.listener instanceof PasswordPrompt);
        // The right soft key closes the prompt, so mode falls back to 0, the canvas returns and no
        // connection starts.
        press(prompt, RIGHT_SOFT);
        assertEquals(0, app.getMode());
        assertSame(app.getMainCanvas(), Device.getCurrent());
        assertFalse(app.getMainCanvas().getAccount(0).isConnecting());
    }
}
