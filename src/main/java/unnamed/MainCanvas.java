/*
 * Shows the contact list as scrolling rows taken from a ContactTree: a MetaTree merging accounts
 * when setting 178 is on, otherwise an ItemTree. Changes follow a markBusy, mutate the tree,
 * setPendingSelection, finishUpdate pattern. prepare flattens the tree into one of two alternating
 * buffers and puts the selection back on the same node. The class also applies the text filter to
 * contacts and sizes rows from the font and the icons of the first contacts. It draws account,
 * group and contact rows with expand marks and connection progress, and routes keys to menus, chat
 * closing and key lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends BaseForm {
  /**
   * Cleared before each full rebuild; while false, loadAccount rebuilds and updateItem is ignored.
   */
  private boolean loaded = false;
  /**
   * Current flattened rows; after prepare it refers to one of buffers.
   */
  private Vector viewItems = new Vector();
  private int itemHeight = 0;
  private AppController listener;
  /**
   * Icon slots reused by every drawItem call and cleared before each row.
   */
  private IconRef[] rowIcons = new IconRef[7];
  private IconRef[] statusIcons = new IconRef[2];
  /**
   * Left indent for nested contacts: a quarter of the font height, at least 2 pixels.
   */
  private int indent;
  private int markSize;
  /**
   * Cached by updateFlags as setting 136 on and empty filter text.
   */
  private boolean treeMode;
  private boolean showDetails;
  private ContactTree tree;
  private Vector accounts = new Vector();
  /**
   * Selection to restore on the next prepare; pendingKeepIndex true makes prepare reselect the
   * node even if its index did not change.
   */
  private TreeNode pendingSelection = null;
  private boolean pendingKeepIndex = false;
  /** '#' went down on this list; only such a hold locks the keys, not one begun on the splash. */
  private boolean hashPressed = false;
  /**
   * Static, so shared by all instances; paint and onResume re-apply it through setFilter while
   * filterChanged is set.
   */
  public static String currentFilter = "";
  public static boolean filterChanged = false;
  /**
   * Two row Vectors alternated by prepare; collectRows fills one while the one previously shown is
   * only cleared afterwards.
   */
  private Vector[] buffers = {new Vector(), new Vector()};
  private int bufferIndex = 0;
  private IconRef[] menuIcons = new IconRef[2];
  private StatusIcons presence = new StatusIcons(null);
  private XStatusIcon xStatusIcon = new XStatusIcon();

  public MainCanvas() {
    super("");
  }

  public final void initView() {
    if (AccountSettings.getBoolean(178)) {
      // The meta account is given the tree's own accounts Vector, so both refer to the same list.
      tree = new MetaTree();
      ((MetaTree) tree).metaAccount = new MetaAccount();
      ((MetaTree) tree).metaAccount.accounts = ((MetaTree) tree).accounts;
    } else {
      tree = new ItemTree();
    }
    indent = Math.max(getFont().getHeight() / 4, 2);
    updateFlags();
  }

  public final ContactTree getTree() {
    return tree;
  }

  public final void setListener(AppController listener) {
    this.listener = listener;
  }

  protected final int getItemHeight(int index) {
    return itemHeight;
  }

  /**
   * A negative height clamps to 0; mark size is at least 7 and made odd, e.g. a height of 12 gives
   * 6, raised to 7.
   */
  private void setItemHeight(int rows) {
    itemHeight = Math.max(rows, 0);
    markSize = Math.max(itemHeight / 2, 7);
    // keep the expand mark size odd
    if (0 == (markSize & 1)) --markSize;
  }

  private final TreeNode getNode(int idx) {
    return (TreeNode) viewItems.elementAt(idx);
  }

  protected final int getItemCount() {
    return viewItems.size();
  }

  protected final void drawHeader(Painter painter, int width, int height) {
    if (!(AccountSettings.getBoolean(178))) return;
    // Averages connectProgress over connected or connecting accounts and blanks the unfinished
    // part. E.g. progress 40 and 80 average 60, so on a 200-pixel header the band from x=120 to
    // the right edge is filled.
    int total = accounts.size();
    int activeCount = 0;
    int prioritySum = 0;
    int i = 0;
    while (i < total) {
      // Accounts neither connecting nor connected are skipped and do not lower the average.
      if (!(getAccount(i).isConnecting())) {
        if (!(getAccount(i).isConnected())) {
          ++i;
          continue;
        }
      }
      prioritySum += getAccount(i).connectProgress;
      ++activeCount;
      ++i;
    }
    if (!(activeCount > 0)) return;
    int avgPriority = prioritySum / activeCount;
    // Nothing is drawn once the average reaches 100, nor when no account is active.
    if (avgPriority >= 100) return;
    painter.setColor((byte) 0);
    int fillWidth = width * avgPriority / 100;
    painter.fillRectangle(fillWidth, 0, width - fillWidth, height - 1);
  }

  private void updateStatus() {
    TreeNode selected = getSelectedNode();
    // The soft-key label is set only when the selected row offers an option list with at least one
    // entry.
    boolean hasLink = null != selected && (selected.getAction() == null ? (false) : (selected.getAction()).entries.size() > 0);
    ScreenCanvas.setLabels("r3", hasLink ? "G1" : null);
  }

  protected final void onResume() {
    if (filterChanged) setFilter(currentFilter);
    updateStatus();
    setFonts(AccountSettings.getBoolean(157) ? 8 : 0);
  }

  protected final void onShown() {
    updateStatus();
  }

  protected final void reloadItems() {
    // Reloads the account owning the selected row, then resizes rows from that account.
    setAccount(getSelectedAccount());
    setItemHeight(computeHeight(getSelectedAccount()));
  }

  public final void setAccount(Account account) {
    // indent and flags are recomputed here so a font or setting change takes effect on this load.
    indent = Math.max(getFont().getHeight() / 4, 2);
    updateFlags();
    markBusy();
    // With a null account only the markBusy and finishUpdate pair runs.
    if (null != account) {
      loadAccount(account);
      updateTitle();
      setItemHeight(computeHeight(account));
    }
    finishUpdate();
  }

  private final TreeNode getSelectedNode() {
    int index = getSelectedIndex();
    // An out-of-range selection, e.g. -1 on an empty list, yields null.
    if (index >= viewItems.size() || index < 0) return null;
    return getNode(index);
  }

  private void updateFlags() {
    treeMode = AccountSettings.getBoolean(136) && StringUtil.isEmpty(currentFilter);
    showDetails = AccountSettings.getBoolean(177);
  }

  private void refreshItems() {
    // loaded is cleared before each setAccount so every account is fully rebuilt, not just the
    // first.
    if (tree instanceof MetaTree) {
      loaded = false;
      setAccount(((MetaTree) tree).metaAccount);
    } else {
      int accountCount = 0;
      while (accountCount < accounts.size()) {
        loaded = false;
        setAccount(getAccount(accountCount));
        ++accountCount;
      }
    }
  }

  public static boolean isFilterActive() {
    return StringUtil.isEmpty(currentFilter);
  }

  public final void setFilter(String filter) {
    currentFilter = filter;
    // Contacts get the normalized text; currentFilter keeps the raw one.
    String normalized = StringUtil.normalize(filter);
    if (tree instanceof MetaTree) {
      Vector items = ((MetaTree) tree).metaAccount.contacts;
      int count = 0;
      while (count < items.size()) {
        ((Contact) items.elementAt(count)).applyFilter(normalized);
        ++count;
      }
      refreshItems();
    } else {
      int accountIndex = 0;
      while (accountIndex < accounts.size()) {
        Vector contacts = getAccount(accountIndex).contacts;
        boolean matchFound = false;
        int i = 0;
        while (i < contacts.size()) {
          // Every contact is filtered, so the loop does not stop at the first match.
          if (((Contact) contacts.elementAt(i)).applyFilter(normalized)) {
            matchFound = true;
          }
          ++i;
        }
        // Accounts with a match are expanded so matching contacts appear without manual expansion.
        if (matchFound) {
          EntryNode node = ((ItemTree) tree).findEntry(getAccount(accountIndex));
          if (node != null) node.setExpanded(true);
        }
        ++accountIndex;
      }
      refreshItems();
    }
    // Reset after the rebuild so paint and onResume skip re-filtering until flagged again.
    filterChanged = false;
  }

  protected final void prepare() {
    TreeNode selection = pendingSelection;
    boolean keepCurrent = pendingKeepIndex;
    pendingKeepIndex = false;
    pendingSelection = null;
    int prevIndex = -1;
    if (selection != null) {
      // In tree mode the selected contact's group is opened first so the contact appears in the
      // flattened rows.
      if (selection instanceof Contact && treeMode) {
        Account owner = ((Contact) selection).getAccount();
        if (owner != null) {
          GroupNode group = owner.findGroupById(((Contact) selection).getGroupId());
          if (group != null) group.setExpanded(true);
        }
      }
      // With keepCurrent, prevIndex -1 forces reselection below; otherwise only a moved node is
      // reselected. E.g. a contact moving from row 5 to row 3 selects 3, while one staying at 5
      // leaves the selection alone.
      prevIndex = keepCurrent ? -1 : ByteCodec.indexOf(viewItems, selection);
    }
    // swap the double-buffered item list
    bufferIndex ^= 1;
    viewItems = tree.collectRows(buffers[bufferIndex]);
    if (selection != null) {
      int newIndex = ByteCodec.indexOf(viewItems, selection);
      if (prevIndex != newIndex && -1 != newIndex) setSelectedIndex(newIndex);
    }
    // A selection past the new end, e.g. index 8 with 6 rows, falls back to 0.
    if (viewItems.size() <= getSelectedIndex()) {
      setSelectedIndex(0);
    }
    // The previous buffer is emptied only after viewItems moved to the new one, leaving it ready
    // for the next collectRows append.
    buffers[bufferIndex ^ 1].removeAllElements();
  }

  private final void setPendingSelection(TreeNode node, boolean keepCurrent) {
    // A null node leaves any earlier pending selection in place.
    if (node == null) return;
    pendingSelection = node;
    pendingKeepIndex = keepCurrent;
  }

  private final void setNodeExpanded(GroupNode node, boolean expanded) {
    markBusy();
    // The selection is captured before the toggle so prepare can put it back on the same node
    // after rows shift.
    TreeNode selection = getSelectedNode();
    node.setExpanded(expanded);
    setPendingSelection(selection, false);
    finishUpdate();
  }

  protected final void onSelect() {
    TreeNode selected = getSelectedNode();
    if (selected == null) return;
    // Contacts open a chat session; groups and account entries toggle their expansion.
    if (selected instanceof Contact) {
      ((Contact) selected).openSession();
    } else if (selected instanceof ContactGroup) {
      setNodeExpanded((GroupNode) selected, !((ContactGroup) selected).expanded);
    } else if (selected instanceof GroupNode) {
      setNodeExpanded((GroupNode) selected, !((GroupNode) selected).expanded);
    }
  }

  /**
   * Ignored until loadAccount has populated the tree and set loaded.
   */
  public final void updateItem(Contact contact, boolean replace, boolean keepCurrent) {
    if (loaded) {
      markBusy();
      // With keepCurrent the updated contact itself becomes the selection to restore; otherwise
      // the current row is kept.
      TreeNode selected = keepCurrent ? contact : getSelectedNode();
      // replace takes removeContact, which re-inserts the contact under its current group if its
      // account still has it; otherwise the in-place update runs.
      if (replace) {
        tree.removeContact(contact);
      } else {
        tree.updateContact(contact);
      }
      contact.onUpdated();
      updateTitle();
      setPendingSelection(selected, keepCurrent);
      finishUpdate();
    }
  }

  public final void setGroupExpanded(ContactGroup group, boolean expanded) {
    // Ignored outside tree mode.
    if (treeMode) {
      markBusy();
      TreeNode selected = getSelectedNode();
      tree.setGroupShown(group, expanded);
      setPendingSelection(selected, false);
      finishUpdate();
    }
  }

  private IconRef[] buildMenuIcons() {
    // Presence icon from the controller's mode and x-status icon from its type, written into the
    // shared menuIcons array.
    menuIcons[0] = presence.iconAt((byte) AppController.getInstance().getMode());
    xStatusIcon.setType((byte) AppController.getInstance().getType());
    menuIcons[1] = xStatusIcon.getIcon();
    return menuIcons;
  }

  public final void updateTitle() {
    String title = "";
    setHeaderIcons(buildMenuIcons());
    int trafficBytes = TrafficMonitor.getInstance().getSessionBytes();
    // Session traffic appears only from 1024 bytes; below that the title falls back to the fixed
    // app name.
    if (1024 <= trafficBytes) {
      title = new StringBuffer()
        .append(title)
        .append(StringUtil.formatSize(trafficBytes))
        .toString();
    }
    if (StringUtil.isEmpty(title)) {
      title = "Chat Client";
    }
    setTitle(title);
  }

  public final void clearLoaded() {
    loaded = false;
  }

  /**
   * The loaded flag stops repeated full rebuilds; clearLoaded or commitEntries re-enables them.
   */
  public final void loadAccount(Account account) {
    if (account == null) return;
    // In tree mode group labels are refreshed on every call, even when loaded skips the rebuild.
    if (treeMode) {
      if (StringUtil.isEmpty(currentFilter)) {
        Vector groups = account.groups;
        int groupIndex = 0;
        while (groupIndex < groups.size()) {
          ((ContactGroup) groups.elementAt(groupIndex)).updateLabel();
          ++groupIndex;
        }
      }
    }
    if (!loaded) {
      // The selection is saved before the rebuild and restored by prepare.
      TreeNode selected = getSelectedNode();
      tree.rebuild(account);
      setPendingSelection(selected, false);
      loaded = true;
    }
  }

  private int computeHeight(Account account) {
    // Height starts from the larger of font height and header icon height, grows to fit the icons
    // of the first contacts, then adds 2; with details on it is at least two text lines. E.g. font
    // 14 with icons up to 16 gives 18.
    int screenHeight = getFont().getHeight();
    IconRef[] menuArr = buildMenuIcons();
    int menuHeight = Painter.iconsHeight(menuArr);
    int maxHeight = Math.max(screenHeight, menuHeight);
    Vector contacts = account.contacts;
    int limit = contacts.size();
    // At most the first 10 contacts are measured, bounding the cost on long lists.
    if (limit > 10) limit = 10;
    IconRef[] rowArr = new IconRef[rowIcons.length];
    int i = 0;
    while (i < limit) {
      TreeNode node = (TreeNode) contacts.elementAt(i);
      node.fillIcons(rowArr);
      int h1 = Math.max(maxHeight, Painter.iconsHeight(rowArr));
      node.fillStatusIcon(rowArr);
      int h2 = Painter.iconsHeight(rowArr);
      maxHeight = Math.max(h1, h2);
      ++i;
    }
    maxHeight += 2;
    if (showDetails) {
      int detailHeight = getFont().getHeight() + Painter.getFonts(8)[0].getHeight();
      maxHeight = Math.max(detailHeight, maxHeight);
    }
    return maxHeight;
  }

  protected final void onKey(int keyCode, int gameAction, int eventType) {
    TreeNode selected = getSelectedNode();
    Contact currentContact = (selected instanceof Contact)
      ? (Contact) selected
      : null;
    // Type-1 events first pass the current contact to the listener, then handle the three command
    // keys, each of which returns.
    if (1 == eventType) {
      listener.setCurrentItem(currentContact);
      switch (keyCode) {
        case 1048577:
          // For 1048577, account entries always qualify, other rows only when their account is not
          // connecting.
          if ((selected != null && !getAccountOf(selected).isConnecting()) || (selected instanceof EntryNode)) {
            OptionList actionList = selected.getAction();
            if (actionList != null) {
              MenuView menuView = new MenuView(actionList);
              menuView.show();
            }
          }
          return;
        case 1048576:
          listener.showMenu();
          return;
        case 1048578:
          // Only a contact with an active session has its chat closed.
          if (selected instanceof Contact && ((Contact) selected).hasActiveSession()) {
            ChatSession chat = ((Contact) selected).getOrCreateSession();
            chat.close();
          }
          return;
      }
    }
    // A type-2 '#' event locks the keys only if hashPressed was set by an earlier press on this
    // list, then clears the flag.
    if (35 == keyCode && 2 == eventType) {
      if (hashPressed) Device.lockKeys();
      hashPressed = false;
      return;
    }
    // Every other event resets hashPressed unless it is itself a '#' press.
    hashPressed = 35 == keyCode && 1 == eventType;
    // DialogScreen may consume the key before the list's own navigation sees it.
    if (DialogScreen.handleKey(currentContact, keyCode, eventType)) return;
    super.onKey(keyCode, gameAction, eventType);
  }

  /**
   * Resolves the owning account by node type. For any other row or null, it moves the selection to
   * row 0 and resolves again through getSelectedAccount, or takes the first account when the
   * selection is already at row 0 or below.
   */
  private final Account getAccountOf(TreeNode node) {
    Account account;
    if (node instanceof Contact) {
      account = ((Contact) node).getAccount();
    } else if (node instanceof ContactGroup) {
      account = ((ContactGroup) node).owner;
    } else if (node instanceof EntryNode) {
      account = ((EntryNode) node).account;
    } else if (0 < getSelectedIndex()) {
      setSelectedIndex(0);
      account = getSelectedAccount();
    } else {
      account = getAccount(0);
    }
    return account;
  }

  public final Account getSelectedAccount() {
    return getAccountOf(getSelectedNode());
  }

  private void drawExpandMark(Painter painter, GroupNode node, int x, int top, int bottom) {
    int size = markSize;
    // half is about a quarter of size, rounded up; e.g. size 7 gives ((7+1)/2+1)/2 = 2, and offset
    // centres the mark between top and bottom.
    int half = ((size + 1) / 2 + 1) / 2;
    int offset = (top + bottom - size) / 2;
    Graphics g = painter.getGraphics();
    // A group with no children draws a bar plus a hollow right-pointing outline, a collapsed one a
    // filled right-pointing triangle, an expanded one a filled down-pointing triangle; each
    // shrinks by 2 per line.
    if (0 == node.children.size()) {
      int lineX = half + 2;
      g.drawLine(lineX, offset, lineX, offset + size);
      while (size > 0) {
        g.drawLine(lineX, offset, lineX, offset + 1);
        g.drawLine(lineX, offset + size - 1, lineX, offset + size);
        size -= 2;
        ++offset;
        ++lineX;
      }
      return;
    }
    if (node.expanded) {
      int lineY = offset + half;
      while (size > 0) {
        g.drawLine(x, lineY, x + size, lineY);
        size -= 2;
        ++lineY;
        ++x;
      }
    } else {
      int lineX = half + 2;
      while (size > 0) {
        g.drawLine(lineX, offset, lineX, offset + size);
        size -= 2;
        ++offset;
        ++lineX;
      }
    }
  }

  protected final void drawItem(Painter painter, int index, int top, int right, int bottom) {
    TreeNode node = getNode(index);
    int i = 0;
    while (i < rowIcons.length) {
      rowIcons[i] = null;
      ++i;
    }
    statusIcons[0] = null;
    statusIcons[1] = null;
    node.fillIcons(rowIcons);
    node.fillStatusIcon(statusIcons);
    // All icon slots are cleared first so nothing from the previous row survives.
    int startX = 2;
    if (node instanceof EntryNode) {
      painter.setColor((byte) 44);
      // Account rows get a background bar in proportion to connectProgress; e.g. progress 50 with
      // right 100 fills (100-2+4)*50/100 = 51 pixels, and 100 or more fills right+2.
      int priority = ((EntryNode) node).account.connectProgress;
      int fillWidth = right - 2 + 4;
      if (priority < 100) {
        fillWidth = fillWidth * priority / 100;
      }
      painter.fillRectangle(0, top, fillWidth, bottom - top);
      painter.setColor((byte) 43);
      Font[] fonts = getFonts();
      painter.setFont(fonts[0]);
      drawExpandMark(painter, (GroupNode) node, startX, top, bottom);
      startX += markSize + 2;
      String name = node.getLabel();
      painter.drawItemRow(rowIcons, name, statusIcons, startX, top, right - startX, bottom - top);
      return;
    }
    if (treeMode) {
      if (node instanceof GroupNode) {
        painter.setColor((byte) 39);
        Font[] fonts = getFonts();
        painter.setFont(fonts[0]);
        drawExpandMark(painter, (GroupNode) node, startX, top, bottom);
        startX += markSize + 2;
        String name = node.getLabel();
        painter.drawItemRow(rowIcons, name, statusIcons, startX, top, right - startX, bottom - top);
        return;
      }
      // Nested contacts (nested true) indent by a quarter of the font height, top-level ones by
      // the expand mark width.
      int markW = node.nested ? indent : markSize + 2;
      startX += markW;
    }
    Contact contact = (Contact) node;
    painter.setColor(contact.getNameColor());
    Font[] fonts = getFonts();
    // Contacts with an active session use the second font.
    painter.setFont(fonts[contact.hasActiveSession() ? 1 : 0]);
    // Details mode draws icons at both ends, the label after the left icons and the status name
    // one small-font line below, clipped to the row, then restores the caller's clip.
    if (showDetails) {
      Contact rowContact = (Contact) node;
      int drawX = startX;
      int drawY = top;
      int drawW = right - startX;
      int drawH = bottom - top;
      int clipX = painter.getClipLeft();
      int clipY = painter.getClipTop();
      int oldClipH = painter.getClipHeight();
      int oldClipW = painter.getClipWidth();
      painter.setClip(drawX, drawY, drawW, drawH);
      int width = painter.drawIcons(rowIcons, drawX, drawY, drawH);
      // One pixel gap after each non-empty icon block.
      if (width > 0) width += 1;
      int statusWidth = Painter.iconsWidth(statusIcons);
      if (statusWidth > 0) statusWidth += 1;
      painter.drawIcons(statusIcons, drawX + drawW - statusWidth, drawY, drawH);
      // Text is clipped between the two icon blocks so a long name cannot run into the status
      // icons.
      painter.setClip(drawX + width, drawY, drawW - width - statusWidth, drawH);
      String text = rowContact.getLabel();
      painter.drawText(text, drawX + width, drawY, 20);
      Font font = Painter.getFonts(8)[0];
      painter.setFont(font);
      painter.setColor((byte) 42);
      int lineHeight = font.getHeight();
      String statusText = rowContact.getStatusName();
      painter.drawText(statusText, drawX + width, drawY + lineHeight, 20);
      painter.setClip(clipX, clipY, oldClipW, oldClipH);
    } else {
      String name = node.getLabel();
      painter.drawItemRow(rowIcons, name, statusIcons, startX, top, right - startX, bottom - top);
    }
  }

  public final int getAccountCount() {
    return accounts.size();
  }

  public final Account getAccount(int idx) {
    return (Account) accounts.elementAt(idx);
  }

  public final void clearItems() {
    viewItems.removeAllElements();
    accounts.removeAllElements();
  }

  public final void addAccount(Account account) {
    accounts.addElement(account);
  }

  public final void commitEntries() {
    // setAccounts replaces every entry with a collapsed one, and loaded=false makes the next
    // loadAccount rebuild.
    tree.setAccounts(accounts);
    loaded = false;
  }

  protected final void paint(Painter painter) {
    // A pending filter change is applied before painting.
    if (filterChanged) setFilter(currentFilter);
    super.paint(painter);
    if (!StringUtil.isEmpty(currentFilter)) {
      String filterText = Resources.getString("t2") + " : " + currentFilter;
      Graphics g = painter.getGraphics();
      Font f = Painter.getFonts(0)[0];
      // Badge padding is half the font height but at least 4; the badge sits bottom-right, inset 8
      // and 10 pixels plus padding, and moves to x=1 when the text is too wide.
      int pad = Math.max(4, f.getHeight() / 2);
      int y = Painter.screenHeight() - f.getHeight() - pad - 8;
      int w = f.stringWidth(filterText);
      int h = f.getHeight();
      int x = Painter.screenWidth() - w - pad - 10;
      if (x <= 0) x = 1;
      painter.setColor((byte) 29);
      g.setClip(x, y, w + pad + 1, h + pad + 1);
      g.fillRoundRect(x, y, w + pad, h + pad, pad, pad);
      painter.setColor((byte) 30);
      g.drawRoundRect(x, y, w + pad, h + pad, pad, pad);
      painter.setColor((byte) 31);
      painter.setFont(f);
      painter.drawText(filterText, x + pad / 2, y + pad / 2, 20);
    }
  }
}
