/*
 * Merges the contacts of several real accounts into one pseudo account. Its contacts are
 * MetaContact objects, and its groups are MetaGroup objects looked up or created by name.
 * metaContactFor maps a real contact to its meta contact by membership, then by stored key, then
 * by a sub contact with the same guid and user id, and otherwise builds a new one. load and
 * saveLists rebuild the lists with MetaContactMerger, and every one of these paths changes the
 * contact and group vectors inside lock. Most protocol callbacks are empty, and connection state
 * comes from the wrapped accounts.
 */
package unnamed;

import java.util.Vector;

public final class MetaAccount extends Account {
	/**
	 * Real accounts whose contacts are merged; findAccount, isConnected, hasNoAccounts and every
	 * sub contact's prune dereference it.
	 */
	public Vector accounts;
	/**
	 * Set once and never reset, so the storage sync task starts at most once per instance.
	 */
	private boolean loaded = false;
	/**
	 * Monitor held by metaContactFor, findGroup, load and saveLists around changes to the contact
	 * and group lists.
	 */
	public Object lock = new Object();	
		
	public MetaAccount() {
		// The profile uses protocol -1, login "meta", no password and status code 1.
		AccountInfo acc = new AccountInfo();
		acc.protocol = -1;
		acc.login = "meta";
		acc.password = null;
		acc.statusCode = 1;
		setProfile(acc);
		icons = new StatusIcons(null);
	}

	/**
	 * Linear scan that returns the first meta contact whose sub contacts include this contact, or
	 * null; it takes no lock itself, and metaContactFor calls it under lock.
	 */
	public final MetaContact findMetaContact(final Contact contact) {
		MetaContact metaContact;
		for (int i = 0; i < contacts.size(); ++i) {
			metaContact = (MetaContact) contacts.elementAt(i);
			if (metaContact.containsContact(contact)) {
				return metaContact;
			}
		}
		return null;
	}
	
	/**
	 * Returns the group with exactly this name, else appends a new MetaGroup whose id is the
	 * current list size; e.g. with 3 groups the new one gets id 3.
	 */
	private MetaGroup getOrCreateGroup(String name) {
		MetaGroup group = null;

		int index;
		Vector metaGroups = groups;
		for (index = 0; index < metaGroups.size(); ++index) {
			group = (MetaGroup) metaGroups.elementAt(index);
			if (group.name.equals(name)) {
				return group;
			}
		}
		
		group = new MetaGroup(this, name, metaGroups.size());
		metaGroups.addElement(group);
		return group;
	}
	
	/**
	 * Contacts without a group stay ungrouped, because null maps to null instead of to a group.
	 */
	private MetaGroup groupOf(final ContactGroup group) {
		if (group == null) {
			return null;
		}
		return getOrCreateGroup(group.name);
	}
	
	/**
	 * Finds or creates the meta contact for a contact. The lookup order matches
	 * MetaContactMerger.mergeContacts, and here the meta group is also shown with showGroup.
	 */
	public final MetaContact metaContactFor(Contact contact) {
		// Try to find meta contact for contact
		if (contact instanceof MetaContact) {
			// Meta contacts pass straight through, so calling this twice on the result gives the
			// same object.
			return (MetaContact) contact;
		}
		synchronized (lock) {
			MetaContact node = findMetaContact(contact);
			if (node == null) {
				Vector newContacts = contacts;
				// Try to find corresponding key.
				String newKey = contact.getAccount().info.guid + ':' + contact.getUserId();
				int i;
				for (i = 0; i < newContacts.size(); ++i) {
					MetaContact metaContact = (MetaContact) newContacts.elementAt(i);
					if (metaContact.hasKey(newKey)) {
						node = metaContact;
						node.addSubContact(contact);
						break;
					}
				}

				if (node == null) {
					// Try to find corresponding contact (if UIN was changed).
					for (i = 0; i < newContacts.size(); ++i) {
						MetaContact metaContact = (MetaContact) newContacts.elementAt(i);
						// removeMatching drops the old object with the same guid and user id, so
						// the new object takes its place instead of adding a duplicate; the group
						// is then taken from the new contact.
						if (metaContact.removeMatching(contact)) {
							metaContact.addSubContact(contact);
							MetaGroup metaGroup = groupOf(contact.getGroup());
							metaContact.setGroup(metaGroup);
							metaContact.updateStatus();
							if (metaGroup != null) {
								AppController.getInstance().showGroup(metaGroup);
							}
							return metaContact;
						}
					}

					// The id is the position in the list, e.g. the fourth entry gets id "3"; the
					// contact is appended only after its nickname and group are set.
					node = new MetaContact(this, new Vector(), newContacts.size());
					node.addSubContact(contact);
					node.setNickname(contact.getNickname());

					MetaGroup metaGroup = groupOf(contact.getGroup());

					node.setGroup(metaGroup);
					newContacts.addElement(node);
					node.updateStatus();
					if (metaGroup != null) {
						AppController.getInstance().showGroup(metaGroup);
					}
				}
			}
			// A contact found by membership or by key is returned without a status refresh or a
			// group change.
			return node;
		}
	}
	
	/**
	 * MetaGroup and null pass through; any other group resolves under lock to the meta group of
	 * the same name, which is created if missing.
	 */
	public final ContactGroup metaGroupFor(ContactGroup contactGroup) {
		if (contactGroup instanceof MetaGroup) {
			return contactGroup;
		}
		if (contactGroup == null) {
			return null;
		}
		
		return findGroup(contactGroup.name);
	}
	
	public final ContactGroup findGroup(String name) {
		synchronized (lock) {
			return getOrCreateGroup(name);
		}
	}

	public final void load() {
 
		// When findSelfInfo returns an entry, the lists come from storage through a task that is
		// started at most once; otherwise they are merged locally from the accounts.
		AccountInfo selfInfo = AppController.findSelfInfo();
		if (selfInfo != null) {
			// The password is copied on every call, even after the sync task has already started.
			info.password = selfInfo.password;
			if (!loaded) {
				loaded = true;
				new StorageSyncTask(selfInfo).start();
			}
		} else {
			synchronized (lock) {
				MetaContactMerger merger = new MetaContactMerger(this);
				// Merges the current lists; reloadAccount runs only after the lock is released.
				merger.merge();
			}
			AppController.getInstance().reloadAccount(this);
		}
	}
	
	/**
	 * The merger writes meta contacts and groups into the given vectors, which then become this
	 * account's lists; e.g. empty vectors give every real contact a new meta contact.
	 */
	public final void saveLists(Vector newGroups, Vector newContacts) {
		synchronized (lock) {
			MetaContactMerger merger = new MetaContactMerger(this);
			merger.setLists(newGroups, newContacts);
			merger.merge();
			merger.metaAccount.setLists(merger.groups, merger.contacts);
		}
		AppController.getInstance().reloadAccount(this);
	}

	/**
	 * Matches by account guid; returns null when none matches, and name must be non-null.
	 */
	public final Account findAccount(String name) {
		for (int i = 0, size = accounts.size(); i < size; ++i) {
			Account account = (Account) accounts.elementAt(i);
			if (name.equals(account.info.guid)) {
				return account;
			}
		}
		return null;
	}

	protected final void processTask(Dialog chat) {
	}

	protected final void onConnected() {
	}

	public final void onMessage(ContactInfo event) {
	}
	
	protected final void onDisconnect() {
	}
	
	/**
	 * True unless there is at least one account and findSelfInfo finds an entry.
	 */
	public final boolean hasNoAccounts() {
		return !accounts.isEmpty() && null != AppController.findSelfInfo()
			? false 
			: true;
	}

	protected final void onReset() {
	}
	
	protected final void setContactName(Contact contact, String oldName) {
	}

	protected final void onContactMoved(Contact contact, ContactGroup newGroup) {
	}

	protected final void renameGroup(ContactGroup group, String oldName) {
	}

	protected final void onGroupRemoved(ContactGroup group) {
	}

	protected final void onGroupAdded(ContactGroup group) {
	}

	/**
	 * Connected when any wrapped account is; false for an empty list.
	 */
	public final boolean isConnected() {
		for (int i = 0; i < accounts.size(); ++i) {
			if (((Account) accounts.elementAt(i)).isConnected()) {
				return true;
			}
		}
		return false;
	}

	protected final void onProfileChanged() {
	}

	public final void onRefresh() {
	}

	public final ContactGroup createGroup(String name) {
		// Every group made here gets id 0, and this method does not add it to groups.
		return new MetaGroup(this, name, 0);
	}

	protected final Contact createContact(String id, String name) {
		// The id argument is ignored; the contact gets user id "-1" and no keys, and it is not
		// added to the list here.
		MetaContact contact = new MetaContact(this, new Vector(), -1);
		contact.setNickname(name);
		return contact;
	}

	protected final void onStatusChanged(boolean privacyChanged) {
	}
}
