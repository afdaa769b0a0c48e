/*
 * Keeps an ordered list of open chat sessions, with no duplicates, shared through INSTANCE, and
 * mirrors it in a pop-up option list. showMenu builds a fresh list and remembers it in lastMenu,
 * refreshMenu re-fills that list while it is remembered, and choosing an entry clears lastMenu and
 * opens that contact's session. Menu entry ids are positions in items, so the list and the vector
 * must stay in the same order.
 */
package unnamed;

import java.util.Vector;

public final class OpenChats implements ListListener {
  private final Vector items;

  public OpenChats() {
    items = new Vector();
    lastMenu = null;
    menuScreen = null;
  }

  /**
   * Positions are 1-based, so both null and a session not in the list give 0, since indexOf
   * returns -1.
   */
  public final int indexOfItem(ChatSession item) {
	if(item == null) {
	  return 0;
	} else {
      return 1 + items.indexOf(item);
    }
  }

  public final int itemCount() {
	return items.size();
  }

  private Contact itemAt(int i) {
	return ((ChatSession)items.elementAt(i)).getContact();
  }

  public final void addItem(ChatSession item) {
	if(!items.contains(item)) {
	  items.addElement(item);
    }
  }

  public final void removeItem(ChatSession item) {
	if(item == null) {
	  return;
    }
	items.removeElement(item);
  }

  public final void stopOthers(Contact keep) {
	for(int i = items.size() - 1; i >= 0; i--) {
	  Contact buddy;
	  if((buddy = itemAt(i)) != keep) {
		buddy.releaseSession();
      }
    }
  }

  /**
   * Each open chat's contact that belongs to this account but that the account no longer holds is
   * put back into it. A contact that can still chat is first marked as awaiting authorization and
   * taken out of its group.
   */
  public final void refreshItemsFor(Account account) {
	int i = items.size();
	for(int j = 0; j < i; j++) {
	  Contact buddy;
	  if(account != (buddy = itemAt(j)).getAccount()) {
		continue;
      }
	  if(account.containsContact(buddy)) {
		continue;
      }
	  if(buddy.canChat()) {
		buddy.setPendingAuth(true);
		buddy.setGroup(null);
	  } else if(null == buddy.getGroup()) {
		buddy.setGroup(null);
      }
	  account.insertContact(buddy);
    }
  }

  public final void refreshMenu() {
	OptionList menu;
    if((menu = lastMenu) == null) {
      return;
    }
    fillMenu(menu);
    menuScreen.refresh();
  }

  /**
   * Only entries past the menu's current size are appended, then every entry's text and icon is
   * rewritten. The return value is the index to select: the first contact with unread messages,
   * else the current contact, else 0. For example, unread at 2 and current at 4 gives 2.
   */
  private synchronized int fillMenu(OptionList menu) {
	int i = menu.entries.size();
	int j = items.size();
	for(; i < j; i++) {
      menu.add(itemAt(i).getNickname(), null, i);
    }

    IconRef icons[] = new IconRef[7];
	int firstUnread = -1;
	int selected = 0;
	Contact current = AppController.getInstance().getCurrentItem();
    for(int index = 0; index < j; index++) {
      Contact buddy;
      (buddy = itemAt(index)).fillIcons(icons);
      boolean hasUnread;
      if(hasUnread = 0 < buddy.getUnreadCount()) {
        icons[0] = buddy.getIcon();
      }
      menu.setEntry(index, buddy.getNickname(), icons[0]);
	  if(-1 == firstUnread && hasUnread) {
		firstUnread = index;
      }
	  if(current == buddy) {
		selected = index;
      }
	}

	// prefer the first contact with unread messages
	if(firstUnread >= 0) {
	  selected = firstUnread;
    }
	return selected;
  }

  public final void showMenu() {
    if(0 == items.size()) {
      return;
    }

    OptionList menu = new OptionList();
    menu.setSelected(fillMenu(menu));
    menu.owner = this;
    if(menuScreen == null) {
      menuScreen = new MenuView(menu);
    }
    menuScreen.list = menu;
    lastMenu = menu;
    menuScreen.goBack();
  }

  public final void focusNext(ChatSession item, boolean forward) {
	int i = items.indexOf(item);
	if(-1 == i) {
	  return;
    }
    Contact buddy;
    // The index wraps around. With three sessions, stepping back from index 0 gives (0 - 1 + 3) %
    // 3 = 2.
    if((buddy = itemAt((i + (forward ? 1 : -1) + items.size()) % items.size())) != null) {
        buddy.openSession();
    }
  }

  public final void onOptionSelected(MenuView menuView, OptionList optionList, int i) {
	// Clearing lastMenu stops refreshMenu from filling a list that is no longer shown.
	lastMenu = null;
    if(i >= 0 && i < items.size()) {
      Contact buddy = itemAt(i);
      AppController.refreshView();
      buddy.openSession();
    }
  }

  private OptionList lastMenu;
  private MenuView menuScreen;
  public static final OpenChats INSTANCE = new OpenChats();

}
