package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class ListScreen extends BaseForm implements CommandListener, ListListener {
	private Vector items = new Vector();

	private TextBox textBox;

	private OptionList optionList;

	private Font font;

	private Font[] fonts;

	/**
	 * Both commands carry an empty label and the same type and priority; they are told apart only
	 * by identity when passed to listener.
	 */
	public final Command closeCommand = new Command("", Command.OK, 0);

	public final Command okCommand = new Command("", Command.OK, 0);

	private final String firstLabel;

	private final String secondLabel;

	public CommandListener listener;

	public EntryListener changeListener;

	/**
	 * Horizontal inset in pixels applied on both sides of each item's content.
	 */
	private int padding = 3;

	private int lineSpacing = 3;

	public ListScreen(String title, String firstLabel, String secondLabel, CommandListener listener) {
		super(Resources.getString(title));
		this.firstLabel = firstLabel;
		this.secondLabel = secondLabel;
		this.listener = listener;
		this.fonts = Painter.getFonts(0);
		this.font = this.fonts[0];
		this.enableSmoothScroll();
	}

	protected final void resetCanvas() {
		ScreenCanvas.setLabels(this.firstLabel, this.secondLabel);
	}

	/**
	 * For a focused slider or choice, the two key codes below step the value in place and consume
	 * the event; anything else falls through to the position-1 command handling and then the base
	 * form.
	 */
	protected final void onKey(int action, int positionInfo, int position) {
		FormItem item2;
		if (3 != position) {
			// sliders and choices are stepped in place without opening an editor
			boolean handled = false;
			item2 = (FormItem) this.items.elementAt(this.getSelectedIndex());
			if (!item2.disabled) {
				if (4 == item2.type) {
					int value = item2.value;
					// Slider values are clamped to 0..10, so stepping down at 0 or up at 10 still
					// notifies but leaves the value unchanged.
					if (1048586 == positionInfo) {
						value--;
						item2.value = Math.max(0, Math.min(value, 10));
						this.notifyChanged(item2);
						handled = true;
					} else if (1048585 == positionInfo) {
						value++;
						item2.value = Math.max(0, Math.min(value, 10));
						this.notifyChanged(item2);
						handled = true;
					}
				} else if (3 == item2.type) {
					if (1048586 == positionInfo) {
						// Wraps around: from index 0 with 4 options, (0 - 1 + 4) % 4 = 3. An empty
						// options array would divide by zero here.
						item2.selectedIndex = (item2.selectedIndex - 1 + item2.options.length) % item2.options.length;
						this.notifyChanged(item2);
						handled = true;
					} else if (1048585 == positionInfo) {
						item2.selectedIndex = (item2.selectedIndex + 1) % item2.options.length;
						this.notifyChanged(item2);
						handled = true;
					}
				}
			}
			if (handled) {
				return;
			}
		}
		// Without a listener the screen dismisses itself for both OK and close actions.
		if (1 == position) {
			switch (action) {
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
		super.onKey(action, positionInfo, position);
	}

	/**
	 * Builds an unattached item; a text layout is made only when at least one label is non-null.
	 * l1 goes on its own line above l2.
	 */
	public final FormItem createItem(int id, byte type, String l1, String l2) {
		FormItem item2 = new FormItem();
		item2.id = id;
		item2.type = type;
		if (l1 != null || l2 != null) {
			item2.layout = new ItemLayout();
			// Leaves room for a scroll-bar gutter and padding on both sides; checkboxes lose a
			// further box width plus padding, e.g. 240 - 20 - 6 - (12 + 3) = 199.
			int width = this.getWidth() - CanvasScreen.scrollBarWidth - (padding << 1);
			if (2 == type) {
				width -= this.getButtonHeight() + this.padding;
			}
			item2.layout.width = width;
			item2.layout.fonts = this.fonts;
			if (l1 != null) {
				item2.layout.addText(l1 + "\n", (byte)1, (byte)1, -1);
			}
			if (l2 != null) {
				item2.layout.addText(l2, (byte)1, (byte)0, -1);
			}
		}
		return item2;
	}

	public final void clear() {
		this.setSelectedIndex(0);
		this.items.removeAllElements();
	}

	public final void addChoice(int id, String label, String optionsStr, int selectedIndex) {
		if (label == null) {
			// A single space keeps a label line so the item is never laid out without text.
			label = " ";
		}
		FormItem item2 = createItem(id, (byte)3, Resources.getString(label), null);
		item2.options = ByteCodec.split(optionsStr, '|');
		int n = 0;
		while (n < item2.options.length) {
			item2.options[n] = Resources.getString(item2.options[n]);
			++n;
		}
		// Out-of-range positive indexes wrap, e.g. 5 with 3 options gives 2; a negative index
		// stays negative.
		item2.selectedIndex = selectedIndex % item2.options.length;
		this.appendItem(item2);
	}

	public final void addCheckbox(int id, String label, boolean checked) {
		if (label == null) {
			label = " ";
		}
		FormItem item2 = createItem(id, (byte)2, null, Resources.getString(label));
		item2.checked = checked;
		this.appendItem(item2);
	}

	public final void addLabel(String left, String label) {
		this.appendItem(createItem(-1, (byte)0, Resources.getString(left), label));
	}

	public final void addMessage(String left) {
		addLabel(null, left);
	}

	public final void addTextField(int id, String label, String value, int maxLength, int flags) {
		if (label == null) {
			label = " ";
		}
		label = Resources.getString(label);
		FormItem item2 = createItem(id, (byte)1, label, null);
		String val = StringUtil.normalize(value);
		// Text longer than maxLength is cut, not rejected.
		item2.text = (val.length() > maxLength) ? val.substring(0, maxLength) : val;
		item2.flags = flags;
		item2.maxLength = maxLength;
		// Exactly this flag value makes the field read-only; combined flag values do not.
		if (131072 == flags) {
			item2.disabled = true;
		}
		this.appendItem(item2);
	}

	/**
	 * Returns the first item with this id, or null; ids are not required to be unique.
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
	 * Expects an item with id 1012 to exist. A null text keeps the old layout but still remeasures
	 * and repaints.
	 */
	public final void setInfoText(String text) {
		FormItem item2 = this.findItem(1012);
		byte type = item2.type;
		if (text != null) {
			item2.layout = new ItemLayout();
			int width = this.getWidth() - CanvasScreen.scrollBarWidth - (padding << 1);
			if (2 == type) {
				width -= this.getButtonHeight() + this.padding;
			}
			item2.layout.width = width;
			item2.layout.fonts = this.fonts;
			if (text != null) {
				item2.layout.addText(text, (byte)1, (byte)1, -1);
			}
		}
		item2.height = this.measureItem(item2);
		this.requestRepaint();
	}

	/**
	 * Shows key: text as the info row (item 1012), replacing the previous one or appended at the
	 * end.
	 */
	public final void setInfo(String key, String text) {
		FormItem item2 = createItem(1012, (byte)0, Resources.getString(key), text);
		int index = this.items.indexOf(this.findItem(1012));
		if (index < 0) {
			this.appendItem(item2);
			return;
		}
		item2.height = this.measureItem(item2);
		this.items.setElementAt(item2, index);
		this.requestRepaint();
	}

	/**
	 * The getters below turn a missing id into a default (0, null or false) by catching the
	 * exception from the null item.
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

	/**
	 * Always reads the item with id 0.
	 */
	public final String getSelectedText() {
		try {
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
	 * Every user change is reported to changeListener before the repaint.
	 */
	private void notifyChanged(FormItem item2) {
		if (this.changeListener != null) {
			this.changeListener.writeEntry(this, item2.id);
		}
		this.requestRepaint();
	}

	private int getButtonHeight() {
		return this.font.getHeight();
	}

	/**
	 * Height is text height plus a per-type control area plus 2 pixels; type 5 needs a non-null
	 * icon.
	 */
	private int measureItem(FormItem item2) {
		int n = item2.layout == null ? 0 : item2.layout.getHeight();
		switch (item2.type) {
			case 0:
			case 2: {
				n += this.lineSpacing;
				break;
			}
			case 1:
			case 3: {
				n += this.font.getHeight() + this.lineSpacing;
				break;
			}
			case 4: {
				// Slider area is three button heights: the track plus room above and below.
				n += Math.max(0, 3 * this.getButtonHeight());
				break;
			}
			case 5: {
				n += item2.icon.getHeight() + 2;
				break;
			}
		}
		if (item2.type != 0 && 5 != item2.type) {
			n = Math.max(n, 0);
		}
		return n + 2;
	}

	public final void appendItem(FormItem item2) {
		item2.height = this.measureItem(item2);
		this.items.addElement(item2);
		this.requestRepaint();
	}

	protected final int getItemCount() {
		return this.items.size();
	}

	protected final int getItemHeight(int index) {
		return ((FormItem) this.items.elementAt(index)).height;
	}

	/**
	 * Types 0 (label) and 5 (image) can never be selected or focused.
	 */
	protected final boolean isSelectable(int n) {
		if (n < 0 || this.items.size() <= n) {
			return false;
		}
		byte b;
		if ((b = ((FormItem) this.items.elementAt(n)).type) != 0 && 5 != b) {
			return true;
		}
		return false;
	}

	protected final boolean isSelected(int n) {
		if (n < 0 || this.items.size() <= n) {
			return false;
		}
		byte b;
		if ((b = ((FormItem) this.items.elementAt(n)).type) != 0 && 5 != b) {
			return super.isSelected(n);
		}
		return false;
	}

	/**
	 * Text fields open a TextBox, checkboxes toggle in place, choices open a menu; disabled items
	 * ignore selection.
	 */
	protected final void onSelect() {
		FormItem item2;
		if ((item2 = (FormItem) this.items.elementAt(this.getSelectedIndex())).disabled) {
			return;
		}
		switch (item2.type) {
			case 1: {
				this.textBox = new TextBox(item2.layout.getText(-1, -1).trim(), item2.maxLength, item2.flags);
				this.textBox.commandListener = this;
				this.textBox.setAllText(item2.text);
				this.textBox.goBack();
				break;
			}
			case 2: {
				item2.checked = !item2.checked;
				this.notifyChanged(item2);
				break;
			}
			case 3: {
				this.optionList = new OptionList();
				int n = 0;
				while (n < item2.options.length) {
					this.optionList.add(item2.options[n], null, n);
					++n;
				}
				this.optionList.setSelected(item2.selectedIndex);
				this.optionList.owner = this;
				new MenuView(this.optionList).goBack();
				break;
			}
		}
	}

	/**
	 * Only reached after a text field was opened, since textBox is otherwise null. The edited text
	 * goes to whichever item has focus at the time.
	 */
	public final void commandAction(Command c, Displayable d) {
		FormItem item2;
		if (this.textBox.isOkCommand(c)) {
			item2 = (FormItem) this.items.elementAt(this.getSelectedIndex());
			item2.text = this.textBox.getAllText();
			this.notifyChanged(item2);
			this.textBox.dismissResult();
		}
	}

	public final void onOptionSelected(MenuView MenuView, OptionList OptionList, int n) {
		FormItem item2 = (FormItem) this.items.elementAt(this.getSelectedIndex());
		item2.selectedIndex = n;
		this.notifyChanged(item2);
		MenuView.dismissResult();
	}

	protected final void drawItem(Painter painter, int index, int top, int width, int itemBottom) {
		FormItem item2 = (FormItem) this.items.elementAt(index);
		int bottom = itemBottom - top - this.lineSpacing;
		int left = 2 + this.padding;
		int right = width - this.padding;
		boolean drawSeparator = true;
		byte nextItemType = 5;
		if (index < this.items.size() - 1) {
			nextItemType = ((FormItem) this.items.elementAt(index + 1)).type;
		}
		// Adjacent checkboxes share no separator; labels and images get one only before a choice
		// or slider.
		if (2 == item2.type && 2 == nextItemType) {
			drawSeparator = false;
		} else if (item2.type == 0 || 5 == item2.type) {
			drawSeparator = (nextItemType != 0 && 2 != nextItemType && 1 != nextItemType);
		}
		if (drawSeparator && !this.isSelected(index + 1)) {
			painter.setColor((byte)49);
			painter.drawLine(2, itemBottom - 1, width, itemBottom - 1);
		}
		if (2 == item2.type) {
			int boxSize = this.getButtonHeight();
			int boxX = left + 2;
			int boxY = top + 2;
			// Clearing the low bit keeps the box size even so its inner fill and check mark stay
			// centred.
			int innerSize = (this.getButtonHeight() - 4 & 0xFFFFFFFE);
			painter.setColor((byte)46);
			painter.fillRectangle(boxX + 1, boxY + 1, innerSize - 2, innerSize - 2);
			painter.setColor((byte)48);
			painter.drawBorder(boxX, boxY, innerSize, innerSize);
			if (item2.checked) {
				painter.setColor((byte)47);
				boxX += 3;
				boxY += 3;
				innerSize -= 5;
				painter.fillRectangle(boxX, boxY, innerSize, innerSize);
			}
			left += boxSize + this.padding;
		}
		if (4 == item2.type) {
			// slider: track split into 11 steps, with a minus and a plus button at the ends
			int buttonHeight = this.getButtonHeight();
			int knobSize = (buttonHeight - 2 & 0xFFFFFFFE);
			int span = right - left;
			int trackWidth = span - ((knobSize << 1) + 2 * this.padding + 3);
			// The thumb takes one of 11 equal steps plus the leftover pixels, so it ends exactly
			// at the track end when value is 10: with a track of 100, step 9 and thumb 10.
			int thumbWidth = trackWidth / 11 + trackWidth % 11;
			int step = trackWidth / 11;
			int thumbX = left + this.padding + knobSize + 1 + step * item2.value;
			int sliderY = top + item2.layout.getHeight() + knobSize;
			painter.setColor((byte)47);
			painter.fillRectangle(left + this.padding, sliderY + knobSize - 2, thumbX - left - this.padding - 1, 2);
			painter.fillRectangle(thumbX + thumbWidth + 2, sliderY + knobSize - 2, left + span - this.padding - (thumbX + thumbWidth + 2), 2);
			painter.setColor((byte)46);
			int thumbHeight = knobSize / 3;
			painter.fillRectangle(thumbX, sliderY + knobSize - thumbHeight - 1, thumbWidth, thumbHeight);
			painter.setColor((byte)47);
			painter.drawBorder(thumbX, sliderY + knobSize - thumbHeight - 1, thumbWidth, thumbHeight);
			painter.fillRectangle(left + this.padding, sliderY - 2, knobSize, knobSize);
			painter.fillRectangle(left + span - this.padding - knobSize, sliderY - 2, knobSize, knobSize);
			painter.setColor((byte)46);
			painter.fillRectangle(left + this.padding + 2, sliderY - 2 + ((knobSize - 2) / 2), knobSize - 4, 2);
			painter.fillRectangle(left + span - this.padding - knobSize + 2, sliderY - 2 + ((knobSize - 2) / 2), knobSize - 4, 2);
			painter.fillRectangle(left + span - this.padding - knobSize + ((knobSize - 2) / 2), sliderY, 2, knobSize - 4);
		}
		int textHeight = 0;
		if (item2.layout != null) {
			item2.layout.paint(painter, left, top);
			textHeight += item2.layout.getHeight();
		}
		if (1 == item2.type || 3 == item2.type) {
			int heightLimit = bottom - 3;
			int y = top + textHeight;
			int flags = heightLimit - textHeight;
			painter.setColor((byte)46);
			painter.fillRectangle(left + 1, y, right - left - 1, flags);
			painter.setColor((byte)48);
			painter.drawBorder(left, y, right - left, flags);
			String value = (3 == item2.type) ? item2.options[item2.selectedIndex] : item2.text;
			if (3 == item2.type) {
				painter.setColor((byte)45);
				// downward arrow drawn as shrinking horizontal lines
				painter.setColor((byte)47);
				// Odd length lets each row shrink by 2 to a 1-pixel tip, centred by shifting one
				// pixel per row.
				int lineLength = this.getButtonHeight() - 4 | 1;
				int arrowHeight = (lineLength + 1) / 2;
				int arrowY = y + (flags / 2 - arrowHeight / 3);
				int arrowX = left + 1 + 2;
				while (lineLength > 0) {
					painter.drawLine(arrowX, arrowY, arrowX + lineLength, arrowY);
					lineLength -= 2;
					arrowX++;
					arrowY++;
				}
				left += this.getButtonHeight() + 6 + 1;
			} else {
				left += this.padding;
			}
			if (!StringUtil.isEmpty(value)) {
				String text = value;
				// Password-flagged fields always show six stars, hiding the real length.
				if (0 != (item2.flags & 65536)) {
					text = "******";
				}
				painter.setColor(item2.disabled ? (byte)48 : (byte)45);
				painter.setFont(this.font);
				painter.drawClippedText(text, left + 1, y, right - left - 2, this.font.getHeight());
			}
		}
		if (5 == item2.type) {
			painter.drawImageCentered(item2.icon, left, top + textHeight, right - left, item2.icon.getHeight());
		}
	}
}
