package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Menu screen over an OptionList. Its selection is kept in list.selected; fire or the left soft key
 * passes the entry id to list.select. Entries marked hasSubmenu open a submenu and get an arrow; a
 * null label is a separator line.
 */
public class MenuView extends BaseForm {
    public OptionList list;

    /**
     * The view keeps the given list; showing another list later means assigning list and calling
     * refresh.
     */
    public MenuView(OptionList list) {
        super(null);
        this.list = list;
    }

    /** Id of the selected entry. */
    public final int getSelection() {
        // The view's row index is mapped to the entry id by the list, so ids need not match
        // positions.
        return list.idOf(getSelectedIndex());
    }

    /** Takes over the list's selection after the list changed. */
    public final void refresh() {
        // Together with onSelectionChanged this keeps the view's selection and list.selected in
        // step in both directions.
        setSelectedIndex(list.selected);
        requestRepaint();
    }

    /**
     * Picks up selection changes made to the list while the menu was hidden.
     */
    protected void onResume() {
        refresh();
    }

    protected void onSelectionChanged() {
        list.selected = getSelectedIndex();
    }

    protected void resetCanvas() {
        ScreenCanvas.setLabels("y4", "r1");
    }

    protected int getItemCount() {
        return list.entries.size();
    }

    protected int getItemHeight(int index) {
        MenuEntry entry = list.entryAt(index);
        if (null == entry.label) {
            // A separator row is a fixed 3 pixels high, with its line drawn one pixel below the
            // top.
            return 3;
        }
        // The row is as high as the taller of the font and the icon, plus 2. Example: font 14,
        // icon 16 gives 18.
        return Math.max(getFont().getHeight(), null == entry.icon ? 0 : entry.icon.height) + 2;
    }

    protected void drawItem(Painter painter, int index, int top, int right, int bottom) {
        MenuEntry entry = list.entryAt(index);
        if (null == entry.label) {
            painter.setColor((byte) 49);
            painter.drawLine(2, top + 1, right, top + 1);
            return;
        }
        Font font = getFont();
        // The arrow's width is half the font height; the label's width shrinks by it so the text
        // does not run under the arrow.
        int arrow = entry.hasSubmenu ? font.getHeight() / 2 : 0;
        painter.setFont(font);
        painter.setColor((byte) 1);
        painter.drawItemRow(new IconRef[] {entry.icon}, entry.label, null, 2, top, right - 2 - arrow, bottom - top);
        // submenu arrow: a small triangle pointing right
        for (int i = 0; i < arrow / 2; i++) {
            int y = top + (bottom - top) / 2;
            painter.drawLine(right - arrow + i, y - arrow / 2 + i, right - arrow + i, y + arrow / 2 - i);
        }
    }

    protected void onSelect() {
        list.select(this, getSelection());
    }

    /** Right soft or back key: back to where the menu was opened from, else to the contact list. */
    protected void onKey(int keyCode, int action, int eventType) {
        // Only event type 1 is handled here, and a handled key returns without reaching the base
        // form.
        if (1 == eventType) {
            switch (keyCode) {
            case 1048576:
                onSelect();
                return;
            case 1048577:
            case 1048579:
                if (null != result) {
                    dismissResult();
                } else {
                    AppController.refreshView();
                }
                return;
            }
        }
        super.onKey(keyCode, action, eventType);
    }
}
