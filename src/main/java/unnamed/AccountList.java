package unnamed;

import java.util.Vector;

/**
 * The accounts list of the main menu (id 21): each entry is an account, and picking one opens
 * that account's menu.
 */
final class AccountList implements ListListener {
    Vector accounts;
    OptionList list;

    public void onOptionSelected(MenuView view, OptionList list, int index) {
        // index indexes accounts, so the list entries must be in the same order as the vector.
        new MenuView(new AccountMenu((Account) accounts.elementAt(index)).menu).show();
    }
}
