package unnamed;

import java.util.Vector;

/**
 * The roster view of MainCanvas: ItemTree per account, PlayerState for the merged list.
 */
public interface ContactStorage {
  public abstract Vector filterContacts(Vector data);

  public abstract void addContact(Contact contact);

  public abstract void removeContact(Contact contact);

  /**
   * The parameter is named collapse although the method name says expanded; use it as the code
   * does.
   */
  public abstract void setGroupExpanded(ContactGroup group, boolean collapse);
  
  public abstract void setContactList(Account list);
  
  public abstract void saveContacts(Vector contacts);
}
