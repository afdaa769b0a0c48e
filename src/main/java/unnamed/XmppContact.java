package unnamed;

import java.util.Vector;

/**
 * A contact of an XMPP account (XmppAccount). ChatRoom extends it for rooms, the private chats with
 * their occupants and transports. members holds a room's occupants; in an occupant's private chat
 * slot 0 holds that occupant's record.
 */
public class XmppContact extends Contact {

    /**
     * setOffline empties it, so occupants last only while the room is online.
     */
    public Vector members = new Vector();

    /** The x-status of the contact (room occupants: their member's). */
    public XStatus chatStatus = XStatus.EMPTY;

    public XmppContact(XmppAccount parent, String userId, String alias) {
        account = parent;
        this.userId = userId;
        setNickname(alias);
    }

    public void setOffline() {
        status = Presence.DEFAULT;
        chatStatus = XStatus.EMPTY;
        members.removeAllElements();
    }

    /**
     * Takes the entry offline and redraws it in the list.
     */
    public final void refresh() {
        setOffline();
        // Redrawn only while the entry is still in the account's list.
        if (account.containsContact(this)) {
            AppController.getInstance().enqueueItem(this);
        }
    }

    public final Member findMember(String nick) {
        for (int i = 0; i < members.size(); i++) {
            Member member = (Member) members.elementAt(i);
            // Exact, case-sensitive match on the nickname; null when none.
            if (member.name.equals(nick)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Adds or updates an occupant: its presence code, role and real jid (empty when the room hides
     * it).
     */
    public final Member setMember(String nick, int code, byte role, String jid) {
        Member member = findMember(nick);
        // A new occupant's alias starts as its nick; an existing one keeps its alias and has only
        // presence, role and jid replaced.
        if (null == member) {
            member = new Member();
            member.name = nick;
            member.alias = nick;
            members.addElement(member);
        }
        member.presence = applyStatus(member.presence, (byte) code, null);
        // Role as XmppStream maps it: 2 moderator, 1 participant, 0 any other.
        member.role = role;
        // Empty and null both become null, so "no real jid" has one form.
        member.jid = StringUtil.isEmpty(jid) ? null : jid;
        return member;
    }

    /**
     * Applies a presence that came for this jid.
     */
    protected void setState(byte show, Presence presence) {
        setStatusWithText(show, presence.getText());
    }

    public boolean isChatroom() {
        return false;
    }

    /** A room is a group chat, not a conversation with one person. */
    public boolean canChat() {
        return !isChatroom();
    }

    /** Whether a message can go to the entry now: a room only while we are in it. */
    public boolean isConnectable() {
        return !isChatroom() || isOnline();
    }

    /** Whether the entry is an item of the server roster. */
    public boolean isRosterItem() {
        return true;
    }

    /** The group the entry is listed under when it has none of its own. */
    public String getGroupTitle() {
        return null;
    }

    /**
     * A room's own messages come back from the room, so only chat messages are kept.
     */
    protected boolean doSend(TextMessage msg) {
        XmppStream connection = ((XmppAccount) account).connection;
        // Nothing is sent, and false is returned, with no stream or in a room we are not in.
        if (null == connection || !isConnectable()) {
            return false;
        }
        if (isChatroom()) {
            connection.sendToRoom(userId, msg.getText());
            // Sent, yet false: the groupchat copy the room sends back is the one listed.
            return false;
        }
        connection.sendTo(userId, msg.getText());
        return true;
    }

    /**
     * Privacy modes 12 (visible list only) and 13 (invisible to all) are the own statuses; otherwise
     * the invisible and ignore lists hide us.
     */
    public boolean isVisibleInList() {
        // The result depends on the account's own status, not the contact's.
        switch (account.presence.getCode()) {
            case 13:
                return false;
            case 12:
                return isInVisibleList();
            default:
                return !isInInvisibleList() && !isInIgnoreList();
        }
    }

    public void fillIcons(IconRef[] icons) {
        // The pending-authorization icon shows only while offline; online it is the status icon.
        icons[0] = isPendingAuth() && !isOnline() ? account.icons.getPendingAuthIcon()
                : account.icons.iconFor(status);
        icons[1] = chatStatus.getIcon();
        // Slot 2 marks a contact we are not subscribed to; slot 3 is left as it is.
        icons[2] = isSubscribed() ? null : Contact.authIcon.get(0);
        fillMenuIcons(icons, 4);
    }

    public void fillStatusIcon(IconRef[] icons) {
        icons[0] = getIcon();
        icons[1] = chatStatus.getIcon();
    }

    public OptionList getAction() {
        // Rebuilt on each call, so the items follow the current online and connection state.
        actionMenu.clear();
        addMenuItems(actionMenu);
        actionMenu.addLocalized("V2", null, 1012);
        actionMenu.addLocalized("l3", null, 1038);
        actionMenu.markSubmenu(1038);
        if (isOnline()) {
            actionMenu.addLocalized("K5", null, 1016);
        }
        if (account.isConnected()) {
            actionMenu.addLocalized("o0", null, 1017);
            actionMenu.markSubmenu(1017);
        }
        actionMenu.owner = this;
        return actionMenu;
    }

    protected void buildMenu(OptionList menu) {
        if (account.isConnected()) {
            if (isPendingAuth()) {
                menu.addText("41", 1018);
            } else if (1 < account.contacts.size()) {
                menu.addText("A3", 1015);
            }
            if (!isSubscribed()) {
                menu.addText("p4", 1004);
            }
        }
        menu.addText("l4", 1009);
        menu.addBack();
        menu.addText("i4", 1007);
    }

    public void handleCommand(int action) {
        // Shared commands go to the superclass first; an unknown action returns before anything is
        // uploaded.
        super.handleCommand(action);
        XmppAccount account = (XmppAccount) this.account;
        PrivacyList privacy = account.privacy;
        switch (action) {
            case 1004:
                account.connection.presence(userId, "subscribe", null);
                break;
            case 1021:
                account.connection.presence(userId, "subscribed", null);
                break;
            case 1022:
                account.connection.presence(userId, "unsubscribed", null);
                break;
            case 11:
                account.connection.askRegistration(userId);
                break;
            case 1034:
                // The allow and deny-presence lists exclude each other: putting a contact in one
                // takes it out of the other.
                PrivacyList.toggleInList(this, privacy.allowList, (byte) 0x10);
                PrivacyList.removeFromList(this, privacy.denyPresenceList, (byte) 0x20);
                break;
            case 1035:
                PrivacyList.toggleInList(this, privacy.denyPresenceList, (byte) 0x20);
                PrivacyList.removeFromList(this, privacy.allowList, (byte) 0x10);
                break;
            case 1036:
                PrivacyList.toggleInList(this, privacy.blockList, (byte) 0x40);
                break;
            default:
                return;
        }
        // Only the privacy commands 1034..1036 are this high, so only they upload, save and
        // redraw.
        if (1034 <= action) {
            privacy.upload(account);
            account.save();
            AppController.refreshView();
        }
    }

    /**
     * The status window: presence and status text.
     */
    public void onHide() {
        AppController.getInstance().setCurrentItem(this);
        Contact.statusScreen.setContact(this);
        Contact.statusScreen.showStatusIcon(account, status);
        Contact.statusScreen.addTextLine(null, status.getText());
        Contact.statusScreen.refreshMenu();
    }

    /**
     * The contact's details; while connected the account asks the server for its vCard.
     */
    public void onShow() {
        ContactInfo event = new ContactInfo(account);
        event.title = getNickname();
        event.userId = userId;
        event.view = new InfoScreen(getNickname());
        if (account.isConnected()) {
            event.dispatch();
        } else {
            event.show();
        }
        event.view.goBack();
    }
}
