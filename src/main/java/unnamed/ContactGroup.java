package unnamed;

import java.util.Vector;

public abstract class ContactGroup extends GroupNode {
  public Account owner;
  
  public String name;
  
  public byte visibilityFlags;
  
  public int groupId;

  private String label;
  
  public final Vector contacts = new Vector();
  
  /**
	 * Объявление группы с параметрами.
	 * 
	 * @param owner
	 *            владелец группы
	 * @param name
	 *            название группы
	 */
  public ContactGroup(Account owner, String name) {
    super ();
    label = null;
    this.owner = owner;
    this.name = name;
    this.label = name;
    // 15 sets bits 0x01-0x08, so hasFlag(4) is true by default; bits 16-64 start clear.
    visibilityFlags = 15;
  }

  public final boolean hasFlag(byte bit) {
    return (visibilityFlags & bit) != 0;
  }
  
  /**
  * Sort key of the group, negative for flagged groups.
  * 
  * @return sort key
  */
 public final int getSortKey() {
   // Flag 16 comes first, then 32, then 64, so a group with several flags gets the lowest key. A
   // group with none gets -3.
   if(hasFlag((byte) 16)) return -4;
   if(hasFlag((byte) 32)) return -2;
   if(hasFlag((byte) 64)) return -1;
   return -3;
 }

  public void setGroupId(int id) {
    groupId = id;
  }

  public final String getLabel() {
    return label;        
  }
  
  public final void fillIcons(IconRef[] data) {
  }

  /**
   * Sets the icon displayed in unexpanded groups by the message types
   * found in the group's contacts.
   * 
   * @param data array to store the icon at index 0.
   */
  public final void fillStatusIcon(IconRef[] data) {
    // Only collapsed groups get a status icon. data[0] is overwritten with null when no contact
    // has messages.
    if (!super.expanded) {
      byte icon = -1;
      
      if (containsMessagesOfType(1))
        icon = 3;
      else if (containsMessagesOfType(4))
        icon = 0;
      else if (containsMessagesOfType(2))
        icon = 1;
      
      IconRef badged = null;
    	if (icon >= 0) {
    		badged = Icon.badged(IconStrip.messages.get(icon));
    	}
      data[0] = badged;
    }
  }

  private final boolean containsMessagesOfType(int type) {
    Vector data = contacts;
    int size = data.size();
    for (int i = 0; i < size; ++i)
      if (((Contact) data.elementAt(i)).hasMessagesOfType(type))
        return true;
    return false;
  }

  /**
   * Collects the owner's contacts that belong to this group.
   */
  final void refreshContacts() {
    Vector data = owner.contacts;
    // The group's list is rebuilt from the owner's contacts by groupId, so a contact with id -1
    // joins no group.
    contacts.removeAllElements();
    int size = data.size();
    for (int i = 0; i < size; ++i) {
      Contact c = (Contact) data.elementAt(i);
      if (c.getGroupId() == groupId)
        contacts.addElement(c);
    }
  }
  
  /**
   * Adds new contact to the group, maintaining no sorting.
   *
   * @param contact contact to add.
   */
  final void addContact(Contact contact) {
    contacts.addElement(contact);
  }

  /**
   * Updates the group title to contain "(online/total)" data info.
   */
  public final void updateLabel(){
    ContactGroup group = this;
    Vector contacts = group.contacts;
    int count = contacts.size();
    int onlineCount = 0;
    for (int i = 0; i < count; ++i)
      if (((Contact) contacts.elementAt(i)).isOnline())
        ++onlineCount;
    group.label = group.name;
    // An empty group keeps its plain name. For example, 2 online of 5 gives "Friends (2/5)".
    if (count > 0)
      group.label = new StringBuffer().append(group.label).append(" (").append(onlineCount).append(
          "/").append(count).append(")").toString();
  }

  public OptionList getAction() {
    // The menu is offered only when the owner is fully connected and not still connecting.
    if(!(owner.isConnected() && !owner.isConnecting())) return null;
    GroupSelector selector = new GroupSelector(owner, this);
    return selector.optionList;
  }
}
