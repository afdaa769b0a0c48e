/*
 * Holds an ordered list of MenuEntry rows for a MenuView and routes a chosen id back to a
 * ListListener owner. Rows are located by id with a linear scan, so indexes shift on remove while
 * ids stay stable. Id -10001 marks a back row, which select handles by calling goBack on the view
 * instead of notifying the owner.
 */
package unnamed;

import java.util.Vector;

public final class OptionList {
	public Vector entries = new Vector();

	public ListListener owner;

	/**
	 * Index, not id, of the row to highlight; setSelected maps an unknown id to 0.
	 */
	int selected;

	public final void clear() {
		this.entries.removeAllElements();
		this.selected = 0;
	}

	public final void add(String label, IconRef icon, int id) {
		this.entries.addElement(new MenuEntry(label, icon, id));
	}

	public final void addText(String label, int id) {
		add(Resources.getString(label), null, id);
	}

	public final void addLocalized(String label, IconRef icon, int id) {
		add(Resources.getString(label), icon, id);
	}

	public final void addBack() {
		addLocalized(null, null, -10001);
	}

	public final void setEntry(int id, String label, IconRef icon) {
		int i;
		if ((i = this.indexOf(id)) >= 0) {
			MenuEntry entry = this.entryAt(i);
			entry.label = label;
			entry.icon = icon;
		}
	}

	public final void setEntryLocalized(int id, String label, IconRef icon) {
		this.setEntry(id, Resources.getString(label), icon);
	}

	public final void markSubmenu(int id) {
		int i;
		if ((i = this.indexOf(id)) >= 0) {
			this.entryAt(i).hasSubmenu = true;
		}
	}

	/**
	 * Ids not in the list are ignored; any exception dismisses the view, or refreshes the app view
	 * when there is none.
	 */
	public final void select(MenuView view, int id) {
		try {
			if (-10001 == id) {
				view.goBack();
				return;
			}
			if (0 <= this.indexOf(id)) {
				this.owner.onOptionSelected(view, this, id);
				return;
			}
		}
		catch (Exception e) {
			if (view != null) {
				view.dismissResult();
				return;
			}
			AppController.refreshView();
			return;
		}
	}

	public final void setSelected(int id) {
		this.selected = Math.max(0, this.indexOf(id));
	}

	public final MenuEntry entryAt(int index) {
		return (MenuEntry) this.entries.elementAt(index);
	}

	final int idOf(int index) {
		if (index >= 0 && index < this.entries.size()) {
			return this.entryAt(index).id;
		}
		// Out-of-range indexes yield -10000.
		return -10000;
	}

	public final int indexOf(int id) {
		int size = this.entries.size();
		int index = 0;
		while (index < size) {
			if (this.entryAt(index).id == id) {
				return index;
			}
			++index;
		}
		return -1;
	}

	public final void remove(int id) {
		int index;
		if (-1 != (index = this.indexOf(id))) {
			this.entries.removeElementAt(index);
		}
	}
}
