package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A request to one jid that the user completes in a form and the account then carries out
 * (Account.submitTask, the protocol's processTask): type 1 opens a transport, type 2 asks the
 * contact for authorization with the text entered.
 */
public final class Dialog implements CommandListener {
    public final Account account;
    public byte type;
    public String jid;
    /** The text the user entered (the reason of an authorization request). */
    public String text = "";
    private ListScreen form;

    public Dialog(Account account) {
        this.account = account;
    }

    public final void setJid(String jid) {
        this.jid = jid;
    }

    public final void show(byte type) {
        this.type = type;
        // The jid is the form's title.
        form = new ListScreen(jid, "O3", "r1", this);
        // Only type 2 gets a label. The field's id 0 is the one read back in commandAction.
        form.addTextField(0, 2 == type ? "41" : null, "", 256, 0);
        form.goBack();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only OK normalizes the text and submits it. Any command closes the form.
        if (form.okCommand == command) {
            text = StringUtil.normalize(form.getText(0));
            account.submitTask(this);
        }
        form.dismissResult();
    }
}
