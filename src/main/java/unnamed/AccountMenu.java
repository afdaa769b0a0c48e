package unnamed;

/**
 * An account's menu (the contact list's right key on its row, or the accounts list): its status
 * and x-status here, the protocol's own entries in the account (Account.handleCommand).
 */
final class AccountMenu implements ListListener {
    final OptionList menu = new OptionList();
    private final Account account;

    AccountMenu(Account account) {
        this.account = account;
        AppController.getInstance().fillAccountMenu(menu, account, false);
        menu.owner = this;
    }

    public void onOptionSelected(MenuView view, OptionList list, int id) {
        switch (id) {
        // Ids 7 and 9 are handled here and every other id goes to the account, so protocol entries
        // must not use 7 or 9.
        case 7:
            new StatusPicker(account).goBack();
            break;
        case 9:
            new XStatusPicker(account).goBack();
            break;
        default:
            account.handleCommand(id);
            break;
        }
    }
}
