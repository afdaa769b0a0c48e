package unnamed;

/**
 * One menu row; id is the value passed back on selection, not its position.
 */
public final class MenuEntry {
	public String label;

	public IconRef action;

	public int id;

	public boolean hidden;

	public MenuEntry(String label, IconRef action, int id) {
		this.label = label;
		this.action = action;
		this.id = id;
	}
}
