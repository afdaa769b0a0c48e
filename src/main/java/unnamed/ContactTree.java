package unnamed;

import java.util.Vector;

/**
 * The roster view of MainCanvas: ItemTree per account, MetaTree for the merged list.
 */
public interface ContactTree {
  public abstract Vector collectRows(Vector rows);

  public abstract void updateContact(Contact contact);

  public abstract void removeContact(Contact contact);

  /**
   * Adds the group to the tree, or takes it out when shown is false.
   */
  public abstract void setGroupShown(ContactGroup group, boolean shown);
  
  public abstract void rebuild(Account account);
  
  public abstract void setAccounts(Vector accounts);
}
