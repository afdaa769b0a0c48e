/*
 * Builds and maintains the row tree for the contact list, with one EntryNode per account at the
 * root. Under each entry sit either ContactGroup nodes holding listed contacts (tree mode) or the
 * listed contacts directly. setAccounts must run first, since rebuild, removeContact,
 * updateContact and setGroupShown look up the account's entry through findEntry. collectRows
 * flattens the tree depth-first into a caller-supplied Vector, descending only into expanded
 * groups, and rebuild and the incremental updates are synchronized on this tree.
 */
package unnamed;

import java.util.Vector;

public final class ItemTree implements ContactTree {
  /**
   * Parallel to the account Vector passed to setAccounts, in the same index order; searched by
   * findEntry.
   */
  private EntryNode[] entries = new EntryNode[0];
  /**
   * The same EntryNodes, sorted; collectRows walks them in this order.
   */
  private Vector rootNodes = new Vector();
  /**
   * Target shared by collectRows and collectChildren during one flatten pass.
   */
  private Vector output = null;

  /**
   * Tree mode needs setting 136 on and MainCanvas.isFilterActive true, which it is when the filter
   * text is empty.
   */
  private static boolean isTreeMode() {
    if (AccountSettings.getBoolean(136) && MainCanvas.isFilterActive()) return true;
    return false;
  }

  /**
   * Only in tree mode with setting 130 on do incremental updates drop a group that became empty
   * and re-add it when it gains a member.
   */
  private static boolean dropsEmptyGroups() {
    if (isTreeMode() && AccountSettings.getBoolean(130)) return true;
    return false;
  }

  /**
   * When setting 130 is off, groups stay in the tree even with no listed members.
   */
  private static boolean keepsEmptyGroups() {
    if (!AccountSettings.getBoolean(130)) return true;
    return false;
  }

  /**
   * Linear search by identity; null when the account was not part of the last setAccounts call.
   */
  public final EntryNode findEntry(Account account) {
    int i = 0;
    while (i < entries.length) {
      if (null != entries[i] && entries[i].account == account) return entries[i];
      ++i;
    }
    return null;
  }

  public final Vector collectRows(Vector rows) {
    // Rows are appended, not replacing what rows holds, so the caller passes an emptied buffer.
    output = rows;
    int i = 0;
    while (i < rootNodes.size()) {
      output.addElement(rootNodes.elementAt(i));
      // Each root is an account entry; its own expanded flag decides whether any of its subtree is
      // emitted.
      collectChildren((EntryNode) rootNodes.elementAt(i), false);
      ++i;
    }
    return output;
  }

  /**
   * Direct children of an account entry get nested false and deeper ones true; MainCanvas uses
   * this flag to indent nested contacts by its indent.
   */
  private void collectChildren(GroupNode group, boolean nested) {
    if (group.expanded) {
      int count = group.children.size();
      int i = 0;
      while (i < count) {
        TreeNode node = group.getChild(i);
        output.addElement(node);
        node.nested = nested;
        if (node instanceof GroupNode) collectChildren((GroupNode) node, true);
        ++i;
      }
    }
  }

  public final synchronized void rebuild(Account account) {
    boolean tree = isTreeMode();
    boolean keepEmpty = keepsEmptyGroups();
    Vector contacts = account.contacts;
    int size = contacts.size();
    GroupNode accountNode;
    // Accounts not registered by setAccounts are ignored.
    if (null == (accountNode = findEntry(account))) return;
    // Collapsing during the refill makes each addChild just append; restoring the saved state at
    // the end sorts once.
    boolean expanded = accountNode.expanded;
    accountNode.setExpanded(false);
    accountNode.children.removeAllElements();
    if (tree) {
      Vector groups = account.groups;
      int gsize = groups.size();
      int j = 0;
      while (j < gsize) {
        ContactGroup group = (ContactGroup) groups.elementAt(j);
        boolean groupState = group.expanded;
        // Same per group: collapse, refill, then setExpanded(groupState) sorts once if it was
        // open.
        group.setExpanded(false);
        group.children.removeAllElements();
        Vector members = group.contacts;
        int memberCount = members.size();
        int k = 0;
        while (k < memberCount) {
          Contact contact = (Contact) members.elementAt(k);
          if (!contact.isListed()) {
            ++k;
          } else {
            group.addChild(contact);
            ++k;
          }
        }
        group.setExpanded(groupState);
        // An empty group is kept only while setting 130 is off; with 130 on, groups with no listed
        // contacts vanish.
        if (keepEmpty || 0 < group.children.size()) accountNode.addChild(group);
        ++j;
      }
      int i = 0;
      while (i < size) {
        Contact contact = (Contact) contacts.elementAt(i);
        // Only ungrouped (id -1) listed contacts sit directly under the account; grouped ones
        // were placed above.
        if (-1 != contact.getGroupId() || !contact.isListed()) {}
        else accountNode.addChild(contact);
        ++i;
      }
    } else {
      int i = 0;
      while (i < size) {
        Contact contact = (Contact) contacts.elementAt(i);
        if (!contact.isListed()) {}
        else accountNode.addChild(contact);
        ++i;
      }
    }
    accountNode.setExpanded(expanded);
  }

  private static GroupNode resolveGroup(ContactGroup contactGroup, GroupNode groupNode) {
    GroupNode group = groupNode;
    // Outside tree mode, or for a contact with no group, the account entry is the parent.
    if (null != contactGroup && isTreeMode()) group = contactGroup;
    return group;
  }

  private static void refreshGroup(ContactGroup contactGroup) {
    if (null != contactGroup) {
      contactGroup.updateLabel();
    }
  }

  private static void removeEmptyGroup(ContactGroup contactGroup, GroupNode groupNode) {
    if (null != contactGroup && dropsEmptyGroups()) {
      if (0 == contactGroup.children.size()) {
        groupNode.removeChild(contactGroup);
      }
    }
  }

  public final synchronized void removeContact(Contact contact) {
    GroupNode entry = findEntry(contact.getAccount());
    entry.removeChild(contact);
    boolean tree = isTreeMode();
    // In tree mode every group of the account is searched, not only contact.getGroup(); the first
    // group that held it is relabeled and possibly dropped.
    if (tree) {
      Vector groups = contact.getAccount().groups;
      int groupCount = groups.size();
      int i = 0;
      while (i < groupCount) {
        ContactGroup group = (ContactGroup) groups.elementAt(i);
        if (group.removeChild(contact)) {
          refreshGroup(group);
          removeEmptyGroup(group, entry);
          break;
        }
        ++i;
      }
    }
    // If the account still has the contact, it is re-inserted under its current group, so this
    // also moves a contact between groups.
    if (contact.getAccount().containsContact(contact)) {
      ContactGroup contactGroup = null;
      if (tree) contactGroup = contact.getGroup();
      if (contact.isListed()) {
        // The target group may have been dropped when it emptied, so it is re-added to the entry
        // first.
        if (null != contactGroup && dropsEmptyGroups()) {
          addChildIfAbsent(entry, contactGroup);
        }
        resolveGroup(contactGroup, entry).addChild(contact);
      }
      refreshGroup(contactGroup);
    }
  }

  /**
   * Adds, removes or re-sorts one contact according to its current listed state without
   * rebuilding the whole list.
   */
  public final synchronized void updateContact(Contact contact) {
    GroupNode entry = findEntry(contact.getAccount());
    boolean tree = isTreeMode();
    ContactGroup contactGroup = null;
    if (tree) contactGroup = contact.getGroup();
    if (!contact.isListed()) {
      // Unlisted: remove from its current parent, dropping the group if that emptied it.
      resolveGroup(contactGroup, entry).removeChild(contact);
      removeEmptyGroup(contactGroup, entry);
    } else if (!resolveGroup(contactGroup, entry).containsChild(contact)) {
      if (null != contactGroup && dropsEmptyGroups()) {
        addChildIfAbsent(entry, contactGroup);
      }
      resolveGroup(contactGroup, entry).addChild(contact);
    } else {
      // Already present: re-sort the parent so the contact takes its current position.
      resolveGroup(contactGroup, entry).refresh();
    }
    refreshGroup(contactGroup);
  }

  private static void addChildIfAbsent(GroupNode groupNode, GroupNode child) {
    if (!groupNode.containsChild(child)) groupNode.addChild(child);
  }

  public final synchronized void setGroupShown(ContactGroup group, boolean shown) {
    // Shown adds the group under the owner's entry once, with a fresh label; hidden detaches it
    // and leaves its children intact.
    GroupNode parent = findEntry(group.owner);
    if (shown) {
      group.updateLabel();
      addChildIfAbsent(parent, group);
    } else {
      parent.removeChild(group);
    }
  }

  public final void setAccounts(Vector accounts) {
    // New entries start collapsed, so any earlier expansion state of the account rows is
    // discarded.
    EntryNode[] nodes = new EntryNode[accounts.size()];
    int i = 0;
    while (i < accounts.size()) {
      Account account = (Account) accounts.elementAt(i);
      nodes[i] = new EntryNode(account);
      ++i;
    }
    rootNodes.removeAllElements();
    int j = 0;
    while (j < nodes.length) {
      if (null != nodes[j]) rootNodes.addElement(nodes[j]);
      ++j;
    }
    ByteCodec.sortNodes(rootNodes);
    // entries is swapped in last; findEntry sees the previous array until then.
    entries = nodes;
  }
}
