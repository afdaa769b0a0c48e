/*
 * Named group of the meta account, with its index as id and no menu.
 */
package unnamed;

import java.util.Vector;

public final class MetaGroup extends ContactGroup {
	public MetaGroup(Account owner, String name, int index) {
		super(owner, name);
		new Vector();
		setGroupId(index);
	}
	public final OptionList getAction() {
		return null;
	}
}
