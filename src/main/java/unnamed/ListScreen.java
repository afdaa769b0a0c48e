/*
 * Runs a scrolling settings form whose rows are FormItem records kept in display order in items.
 * The add methods build each row with createItem, cache its height with measureItem and append it;
 * the base form then drives paging through getItemCount, getItemHeight, isSelectable and drawItem.
 * Sliders and choices step in place on keys, while selecting a row toggles a checkbox or opens a
 * TextBox or a MenuView over an OptionList, whose results return through commandAction and
 * onOptionSelected into the row at the current selection. Every value change goes through
 * notifyChanged, and the getters look rows up by id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

public final class ListScreen extends BaseForm implements CommandListener, ListListener {
	/**
	 * Row order here is the base form's index order, so getSelectedIndex indexes straight into it.
	 */
	private Vector items = new Vector();

	private TextBox textBox;

	private OptionList optionList;

	private Font font;

	private Font[] fonts;

	/**
	 * Handed to listener from onKey; okCommand and closeCommand are distinct objects, so the
	 * listener can tell OK from close by reference.
	 */
	public final Command closeCommand = new Command("", Command.OK, 0);

	public final Command okCommand = new Command("", Command.OK, 0);

	private final String leftLabel;

	private final String rightLabel;

	public CommandListener listener;

	/**
	 * Told the row id after each change made through the screen; may stay null.
	 */
	public EntryListener changeListener;

	/**
	 * Horizontal inset on each side of a row, also the gap after a checkbox box and around slider
	 * buttons.
	 */
	private int padding = 3;

	/**
	 * Extra vertical space added to rows in measureItem and subtracted from the drawable height in
	 * drawItem.
	 */
	private int lineSpacing = 3;

	public ListScreen(String title, String leftLabel, String rightLabel, CommandListener listener) {
		super(Resources.getString(title));
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.listener = listener;
		// Font set 0; its first font sets the height of text boxes, checkbox boxes, slider buttons
		// and the choice arrow.
		this.fonts = Painter.getFonts(0);
		this.font = this.fonts[0];
		this.enableSmoothScroll();
	}

	protected final void resetCanvas() {
		ScreenCanvas.setLabels(this.leftLabel, this.rightLabel);
	}

	/**
	 * For a focused slider or choice, the two key codes below step the value in place and consume
	 * the event; anything else falls through to the event-type-1 command handling and then the base
	 * form.
	 */
	protected final void onKey(int keyCode, int gameAction, int eventType) {
		FormItem item;
		// Event type 3 skips in-place stepping and only reaches the base form.
		if (3 != eventType) {
			// sliders and choices are stepped in place without opening an editor
			boolean handled = false;
			// Reads the row under the base form's current selection.
			item = (FormItem) this.items.elementAt(this.getSelectedIndex());
			if (!item.disabled) {
				if (4 == item.type) {
					int value = item.value;
					if (1048586 == gameAction) {
						value--;
						// Clamped to 0..10, so stepping down from 0 gives -1 and stays 0, and
						// stepping up from 10 stays 10.
						item.value = Math.max(0, Math.min(value, 10));
						this.notifyChanged(item);
						handled = true;
					} else if (1048585 == gameAction) {
						value++;
						item.value = Math.max(0, Math.min(value, 10));
						this.notifyChanged(item);
						handled = true;
					}
				} else if (3 == item.type) {
					if (1048586 == gameAction) {
						// Wraps backwards, e.g. index 0 of 3 options gives (0 - 1 + 3) % 3 = 2.
						item.selectedIndex = (item.selectedIndex - 1 + item.options.length) % item.options.length;
						this.notifyChanged(item);
						handled = true;
					} else if (1048585 == gameAction) {
						// Wraps forwards, e.g. index 2 of 3 options gives 0.
						item.selectedIndex = (item.selectedIndex + 1) % item.options.length;
						this.notifyChanged(item);
						handled = true;
					}
				}
			}
			if (handled) {
				return;
			}
		}
		// Without a listener the screen dismisses itself for both OK and close actions.
		if (1 == eventType) {
			switch (keyCode) {
				// This code routes to okCommand; the next three codes route to closeCommand.
				case 1048576: {
					if (this.listener == null) {
						this.dismissResult();
						return;
					}
					this.listener.commandAction(okCommand, null);
					return;
				}
				case 1048577:
				case 1048578:
				case 1048579: {
					if (this.listener == null) {
						this.dismissResult();
					} else {
						this.listener.commandAction(closeCommand, null);
					}
					return;
				}
			}
		}
		// Keys not consumed above, and all type-3 events, go to the base form's handling.
		super.onKey(keyCode, gameAction, eventType);
	}

	/**
	 * Builds an unattached item; a text layout is made only when at least one label is non-null.
	 * title goes on its own line above text.
	 */
	public final FormItem createItem(int id, byte type, String title, String text) {
		FormItem item = new FormItem();
		item.id = id;
		item.type = type;
		if (title != null || text != null) {
			item.layout = new ItemLayout();
			// Leaves room for a scroll-bar gutter and padding on both sides; checkboxes lose a
			// further box width plus padding, e.g. 240 - 20 - 6 - (12 + 3) = 199.
			int width = this.getWidth() - CanvasScreen.scrollBarWidth - (padding << 1);
			if (2 == type) {
				width -= this.getButtonHeight() + this.padding;
			}
			item.layout.width = width;
			item.layout.fonts = this.fonts;
			if (title != null) {
				// Title and body differ only in the third style argument passed to addText.
				item.layout.addText(title + "\n", (byte)1, (byte)1, -1);
			}
			if (text != null) {
				item.layout.addText(text, (byte)1, (byte)0, -1);
			}
		}
		return item;
	}

	public final void clear() {
		this.setSelectedIndex(0);
		this.items.removeAllElements();
	}

	public final void addChoice(int id, String label, String optionsStr, int selectedIndex) {
		if (label == null) {
			// A null label becomes a space so createItem still builds a layout; onSelect reads a
			// text field's title from that layout.
			label = " ";
		}
		FormItem item = createItem(id, (byte)3, Resources.getString(label), null);
		// Options are pipe-separated and each is localized in place.
		item.options = ByteCodec.split(optionsStr, '|');
		int n = 0;
		while (n < item.options.length) {
			item.options[n] = Resources.getString(item.options[n]);
			++n;
		}
		// Taken modulo the option count, so 5 with 3 options starts at index 2.
		item.selectedIndex = selectedIndex % item.options.length;
		this.appendItem(item);
	}

	public final void addCheckbox(int id, String label, boolean checked) {
		if (label == null) {
			label = " ";
		}
		// The label is passed as body text rather than a title line, so drawItem places it on the
		// row to the right of the box.
		FormItem item = createItem(id, (byte)2, null, Resources.getString(label));
		item.checked = checked;
		this.appendItem(item);
	}

	public final void addLabel(String title, String text) {
		// Id -1 keeps labels out of id lookups; the body text is shown as given, without
		// localizing.
		this.appendItem(createItem(-1, (byte)0, Resources.getString(title), text));
	}

	public final void addMessage(String text) {
		addLabel(null, text);
	}

	public final void addTextField(int id, String label, String value, int maxLength, int flags) {
		if (label == null) {
			label = " ";
		}
		label = Resources.getString(label);
		FormItem item = createItem(id, (byte)1, label, null);
		String val = StringUtil.normalize(value);
		// Normalized, then cut to maxLength, e.g. 12 characters with maxLength 8 keep the first 8;
		// maxLength also limits the TextBox opened in onSelect.
		item.text = (val.length() > maxLength) ? val.substring(0, maxLength) : val;
		item.flags = flags;
		item.maxLength = maxLength;
		// Only a flags value equal to UNEDITABLE disables the row; when other bits are combined
		// with it the row stays enabled here.
		if (TextField.UNEDITABLE == flags) {
			item.disabled = true;
		}
		this.appendItem(item);
	}

	/**
	 * Linear scan returning the first row with that id, or null; with duplicate ids the later rows
	 * are unreachable.
	 */
	private FormItem findItem(int id) {
		int n = 0;
		while (n < this.items.size()) {
			if (((FormItem) this.items.elementAt(n)).id == id) {
				return (FormItem) this.items.elementAt(n);
			}
			++n;
		}
		return null;
	}

	/**
	 * Expects the 1012 info row to exist already; a null text keeps its old layout but still
	 * re-measures it. The width is computed as in createItem, and the new text takes the title
	 * style.
	 */
	public final void setInfoText(String text) {
		FormItem item = this.findItem(1012);
		byte type = item.type;
		if (text != null) {
			item.layout = new ItemLayout();
			int width = this.getWidth() - CanvasScreen.scrollBarWidth - (padding << 1);
			if (2 == type) {
				width -= this.getButtonHeight() + this.padding;
			}
			item.layout.width = width;
			item.layout.fonts = this.fonts;
			if (text != null) {
				item.layout.addText(text, (byte)1, (byte)1, -1);
			}
		}
		item.height = this.measureItem(item);
		this.requestRepaint();
	}

	/**
	 * Shows key: text as the info row (item 1012), replacing the previous one or appended at the
	 * end.
	 */
	public final void setInfo(String key, String text) {
		// The new row is built first; if an info row exists it is swapped in at the same index and
		// measured here, because appendItem is skipped on that path.
		FormItem item = createItem(1012, (byte)0, Resources.getString(key), text);
		int index = this.items.indexOf(this.findItem(1012));
		if (index < 0) {
			this.appendItem(item);
			return;
		}
		item.height = this.measureItem(item);
		this.items.setElementAt(item, index);
		this.requestRepaint();
	}

	/**
	 * A missing id makes findItem return null; the catch turns the resulting exception into 0, and
	 * the getters below do the same with null or false.
	 */
	public final int getValue(int id) {
		try {
			return this.findItem(id).value;
		}
		catch (Exception e) {
			return 0;
		}
	}

	public final String getText(int id) {
		try {
			return this.findItem(id).text;
		}
		catch (Exception e) {
			return null;
		}
	}

	public final int getSelectedIndex(int id) {
		try {
			return this.findItem(id).selectedIndex;
		}
		catch (Exception e) {
			return 0;
		}
	}

	public final String getSelectedText() {
		try {
			// Reads the row with id 0 only; a missing row or an out-of-range index yields null.
			return this.findItem(0).options[this.findItem(0).selectedIndex];
		}
		catch (Exception e) {
			return null;
		}
	}

	public final boolean isChecked(int id) {
		try {
			return this.findItem(id).checked;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Single path for all value changes: tell changeListener the row id, then repaint.
	 */
	private void notifyChanged(FormItem item) {
		if (this.changeListener != null) {
			this.changeListener.entryChanged(this, item.id);
		}
		this.requestRepaint();
	}

	/**
	 * Size unit for buttons and boxes, equal to the screen font's line height.
	 */
	private int getButtonHeight() {
		return this.font.getHeight();
	}

	/**
	 * Layout height plus a per-kind body: one font line for text fields and choices, three button
	 * heights for sliders, icon height plus 2 for icons, and lineSpacing for labels and
	 * checkboxes; every row then gets 2 more. E.g. a text field with a 20-pixel layout and a
	 * 14-pixel font is 20 + 14 + 3 + 2 = 39.
	 */
	private int measureItem(FormItem item) {
		int height = item.layout == null ? 0 : item.layout.getHeight();
		switch (item.type) {
			case 0:
			case 2: {
				height += this.lineSpacing;
				break;
			}
			case 1:
			case 3: {
				height += this.font.getHeight() + this.lineSpacing;
				break;
			}
			case 4: {
				height += Math.max(0, 3 * this.getButtonHeight());
				break;
			}
			case 5: {
				height += item.icon.getHeight() + 2;
				break;
			}
		}
		if (item.type != 0 && 5 != item.type) {
			height = Math.max(height, 0);
		}
		return height + 2;
	}

	public final void appendItem(FormItem item) {
		// Height is cached once here; any later layout change needs a fresh measure, as
		// setInfoText does.
		item.height = this.measureItem(item);
		this.items.addElement(item);
		this.requestRepaint();
	}

	protected final int getItemCount() {
		return this.items.size();
	}

	protected final int getItemHeight(int index) {
		return ((FormItem) this.items.elementAt(index)).height;
	}

	protected final boolean isSelectable(int index) {
		// Out-of-range indexes, labels (type 0) and icon rows (type 5) can never take focus.
		if (index < 0 || this.items.size() <= index) {
			return false;
		}
		byte type;
		if ((type = ((FormItem) this.items.elementAt(index)).type) != 0 && 5 != type) {
			return true;
		}
		return false;
	}

	protected final boolean isSelected(int index) {
		if (index < 0 || this.items.size() <= index) {
			return false;
		}
		byte type;
		// Labels and icons never show as selected, even if the base form's index sits on them.
		if ((type = ((FormItem) this.items.elementAt(index)).type) != 0 && 5 != type) {
			return super.isSelected(index);
		}
		return false;
	}

	protected final void onSelect() {
		FormItem item;
		// Disabled rows ignore selection; kinds without a case here, such as sliders, do nothing.
		if ((item = (FormItem) this.items.elementAt(this.getSelectedIndex())).disabled) {
			return;
		}
		switch (item.type) {
			case 1: {
				// The editor title is the row's layout text trimmed of the title's trailing
				// newline; setting this screen as its listener sends the result to commandAction.
				this.textBox = new TextBox(item.layout.getText(-1, -1).trim(), item.maxLength, item.flags);
				this.textBox.commandListener = this;
				this.textBox.setAllText(item.text);
				this.textBox.goBack();
				break;
			}
			case 2: {
				item.checked = !item.checked;
				this.notifyChanged(item);
				break;
			}
			case 3: {
				// Option indexes serve as entry ids, so setSelected and onOptionSelected can treat
				// an id as an index directly.
				this.optionList = new OptionList();
				int n = 0;
				while (n < item.options.length) {
					this.optionList.add(item.options[n], null, n);
					++n;
				}
				this.optionList.setSelected(item.selectedIndex);
				// owner routes the chosen entry back to onOptionSelected.
				this.optionList.owner = this;
				new MenuView(this.optionList).goBack();
				break;
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		FormItem item;
		// Only the editor's OK command is acted on; the edited text goes to the row at the current
		// selection, which must not have moved while the editor was open.
		if (this.textBox.isOkCommand(c)) {
			item = (FormItem) this.items.elementAt(this.getSelectedIndex());
			item.text = this.textBox.getAllText();
			this.notifyChanged(item);
			this.textBox.dismissResult();
		}
	}

	public final void onOptionSelected(MenuView view, OptionList list, int id) {
		FormItem item = (FormItem) this.items.elementAt(this.getSelectedIndex());
		// id is the option index set up as the entry id in onSelect.
		item.selectedIndex = id;
		this.notifyChanged(item);
		view.dismissResult();
	}

	protected final void drawItem(Painter painter, int index, int top, int width, int itemBottom) {
		FormItem item = (FormItem) this.items.elementAt(index);
		// Drawable height of the row less lineSpacing; itemBottom is absolute while top is the
		// row's top edge.
		int bottom = itemBottom - top - this.lineSpacing;
		int left = 2 + this.padding;
		int right = width - this.padding;
		boolean drawSeparator = true;
		// The last row acts as if followed by an icon row.
		byte nextItemType = 5;
		if (index < this.items.size() - 1) {
			nextItemType = ((FormItem) this.items.elementAt(index + 1)).type;
		}
		// Adjacent checkboxes share no separator; a label or icon row draws one only when the next
		// row is a choice, slider or icon.
		if (2 == item.type && 2 == nextItemType) {
			drawSeparator = false;
		} else if (item.type == 0 || 5 == item.type) {
			drawSeparator = (nextItemType != 0 && 2 != nextItemType && 1 != nextItemType);
		}
		// The separator is also dropped above a selected next row.
		if (drawSeparator && !this.isSelected(index + 1)) {
			painter.setColor((byte)49);
			painter.drawLine(2, itemBottom - 1, width, itemBottom - 1);
		}
		if (2 == item.type) {
			int boxSize = this.getButtonHeight();
			int boxX = left + 2;
			int boxY = top + 2;
			// Button height minus 4, rounded down to even, e.g. 15 gives 10.
			int innerSize = (this.getButtonHeight() - 4 & 0xFFFFFFFE);
			painter.setColor((byte)46);
			painter.fillRectangle(boxX + 1, boxY + 1, innerSize - 2, innerSize - 2);
			painter.setColor((byte)48);
			painter.drawBorder(boxX, boxY, innerSize, innerSize);
			if (item.checked) {
				painter.setColor((byte)47);
				// The check mark is inset 3 pixels and 5 smaller, so a 10-pixel box gets a 5-pixel
				// fill.
				boxX += 3;
				boxY += 3;
				innerSize -= 5;
				painter.fillRectangle(boxX, boxY, innerSize, innerSize);
			}
			// Text starts past the box plus one padding.
			left += boxSize + this.padding;
		}
		if (4 == item.type) {
			// slider: track split into 11 steps, with a minus and a plus button at the ends
			int buttonHeight = this.getButtonHeight();
			int knobSize = (buttonHeight - 2 & 0xFFFFFFFE);
			int span = right - left;
			// E.g. span 200 and knobSize 12 give 200 - (24 + 6 + 3) = 167; step is 167 / 11 = 15
			// and the thumb also takes the remainder, 15 + 2 = 17 wide, so value 10 puts it 150
			// pixels along.
			int trackWidth = span - ((knobSize << 1) + 2 * this.padding + 3);
			int thumbWidth = trackWidth / 11 + trackWidth % 11;
			int step = trackWidth / 11;
			int thumbX = left + this.padding + knobSize + 1 + step * item.value;
			int sliderY = top + item.layout.getHeight() + knobSize;
			painter.setColor((byte)47);
			// Track segments left and right of the thumb, leaving a 1-pixel gap before it and a
			// 2-pixel gap after it.
			painter.fillRectangle(left + this.padding, sliderY + knobSize - 2, thumbX - left - this.padding - 1, 2);
			painter.fillRectangle(thumbX + thumbWidth + 2, sliderY + knobSize - 2, left + span - this.padding - (thumbX + thumbWidth + 2), 2);
			painter.setColor((byte)46);
			int thumbHeight = knobSize / 3;
			painter.fillRectangle(thumbX, sliderY + knobSize - thumbHeight - 1, thumbWidth, thumbHeight);
			painter.setColor((byte)47);
			painter.drawBorder(thumbX, sliderY + knobSize - thumbHeight - 1, thumbWidth, thumbHeight);
			// Solid squares at both ends; the horizontal bar on each and the vertical bar on the
			// right one draw minus and plus.
			painter.fillRectangle(left + this.padding, sliderY - 2, knobSize, knobSize);
			painter.fillRectangle(left + span - this.padding - knobSize, sliderY - 2, knobSize, knobSize);
			painter.setColor((byte)46);
			painter.fillRectangle(left + this.padding + 2, sliderY - 2 + ((knobSize - 2) / 2), knobSize - 4, 2);
			painter.fillRectangle(left + span - this.padding - knobSize + 2, sliderY - 2 + ((knobSize - 2) / 2), knobSize - 4, 2);
			painter.fillRectangle(left + span - this.padding - knobSize + ((knobSize - 2) / 2), sliderY, 2, knobSize - 4);
		}
		int textHeight = 0;
		if (item.layout != null) {
			item.layout.paint(painter, left, top);
			textHeight += item.layout.getHeight();
		}
		if (1 == item.type || 3 == item.type) {
			// The value box fills the row below its title down to 3 pixels above the drawable
			// bottom.
			int heightLimit = bottom - 3;
			int y = top + textHeight;
			int boxHeight = heightLimit - textHeight;
			painter.setColor((byte)46);
			painter.fillRectangle(left + 1, y, right - left - 1, boxHeight);
			painter.setColor((byte)48);
			painter.drawBorder(left, y, right - left, boxHeight);
			String value = (3 == item.type) ? item.options[item.selectedIndex] : item.text;
			if (3 == item.type) {
				painter.setColor((byte)45);
				// downward arrow drawn as shrinking horizontal lines
				painter.setColor((byte)47);
				// Forced odd, e.g. 11 stays 11 and 12 becomes 13; each line is 2 shorter and
				// shifted 1 down and right, ending in a single-pixel point.
				int lineLength = this.getButtonHeight() - 4 | 1;
				int arrowHeight = (lineLength + 1) / 2;
				int arrowY = y + (boxHeight / 2 - arrowHeight / 3);
				int arrowX = left + 1 + 2;
				while (lineLength > 0) {
					painter.drawLine(arrowX, arrowY, arrowX + lineLength, arrowY);
					lineLength -= 2;
					arrowX++;
					arrowY++;
				}
				// Text starts past the arrow; text fields only indent by padding.
				left += this.getButtonHeight() + 6 + 1;
			} else {
				left += this.padding;
			}
			if (!StringUtil.isEmpty(value)) {
				String text = value;
				// Passwords always show six asterisks, hiding the real length.
				if (0 != (item.flags & TextField.PASSWORD)) {
					text = "******";
				}
				// Disabled values are drawn in the border color.
				painter.setColor(item.disabled ? (byte)48 : (byte)45);
				painter.setFont(this.font);
				painter.drawClippedText(text, left + 1, y, right - left - 2, this.font.getHeight());
			}
		}
		if (5 == item.type) {
			// The icon is centered horizontally under any text, at its own height.
			painter.drawImageCentered(item.icon, left, top + textHeight, right - left, item.icon.getHeight());
		}
	}
}
