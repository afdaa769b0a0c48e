package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Template picker of the message editor: a list of the texts kept in record store "templates".
 * The editor gets the list's commands; for those, getResult gives the chosen text (null on back)
 * and returns to the screen the picker was opened from. Its "add" command keeps the editor's text
 * as a new template.
 */
public final class TextPicker {
    private static final TextPicker instance = new TextPicker();
    private final List list = new List(Resources.getString("t5"), List.IMPLICIT);
    private final Command back = new Command(Resources.getString("r1"), Command.BACK, 1);
    private final Command add = new Command(Resources.getString("z6"), Command.SCREEN, 2);
    private Command last;
    private Object previous;
    private CommandListener editor;

    private TextPicker() {
        list.addCommand(back);
        list.addCommand(add);
    }

    public static TextPicker getInstance() {
        return instance;
    }

    public final void open(CommandListener listener) {
        editor = listener;
        list.deleteAll();
        try {
            RecordStore store = RecordStore.openRecordStore("templates", true);
            // Record ids start at 1. Deleted ids throw and are skipped, so a list index need not
            // equal a record id.
            for (int id = 1; id < store.getNextRecordID(); id++) {
                try {
                    byte[] data = store.getRecord(id);
                    // Texts are decoded as UTF-8 because getResult stores them that way.
                    list.append(null == data ? "" : new String(data, "UTF-8"), null);
                } catch (Exception e) {
                    // deleted record
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Remembered before the list is shown, so getResult can return to it.
        previous = Device.getCurrent();
        // The list's commands go to the editor's listener. That listener calls handles(), then
        // getResult().
        list.setCommandListener(listener);
        Device.show(list);
    }

    public final boolean handles(Command command) {
        // handles() must run before getResult(), which acts on the command remembered here.
        last = command;
        return List.SELECT_COMMAND == command || back == command || add == command;
    }

    public final String getResult() {
        // "add" stays on the list: it stores the editor's text, appends it and returns null
        // without changing screens.
        if (add == last) {
            // editor must be a TextBox.
            String text = ((TextBox) editor).getAllText();
            try {
                RecordStore store = RecordStore.openRecordStore("templates", true);
                byte[] data = text.getBytes("UTF-8");
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
            }
            list.append(text, null);
            return null;
        }
        int index = list.getSelectedIndex();
        Device.show(previous);
        // null on back, or when nothing is selected.
        return back == last || index < 0 ? null : list.getString(index);
    }
}
