/*
 * Covers rules beneath contact handling: the anti-spam question for unknown senders, how a list
 * filter changes removal from an ItemTree, and storing settings and accounts through a save and
 * reload. The tests change shared AccountSettings. Switch 159 is turned off again in a finally
 * block, and the added account is removed at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.IcqSessionTest.waitFor;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the contact jobs: the anti-spam question, the list filter, stored settings and accounts. */
public class ContactRulesTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test
    public void anUnknownSenderMustAnswerTheQuestionBeforeItsMessagesArrive() throws Exception {
        // Switch 159 turns the check on. Strings 24, 25 and 26 hold the question, the answer and
        // the welcome text, as the replies checked below show.
        AccountSettings.setBoolean(159, true);
        AccountSettings.setString(24, "2+2?");
        AccountSettings.setString(25, "4");
        AccountSettings.setString(26, "welcome");
        try {
            String[] logins = {"302101:pw", "302102:pw"};
            IcqSessionTest.server(logins);
            final IcqAccount[] acc = IcqSessionTest.accounts(logins);
            IcqSessionTest.online(acc[0], 1);
            IcqSessionTest.online(acc[1], 1);
            Thread.sleep(300);
            final Contact bob = acc[0].ensureContact("302102");
            acc[0].insertContact(bob);

            // A message from a sender acc[1] does not know is held back: the question comes back
            // as message 1, and acc[1] makes no contact for 302101.
            bob.sendText("buy now", true);
            waitFor(() -> 1 == bob.getOrCreateSession().getUnreadCount());
            assertEquals("<2+2?", ChatSessionTest.text(bob.getOrCreateSession(), 1));
            assertNull(acc[1].findContact("302101"));

            // " 4 " with spaces counts as the right answer. The welcome text comes back at index
            // 3, and acc[1] now has 302101 as a contact with one unread message.
            bob.sendText(" 4 ", true);
            waitFor(() -> null != acc[1].findContact("302101") && 2 == bob.getOrCreateSession().getUnreadCount());
            assertEquals("<welcome", ChatSessionTest.text(bob.getOrCreateSession(), 3));
            assertEquals(1, acc[1].findContact("302101").getUnreadCount());
        } finally {
            AccountSettings.setBoolean(159, false);
        }
    }

    @Test
    public void aContactHiddenByTheFilterStaysOutOfTheListWhenItChanges() {
        AccountInfo info = new AccountInfo();
        info.protocol = 0;
        info.login = "302201";
        IcqAccount account = new IcqAccount();
        account.setProfile(info);
        Contact bob = account.ensureContact("302202");
        account.contacts.addElement(bob);
        Vector accounts = new Vector();
        accounts.addElement(account);
        ItemTree tree = new ItemTree();
        tree.setAccounts(accounts);
        AccountSettings.setBoolean(130, false);

        // Without a filter, removeContact keeps Bob under his account's entry. Once
        // applyFilter("alice") is set on him, the same call drops him.
        tree.removeContact(bob);
        assertTrue(tree.findEntry(account).containsChild(bob));
        bob.applyFilter("alice");
        tree.removeContact(bob);
        assertFalse(tree.findEntry(account).containsChild(bob));
    }

    @Test
    public void settingsAndAccountsSurviveARestart() {
        AccountSettings.setString(29, "spam words");
        AccountSettings.setBoolean(139, true);
        AccountSettings.saveSettings();
        AccountSettings.setString(29, "");
        // The saved value comes back over the cleared one, and setting 148, never set here, stays
        // false.
        AccountSettings.loadSettings();
        assertEquals("spam words", AccountSettings.getString(29));
        assertTrue(AccountSettings.getBoolean(139));
        assertFalse(AccountSettings.getBoolean(148));

        AccountInfo info = new AccountInfo();
        info.protocol = 2;
        info.login = "Zed";
        info.password = "s3cret";
        int n = AccountSettings.getAccountCount();
        // n is the count before the insert, so the new account is read back at index n. Login
        // "Zed" comes back lowercased as "zed", while the password is unchanged.
        AccountSettings.insertAccount(999, info);
        AccountSettings.loadAccounts();
        AccountInfo back = AccountSettings.getAccount(n);
        assertEquals("zed", back.login);
        assertEquals("s3cret", back.password);
        AccountSettings.removeAccount(n);
        AccountSettings.loadAccounts();
        assertEquals(n, AccountSettings.getAccountCount());
    }
}
