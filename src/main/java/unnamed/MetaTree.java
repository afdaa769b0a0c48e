package unnamed;

import java.util.Vector;

/**
 * The roster view of the merged list (setting 178): the meta account's groups and meta contacts
 * under one always-expanded root, by the same rules as ItemTree (grouped with setting 136 while
 * no filter is set; setting 130 hides offline contacts and empty groups).
 */
public final class MetaTree implements ContactTree {
  public MetaAccount metaAccount;
  /** The real accounts; MainCanvas hands this vector to the meta account as its accounts. */
  public final Vector accounts = new Vector();
  private final RootGroup root = new RootGroup();

  public final Vector collectRows(Vector rows) {
    collect(root, rows, false);
    return rows;
  }

  /**
   * Only expanded groups contribute children; nested is true for every row below the root.
   */
  private static void collect(GroupNode group, Vector rows, boolean nested) {
    if (group.expanded) {
      for (int i = 0; i < group.children.size(); i++) {
        TreeNode node = group.getChild(i);
        rows.addElement(node);
        node.nested = nested;
        if (node instanceof GroupNode) collect((GroupNode) node, rows, true);
      }
    }
  }

  /**
   * Synchronized with setGroupShown, since both rewrite the root's children.
   */
  public final synchronized void rebuild(Account account) {
    boolean tree = AccountSettings.getBoolean(136) && MainCanvas.isFilterActive();
    boolean keepEmpty = !AccountSettings.getBoolean(130);
    root.children.removeAllElements();
    Vector contacts = metaAccount.contacts;
    if (tree) {
      for (int j = 0; j < metaAccount.groups.size(); j++) {
        ContactGroup group = (ContactGroup) metaAccount.groups.elementAt(j);
        boolean expanded = group.expanded;
        // The group is collapsed while its children are refilled, then its former expanded state
        // is put back.
        group.setExpanded(false);
        group.children.removeAllElements();
        group.refreshContacts();
        for (int k = 0; k < group.contacts.size(); k++) {
          Contact c = (Contact) group.contacts.elementAt(k);
          if (c.isListed()) group.addChild(c);
        }
        group.setExpanded(expanded);
        group.updateLabel();
        // With setting 130 on, groups left without listed contacts are not shown.
        if (keepEmpty || 0 < group.children.size()) root.addChild(group);
      }
    }
    for (int i = 0; i < contacts.size(); i++) {
      Contact c = (Contact) contacts.elementAt(i);
      // In the grouped view only ungrouped contacts sit at the root; otherwise every listed
      // contact does.
      if ((!tree || null == c.getGroup()) && c.isListed()) root.addChild(c);
    }
  }

  /** One contact changed: the list is rebuilt, since a member's change moves its meta contact. */
  public final void updateContact(Contact contact) {
    rebuild(metaAccount);
  }

  public final void removeContact(Contact contact) {
    rebuild(metaAccount);
  }

  public final synchronized void setGroupShown(ContactGroup group, boolean shown) {
    if (shown) {
      group.updateLabel();
      if (!root.containsChild(group)) root.addChild(group);
    } else {
      root.removeChild(group);
    }
  }

  public final void setAccounts(Vector accounts) {
    // The elements are copied into the same vector, so a reference already handed out stays
    // current.
    this.accounts.removeAllElements();
    for (int i = 0; i < accounts.size(); i++) this.accounts.addElement(accounts.elementAt(i));
  }
}
