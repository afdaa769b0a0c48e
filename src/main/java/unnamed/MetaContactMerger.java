package unnamed;

import java.util.Vector;

/**
 * Builds meta contacts from the per-account contact lists of one MetaAccount, working on the
 * groups and contacts vectors it was given.
 */
public final class MetaContactMerger {
	public Vector groups;
	Vector contacts;
	MetaAccount metaAccount;

	public MetaContactMerger(final MetaAccount metaAccount) {
		this.metaAccount = metaAccount;
		setLists(metaAccount.groups, metaAccount.contacts);
	}
	
	public final void setLists(Vector groups, Vector contacts) {

		this.contacts = contacts;
		this.groups = groups;
	}

	/**
	 * Attaches every account contact to a meta contact, creating one where it is in none and no key
	 * matches, then fills in keyed contacts not yet present and refreshes each status.
	 */
	public final void merge() {
		Vector accounts = metaAccount.accounts;
		// A flat copy so matched entries can be nulled out without touching the account lists.
		Vector accountContacts = new Vector();
		
		for (int i = 0; i < accounts.size(); ++i) {
			Vector ac = ((Account) accounts.elementAt(i)).contacts;
			for (int j = 0; j < ac.size(); ++j) {
				accountContacts.addElement(ac.elementAt(j));
			}
		}
		
		int j;
		for (int i = 0; i < contacts.size(); ++i) {
			MetaContact metacontact = (MetaContact) contacts.elementAt(i);
			Contact contact;
			for (j = 0; j < accountContacts.size(); ++j) {
				if ((contact = (Contact) accountContacts.elementAt(j)) == null) {
					continue;
				}
				
				if (metacontact.matchesKey(contact) || metacontact.containsContact(contact)) {
					metacontact.addSubContact(contact);
					metacontact.copySessionFrom(contact);
					// Nulling marks the contact as claimed; the second pass turns only unclaimed
					// contacts into new meta contacts.
					accountContacts.setElementAt(null, j);
				}
			}
		}
		
		for (int i = 0; i < accountContacts.size(); ++i) {
			Contact contact;
			if ((contact = (Contact) accountContacts.elementAt(i)) != null) {
				MetaContact metaContact = newMetaContact(contact);
				metaContact.copySessionFrom(contact);
			}
		}
		
		// Runs after all matching so contacts created for missing keys are added to meta contacts
		// that already exist.
		for (int i = 0; i < accounts.size(); ++i) {
			addMissingContacts((Account) accounts.elementAt(i));
		}
		
		for (int i = 0; i < contacts.size(); ++i) {
			MetaContact metaContact = (MetaContact) contacts.elementAt(i);
			metaContact.updateStatus();
		}
	}
	
	public final void addMissingContacts(final Account account) {
		// Keys have the form "guid:userId", e.g. "bob:123"; the colon keeps guid "bo" from
		// matching "bob".
		final String keyPrefix = account.info.guid + ':';

		final Vector metaContacts = contacts;

		for (int i = 0; i < metaContacts.size(); ++i) {
			((MetaContact) metaContacts.elementAt(i)).addMissingContacts(
					account, keyPrefix);
		}
	}
	
	/**
	 * Places each incoming contact by existing membership, then by stored key, then by replacing a
	 * sub contact with the same account guid and user id; otherwise a new meta contact is made.
	 */
	public final void mergeContacts(final Vector newContacts) {
		final Vector metaContacts = contacts;

		for (int i = 0; i < newContacts.size(); ++i) {
			Contact contact = (Contact) newContacts.elementAt(i);
			MetaContact node = null;
			
			int j;
			for (j = 0; j < metaContacts.size(); ++j) {
				MetaContact mc = (MetaContact) metaContacts.elementAt(j);
				if (mc.containsContact(contact)) {
					node = mc;
					break;
				}
			}

			if (node == null) {
				String newKey = contact.getAccount().info.guid + ':'
						+ contact.getUserId();
				// Try to find corresponding key.
				for (j = 0; j < metaContacts.size(); ++j) {
					MetaContact mec = (MetaContact) metaContacts.elementAt(j);
					if (mec.hasKey(newKey)) {
						node = mec;
						node.addSubContact(contact);
						break;
					}
				}

				if (node == null) {
					// Try to find corresponding contact (if UIN was changed).
					for (j = 0; j < metaContacts.size(); ++j) {
						MetaContact metaContact = (MetaContact) metaContacts.elementAt(j);
						if (metaContact.removeMatching(contact)) {
							metaContact.addSubContact(contact);
							metaContact.setGroup(groupFor(contact.getGroup()));
							node = metaContact;
							break;
						}
					}

					if (node == null) {
						node = newMetaContact(contact);
					}
				}
			}
			node.updateStatus();
		}
	}
	
	/**
	 * Returns the meta group with the same name, appending a new one indexed by its position if
	 * none exists; null in gives null.
	 */
	private final MetaGroup groupFor(final ContactGroup group) {
		if (group == null) {
			return null;
		}
		String name = group.name;
		MetaGroup grp = null;

		Vector metaGroups = groups;
		int i;
		for (i = 0; i < metaGroups.size(); ++i) {
			grp = (MetaGroup) metaGroups.elementAt(i);
			if (grp.name.equals(name)) {
				return grp;
			}
		}
		
		grp = new MetaGroup(metaAccount, name, metaGroups.size());
		metaGroups.addElement(grp);
		
		return grp;
	}

	private final MetaContact newMetaContact(final Contact node) {
		// The id is the list position, so the new entry must be appended right after.
		MetaContact mc = new MetaContact(metaAccount, new Vector(), contacts.size());
		mc.addSubContact(node);
		mc.setNickname(node.getNickname());
		mc.setGroup(groupFor(node.getGroup()));
		contacts.addElement(mc);
		return mc;
	}
}
