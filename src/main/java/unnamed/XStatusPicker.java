package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * X-status picker: none and each icon of the x-status strip. A pick opens the form of the
 * x-status title and text; its left key sets all three on the account, or without one (main
 * menu id 8) stores them in "meta-opt" and applies them to every account (AppController.setMeta).
 */
final class XStatusPicker extends StatusPicker implements CommandListener {
    private ListScreen form;
    private int type;

    XStatusPicker() {
        this(null);
    }

    XStatusPicker(Account account) {
        super(account);
    }

    /**
     * Called from the StatusPicker constructor, before this class's fields are set, so it must use
     * only list.
     */
    void fill() {
        // "None" has id -1.
        list.addLocalized("J3", null, -1);
        for (int i = 0; i < XStatusIcon.icons.size(); ++i) {
            // Entry i is labelled i + 1, and its id is the icon index i.
            list.add(String.valueOf(i + 1), XStatusIcon.icons.get(i), i);
        }
        // Preselects the controller's type, even when there is an account.
        list.setSelected(AppController.getInstance().getType());
    }

    public void onOptionSelected(MenuView view, OptionList list, int type) {
        AppController controller = AppController.getInstance();
        this.type = type;
        // The form reports to this picker. Field 0 is the title, up to 32 characters. Field 1 is
        // the text, up to 256.
        form = new ListScreen("E", "O3", "r1", this);
        form.addTextField(0, null, controller.getName(), 32, 0);
        form.addTextField(1, null, controller.getDescription(), 256, 0);
        form.goBack();
    }

    public void commandAction(Command command, Displayable displayable) {
        // Any command other than ok changes nothing and only refreshes the view.
        if (form.okCommand == command && null == account) {
            AppController.getInstance().setMeta(type, form.getText(0), form.getText(1));
        } else if (form.okCommand == command) {
            account.setXStatus(type, form.getText(0), form.getText(1));
        }
        AppController.refreshView();
    }
}
