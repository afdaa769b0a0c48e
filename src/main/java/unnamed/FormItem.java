/*
 * Mutable record for one ListScreen row: kind code, optional text layout, cached height, and state
 * for text, checkbox, choice, slider or icon rows.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FormItem {
	public int id;

	public ItemLayout layout;

	public boolean disabled;

	public byte type;

	public int height;

	public int flags;

	public String text;

	int maxLength;

	public boolean checked;

	public String[] options;

	public int selectedIndex;

	public int value;

	public Image icon;

	private FormItem(byte ignored) {
	}

	FormItem() {
		this((byte) 0);
	}

}
