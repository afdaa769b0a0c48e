package unnamed;

import java.util.Vector;

/**
 * The roster view of MainCanvas: ItemTree per account, PlayerState for the merged list.
 */
public interface ContactTree {
  public abstract Vector collectRows(Vector data);

  public abstract void updateContact(Contact contact);

  public abstract void removeContact(Contact contact);

  /**
   * The parameter is named collapse although the method name says expanded; use it as the code
   * does.
   */
  public abstract void setGroupShown(ContactGroup group, boolean collapse);
  
  public abstract void rebuild(Account list);
  
  public abstract void setAccounts(Vector contacts);
}
