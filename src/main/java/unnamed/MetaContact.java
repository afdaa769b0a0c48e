/*
 * Presents several real contacts from MetaAccount.accounts as one contact. Stored "guid:userId"
 * keys let the merge code reattach real contacts, and prune drops sub contacts whose account has
 * left that list. getPrimary chooses the sub contact that status, menus, sending and icons
 * delegate to, and caches its position in activeIndex. Removals adjust activeIndex so it keeps
 * pointing at the same element.
 */
package unnamed;

import java.util.Vector;

public final class MetaContact extends Contact {
	/**
	 * Keys of the form "guid:userId", read by matchesKey, hasKey and hasSameKeys and expanded by
	 * addMissingContacts.
	 */
	private Vector keys;
	/**
	 * Real contacts in insertion order; addSubContact checks containsContact, so no object is
	 * added twice.
	 */
	private final Vector subContacts = new Vector();
	/**
	 * Position of the cached primary in subContacts, or -1 for none.
	 */
	private byte activeIndex = -1;

	/**
	 * The id is the decimal form of index, e.g. 5 gives "5"; the keys vector is stored by
	 * reference.
	 */
	public MetaContact(Account account, Vector keys, int index) {
		this.account = account;
		setIdFromIndex(index);
		this.keys = keys;
	}

	public final Vector getSubContacts() {
		return subContacts;
	}
	
	public final void setIdFromIndex(int index) {
		userId = Integer.toString(index);
	}
	
	/**
	 * Null and duplicates are ignored; adding clears flag 2 and pending auth, then prune sets
	 * pending auth again if every remaining sub contact is pending.
	 */
	public final void addSubContact(final Contact contact) {
		if (contact != null && !containsContact(contact)) {
			subContacts.addElement(contact);
			setFlag((byte) 2, false);
			setPendingAuth(false);
			prune();
		}
	}

	public final void removeSubContact(final Contact contact) {
		// Example: removing index 1 while activeIndex is 3 makes it 2, and removing index 4 leaves
		// it at 3; an absent contact gives -1 and changes nothing.
		int i = ByteCodec.indexOf(subContacts, contact);
		subContacts.removeElement(contact);
		// activeIndex is moved to keep pointing at the same contact.
		if (activeIndex == i) {
			activeIndex = -1;
		} else if (-1 < i && i < activeIndex) {
			--activeIndex;
		}
	}
	
	/**
	 * Order matters: the same keys in a different order compare unequal.
	 */
	public final boolean hasSameKeys(Vector newKeys) {
		if (newKeys.size() != this.keys.size()) return false;
		for (int i = 0; i < newKeys.size(); ++i) {
			if (!newKeys.elementAt(i).equals(keys.elementAt(i))) return false;
		}
		
		return true;
	}

	public final boolean isEmpty() {
		// Pruning first means sub contacts of removed accounts do not count.
		prune();
		return subContacts.isEmpty();
	}

	public final Contact getPrimary() {
		// Fast path: the cached choice is kept while it has an account and is online, without
		// pruning.
		if (activeIndex >= 0 && activeIndex < subContacts.size()) {
			Contact current = (Contact) subContacts.elementAt(activeIndex);
			if (current.getAccount() != null && current.isOnline()) {
				return current;
			}
		}

		prune();
		
		int count = subContacts.size();
		// A single remaining sub contact is chosen whatever its status; activeIndex is set
		// directly, and status is not copied.
		if (1 == count) {
			activeIndex = 0;
			return (Contact) subContacts.elementAt(0);
		}
		if (0 == count) {
			return null;
		}

		
		// Priority: an online contact whose user id has the fixed suffix, else the first online
		// non-room, else the last online room, else the last offline suffix contact, else the last
		// offline non-room.
		Contact active = null;
		Contact contact;
		Contact onlineRoom = null;
		Contact offlineOwn = null;
		Contact offline = null;
		Contact online = null;
		for (int i = 0; i < subContacts.size(); ++i) {
			contact = (Contact) subContacts.elementAt(i);
			if (contact.isOnline()) {
				if (contact.getUserId().endsWith("@ralnerel.ru")) {
					online = contact;
					// An online "@ralnerel.ru" contact wins outright, so the scan stops here.
					break;
				}
				if (contact instanceof ChatRoom) {
					onlineRoom = contact;
				} else {
					if (null == online) {
						online = contact;
					}
				}
				continue;
			}
			if (contact.getUserId().endsWith("@ralnerel.ru")) {
				offlineOwn = contact;
			} else if (!(contact instanceof ChatRoom)) {
				offline = contact;
			}
		}
		
		if (online != null) {
			active = online;
		} else if (onlineRoom != null) {
			active = onlineRoom;
		} else if (offlineOwn != null) {
			active = offlineOwn;
		} else if (offline != null) {
			active = offline;
		}

		if (active != null) {
			// selectContact also copies the chosen contact's status into this meta contact.
			selectContact(active);
			return active;
		}

		// Reached only when every sub contact is an offline room without the suffix; activeIndex
		// is left as it was.
		return (Contact) subContacts.elementAt(0);
	}
	
	private void selectSubContact(int index) {
		// An out-of-range index, such as -1 from indexOf, clears the selection and resets status
		// to the default.
		if (index < 0 || index >= subContacts.size()) {
			activeIndex = -1;
			status = Presence.DEFAULT;
		} else {
			activeIndex = (byte) index;
			status = ((Contact) subContacts.elementAt(index)).getStatus();
			subContacts.elementAt(index);
		}
	}
	
	public final void selectContact(Contact node) {
		selectSubContact(ByteCodec.indexOf(subContacts, node));
	}
	
	public final boolean containsContact(final Contact node) {
	 	return ((-1 != ByteCodec.indexOf(subContacts, node)) ? true : false);
	}
	
	/**
	 * Same test as "guid:userId" equality without building the string; the length check rules out
	 * extra characters between the prefix and the suffix.
	 */
	public final boolean matchesKey(Contact contact) {
		// Example: guid "bob" and user id "12" can match only a key of length 6, such as "bob:12".
		String service = contact.getAccount().info.guid;
		String userId = contact.getUserId();
		for (int i = 0; i < keys.size(); ++i) {
			String key = (String) keys.elementAt(i);
			if (key.length() == service.length() + 1 + userId.length()
					&& key.startsWith(service) && key.endsWith(userId)) {
				return true;
			}
		}

		return false;
	}
	
	public final boolean hasKey(String key) {
		// Exact string match; callers build the key as guid + ':' + userId.
		return keys.contains(key);
	}

	/**
	 * Removes the first sub contact with the same account guid and user id but a different object,
	 * so the caller can put the new object in its place.
	 */
	public final boolean removeMatching(Contact contact) {
		// Requires the argument and every sub contact to have an account with info.
		for (int i = 0; i < subContacts.size(); ++i) {
			Contact node = (Contact) subContacts.elementAt(i);
			if (node.getAccount().info.guid.equals(contact.getAccount().info.guid)
					&& node.getUserId().equals(contact.getUserId())) {
				removeSubContact(node);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * For each key starting with keyPrefix, takes the id after the first colon, e.g. "bob:123"
	 * gives "123", and creates that contact in realAccount when no sub contact of that account has
	 * it.
	 */
	final void addMissingContacts(Account realAccount, String keyPrefix) {
		for (int i = 0; i < keys.size(); ++i) {
			String key = (String) keys.elementAt(i);
			if (!key.startsWith(keyPrefix)) continue;
			String id = key.substring(key.indexOf(':') + 1);
			// search for this uid in the account's contacts
			Contact node;
			for (int j = 0; j < subContacts.size(); ++j) {
				node = (Contact) subContacts.elementAt(j);
				if (node.getAccount() == realAccount && node.getUserId().equals(id)) {
					id = null;
					break;
				}
			}
			if (null != id) {
				// create the missing contact
				Contact contact = realAccount.ensureContact(id);
				// Flag 2 is cleared and pending auth is set before the contact is inserted into
				// the real account.
				contact.setFlag((byte) 2, false);
				contact.setPendingAuth(true);
				realAccount.insertContact(contact);
				// addSubContact clears pending auth on the meta contact, and its prune sets it
				// again if all sub contacts are pending.
				addSubContact(contact);
			}
		}
	}
	
	// Drops sub contacts whose account is gone and syncs the pending-auth state.
	private void prune() {
		boolean allPending = true;
		Contact contact;
		// The cast requires the owning account to be a MetaAccount; membership is checked against
		// its accounts list.
		Vector accounts = ((MetaAccount) account).accounts;
		// Walks backwards so removing an element does not shift the ones still to be checked;
		// removeSubContact moves activeIndex to keep pointing at the same contact.
		for (int i = subContacts.size() - 1; i >= 0; --i) {
			contact = (Contact) subContacts.elementAt(i);

			if (-1 == ByteCodec.indexOf(accounts, contact.getAccount())) {
				removeSubContact(contact);
			} else {
				allPending = allPending && contact.isPendingAuth();
			}
		}
		// With no sub contacts left allPending stays true, so an empty meta contact ends up pending
		// auth.
		if (allPending && !isPendingAuth()) {
			setFlag((byte) 2, false);
			setPendingAuth(true);
		}
	}

	public final void setOffline() {
		// Unlike updateStatus, this ignores the primary and keeps activeIndex.
		prune();
		status = Presence.DEFAULT;
	}
	
	public final void updateStatus() {
		// Status and pending auth follow the primary, and flag 2 is set when the primary is not
		// subscribed.
		Contact primary = getPrimary();
		if (primary != null) {
			status = primary.getStatus();
			setPendingAuth(primary.isPendingAuth());
			setFlag((byte) 2, !primary.isSubscribed());
		} else {
			status = Presence.DEFAULT;
		}
	}

	public final boolean canChat() {
		Contact contact = getPrimary();
		// Without a primary, chat is still reported as possible.
		return (contact == null) ? true : contact.canChat();
	}
	
	/**
	 * Matches only when this contact and every sub contact match a non-empty filter; the result is
	 * cached in filteredOut for isListed.
	 */
	public final boolean applyFilter(String filter) {
		boolean result;
		if (StringUtil.isEmpty(filter)) {
			result = false;
		} else {
			result = true;

			if (super.applyFilter(filter)) {
				for (int i = 0; i < subContacts.size(); ++i) {
					if (!((Contact) subContacts.elementAt(i)).applyFilter(filter)) {
						result = false;
						break;
					}
				}
			} else {
				result = false;
			}
		}
		
		filteredOut = result;
		return result;
	}
	
	public final boolean isListed() {
		if (filteredOut) {
			return false;
		}
		// With setting 130 off, every contact that passes the filter is listed; with it on,
		// listing follows the primary, and a contact with no primary is not listed.
		if (!AccountSettings.getBoolean(130)) {
			return true;
		}
		Contact primary = getPrimary();
		return (primary == null)
				? false
				: primary.isListed();
	}

	public final boolean isVisibleInList() {
		Contact primary = getPrimary();
		return (primary == null) 
				? false 
				: primary.isVisibleInList();
	}

	public final void onShow() {
		if (null == getPrimary()) {
			return;
		}
		getPrimary().onShow();
	}

	public final void onHide() {
		if (null == getPrimary()) {
			return;
		}
		getPrimary().onHide();
	}

	protected final boolean doSend(TextMessage filter) {
		// Text goes out through sendText on the primary, so this returns true without sending
		// anything.
		return true;
	}
	public final void sendText(String text, boolean addTo) {
		final Contact primary = getPrimary();
		if (primary != null) {
			primary.sendText(text, addTo);
		}
	}

	public final void openSession() {
		final Contact contact = getPrimary();
		// Only a room primary that cannot chat takes this path: it opens when online or when a
		// session exists, else runs command 6 if its account is connected, else does nothing.
		if (null != contact && !contact.canChat() && contact instanceof ChatRoom) {
			if (contact.isOnline() || hasActiveSession()) {
				super.openSession();
				return;
			}
			if (contact.getAccount().isConnected()) {
				contact.handleCommand(6);
				return;
			}
		} else {
			super.openSession();
		}
	}

	public final OptionList getAction() {
		final TreeNode primary = getPrimary();
		if (primary == null) {
			return null;
		}
		OptionList action = primary.getAction();
		if (action == null) {
			return null;
		}
		// The chooser entry, code 2000, goes in at position 1 and is marked as a submenu; 1038 and
		// 1017 are removed, and owner is set so selections come back here.
		if (0 < subContacts.size()) {
			action.entries.insertElementAt(new MenuEntry(
					Resources.getString("o5"),
						null, 2000), 1);
			
			Contact.actionMenu.markSubmenu(2000);
		}
		action.remove(1038);
		action.remove(1017);
		action.owner = this;
		return action;
	}
	protected final void buildMenu(OptionList menu) {
		if (null == getPrimary()) {
			return;
		}
		getPrimary().addToList(menu);
	}
	
	/**
	 * Shared by all meta contacts; it is cleared and refilled each time the chooser opens, and
	 * onOptionSelected recognizes it by identity.
	 */
	private static final OptionList contactMenu = new OptionList();
	public final void onOptionSelected(MenuView menu, OptionList action, int code) {
		if (contactMenu == action) {
			// Here code is the sub contact position passed to chooser.add, so choosing an entry
			// sets activeIndex directly.
			selectSubContact(code);
			menu.dismissResult();
			return;
		}
		switch (code) {
		// These codes are handled by the meta contact itself, not forwarded to the primary.
		case 1005:
		case 1006:
		case 1012:
		case 1016:
		case 1025:
		case 1032:
			handleCommand(code);
			return;

		// Ignored codes; getAction also removes 1017 and 1038 from the menu.
		case 1007:
		case 1009:
		case 1015:
		case 1017:
		case 1018:
		case 1038: return;
		
		case 2000: {
			menu.dismissResult();
			prune();
			OptionList chooser = contactMenu;
			chooser.clear();
			Contact primary = getPrimary();
			int active = 0;
			IconRef icon;
			for (int i = 0; i < subContacts.size(); i++) {
				Contact node = (Contact) subContacts.elementAt(i);
				icon = node.getAccount().icons.iconFor(node
						.getStatus());
				// Each entry's code is its position i, which selectSubContact later receives; the
				// current primary is preselected.
				chooser.add(node.getUserId(), icon, i);
				if (node == primary) {
					active = i;
				}
			}
			chooser.setSelected(active);
			chooser.owner = this;
			new MenuView(chooser).goBack();
			// After the break, code 2000 is also forwarded to the primary below.
			break;
		}
		default:
			break;
		}
		
		if (null == getPrimary()) {
			return;
		}
		getPrimary().onOptionSelected(menu, action, code);
	}
	
	public final void fillIcons(IconRef[] icons) {
			// The primary fills the icons first; for an AccountContact primary they stay as
			// filled, otherwise slot 0 becomes the pending-auth or status icon from this contact's
			// account.
			TreeNode primary = getPrimary();
			if (primary != null) {
				primary.fillIcons(icons);
				if(primary instanceof AccountContact)
					return;
			}
			StatusIcons statusIcons = getAccount().icons;
	
			icons[0] = isPendingAuth() && !isOnline() 
						? statusIcons.getPendingAuthIcon()
						: statusIcons.iconFor(getStatus());
	}
	
	public final void fillStatusIcon(IconRef[] icons) {
		TreeNode primary = getPrimary();
		if (primary != null) {
			primary.fillStatusIcon(icons);
		}
		// Slot 0 is always replaced by getIcon, even after the primary has filled it.
		icons[0] = getIcon();
	}
	
	public final String getStatusName() {
		// Pending auth takes precedence over any status name.
		if (isPendingAuth()) {
			return Resources.getString("M3");
		}
		final Contact contact = getPrimary();
		if (contact == null) {
			return StatusIcons.statusNameFor(status);
		}
		return contact.getStatusName();
	}
	


}
