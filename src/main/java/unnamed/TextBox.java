/*
 * Wraps a native LCDUI text box so that text longer than the box's capacity can be edited as a
 * series of pages, and adds commands for symbols, picked text, smileys, transliteration and
 * clearing. pages holds the stored page texts, and pageIndex is the page shown; pageIndex may
 * equal pages.size(), a fresh page that is stored only once it has text. Each page change saves
 * the box's text first, then showPage loads the new page and updates the title counter and the
 * commands. Commands it does not handle itself, including OK, go to commandListener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class TextBox extends ScreenHolder implements PickerListener, CommandListener {

    private Command insertCommand, pickCommand, symbolCommand, clearCommand, detransliterateCommand, transliterateCommand, nextPageCommand, prevPageCommand,
            closeCommand, okCommand;
    /**
     * Caret saved when a picker or the smiley grid opens. The later result is inserted at this
     * position.
     */
    private int caretPosition = 0;
    /**
     * When true, the close command is also passed to commandListener before the box closes.
     */
    public boolean forwardCommands = false;
    private int maxLength;
    private String title;
    public final javax.microedition.lcdui.TextBox textBox;
    private Vector pages = new Vector();
    private int pageIndex = 0;
    /**
     * Base input constraints. A value of 0 also enables the editing commands in createTextBox.
     */
    private int constraints;
    /**
     * Last applied input mode setting. Because it starts at 0, a setting of 0 is never pushed to
     * the box.
     */
    private int inputMode;
    private boolean transliterationActive;
    public CommandListener commandListener;

    // Command type: CANCEL or BACK
    public static final int getBackCommandType() {
        return Device.isOptionOn((byte) 1) ? Command.CANCEL : Command.BACK;
    }

    // Command type: SCREEN or ITEM
    private static int getScreenCommandType() {
        return Device.isOptionOn((byte) 2) ? Command.SCREEN : Command.ITEM;
    }

    private javax.microedition.lcdui.TextBox createTextBox(boolean withInsert) {
        javax.microedition.lcdui.TextBox textBox;
        try {
            // Capacity is at most 3000 characters, or at most 1000 if the box cannot be built at
            // the larger size. Text beyond the capacity goes onto extra pages.
            textBox = new javax.microedition.lcdui.TextBox(title, "", Math.min(3000, maxLength), constraints);
        } catch (Exception e) {
            textBox = new javax.microedition.lcdui.TextBox(title, "", Math.min(1000, maxLength), constraints);
        }

        // Runs while the textBox field is still null. pages is empty at this point, so the title
        // expression never reaches textBox.
        this.updateTitle(title);
        int commandType = getScreenCommandType();
        // Editing commands exist only when constraints is 0, and insert and pick only for OK key
        // z4. Commands left null are skipped by addCommandSafe.
        if (constraints == 0) {
            if (withInsert) {
                insertCommand = createCommand("Y2", commandType, 2);
                pickCommand = createCommand("t5", commandType, 3);
            }

            symbolCommand = createCommand("24", commandType, 4);
            clearCommand = createCommand("z1", commandType, 6);
            if (StringUtil.isFeatureEnabled("detransliterate")) {
                detransliterateCommand = createCommand("82", commandType, 8);
            }

            if (StringUtil.isFeatureEnabled("transliterate")) {
                transliterateCommand = createCommand("y5", commandType, 9);
            }
        }

        // Paging commands are created only when maxLength exceeds what the native box holds.
        // refreshCommands shows them once there are two pages.
        if (maxLength > textBox.getMaxSize()) {
            nextPageCommand = createCommand("H3", commandType, 10);
            prevPageCommand = createCommand("a4", commandType, 11);
        }

        return textBox;
    }

    private TextBox(String titleKey, int maxLength, int constraints, String okKey) {
        // Sets title before createTextBox, which builds the native box with it.
        this.updateTitle(Resources.getString(titleKey));
        this.forwardCommands = false;
        this.constraints = constraints;
        this.maxLength = maxLength;
        this.inputMode = 0;
        this.textBox = this.createTextBox(okKey.equals("z4"));
        int okType = Command.OK;
        int closeType = getBackCommandType();
        int closePriority = 15;
        // Setting 172 swaps the roles: OK takes the back or cancel type, and close takes the
        // screen or item type.
        if (AccountSettings.getBoolean(172)) {
            okType = getBackCommandType();
            closeType = getScreenCommandType();
        }

        if (Device.isCompact()) {
            closePriority = 7;
        }

        this.okCommand = createCommand(okKey, okType, 1);
        this.closeCommand = createCommand("r1", closeType, closePriority);
        this.addCommandSafe(this.okCommand);
        if (Smileys.isAvailable()) {
            this.addCommandSafe(insertCommand);
        }

        this.addCommandSafe(pickCommand);
        this.addCommandSafe(symbolCommand);
        this.addCommandSafe(clearCommand);
        // Transliteration commands show only while setting 95 is 3. refreshCommands keeps this in
        // step later.
        this.transliterationActive = 3 == AccountSettings.getInt(95);
        if (this.transliterationActive) {
            this.addCommandSafe(this.detransliterateCommand);
            this.addCommandSafe(transliterateCommand);
        }

        this.addCommandSafe(this.closeCommand);
        this.applyConstraints();
        this.applyInputMode();
        this.textBox.setCommandListener(this);
        if (Device.isOptionOn((byte) 0)) {
            System.gc();
        }

    }

    public TextBox(String titleKey, int maxLength, int constraints) {
        this(titleKey, maxLength, constraints, "O3");
    }

    public TextBox(String titleKey, String okKey) {
        this(titleKey, 5000, 0, okKey);
    }

    public TextBox(String titleKey, int maxLength) {
        this(titleKey, maxLength, 0);
    }

    public final boolean isOkCommand(Command command) {
        return this.okCommand == command;
    }

    private void setPageIndex(int index) {
        this.saveCurrentPage();
        // Clamps to 0..pages.size(), so the slot one past the last page stays reachable as an
        // empty page to type into.
        this.pageIndex = Math.max(Math.min(index, this.pages.size()), 0);
        this.showPage();
    }

    private static Command createCommand(String labelKey, int commandType, int priority) {
        return new Command(Resources.getString(labelKey), commandType, priority);
    }

    private void addCommandSafe(Command command) {
        if (command != null) {
            this.textBox.addCommand(command);
        }

    }

    private void removeCommandSafe(Command command) {
        if (command != null) {
            this.textBox.removeCommand(command);
        }

    }

    private void refreshCommands() {
        boolean active = 3 == AccountSettings.getInt(95);

        // Adds or removes the transliteration commands only when the setting crosses the value 3,
        // so an unchanged setting leaves the command list alone.
        if (this.transliterationActive != active) {
            this.transliterationActive = active;
            if (this.transliterationActive) {
                this.addCommandSafe(this.detransliterateCommand);
                this.addCommandSafe(transliterateCommand);
            } else {
                this.removeCommandSafe(this.detransliterateCommand);
                this.removeCommandSafe(transliterateCommand);
            }
        }

        if (1 < this.pages.size()) {
            this.addCommandSafe(nextPageCommand);
            this.addCommandSafe(prevPageCommand);
        } else {
            this.removeCommandSafe(nextPageCommand);
            this.removeCommandSafe(prevPageCommand);
        }

        this.applyConstraints();
        this.applyInputMode();
        if (Device.isOptionOn((byte) 0)) {
            System.gc();
        }

    }

    private void applyInputMode() {
        int mode = AccountSettings.getInt(105);
        if (this.inputMode == mode) {
            return;
        }
        this.inputMode = mode;
        try {
            // Setting 0 clears the preset mode, and 1 and 2 pick Unicode block input modes. A
            // value outside this array throws and is ignored, and it is not retried because
            // inputMode is already stored.
            String[] modes = new String[]{null, "UCB_BASIC_LATIN", "UCB_CYRILLIC"};
            textBox.setInitialInputMode(modes[mode]);
        } catch (Exception e) {
            return;
        }
    }

    private void applyConstraints() {
        int flags = this.constraints;
        // Setting 169 adds flag 2097152 to the base constraints. The box is changed only when the
        // result differs, and a refused value is ignored.
        if (AccountSettings.getBoolean(169)) {
            flags |= 2097152;
        }

        try {
            if (flags != this.textBox.getConstraints()) {
                this.textBox.setConstraints(flags);
            }
        } catch (Exception e) {
            return;
        }

    }

    public final void dismiss() {
        if (Device.isOptionOn((byte) 0) && Device.isFeatureOn("SE-T9-Fix")) {
            this.applyConstraints();
        }

        Device.show(this);
    }

    public final void show() {
        // Refreshing on each show lets changes to settings 95, 105 and 169 made while hidden take
        // effect.
        this.refreshCommands();
        Device.show(this.textBox);
    }

    public final void commandAction(Command command, Displayable displayable) {
        try {
            String result;
            if (this.closeCommand == command) {
                // The close command is passed on first when forwardCommands is set, and then the
                // box closes.
                if (this.forwardCommands) {
                    this.commandListener.commandAction(command, null);
                }

                this.dismissResult();
                return;
            }

            if (this.clearCommand == command) {
                // Clearing empties every page, not only the one shown.
                this.setAllText(null);
                return;
            }

            if (this.nextPageCommand == command) {
                // Page moves save the shown page first and are clamped in setPageIndex.
                this.setPageIndex(this.pageIndex + 1);
                return;
            }

            if (this.prevPageCommand == command) {
                this.setPageIndex(this.pageIndex - 1);
                return;
            }

            int caret;
            if (this.symbolCommand == command) {
                caret = this.textBox.getCaretPosition();
                this.insertText(DialogScreen.getPrefix(), caret);
                return;
            }

            if (this.detransliterateCommand == command) {
                this.setText(StringUtil.transliterate(this.textBox.getString()));
                return;
            }

            if (transliterateCommand == command) {
                this.setText(StringUtil.detransliterate(this.textBox.getString()));
                return;
            }

            if (this.pickCommand == command) {
                // The caret is remembered because the text arrives later, from the picker result
                // or through onPicked.
                this.caretPosition = this.textBox.getCaretPosition();
                TextPicker.getInstance().open(this);
                return;
            }

            // A command that belongs to the text picker inserts its result at the caret saved when
            // the picker opened. A null result inserts nothing.
            if (TextPicker.getInstance().handles(command)) {
                result = TextPicker.getInstance().getResult();
                if (result != null) {
                    this.insertText(result, this.caretPosition);
                }
                return;
            }

            if (this.insertCommand == command) {
                this.caretPosition = this.textBox.getCaretPosition();
                Smileys.open(this);
                return;
            }

            // Every other command, including OK, goes to commandListener.
            this.commandListener.commandAction(command, null);
        } catch (Exception e) {
            // If handling throws, for example when commandListener is not set, OK still closes the
            // box.
            if (this.isOkCommand(command)) {
                this.dismissResult();
            }

        }
    }

    public final void onPicked(CanvasScreen screen) {
        // Only grid picks are used. The value at row * columns + column is inserted at the saved
        // caret with the separator on each side.
        if (screen instanceof GridPicker) {
            String separator = getSeparator();
            StringBuffer buffer = (new StringBuffer()).append(separator);
            GridPicker picker = (GridPicker) screen;
            String[] values = picker.values;
            this.insertText(buffer.append(values[picker.getSelectedIndex() * picker.columns + picker.selectedColumn]).append(separator).toString(), this.caretPosition);
        }

    }

    public static String getSeparator() {
        // One space when setting 95 is 0, two spaces otherwise.
        return 0 == AccountSettings.getInt(95) ? " " : "  ";
    }

    public final boolean isCloseCommand(Command command) {
        return this.closeCommand == command;
    }

    public final String getAllText() {
        // Stores the shown page first so its latest edits are included. Null pages are skipped.
        this.saveCurrentPage();
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < this.pages.size(); ++i) {
            String page;
            if ((page = (String) this.pages.elementAt(i)) != null) {
                buffer.append(page);
            }
        }

        return StringUtil.normalize(buffer.toString());
    }

    public final String getTransliteratedText() {
        String text = this.getAllText();
        // With setting 95 at 1 the whole text is transliterated, and at 2 it is detransliterated.
        // Any other value returns the text unchanged.
        switch (AccountSettings.getInt(95)) {
            case 1:
                return StringUtil.transliterate(text);
            case 2:
                return StringUtil.detransliterate(text);
            default:
                return text;
        }
    }

    private void insertText(String text, int position) {
        try {
            // When the native box refuses the insert, the shown page and the new text are merged
            // and split again into pages no larger than the box capacity.
            this.textBox.insert(text, position);
        } catch (Exception e) {
            // The text does not fit: merge it into the current page and split it over several pages
            this.setPageIndex(this.pageIndex);
            String current;
            // Merging happens only when the shown page is stored. An unstored page is empty, so
            // only the inserted text is paged.
            if (this.pageIndex < this.pages.size()) {
                this.pages.removeElementAt(this.pageIndex);
                if (!StringUtil.isBlank(current = this.textBox.getString())) {
                    // The caret is clamped to the page length before splicing.
                    position = Math.min(position, current.length());
                    text = (new StringBuffer()).append(current.substring(0, position)).append(text).append(current.substring(position)).toString();
                }
            }

            int maxSize = this.textBox.getMaxSize();
            int remaining = text.length();

            // With capacity 1000, a 950 character page plus 100 inserted characters gives 1050.
            // This is stored as pages of 1000 and 50, at pageIndex and the slot after it, and
            // pageIndex ends on the 50 character page.
            for (int offset = 0; 0 < remaining; remaining -= maxSize) {
                this.pages.insertElementAt(text.substring(offset, offset + Math.min(remaining, maxSize)), this.pageIndex);
                offset += maxSize;
                ++this.pageIndex;
            }

            --this.pageIndex;
            this.showPage();
        }
    }

    public final void saveCurrentPage() {
        String text = StringUtil.normalize(StringUtil.sanitize(this.textBox.getString()));
        // Past the last page, text is appended only if it is non-empty, so an empty trailing page
        // is never stored. A stored page is overwritten even when the text is empty.
        if (this.pages.size() <= this.pageIndex) {
            if (0 < text.length()) {
                this.pages.addElement(text);
            }

        } else {
            this.pages.setElementAt(text, this.pageIndex);
        }
    }

    public final void updateTitle(String newTitle) {
        this.title = newTitle == null ? "" : newTitle;
        String shown;
        // Setting 160 hides the title. The page counter appears only with more than one page and a
        // maxLength above the box capacity. Page 1 of 2 stored pages reads [1/3], the extra slot
        // being the empty page after the last.
        if (AccountSettings.getBoolean(160)) {
            shown = null;
        } else {
            shown = 1 < this.pages.size() && this.maxLength > this.textBox.getMaxSize() ? (new StringBuffer()).append("[").append(this.pageIndex + 1).append("/").append(this.pages.size() + 1).append("] ").append(this.title).toString() : this.title;
        }

        if (this.textBox != null) {
            // If setting the title leaves the box empty where it held text, the text is put back.
            String text = this.textBox.getString();
            this.textBox.setTitle(shown);
            if (!text.equals(this.textBox.getString()) && 0 == this.textBox.getString().length()) {
                this.textBox.setString(text);
            }
        }

    }

    private void setText(String text) {
        if (text == null) {
            this.textBox.setString("");
        } else {
            String value = text;

            try {
                // With device option 2, the text is inserted into an emptied box at its caret. If
                // that throws, setString is tried instead.
                if (Device.isOptionOn((byte) 2)) {
                    this.textBox.setString("");
                    this.textBox.insert(text, this.textBox.getCaretPosition());
                    return;
                }
            } catch (Exception e) {
            }

            try {
                this.textBox.setString(value);
            } catch (Exception e) {
                // A string the box refuses is retried cut to the box capacity; failing that, the
                // box is emptied.
                try {
                    this.textBox.setString(value.substring(0, this.textBox.getMaxSize()));
                } catch (Exception e1) {
                    this.textBox.setString("");
                }

            }
        }
    }

    public final void showPage() {
        // An index past the stored pages shows an empty box.
        this.setText((String) (this.pages.size() > this.pageIndex ? this.pages.elementAt(this.pageIndex) : null));
        // The title and commands follow because the page count may have changed.
        this.updateTitle(this.title);
        this.refreshCommands();
    }

    public final void setAllText(String text) {
        this.pageIndex = 0;
        this.pages.removeAllElements();
        // A null text clears the box and the title counter and leaves no pages stored.
        if (text == null) {
            this.setText(null);
            this.updateTitle(this.title);
        } else {
            int maxSize = this.textBox.getMaxSize();
            // Cuts the text to maxLength, then splits it into chunks of the native capacity. With
            // capacity 3000, 4200 characters become pages of 3000 and 1200, and the first page is
            // shown.
            if (text.length() > this.maxLength) {
                text = text.substring(0, this.maxLength);
            }

            int remaining = text.length();

            for (int offset = 0; 0 < remaining; remaining -= maxSize) {
                this.pages.addElement(text.substring(offset, offset + Math.min(remaining, maxSize)));
                offset += maxSize;
            }

            this.showPage();
        }
    }
}
