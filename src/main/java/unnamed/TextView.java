package unnamed;

/**
 * Scrolling rich text (the base of InfoScreen): parts of text and icons carry a group id, and the
 * lines of a group >= 0 are one selectable entry. commit() ends a line. The attached menu (getMenu)
 * opens on the left soft key; bindKeys binds two of its entry ids to the keys: the first to the
 * right soft key (close), the second (fireId, -1 for none) to the fire key via onFire.
 */
public class TextView extends BaseForm {
    public int fireId = -1;
    private int backId = -1;
    private final ItemLayout text = new ItemLayout();

    public TextView(String title) {
        super(title);
        enableSmoothScroll();
    }

    /**
     * Fonts and width are set again before every measure, so each query uses the current width
     * less the scroll bar and a 4 px margin.
     */
    private ItemLayout layout() {
        text.fonts = getFonts();
        text.width = getWidth() - CanvasScreen.scrollBarWidth - 4;
        return text;
    }

    public final TextView addText(String s, byte colour, int font, int group) {
        text.addText(s, colour, (byte) font, group);
        requestRepaint();
        return this;
    }

    public final void addIcon(IconRef icon, int group) {
        text.addIcon(icon, group);
    }

    public final void commit() {
        // The line break has group -1, so it belongs to no entry.
        text.addText("\n", (byte) 1, (byte) 0, -1);
        requestRepaint();
    }

    public void reset() {
        text.clear();
        setSelectedIndex(0);
        requestRepaint();
    }

    public final void bindKeys(int backId, int fireId) {
        this.backId = backId;
        this.fireId = fireId;
    }

    /**
     * Text of the entry offset groups after the selected one, null when no entry is selected. With
     * all false only its value parts (colour 4) are given, when it has any.
     */
    public final String getEntryText(int offset, boolean all) {
        // null when there are no lines or the selected line is in no group.
        if (0 == getItemCount() || layout().getLineGroup(getSelectedIndex()) < 0) {
            return null;
        }
        // offset counts in group ids from the selected entry's group.
        int group = text.getLineGroup(getSelectedIndex()) + offset;
        String value = all ? "" : text.getText(group, 4);
        // With all false, only the colour-4 parts are returned. If the entry has none, its whole
        // text (-1) is returned instead.
        return 0 == value.length() ? text.getText(group, -1) : value;
    }

    protected final int getItemCount() {
        return layout().getLineCount();
    }

    protected final int getItemHeight(int index) {
        return layout().getLineHeight(index);
    }

    protected final boolean isSelectable(int index) {
        // Lines of group -1 can never take the selection.
        return index >= 0 && index < getItemCount() && text.getLineGroup(index) >= 0;
    }

    protected final boolean isSelected(int index) {
        int group = layout().getLineGroup(index);
        // Every line of the selected group reports as selected, so a multi-line entry is
        // highlighted as one.
        return group >= 0 && group == text.getLineGroup(getSelectedIndex());
    }

    protected final void drawItem(Painter painter, int index, int top, int right, int bottom) {
        layout().paintLine(painter, index, 2, top);
    }

    /** Fire runs the entry bound by bindKeys. */
    protected void onFire() {
        OptionList menu = getMenu();
        if (null != menu && -1 != fireId) {
            menu.select(null, fireId);
        }
    }

    /**
     * Select acts like fire.
     */
    protected final void onSelect() {
        onFire();
    }

    protected void onKey(int keyCode, int action, int eventType) {
        // This key runs the entry bound as backId, or dismisses the view when none is bound. Every
        // other key goes to the base form.
        if (1 == eventType && 1048577 == keyCode) {
            OptionList menu = getMenu();
            if (null != menu && -1 != backId) {
                menu.select(null, backId);
            } else {
                dismissResult();
            }
            return;
        }
        super.onKey(keyCode, action, eventType);
    }
}
