package unnamed;

import java.util.Vector;

/**
 * Base contact class, implements the common behaviour for all contact
 * types: messaging, status tracking, session management, menu building.
 */
public abstract class Contact extends TreeNode implements ListListener {
  public static final IconStrip authIcon = IconStrip.load("/auth.png");

  public static final OptionList actionMenu = new OptionList();

  public String userId;

  private String nickname;
  private int groupId = -1;
  public boolean filteredOut;
  public Presence status = Presence.DEFAULT;
  private static boolean sending;

  private static final IconStrip serverIcons = IconStrip.load("/serverlists.png");

  /** Contact flags byte: 0x02 not subscribed, 0x08 pending auth, 0x10-0x40 icons. */
  private byte flags;

  private boolean typing;

  private volatile ChatSession chatSession;

  /** Ссылка на Account, внутри которого находится контакт. */
  public Account account;

  public static final ContactStatusScreen statusScreen = new ContactStatusScreen();

  public abstract void setOffline();

  public final boolean isOnline() {
    return Presence.DEFAULT != status;
  }

  public final String getUserId() {
    return userId;
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String name) {
    if (!StringUtil.isEmpty(name))
      nickname = name;
  }

  public final void setGroupId(int id) {
    groupId = id;
  }

  public final int getGroupId() {
    return groupId;
  }

  public final ContactGroup getGroup() {
    return account.findGroupById(groupId);
  }

  public final void setGroup(ContactGroup group) {
    groupId = group == null ? -1 : group.groupId;
  }

  public String getTitle() { return null; }

  public final void addToList(OptionList menu) {
    buildMenu(menu);
  }

  protected abstract boolean doSend(TextMessage msg);

  /**
   * Returns early on blank text or a disconnected account. The static sending flag is saved and
   * restored around the send, so nested sends keep the outer value and showMessage stays silent
   * meanwhile.
   */
  public void sendText(String text, boolean addToStore) {
    text = StringUtil.normalize(text);

    if (StringUtil.isEmpty(text) || !account.isConnected())
      return;
    boolean oldSending = sending;
    sending = true;
    TextMessage msg = new TextMessage(account, this, ByteCodec.currentTime(false), text);

    boolean doStore;
    doStore = doSend(msg);
    // The message is stored in the session only when the caller asks for it and doSend reports it
    // should be kept.
    if (addToStore && doStore)
      getOrCreateSession().send(msg);

    sending = oldSending;
  }

  /**
   * Sets the filter state: true when a non-empty filter matches
   * neither the nickname nor the user id.
   */
  public boolean applyFilter(String filter) {
    // The result is cached in filteredOut, so isFilteredOut and isListed read the last filter
    // applied. An empty filter always clears it. The filter is compared as given, so it should
    // already be lower case.
    return filteredOut =
      !StringUtil.isEmpty(filter)
      && -1 == StringUtil.lowerCase(nickname).indexOf(filter)
      && -1 == StringUtil.lowerCase(userId).indexOf(filter);
  }

  public final boolean isFilteredOut() {
    return filteredOut;
  }

  public boolean isListed() {
    if (filteredOut)
      return false;
    // When setting 130 is off, every contact that passed the filter is listed.
    if (!AccountSettings.getBoolean(130))
      return true;
    // Still visible in the contact list: has messages, online, or pending request
    return isOnline() || hasActiveSession() ||
      (account.isConnected() && !account.isConnecting() && isPendingAuth());
  }

  public void openChat() {
    new ContactScreen(this).goBack();
  }

  public final Presence getStatus() {
    return status;
  }

  public final void setStatus(byte code, Presence status) {
    // The new object is stored before its code is compared, so updateStatus runs only when the
    // passed code differs from the new presence's own code.
    this.status = status;
    if (code != this.status.getCode())
      updateStatus();
  }

  /**
   * Sets the status code and its textual description.
   *
   * @param code   numeric code of the presence.
   * @param status status description text.
   */
  public final void setStatusWithText(byte code, String status) {
    // The old code is read before applyStatus, because applyStatus may change the same Presence
    // object in place.
    byte oldStatus = this.status.getCode();
    // applyStatus may return the object it was given, changed in place, unless that object is the
    // shared default.
    this.status = applyStatus(this.status, code, status);
    if (oldStatus != code)
      updateStatus();
  }

  private void updateStatus() {
    if (!this.status.isOnline())
      Alerts.play(1);
    if (isCurrent())
      showMessage(StatusIcons.statusNameFor(this.status));
    // A meta-contact mirrors its member, so a status change also refreshes the meta-contact.
    final MetaAccount meta = account.metaAccount;
    if (meta != null) {
      MetaContact mc = meta.metaContactFor(this);
      mc.updateStatus();
    }
  }

  public String getStatusName() {
    return StatusIcons.statusNameFor(status);
  }
  
  /**
   * Applies byte code to presence previous state,
   * reusing the same object unless it is the default one.
   *
   * @param code new status byte code.
   * @param text status string text.
   * @return Presence instance.
   */
  public static Presence applyStatus(Presence presence, byte code, String text) {
    // Code 0 always maps to the shared default instance, so isOnline then returns false.
    if (code == 0)
      return Presence.DEFAULT;

    // The shared DEFAULT instance is never changed. Any other instance is reused and changed in
    // place.
    Presence newStatus =
      presence == null || Presence.DEFAULT == presence ? new Presence() : presence;
    newStatus.setCode(code);
    newStatus.setText(text);

    return newStatus;
  }

  /**
   * Displays a status message for contact.
   * Shows on the message form if it is shown, or on the chat session otherwise.
   *
   * @param text message text.
   */
  public final void showMessage(String text) {
    // Status notices are suppressed while sendText is running.
    if (sending)
      return;
    ScreenHolder holder = null;
    final TextBox chatForm = AppController.getInstance().getComposer().chatForm;
    if (chatForm.textBox.isShown())
      holder = chatForm;
    else if (hasActiveSession())
      holder = getOrCreateSession();

    // Nothing is shown unless the chat form is visible or an active session exists.
    if (holder == null)
      return;

    if (text == null)
      return;

    // previous notice display with statuses should be cleared
    Object prevDisplay = StatusNotice.instance.screen;
    // Only one status notice is kept; the previous screen is detached before the new one is shown.
    if (prevDisplay != null) {
      StatusNotice.instance.screen = null;
      StatusNotice.clear(prevDisplay, null);
    }

    StatusNotice.show(holder, text);

    StatusNotice.instance.text = text;
    // The offset depends on the holder: 48 for the TextBox form, 16 for a session.
    StatusNotice.instance.position
      = holder instanceof TextBox ? 48 : 16;
    StatusNotice.instance.delay = 250;
    StatusNotice.instance.screen = holder;
  }

  /**
   * Opens the message form for this contact.
   *
   * @param txt text to put into the form, or null.
   */
  public final void openComposer(String txt) {
    // An inactive filter string is reset, so the list is refiltered when the form closes.
    if (!MainCanvas.isFilterActive()) {
      MainCanvas.currentFilter = "";
      MainCanvas.filterChanged = true;
    }
    AppController.getInstance().getComposer().showContact(this, txt);
  }

  /**
   * Opens chat tab of contact.
   *
   * @see #openChat()
   */
  public void openSession() {
    AppController appController = AppController.getInstance();
    //set the current contact
    appController.setCurrentItem(this);
    //this will create a text session for the current contact
    ChatSession session = getOrCreateSession();
    session.show();
  }

  /**
	 * Fills the contact icons array with the correct icons, starting with given index.
	 * Supports 3 icons.
	 * 
	 * @param data
	 *            array to fill.
	 * @param index
	 *            index to start filling.
	 */
  public final void fillMenuIcons(IconRef[] data, int index) {
    // Icons are packed from index in the order ignore list, invisible list, visible list, so data
    // needs room for index plus up to 3 slots.
    if (isInIgnoreList())
      data[index++] = serverIcons.get(0);
    if (isInInvisibleList())
      data[index++] = serverIcons.get(1);
    if (isInVisibleList())
      data[index] = serverIcons.get(2);
  }

  /**
   * Checks if this contact is currently selected
   *
   * @return true if currently chatting.
   */
  public final boolean isCurrent() {
    return this == AppController.getInstance().getCurrentItem();
  }

  /**
   * Smart consequent notice display.
   *
   * @param alert   first text passed to the notifier.
   * @param message text to show.
   */
  public final void notifyEvent(String alert, String message) {
    if (Device.isKeyLocked())
      return;
    Object notifyTarget = Device.getCurrent();
    // Outside a CanvasScreen, notifications are shown only when setting 170 is on.
    if (!(notifyTarget instanceof CanvasScreen)
        && !AccountSettings.getBoolean(170))
      return;
    boolean showNotice = false;
    boolean inChat;
    inChat = hasActiveSession() && getOrCreateSession() == notifyTarget;

    final boolean selected = isCurrent();
    // Setting 84: 0 never notifies, 1 notifies only the selected contact when its chat is not on
    // screen, 2 notifies unless the chat is both shown and selected. Other values never notify.
    switch (AccountSettings.getInt(84)) {
      case 0:
        return;
      case 1:
        showNotice = !inChat && selected;
        break;
      case 2:
        showNotice = !(inChat && selected);
        break;
      default:
        break;
    }
    if (!showNotice)
      return;
    TextBox chatForm = AppController.getInstance().getComposer().chatForm;
    boolean pause;
    // The form is suspended for the duration of the event only when device option 0 is set and
    // the chat form is visible.
    if (Device.isOptionOn((byte) 0)
        && chatForm.textBox.isShown())
      pause = true;
    else
      pause = false;
    if (pause)
      chatForm.saveCurrentPage();
    StackedMessageBox.show(this, alert, message);
    if (pause)
      chatForm.showPage();
  }

  /**
   * Sets or clears contact flags.
   *
   * @param flag used flag.
   * @param set  true for setting, false to clear.
   */
  public final void setFlag(byte flag, boolean set) {
    // The bits are cleared first, then set again if asked, so the other flags are kept. For
    // example, flags 0x0A with setFlag(0x08, false) gives 0x02.
    flags &= ~flag;
    flags |= set ? flag : 0;
  }

  public final boolean isPendingAuth() {
    return (flags & 0x08) != 0;
  }

  /**
   * Checks that flag 0x02 is not set.
   *
   * @return true if flag 0x02 is clear.
   */
  public final boolean isSubscribed() {
    return (flags & 0x02) == 0;
  }

  public final void setFlags(byte flags) {
    this.flags = flags;
  }

  public final byte getFlags() {
    return flags;
  }

  /**
   * Sets or clears the pending authorization flag.
   *
   * @param pending true if waiting confirmation.
   */
  public final void setPendingAuth(boolean pending) {
    setFlag((byte) 0x08, pending);
  }

  /**
   * @return true if flag 0x10 is set.
   */
  public final boolean isInVisibleList() {
    return (flags & 0x10) != 0;
  }

  /**
   * @return true if flag 0x20 is set.
   */
  public final boolean isInInvisibleList() {
    return (flags & 0x20) != 0;
  }

  /**
   * @return true if flag 0x40 is set.
   */
  public final boolean isInIgnoreList() {
    return (flags & 0x40) != 0;
  }

  /**
   * Gets a subtitle for this contact (account title)
   *
   * @return subtitle string text.
   */
  public String getSubtitle() {
    return account.getTitle();
  }

  /**
   * Provides information about count of unreaded messages in conversation
   *
   * @return messages count.
   */
  public final int getUnreadCount() {
    // The field is read once into a local variable because it is volatile and may be nulled by
    // releaseSession.
    ChatSession hist = chatSession;
    return hist == null ? 0 : hist.getUnreadCount();
  }

  /**
   * Дает подсказку о том, с кем можно вести нормальную переписку
   *
   * @return true если с этим контактом нужно устанавливать чат-сессию
   */
  public boolean canChat() {
    return true;
  }

  /**
   * @return true when no authorization is pending.
   */
  public boolean isAuthorized() {
    return !isPendingAuth();
  }

  public final void refreshView() {
    getOrCreateSession().refresh();
  }

  public final void setTyping(boolean typing) {
    this.typing = typing;
  }

  public final boolean isTyping() {
    return typing;
  }

  /**
   * Occurs when the contact's entry changes (its row in the list, its typing).
   * While the keys are locked shows the status icon with the nickname,
   * otherwise refreshes the icon of the shown chat session.
   */
  public final void onUpdated() {
		if (Device.isKeyLocked()) {
			if (canChat()) {
				SplashScreen.showMessageWithIcon(account.icons.iconFor(status),
						nickname);
			}
		} else {
			if (hasActiveSession()) {
				ChatSession session = getOrCreateSession();
				if (session == Device.getCurrent())
					session.refreshIcon();
			}
		}
	}

  /**
   * Tests if this contact has messages of specified type
   *
   * @param type type of messages
   * @return true if contact has session containing at least one message of this type.
   */

  public final boolean hasMessagesOfType(int type) {
    ChatSession history = chatSession;
    return null != history && history.hasUnreadType(type);
  }

  /**
   * Picks the status icon by the message types in the session.
   * Also checks if alert icon needed and mixes it.
   */
  public final IconRef getIcon() {
    int iconIndex = -1;
    boolean overlay = false;

    ChatSession history = this.chatSession;
    if (null != history) {
      if (history.hasUnreadType(1))
        iconIndex = 3;
      else if (history.hasUnreadType(4))
        iconIndex = 0;
      else if (history.hasUnreadType(2))
        iconIndex = 1;

      // The badge is added whenever the session holds any message, even one with no matching type;
      // iconIndex then stays -1.
      overlay = 0 < history.getUnreadCount();
    }
    // Typing always overrides the message icon and forces the badge.
    if (typing) {
      iconIndex = 2;
      overlay = true;
    }
    if (overlay)
      return Icon.badged(IconStrip.messages.get(iconIndex));
    else
      return IconStrip.messages.get(iconIndex);
  }

  /**
   * Returns the color of the contact's name in the list
   *
   * @return 10 - otherwise, 9 - has session, 8 - online, 11 - pending authorisation
   */
  public final byte getNameColor() {
    if (isPendingAuth())
      return 11;
    if (hasActiveSession())
      return 9;
    if (isOnline())
      return 8;
    return 10;
  }

  public final String getLabel() {
    return nickname;
  }

  /**
   * Gets the position of the contact in the sorted list.
   *
   * @return integer prioritizing order list node.
   */
  public final int getSortKey() {
    // Lower values sort first. For example, online with sort mode 0 gives 20 plus the presence
    // order, and a pending contact gives 60. Contacts that cannot chat get 9 or 50.
    if (!canChat())
      return isOnline() ? 9 : 50;

    // Messaged on top according to setting
    if (AccountSettings.getBoolean(171)
        && getUnreadCount() > 0)
      return 10;
    int sortBy = AccountSettings.getInt(65);
    if (2 == sortBy)
      return 20;
    if (isOnline())
      switch (sortBy) {
        case 0:
          return 20 + StatusIcons.orderOf(status);
        case 1:
          return 20;
      }

    if (isPendingAuth())
      return 60;
    // 51 puts offline contacts just after non-chat offline contacts at 50, and before pending
    // contacts at 60.
    return 50 + 1;
  }

  /**
   * Destroys history of this contact session
   */
  public final void releaseSession() {
    // removeItem is called before the null check, so it also receives null when there is no
    // session.
    OpenChats.INSTANCE.removeItem(chatSession);
    if (chatSession != null) {
      chatSession.release();
      chatSession = null;
      AppController.getInstance().refreshIcon();
      if (account != null) {
        // The contact is requeued only while it is still attached to an account; destroy clears
        // account first, which skips this.
        AppController.getInstance().enqueueItem(this);
      }
    }
    this.chatSession = null;
  }

  /**
   * Same walk as getOrCreateSession, but a newly created session is also registered in
   * OpenChats.
   */
  public final ChatSession ensureSession() {
    Contact contact = this;
    // The walk climbs from member to meta-contact until it finds a contact with a session. The
    // session is created on the first contact whose account has no meta account.
    while (contact.chatSession == null) {
      Account owner = contact.account;
      // A contact the account does not accept is marked as pending auth (0x08) and attached before
      // its session is created.
      if (!owner.containsContact(contact)) {
        contact.setFlag((byte) 0x08, true);
        owner.attachContact(contact);
      }

      if (null == owner.metaAccount) {  // Not meta-contact
        contact.chatSession = new ChatSession(contact);
        ChatSession session = contact.chatSession;
        OpenChats.INSTANCE.addItem(session);
        break;
      }

      // Get meta-parent for session
      MetaAccount meta = owner.metaAccount;
      contact = meta.metaContactFor(contact);
    }
    return contact.chatSession;
  }

  /**
   * Creates session for this contact
   *
   * @return ChatSession instance.
   */
  public final ChatSession getOrCreateSession() {
    Contact contact = this;
    while (contact.chatSession == null) {
      Account owner = contact.account;
      if (!owner.containsContact(contact)) {
        contact.setFlag((byte) 0x08, true);
        owner.attachContact(contact);
      }

      if (null == owner.metaAccount) { // Not meta-contact
        contact.chatSession = new ChatSession(contact);
        break;
      }

      // Get meta-parent for session
      MetaAccount meta = owner.metaAccount;
      contact = meta.metaContactFor(contact);
    }
    return contact.chatSession;
  }

  /**
   * Moves history from other contact to this one
   *
   * @param other conversation owner
   */
  public final void copySessionFrom(Contact other) {
    // Ownership moves to this contact: the other contact loses its session, and this contact's old
    // session is dropped from the list without being released.
    if (other.chatSession != null) {
      OpenChats.INSTANCE.removeItem(chatSession);
      OpenChats.INSTANCE.removeItem(other.chatSession);
      chatSession = other.chatSession;
      other.chatSession = null;
      chatSession.attach(this);

      OpenChats.INSTANCE.addItem(chatSession);
    }
  }

  /**
   * Looks for a session of this contact or its meta-parents
   * that is not empty or belongs to a contact that cannot chat.
   *
   * @return true if such a session was found
   */
  public final boolean hasActiveSession() {
    // The walk climbs meta-parents like getOrCreateSession. Any session found is also registered
    // in OpenChats as a side effect.
    Contact contact = this;
    while (true) {
      // Direct contact
      if (contact.chatSession != null
          && (!contact.chatSession.isEmpty()
              || !contact.canChat())) {
        OpenChats.INSTANCE.addItem(contact.chatSession);
        return true;
      }

      // Not meta-contact
      if (null == contact.account.metaAccount)
        return false;

      // Get meta-parent session
      MetaAccount meta = contact.account.metaAccount;
      contact = meta.metaContactFor(contact);
    }
  }

  public final Account getAccount() {
    return account;
  }

  /**
   * Обработка событий, связанных с командами над контактом
   */
  public void handleCommand(int action) {
    switch (action) {
      case 1012:
        onHide();
        break;
      case 1016:
        onShow();
        break;
      case 1007:
      /* Remove from contacts */ {
        // The cache entry keyed by user id is removed before the contact, and the cache is
        // released whether or not an entry was found.
        new RecordStoreCache();
        CacheEntry entry;
        entry = RecordStoreCache.findEntry(getUserId());
        if (entry != null) {
          RecordStoreCache.removeEntry(entry);
        }
        RecordStoreCache.release();
        account.removeContact(this);
        AppController.refreshView();
        break;
      }
      case 1009:
      /* Rename contact */ {
        GroupSelector selector = new GroupSelector(account, this);
        selector.textBox = new TextBox("l4", 64);
        selector.textBox.setAllText(selector.contact.nickname);
        selector.textBox.commandListener = selector;
        selector.textBox.goBack();
        break;
      }
      case 1015:
      /* Move to other group */ {
        GroupSelector selector = new GroupSelector(account, this);
        Vector groups = selector.account.groups;
        ContactGroup current = selector.contact.getGroup();
        selector.groupMenu = new OptionList();
        for (int i = 0; i < groups.size(); i++) {
          ContactGroup group = (ContactGroup) groups.elementAt(i);
          // The list offers only the other groups that have flag 4.
          if (current != group && group.hasFlag((byte) 4))
            selector.groupMenu.add(group.name, null, group.groupId);
        }
        selector.groupMenu.owner = selector;
        new MenuView(selector.groupMenu).goBack();
        break;
      }
      case 1018:
      /* Authorize contact */ {
        Dialog request = new Dialog(account);
        request.setJid(userId);
        request.show((byte) 2);
        break;
      }
      case 1025:
      /* Open chat */ {
        openChat();
        break;
      }
      case 1032:
      /* Action for contact */ {
        OptionList menu;
        if ((menu = getAction()) != null) {
          new MenuView(menu).goBack();
          break;
        }
        break;
      }
      case 1038:
      /* Build menu */ {
        OptionList menu = new OptionList();
        menu.clear();
        buildMenu(menu); /* (re)build it */
        menu.owner = this;
        if (0 < menu.entries.size())
          new MenuView(menu).goBack();
        break;
      }
      default:
        break;
      case 1037:
        break;
      case 1017: {
        // Each label shows whether the icon flag is currently on or off; the commands 1034-1036
        // handle the toggles.
        String reqCap = isInVisibleList() ? "q0" : "p0";
        String phoneCap = isInInvisibleList() ? "s0" : "r0";
        String voiceCap = isInIgnoreList() ? "u0" : "t0";

        OptionList icons = new OptionList();
        icons.addLocalized(reqCap, null, 1034);
        icons.addLocalized(phoneCap, null, 1035);
        icons.addLocalized(voiceCap, null, 1036);
        icons.owner = this;
        new MenuView(icons).goBack();
        break;
      }
      case 1005: {
        SnapshotTask task = new SnapshotTask(this);
        FileChooser request = new FileChooser();
        request.task = task;
        request.execute();
        break;
      }
      case 1006: {
        SnapshotTask video = new SnapshotTask(this);
        String encodings = System.getProperty("video.snapshot.encodings");
        // With no system encodings, an error is sent to the account instead of taking a snapshot.
        if (StringUtil.isEmpty(encodings)) {
          // no snapshot encodings available on this device
          video.contact.account.handleError(
              new AppException(185, 0));
        } else {
          video.camera = new CameraCanvas();
          video.camera.setListener(video);
          video.camera.show();
        }
        break;
      }
    }
  }

  /**
   * Occurs on select of a menu entry by user.
   *
   * @param menuView MenuView element containing this option.
   * @param menu     represented option list itself.
   * @param command  selected command id.
   */
  public void onOptionSelected(MenuView menuView, OptionList menu, int command) {
    handleCommand(command);
  }

  protected void onVisibilityChanged(boolean visible) {
  }

  public final void addMenuItems(OptionList dst) {
    if (!isSubscribed())
      dst.addText("p4", 1004);
    // A file (1005) or a camera snapshot (1006) is sent as a link in the chat.
    if (account.isConnected()) {
      dst.addText("Q6", 1005);
      dst.addText("R6", 1006);
    }
  }

  protected abstract void buildMenu(OptionList result);

  public abstract boolean isVisibleInList();
  
  public abstract void onShow();
  
  public abstract void onHide();
  
  /**
   * Picks the first non-empty text of the event.
   *
   * @param event received event
   * @return text, empty if none was found
   */
  private String normalizedTextRepresentation(ContactInfo event) {
	  // Texts are tried in order nickname, full name, first name, last name; the first non-empty one
	  // is used.
	  String text = StringUtil.normalize(event.nickname);
	  if(text.length() == 0)
		  text = StringUtil.normalize(event.fullName());
	  if(text.length() == 0)
		  text = StringUtil.normalize(event.firstName);
	  if(text.length() == 0)
		  text = StringUtil.normalize(event.lastName);
	  return text;
  }

  public final void onMessage(ContactInfo event) {
	  // only while the nickname is still the user id
	  if (!this.nickname.equals(userId))
		  return;

	  String message = normalizedTextRepresentation(event);
	  if(message.length() == 0)
		  return;
	  account.renameContact(this, message);
  }
  
  /**
	 * Detaches the contact from its account and releases its session.
	 */
	public void destroy() {
		// orphanize it so the GC can collect it
		account = null;
		releaseSession();
	}

}
