package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Password prompt: the login and password of each account that has no password. The left key
 * stores them and switches the accounts on again: with always the mode goes to every account
 * (openMain), otherwise the switch starts over from the own-server sync (setMode). The right key
 * drops the switch.
 */
final class PasswordPrompt implements CommandListener {
    final ListScreen view = new ListScreen("14", "O3", "r1", this);
    private final Vector accounts = new Vector();
    private final boolean always;

    PasswordPrompt(Vector all, boolean always) {
        this.always = always;
        for (int i = 0; i < all.size(); ++i) {
            Account account = (Account) all.elementAt(i);
            if (StringUtil.isBlank(account.getPassword())) {
                // Each account takes two field ids, 2i for the login and 2i+1 for the password.
                // The third account gets 4 and 5, and commandAction reads them back the same way.
                int id = accounts.size() << 1;
                accounts.addElement(account);
                view.addTextField(id, account.getTitle(), account.info.login, 64, 0);
                view.addTextField(id + 1, "14", "", 32, TextField.PASSWORD);
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        AppController controller = AppController.getInstance();
        AppController.refreshView();
        // Any command but OK drops the whole switch.
        if (view.okCommand != command) {
            controller.stop();
            return;
        }
        for (int i = 0; i < accounts.size(); ++i) {
            Account account = (Account) accounts.elementAt(i);
            AccountInfo info = account.info;
            info.login = view.getText(i << 1).trim();
            info.password = view.getText((i << 1) + 1);
            // This is the account's own position in the settings, found by identity. When it is
            // not listed, the index ends at the account count.
            int index = 0;
            while (index < AccountSettings.getAccountCount()
                    && AccountSettings.getAccount(index) != info) {
                ++index;
            }
            AccountSettings.insertAccount(index, info);
            account.setProfile(info);
        }
        // The mode is read before any setMode, so the same mode can be set again after the reset
        // to 0.
        int mode = controller.getMode();
        if (!always) {
            controller.setMode(0);
        }
        controller.setMode(mode);
    }
}
