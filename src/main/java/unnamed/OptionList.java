package unnamed;

import java.util.Vector;

/**
 * Entries are looked up by id; indexOf does a linear search, so the first entry with a given id
 * wins.
 */
public final class OptionList {
	public Vector entries = new Vector();

	public ListListener owner;

	int selected;

	public final void clear() {
		this.entries.removeAllElements();
		this.selected = 0;
	}

	public final void add(String label, IconRef action, int id) {
		this.entries.addElement(new MenuEntry(label, action, id));
	}

	public final void addText(String label, int id) {
		add(Resources.getString(label), null, id);
	}

	public final void addLocalized(String label, IconRef action, int id) {
		add(Resources.getString(label), action, id);
	}

	/**
	 * The id -10001 is handled in select by going back instead of notifying owner.
	 */
	public final void addBack() {
		addLocalized(null, null, -10001);
	}

	public final void setEntry(int n, String newLabel, IconRef newAction) {
		int i;
		if ((i = this.indexOf(n)) >= 0) {
			MenuEntry menuItem = this.entryAt(i);
			menuItem.label = newLabel;
			menuItem.icon = newAction;
		}
	}

	public final void setEntryLocalized(int id, String label, IconRef newAction) {
		this.setEntry(id, Resources.getString(label), newAction);
	}

	public final void markSubmenu(int n) {
		int i;
		if ((i = this.indexOf(n)) >= 0) {
			this.entryAt(i).hasSubmenu = true;
		}
	}

	/**
	 * Ids not in the list are ignored. If the handler throws, the view is dismissed, or without a
	 * view the app view is refreshed.
	 */
	public final void select(MenuView displayable, int n) {
		try {
			if (-10001 == n) {
				displayable.goBack();
				return;
			}
			if (0 <= this.indexOf(n)) {
				this.owner.onOptionSelected(displayable, this, n);
				return;
			}
		}
		catch (Exception e) {
			if (displayable != null) {
				displayable.dismissResult();
				return;
			}
			AppController.refreshView();
			return;
		}
	}

	public final void setSelected(int id) {
		// An unknown id falls back to the first entry.
		this.selected = Math.max(0, this.indexOf(id));
	}

	public final MenuEntry entryAt(int index) {
		return (MenuEntry) this.entries.elementAt(index);
	}

	final int idOf(int n) {
		if (n >= 0 && n < this.entries.size()) {
			return this.entryAt(n).id;
		}
		// -10000 marks an out-of-range index.
		return -10000;
	}

	public final int indexOf(int n) {
		int size = this.entries.size();
		int n2 = 0;
		while (n2 < size) {
			if (this.entryAt(n2).id == n) {
				return n2;
			}
			++n2;
		}
		return -1;
	}

	public final void remove(int i) {
		int index;
		if (-1 != (index = this.indexOf(i))) {
			this.entries.removeElementAt(index);
		}
	}
}
