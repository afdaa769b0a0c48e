/*
 * An ICQ contact that keeps client capabilities, online timings, an x-status and three privacy
 * list item ids on top of the shared contact state. Most state changes end in updateStatus:
 * setKind, setTitle and setFullName call it, and setPayload reaches it through setFullName.
 * updateStatus rewrites the shared status screen only for the current contact while that screen is
 * displayed. setOffline clears the online-only state and runs from the constructor and from
 * configure. Menu building, command handling, postAction and doSend turn user choices into
 * requests that go to the owning IcqAccount or its connection.
 */
package unnamed;

public final class IcqContact extends Contact {
    public ClientCapabilities capabilities = ClientCapabilities.DEFAULT;
    /**
     * Holds online timings; setOffline sets it to null, and fillIcons checks for null before
     * reading it.
     */
    public OnlineInfo onlineInfo;
    public XStatus xStatus = XStatus.EMPTY;
    /**
     * Server list item ids are stored as short. Their setters also set flag 16, 32 or 64 when the
     * visible, invisible or ignore id is nonzero.
     */
    public short itemId;
    public short ignoreItemId;
    public short visibleItemId;
    public short invisibleItemId;

    /**
     * Fills slots 0 to 3 of out and leaves slot 4 onward to fillMenuIcons, so out must be long
     * enough for both. Slot 2 is left as it was when there is no online info.
     */
    public final void fillIcons(IconRef[] out) {
        out[0] = this.getAccount().icons.iconFor(super.status);
        out[1] = this.xStatus.getIcon();
        // A pending authorization replaces the status icon chosen just above.
        if (this.isPendingAuth()) {
            out[0] = this.getAccount().icons.getPendingAuthIcon();
        }
        // The field is read once into a local, so the null check and the call use the same object.
        OnlineInfo timings = this.onlineInfo;
        if (timings != null) {
            out[2] = timings.getIcon();
        }
        // The auth icon goes in slot 3 only for an unsubscribed contact; a subscribed one gets
        // null there.
        out[3] = super.isSubscribed() ? null : Contact.authIcon.get(0);
        super.fillMenuIcons(out, 4);
    }

    public final void fillStatusIcon(IconRef[] out) {
        out[0] = this.getIcon();
        out[1] = this.capabilities.getIcon();
    }

    /**
     * The item id, group, nick and subscription are set first, and setOffline then resets kind,
     * flags, online info and payload before the three list item ids are zeroed.
     */
    public final void configure(int itemId, int group, String nick, boolean subscribed) {
        this.itemId = (short)itemId;
        this.setGroupId(group);
        this.setNickname(nick);
        // Flag 2 holds the opposite of the subscribed argument.
        this.setFlag((byte)2, !subscribed);
        this.setPendingAuth(false);
        this.setOffline();
        this.setVisibleItemId(0);
        this.setInvisibleItemId(0);
        this.setIgnoreItemId(0);
    }

    /**
     * The account and userId are assigned before setOffline, so the status updates that setOffline
     * starts can already read them.
     */
    public IcqContact(IcqAccount account, String userId) {
        this.account = account;
        this.userId = userId;
        this.setOffline();
    }

    /**
     * setKind runs first and updates the status once. setPayload runs last and updates it again
     * through setFullName(null, null), after the online info is gone.
     */
    public final void setOffline() {
        this.setKind((byte)0);
        this.capabilities.reset();
        this.onlineInfo = null;
        this.setTyping(false);
        this.setPayload(null);
    }

    protected final void onVisibilityChanged(boolean visible) {
        // The typing state is sent only when setting 88 is positive, the contact's client takes
        // typing notifications (flag 4), the contact sees the account in the current privacy mode
        // and the account is connected.
        if (AccountSettings.getInt(88) > 0 && this.capabilities.hasFlag(4) && this.isVisibleInList() && this.account.isConnected()) {
            TypingNotice.send(this, visible);
        }
    }

    public final boolean isVisibleInList() {
        // Mode 4 hides from every contact, and any mode not listed here shows all of them.
        switch(this.account.privacyMode) {
            case 1:
                return this.isInVisibleList();
            case 2:
                return !this.isInInvisibleList();
            case 3:
                // In mode 3 the account is visible only to contacts that are not pending
                // authorization.
                return !this.isPendingAuth();
            case 4:
                return false;
            default:
                return true;
        }
    }

    /**
     * The reason is always empty. Action 4 refreshes the view before the notice is built. The
     * AccountNotice is wrapped in an AuthorizationNotice, submitted to the account, and then the
     * device display is refreshed.
     */
    private void postAction(int action, boolean confirm) {
        String reason = "";
        if (4 == action) {
            this.refreshView();
        }

        AccountNotice message = new AccountNotice(this.getAccount(), action, this.getUserId(), reason, confirm);
        ((IcqAccount)this.getAccount()).submit(new AuthorizationNotice(message));
        Device.refresh();
    }

    /**
     * A null text gives resource "65", an empty text gives resource "75", and any other text is
     * returned unchanged.
     */
    private static String orPlaceholder(String text) {
        return text == null ? Resources.getString("65") : (0 == text.length() ? Resources.getString("75") : text);
    }

    private synchronized void updateStatus() {
        if (this.isCurrent()) {
            // Only the contact shown as the current screen writes into the shared status screen,
            // so another contact cannot overwrite its contents.
            if (Contact.statusScreen != Device.getCurrent()) {
                return;
            }

            // The selected index is saved before the entries are rewritten and restored after
            // them, so a refresh keeps the user's place in the list.
            int state = Contact.statusScreen.getSelectedIndex();
            Contact.statusScreen.setContact(this);
            Contact.statusScreen.addTextLine(this.capabilities.getIcon(), this.capabilities.getPlatform());
            Contact.statusScreen.showStatusIcon(this.getAccount(), super.status);
            OnlineInfo timings = this.onlineInfo;
            // The timings are read only in this online branch.
            if (this.isOnline()) {
                if (timings.isBirthday()) {
                    Contact.statusScreen.addEntry(null, timings.getIcon(), Resources.getString("n5"));
                }

                String text;
                if ((text = super.status.getText()) != null) {
                    Contact.statusScreen.addEntry(null, null, orPlaceholder(text));
                }

                if (XStatus.EMPTY != this.xStatus) {
                    Contact.statusScreen.addLine(this.xStatus.getIcon(), this.xStatus.getTitle());
                    String subtitle = this.xStatus.getSubtitle();
                    // Capability flag 8 shows the subtitle line even when the subtitle is null,
                    // and in that case orPlaceholder turns it into resource "65".
                    if (this.capabilities.hasFlag(8) || subtitle != null) {
                        Contact.statusScreen.addEntry(null, null, orPlaceholder(subtitle));
                    }
                }

                Contact.statusScreen.pendingHeader = " ";
                long now = ByteCodec.currentTime(false);
                long stamp;
                // Each timing entry is added only for a positive stamp, so a stamp of zero skips
                // it. Online-since is shown as a time, and member-since as elapsed time: with now
                // at 1000 and memberSince at 400, formatDuration receives 600.
                if (0L < (stamp = timings.onlineSince)) {
                    Contact.statusScreen.addEntry("b3", null, ByteCodec.formatTime(stamp, false));
                }

                if (0L < (stamp = timings.memberSince)) {
                    Contact.statusScreen.addEntry("c3", null, ByteCodec.formatDuration(now - stamp));
                }

                if (0L < (stamp = timings.idleSince)) {
                    // Elapsed time is taken as now minus the stamp for the idle time too, so a stamp
                    // in the future gives a negative duration.
                    Contact.statusScreen.addEntry("d3", null, ByteCodec.formatDuration(now - stamp));
                }
            }

            Contact.statusScreen.setSelectedIndex(state);
            Contact.statusScreen.finishUpdate();
            // When an x-status is present but has no subtitle, its text is asked for only if setting
            // 162 is on, and this runs after the flush.
            if (XStatus.EMPTY != this.xStatus && null == this.xStatus.getSubtitle() && AccountSettings.getBoolean(162)) {
                AutoMessages.requestXStatus(this);
            }

        }
    }

    /**
     * When connected, a UserInfoRequest is submitted and its info is dispatched to a new
     * InfoScreen. When offline, a local ContactInfo with only the nickname and userId is shown
     * instead. Both paths finish with goBack on the view.
     */
    public final void onShow() {
        ContactInfo info;
        if (this.getAccount().isConnected()) {
            UserInfoRequest request;
            info = (request = new UserInfoRequest(this)).info;
            ((IcqAccount)this.getAccount()).submit(request);
            info.view = new InfoScreen(this.getNickname());
            info.dispatch();
        } else {
            info = new ContactInfo(this.getAccount());
            info.title = this.getNickname();
            info.userId = this.userId;
            info.view = new InfoScreen(this.getNickname());
            info.show();
        }

        info.view.goBack();
    }

    /**
     * The contact is made the current item and the menu is refreshed before updateStatus runs, and
     * updateStatus writes only for the current contact.
     */
    public final void onHide() {
        AppController.getInstance().setCurrentItem(this);
        Contact.statusScreen.refreshMenu();
        this.updateStatus();
    }

    /**
     * Returns true once the request is handed to the connection. With no connection an
     * AppException with code 140 is thrown and caught in the same block, passed to handleError,
     * and false is returned; an AppException from send takes the same path.
     */
    protected final boolean doSend(TextMessage filter) {
        try {
            IcqAccount account = (IcqAccount)this.getAccount();
            SendRequest request = new SendRequest(filter);
            if (account.connection != null) {
                account.connection.send(request);
                return true;
            } else {
                throw new AppException(140, 0, (byte)0);
            }
        } catch (AppException error) {
            this.account.handleError(error);
            return false;
        }
    }

    public final void setPayload(byte[] data) {
        // Clearing the payload also clears the full name, which resets the x-status text and
        // refreshes the status view.
        this.xStatus = XStatus.withPayload(this.xStatus, data);
        this.setFullName(null, null);
    }

    /**
     * With a null first name the text stays null and last is ignored. Otherwise both names are
     * normalized, trimmed and joined with a space, and the result is trimmed again: "Ann" and ""
     * give "Ann".
     */
    public final void setFullName(String first, String last) {
        String text = null;
        if (first != null) {
            first = StringUtil.normalize(first).trim();
            last = StringUtil.normalize(last).trim();
            text = (new StringBuffer()).append(first).append(' ').append(last).toString().trim();
        }

        this.xStatus.setText(text);
        this.updateStatus();
    }

    /**
     * Takes the first of these that applies: the pending-auth name, a nonblank x-status subtitle,
     * a nonblank status text, a nonblank x-status title, and finally the generic name for the
     * status.
     */
    public final String getStatusName() {
        if (this.isPendingAuth()) {
            return Resources.getString("M3");
        } else {
            String text = null;
            if (XStatus.EMPTY != this.xStatus && !StringUtil.isBlank(text = this.xStatus.getSubtitle())) {
                return text;
            } else if (!StringUtil.isBlank(text = super.status.getText())) {
                return text;
            } else {
                return XStatus.EMPTY != this.xStatus && !StringUtil.isBlank(text = this.xStatus.getTitle()) ? text : StatusIcons.statusNameFor(super.status);
            }
        }
    }

    public final void setKind(byte kind) {
        // Changing the kind also clears the status text to an empty string.
        super.setStatusWithText(kind, "");
        this.updateStatus();
    }

    public final void setTitle(String title) {
        super.status.setText(title);
        this.updateStatus();
    }

    /**
     * The id is cut to 16 bits, but the flag is set from the full int, so a value of 70000 stores
     * 4464 and sets flag 64.
     */
    public final void setIgnoreItemId(int value) {
        this.ignoreItemId = (short)value;
        this.setFlag((byte)64, value != 0);
    }

    public final void setVisibleItemId(int retries) {
        this.visibleItemId = (short)retries;
        this.setFlag((byte)16, retries != 0);
    }

    public final void setInvisibleItemId(int limit) {
        this.invisibleItemId = (short)limit;
        this.setFlag((byte)32, limit != 0);
    }

    /**
     * Items 1038 and 1017 open submenus. Item 1016 is added only while the contact is online, and
     * item 1017 only while the account is connected.
     */
    public final OptionList getAction() {
        Contact.actionMenu.clear();
        super.addMenuItems(Contact.actionMenu);
        Contact.actionMenu.addLocalized("V2", null, 1012);
        Contact.actionMenu.addLocalized("l3", null, 1038);
        Contact.actionMenu.markSubmenu(1038);
        Contact.actionMenu.addLocalized("y", null, 1025);
        if (this.isOnline()) {
            Contact.actionMenu.addLocalized("K5", null, 1016);
        }

        if (this.account.isConnected()) {
            Contact.actionMenu.addLocalized("o0", null, 1017);
            Contact.actionMenu.markSubmenu(1017);
        }

        // The shared list is cleared and refilled on each call, so any earlier result is rebuilt
        // and now belongs to this contact.
        Contact.actionMenu.owner = this;
        return Contact.actionMenu;
    }

    protected final void buildMenu(OptionList menu) {
        boolean isConnected = this.account.isConnected();
        boolean isPendingAuth = this.isPendingAuth();
        boolean isListed = this.account.containsContact(this);
        if (isConnected) {
            if (isPendingAuth) {
                menu.addText("41", 1018);
            }

            // Item 1015 needs at least one other contact in the account and no pending
            // authorization.
            if (!isPendingAuth && this.account.contacts.size() > 1) {
                menu.addText("A3", 1015);
            }

            if (!super.isSubscribed()) {
                menu.addText("p4", 1004);
            }

            menu.addLocalized("H2", null, 1019);
        }

        // Item 1009 needs the contact to be in the account's list and either the account connected
        // or an authorization pending.
        if ((isConnected || isPendingAuth) && isListed) {
            menu.addText("l4", 1009);
        }

        // By precedence this reads isConnected || (isPendingAuth && isListed).
        if (isConnected || isPendingAuth && isListed) {
            menu.addBack();
            if (isConnected) {
                menu.addText("j4", 8);
            }

            if (isListed) {
                menu.addText("i4", 1007);
            }
        }

    }

    public final void handleCommand(int action) {
        // The base class handles the command first, and the cases below add contact-specific work
        // on top of that.
        super.handleCommand(action);
        switch(action) {
            // Command 8 submits a ContactDetails request for this user id and refreshes the view
            // without waiting for a reply.
            case 8:
                ((IcqAccount)this.getAccount()).submit(new ContactDetails(this.getUserId()));
                AppController.refreshView();
                break;
            case 1004:
                // Command 1004 sends action 5 without confirmation, 1019 sends action 6 with it,
                // and 1021 and 1022 both send action 4, with and without confirmation.
                this.postAction(5, false);
                break;
            case 1019:
                this.postAction(6, true);
                break;
            case 1021:
                this.postAction(4, true);
                break;
            case 1022:
                this.postAction(4, false);
                break;
            case 1034:
            case 1035:
            case 1036:
                // Action 1036 keeps list type 14 (ignore), and 1034 and 1035 map to 2 (visible) and
                // 3 (invisible).
                int listType = 14;
                switch(action) {
                    case 1034:
                        listType = 2;
                        break;
                    case 1035:
                        listType = 3;
                }

                ((IcqAccount)this.getAccount()).submit(new ContactCommand(listType, this));
                AppController.refreshView();
        }

    }
}
