package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Settings section 0: the stored accounts and, last, an entry that adds one. Picking an entry
 * opens its form (protocol, login, password, nick). The form's left key stores it, or removes the
 * account when the login was cleared, and rebuilds the contact list; the right key closes it.
 */
final class AccountEditor extends MenuView implements ListListener, CommandListener {
    private ListScreen form;
    /**
     * This is the edited entry. It equals the account count for the "+" entry, which adds an
     * account.
     */
    private int index;

    AccountEditor() {
        super(new OptionList());
        list.owner = this;
    }

    final void reset() {
        list.clear();
        for (int i = 0; i < AccountSettings.getAccountCount(); ++i) {
            list.add(AccountSettings.getAccount(i).login, null, i);
        }
        // The "+" entry's id is the account count, one past the last account.
        list.add("+", null, AccountSettings.getAccountCount());
        refresh();
    }

    public void onOptionSelected(MenuView view, OptionList list, int index) {
        this.index = index;
        // Past the last account this is a blank info, so the form adds a new one.
        AccountInfo info = AccountSettings.getAccount(index);
        int protocol = 0;
        // info.protocol must be one of protocolCodes, since the loop has no bound.
        while (AccountInfo.protocolCodes[protocol] != info.protocol) {
            ++protocol;
        }
        form = new ListScreen("W3", "u4", "o1", this);
        form.addChoice(0, null, AccountInfo.protocolNames, protocol);
        form.addTextField(1, AccountInfo.loginLabels[protocol], info.login, 64, 0);
        form.addTextField(2, "14", info.password, 32, 65536);
        form.addTextField(3, "I3", info.title, 32, 0);
        form.goBack();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (form.okCommand == command) {
            // A blank login removes the account. On the "+" entry nothing is stored.
            if (StringUtil.isBlank(form.getText(1))) {
                if (index < AccountSettings.getAccountCount()) {
                    AccountSettings.removeAccount(index);
                }
            } else {
                // The x-status is carried over, so editing the protocol, login or title keeps it.
                // For "+" it comes from the blank info.
                AccountInfo old = AccountSettings.getAccount(index);
                AccountInfo info = new AccountInfo();
                info.protocol = AccountInfo.protocolCodes[form.getSelectedIndex(0)];
                info.login = form.getText(1).trim();
                info.password = form.getText(2);
                info.title = form.getText(3);
                info.xStatusType = old.xStatusType;
                info.xStatusTitle = old.xStatusTitle;
                info.xStatusText = old.xStatusText;
                info.autoLogin = true;
                AccountSettings.insertAccount(index, info);
            }
            // This runs after both a store and a removal, since either may change which account
            // can be default.
            AccountSettings.ensureDefaultAccount();
            reset();
        }
        // The form is closed on both keys.
        form.dismissResult();
    }
}
