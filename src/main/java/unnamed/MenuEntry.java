/*
 * Mutable menu row: label, optional icon, integer id, and a flag marking rows that open a submenu.
 */
package unnamed;

public final class MenuEntry {
	public String label;

	public IconRef icon;

	public int id;

	public boolean hasSubmenu;

	public MenuEntry(String label, IconRef icon, int id) {
		this.label = label;
		this.icon = icon;
		this.id = id;
	}
}
