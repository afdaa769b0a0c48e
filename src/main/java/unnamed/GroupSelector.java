package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Roster edits typed or picked by the user: a contact's new nickname (textBox, command 1009) or
 * group (groupMenu, command 1015), and a group's menu (optionList): rename ("l4") and delete ("i4").
 */
public final class GroupSelector implements CommandListener, ListListener {
    public Account account;
    public Contact contact;
    public ContactGroup group;
    public TextBox textBox;
    public OptionList groupMenu;
    public OptionList optionList;

    public GroupSelector(Account account, Contact contact) {
        this.account = account;
        this.contact = contact;
    }

    public GroupSelector(Account account, ContactGroup group) {
        this.account = account;
        this.group = group;
        optionList = new OptionList();
        optionList.addLocalized("l4", null, 1009);
        optionList.addLocalized("i4", null, 1007);
        optionList.owner = this;
    }

    /** OK in the name box renames the contact or the group. */
    public final void commandAction(Command command, Displayable displayable) {
        // textBox is set here only by the group rename, yet this handler reads it for contacts
        // too.
        if (textBox.isOkCommand(command)) {
            String name = textBox.getAllText();
            // A contact is renamed even to an empty name. A group ignores an empty name.
            if (null != contact) {
                account.renameContact(contact, name);
            } else if (!StringUtil.isEmpty(name)) {
                account.setGroupName(group, name);
                AppController.getInstance().showGroup(group);
            }
        }
        // The box closes whether or not OK was chosen.
        textBox.dismissResult();
    }

    public final void onOptionSelected(MenuView view, OptionList list, int id) {
        // The menu closes before the choice is carried out.
        view.dismissResult();
        if (groupMenu == list) {
            // In groupMenu the option id is a group id.
            account.moveContact(contact, account.findGroupById(id));
        } else if (1009 == id) {
            textBox = new TextBox("l4", 64);
            textBox.setAllText(group.name);
            textBox.commandListener = this;
            textBox.goBack();
        } else if (1007 == id) {
            account.removeGroup(group);
        }
    }
}
