/*
 * Models one XMPP entry that is a multi-user chat room, a private chat with a room member (a jid
 * with a resource), or a transport. The constructor sets the hasResource, isChatroom and
 * isTransport flags, and these flags steer icons, menus, status handling and commands. joinRoom
 * records the room in the account's joinedRooms and sends presence to room/nick with the password.
 * Leaving happens through command 7, destroy, or onMemberLeft for the own nick. The settings form
 * from command 8 is kept in the static activeForm, and commandAction reads it back. Incoming room
 * events arrive through onMemberPresence, renameNick, onNickInUse and onMemberLeft.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ChatRoom extends XmppContact implements CommandListener {

	/**
	 * True for a non-transport jid containing '/', which marks a private chat with a room member.
	 */
	private boolean hasResource;
	/**
	 * Set only for a bare jid that XmppStream.isRoomJid accepts.
	 */
	private boolean isChatroom;
	/**
	 * Computed in the field initializer, which runs after the super constructor has stored the
	 * user id, so the constructor body can already branch on it.
	 */
	private boolean isTransport = XmppStream.isTransportJid(getUserId());
	private boolean autoJoin;
	private String password;
	private String nickname;
	/**
	 * The nick set while offline or confirmed by renameNick; onNickInUse falls back to it after a
	 * conflict.
	 */
	private String pendingNickname;
	/**
	 * Static, so it is shared by all rooms and only one settings form is tracked at a time;
	 * notifyForm and commandAction both work on it.
	 */
	private static ListScreen activeForm = null;

	
	public final void setAutoJoin(boolean autoJoin) {
		this.autoJoin = autoJoin;
	}

	public final boolean isAutoJoin() {
		return autoJoin;
	}

	/**
	 * Set the role of a room member (muc#admin).
	 * 
	 * @param nick
	 *            nickname of the room member.
	 * @param role
	 *            new role: none, visitor or participant.
	 */
	public final void setRole(String nick, String role) {
		((XmppAccount) getAccount()).connection.setRole(getUserId(), nick, role);
	}

	/**
	 * Set the affiliation of the real jid of a room member (muc#admin).
	 * 
	 * @param nick
	 *            nickname of the room member.
	 * @param affiliation
	 *            new affiliation, e.g. outcast.
	 */
	public final void setAffiliation(String nick, String affiliation) {

		String to;
		// Affiliation is set on the member's real jid, not the nick, so nothing is sent when the
		// member or its real jid is unknown.
		Member member = findMember(nick);
		if (null == member || null == member.jid) {
			return;
		}
		to = member.jid;

		((XmppAccount) getAccount()).connection.setAffiliation(
				getUserId(), to, affiliation);
	}

	public final void handleEvent(String evtype, String data) {
	}


	/**
	 * Set the room password used for authentication attempts.
	 * 
	 * @param password
	 *            room password.
	 */
	public final void setPassword(String password) {
		this.password = password;
	}

	public final String getPassword() {
		return password;
	}

	/**
	 * Initialize room - either contact, member of multi user chat, or dialog
	 * with an agent.
	 */
	public ChatRoom(XmppAccount parent, String userId, String alias) {
		super(parent, userId, alias);

		if (isTransport) {
			hasResource = false;
		} else {
			// For example, "room@conf/alice" gets hasResource true, the display name "alice@room",
			// and its presence copied from the parent room's member by updateStatus.
			hasResource = 0 <= userId.indexOf('/');
			if (hasResource) {
				String nick = XmppStream.resourceOf(userId, "");
				setNickname(nick + '@' + XmppStream.nodeOf(userId));
				updateStatus();

			} else { // room

				isChatroom = XmppStream.isRoomJid(userId);
				if (isChatroom) {
					// A new room starts with the default nick, which is the account title or the
					// login's node.
					setRoomNick(defaultNick());
					// When no separate alias was given, the room is listed under the node of its
					// jid.
					if (userId.equals(alias)) {
						setNickname(XmppStream.nodeOf(userId));
					}
				}
			}
		}
	}
	
	
	public final void fillIcons(IconRef[] icons) {

		// Slot 0 holds the status icon, slot 2 holds the auth icon only when not subscribed, and
		// menu icons fill from slot 4 onward.
		icons[0] = ((XmppAccount) getAccount()).icons
				.iconFor(status);
		icons[2] = isSubscribed() ? null : Contact.authIcon.get(0);
		fillMenuIcons(icons, 4);
	}

	public final void fillStatusIcon(IconRef[] icons) {
		super.fillStatusIcon(icons);
		if (isChatroom) {
			// Rooms clear the slot 1 icon that the superclass set.
			icons[1] = null;
		}
	}

	public final String getTitle() {
		String text;
		// The status text is used when it is non-empty; otherwise the generic name of the status
		// is used.
		if (!StringUtil.isEmpty((text = status.getText()))) {
			return text;
		} else {
			return StatusIcons.statusNameFor(status);
		}
	}

	private final String defaultNick() {
		// Falls back to the node part of the account's login jid when the account title is empty.
		String nick = getAccount().info.title;
		if (StringUtil.isEmpty(nick)) {
			nick = XmppStream.nodeOf(account.login);
		}
		return nick;
	}

	/**
	 * An empty nickname falls back to the default nickname. While offline the value is also kept as
	 * the pending nickname, which onNickInUse restores after a conflict.
	 */
	public final void setRoomNick(String nickname) {
		this.nickname = nickname;
		if (StringUtil.isEmpty(this.nickname)) {
			this.nickname = defaultNick();
		}
		// Only offline changes become pending at once; while online, the new nick is confirmed
		// later through renameNick.
		if (!isOnline()) {
			pendingNickname = this.nickname;
		}
	}

	public final String getRoomNick() {
		return isChatroom ? nickname : super.getNickname();
	}

	public final boolean isChatroom() {
		return isChatroom;
	}

	public final boolean isConnectable() {
		// Private member chats count as connectable even when the superclass would say no.
		return hasResource || super.isConnectable();
	}

	public final void onDisconnect() {
	}
	
	
	/**
	 * Opens the room: shows its log or the join dialog, or for a room member
	 * opens the contact of the member's real jid when it is known.
	 */
	public final void openChat() {
		if (isChatroom) {
			// An offline room on a connected account shows its history log. An online room, or any
			// room while the account is disconnected, goes to command 1037, the members form.
			if (!isOnline() && account.isConnected()) {
				HistoryView log = ((XmppAccount) account).log;
				log.select(getUserId());
				log.show();
			} else {
				handleCommand(1037);
			}
		} else if (hasResource) {

			// Finds the parent room through the bare jid and asks it for the member's real jid.
			// When that jid is known, the real contact opens instead of the nick-based chat.
			String key = XmppStream.bareJidOf(getUserId());
			String nick = XmppStream.resourceOf(getUserId(), "");
			ChatRoom parent = (ChatRoom) getAccount().findContact(key);
			String jid;
			jid = (null == parent) ? null
					: parent.getMemberJid(nick);
			if (null != jid) {
				Contact contact = getAccount().ensureContact(jid);
				contact.openChat();
			} else {
				super.openChat();
			}
		} else {
			super.openChat();
		}
	}

	final String getMemberJid(String nick) {
		Member member = findMember(nick);
		return (null == member) ? null : member.jid;
	}

	/**
	 * Close MUC connection.
	 * 
	 */
	public final void destroy() {
		// Sends presence -1 to room/nick only while the room is online, before the superclass
		// teardown runs.
		if (isOnline() && isChatroom) {
			((XmppAccount) getAccount()).connection.sendPresence(this, getUserId() + "/" + getRoomNick(),
					-1, null);
		}
		super.destroy();
	}
	
	public final String getGroupTitle() {
		return isChatroom ? Resources.getString("Chatrooms")
				: (isTransport ? Resources.getString("Transports")
						: null);
	}

	/**
	 * Set chat status line.
	 */
	public final void setStatus(String text) {

		// Offline rooms and non-room entries ignore the status line.
		if (isChatroom && isOnline()) {
			status = applyStatus(getStatus(), (byte) 1, text);
		}
	}

	public final OptionList getAction() {
		if (!account.isConnected()) {
			return null;
		}

		// The shared actionMenu is rebuilt on every call, and null comes back while the account is
		// disconnected. The ids match handleCommand: an online room offers 7 (leave), 1037
		// (members) and 1016, an offline room offers 6 (join), and both offer 8 (settings).
		actionMenu.clear();
		if (isTransport) {
			if (isOnline()) {
				actionMenu.addLocalized("52", null, 1);
				actionMenu.setSelected(1);
			} else {
				actionMenu.addLocalized("H1", null, 0);
				actionMenu.addLocalized("h4", null, 3);
				actionMenu.addLocalized("C5", null, 4);
				actionMenu.setSelected(0);
			}
		}

		if (isChatroom) {
			if (isOnline()) {
				actionMenu.addLocalized("52", null, 7);
				actionMenu.addLocalized("e3", null, 1037);
				actionMenu.addLocalized("N1", null, 1016);
				actionMenu.setSelected(7);
			} else {
				actionMenu.addLocalized("H1", null, 6);
				actionMenu.setSelected(6);
			}
			actionMenu.addLocalized("S3", null, 8);
		}
		// Taken together, the conditions reach addMenuItems only for member chats that are not
		// rooms.
		if ((isOnline() && isChatroom && isAvailable()) || hasResource) {
			if (!isChatroom) {
				addMenuItems(actionMenu);
			}
		}

		if (hasResource || isTransport) {
			actionMenu.addLocalized("V2", null, 1012);
		}
		if (hasResource) {
			buildMenu(actionMenu);
		} else {
			// Entries without a resource get submenu 1038 instead of the buildMenu items.
			actionMenu.addLocalized("l3", null, 1038);
			actionMenu.markSubmenu(1038);
		}

		if (isOnline() && hasResource) {
			actionMenu.addLocalized("K5", null, 1016);
		}
		actionMenu.owner = this;

		return actionMenu;
	}
	
	protected final void buildMenu(OptionList cmds) {
		if (account.isConnected()) {
			if (isChatroom && isPendingAuth()) {
				cmds.addLocalized("41", null, 9);
			}
			if (isTransport) {
				// The 1015 entry needs more than one account contact and no pending authorization.
				if (1 < ((XmppAccount) account).contacts
						.size() && !isPendingAuth()) {
					cmds.addText("A3", 1015);
				}
				if (!isSubscribed()) {
					cmds.addText("p4", 1004);
				}
				cmds.addLocalized("41", null, 5);
				cmds.addText("j4", 11);
			}
		}
		// The 1009 and 1007 entries appear only for entries in the account's contact list, and the
		// back item appears only for entries without a resource.
		if (account.containsContact(this)) {
			if (!hasResource) {
				cmds.addText("l4", 1009);
				cmds.addBack();
			}
			cmds.addText("i4", 1007);
		}
	}

	protected final void setState(byte show, Presence presence) {
		// Member chats take the presence as given, transports go through the superclass, and rooms
		// ignore it here because joinRoom and onMemberPresence drive their status.
		if (hasResource) {
			status = presence;
		} else if (isTransport) {
			super.setState(show, presence);
		}
	}

	public final String getAlias(String nick) {
		Member m = findMember(nick);
		return (null == m) ? nick : m.alias;
	}

	/**
	 * Opens the private chat with a room member, creating it when missing.
	 * 
	 * @param nick
	 *            nickname of the room member.
	 */
	protected final void openChild(String nick) {

		String jid = this.getUserId();
		String marker = "/";
		// The child key is the normalized "room/nick". The chat is created and attached when
		// missing, and then its session opens.
		String key = XmppStream.normalize(jid + marker + nick);
		ChatRoom chat = (ChatRoom) account.findContact(key);
		if (null == chat) {
			chat = (ChatRoom) account.ensureContact(key);
			account.attachContact(chat);
		}
		chat.openSession();
	}

	/**
	 * Online room: own member has a role; other online entries and offline
	 * non-private entries count as available.
	 */
	final boolean isAvailable() {
		if (isOnline()) {
			if (isChatroom) {
				// The room is available only if its own member exists under the room nick with a
				// nonzero role.
				Member self = findMember(getRoomNick());
				return null != self && self.role != 0;
			} else {
				return true;
			}
		} else if (!hasResource) {
			return true;
		}
		return false;
	}

	public final void openSession() {
		// An offline room with no session runs the join command 6 instead of opening a session.
		if (isOnline() || hasResource || hasActiveSession()) {
			super.openSession();
		} else if (isChatroom && account.isConnected()) {
			handleCommand(6);
		}
	}

	public final boolean isManaged() {
		return hasResource || isTransport;
	}

	public final boolean isRosterItem() {
		return false;
	}

	/**
	 * Callback on command selected.
	 * 
	 * @param cmd
	 *            symbolic command identifier.
	 */
	public final void handleCommand(int cmd) {
		// The superclass handles every id first, and the cases below add room and transport
		// behaviour.
		super.handleCommand(cmd);
		XmppAccount account = (XmppAccount) getAccount();
		switch (cmd) {
		case 0:
			account.connection.sendPresence(this, getUserId(),
					5, null);
			AppController.refreshView();
			break;
		case 1:
			account.connection.sendPresence(this, getUserId(),
					-1, null);
			AppController.refreshView();
			break;
		case 3:
			account.connection.cancelRegistration(getUserId());
			break;
		case 4:
			account.connection.cancelSubscriptions(getUserId());
			account.connection.removeItem(getUserId());
			AppController.refreshView();
			break;
		case 5: {
			Dialog dialog = new Dialog(getAccount());
			dialog.setJid(getUserId());
			dialog.show((byte) 1);
		}
			break;
		case 6:
			// Joins the room, then updates the session so that it shows up.
			joinRoom();

			ensureSession().update();
			break;
		case 7: {
			String jid = getUserId() + "/" + getRoomNick();
			account.connection.sendPresence(this, jid, -1, null);
			// Status 0 matches neither the ban nor the kick code, so leaving by hand marks the own
			// member as gone without a notice. Child chats with no unread messages are then
			// closed.
			onMemberLeft(getRoomNick(), 0, null);
			closeChildren();
			AppController.refreshView();
		}
			break;

		/* Nickname and password form. */
		case 8:
			ChatRoom self = this;
			ListScreen form = new ListScreen("S3", "O3",
					"r1", self);
			// Assigned before the fields are added, so commandAction on this room later reads the
			// same form.
			activeForm = form;
			form.addTextField(0, "I3", self.nickname,
					32, 0);
			form.addTextField(1, "14", self.password, 32,
					0);
            
			// The autojoin checkbox (field 2) exists only when no authorization is pending.
			// commandAction reads it under the same condition.
			if (!isPendingAuth()) {
				form.addCheckbox(2, "l1", self.autoJoin);
			}
			form.goBack();

			// Channel jids skip the room info request.
			if (!XmppStream.isChannel(getUserId())) {
				((XmppAccount) getAccount()).connection
						.requestRoomInfo(getUserId());
			}
			break;

		case 1037: {
			new MembersForm(this).goBack();
		}
			break;

		case 9:
			this.account.addContact(this);
			AppController.refreshView();
			break;
		}
	}

	static void notifyForm(String text) {
		if (activeForm != null) {
			activeForm.setInfo("72", text);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// Close discards the form. OK applies the nick, password and autojoin values to the room.
		if (activeForm.closeCommand == c) {
			activeForm.dismissResult();
			activeForm = null;

		} else if (activeForm.okCommand == c) {
			if (isChatroom) {
				// The old nick is kept so that the room is rejoined with the new nick only if it
				// is online and the nick changed.
				String oldNick = nickname;
				setRoomNick(activeForm.getText(0));
				// The checkbox is read only under the condition that created it; with
				// authorization pending, autoJoin becomes false.
				autoJoin = !isPendingAuth()
						&& activeForm.isChecked(2);

				password = activeForm.getText(1);
				// Bookmarks are stored only when no authorization is pending.
				if (!isPendingAuth()) {
					((XmppAccount) getAccount()).connection.storeBookmarks();
				}

				if (isOnline() && !oldNick.equals(nickname)) {
					joinRoom();
				}
			}
			
			AppController.refreshView();
			activeForm = null;
		}
	}

	/**
	 * Removes this room's child chats that have no unread messages.
	 */
	private final void closeChildren() {
		Vector v = account.contacts;
		String parent = getUserId();
		int criterion = 0;
    	String prefix = parent + '/';

		// Walks from the end, so if unlinkContact removes entries from this vector, the indexes
		// still to be visited stay valid.
		for (int i = v.size() - 1; i >= criterion; --i) {
			XmppContact child = (XmppContact) v.elementAt(i);

			if (child.getUserId().startsWith(
					prefix) && 0 == child.getUnreadCount()) {

				account.unlinkContact(child);
			}
		}
	}

	public final void updateStatus() {
		if (!hasResource) {
			return;
		}
		String jid = getUserId();
		// For example, "room@conf/alice" gives the parent key "room@conf" and the nick "alice".
		String nick = XmppStream.resourceOf(jid, "");

		XmppContact parent = (ChatRoom)account.findContact(XmppStream.bareJidOf(jid));
		Member me = (null == parent) ? null
				: parent.findMember(nick);
		// If the member is unknown, the chat refreshes and clears its extended status.
		if (null == me) {
			// no such member.
			refresh();
			chatStatus = XStatus.EMPTY;
			return;
		}

		// Slot 0 of members holds the parent's Member object itself, so later presence changes on
		// the parent are seen here.
		if (members.isEmpty()) {
			members.addElement(me);
		}
		members.setElementAt(me, 0);
		status = me.presence;
		chatStatus = me.xStatus;
	}

	final void onMemberPresence(String nick) {
		if (hasActiveSession()) {
			// Whether the session is writable follows isAvailable after every member presence.
			getOrCreateSession().setWritable(isAvailable());
		}

		Member member = findMember(nick);
		if (isCurrent() && null != member) {
			showMessage(nick + ": " + StatusIcons.statusNameFor(member.presence));
		}

		// A presence for the own nick reapplies the room's own status with code 1 and its current
		// text.
		if (this.nickname.equals(nick)) {
			Presence me = getStatus();
			this.status = applyStatus(me, (byte) 1, me.getText());
		}
	}

	/**
	 * Handle change of own nickname.
	 * 
	 */
	final void renameNick(String oldNick, String nick) {
		ChatRoom room = this;
		// The loop updates the room's own nick when it matches, then looks up the child chat
		// "room/oldNick". A child has a resource and is not a chatroom, so the loop exits with it.
		// For example, old "a" and new "b" turn "r@c/a" into "r@c/b" with the display name "b@r".
		while (room.isChatroom) {
			if (room.nickname.equals(oldNick)) {
				room.setRoomNick(nick);
				room.pendingNickname = nick;
			}
			String key = XmppStream.normalize(room.getUserId()
					+ "/" + oldNick);
			room = (ChatRoom) room.account
					.findContact(key);
			if (null == room) {
				return;
			}
		}
		if (room.hasResource) {
			room.userId = XmppStream.bareJidOf(room.userId) + "/"
					+ nick;
			room.setNickname(nick + "@"
					+ XmppStream.nodeOf(room.getUserId()));
			room.refresh();
		}
	}

	final void onNickInUse(int condition, String description) {
		// Only condition 409 is handled. The chat refreshes unless the status code is 1, a
		// non-empty description is posted as a notice, and the nick falls back to pendingNickname.
		boolean conflict = 409 == condition;
		if (conflict) {
			if (1 != status.getCode()) {
				refresh();
			}
			if (!StringUtil.isEmpty(description)) {
				getAccount().receiveMessage(new AccountNotice(getAccount(), 8,
						getUserId(), description));
			}
			if (pendingNickname != nickname) {
				nickname = pendingNickname;
			}
		}
	}

	final void onMemberLeft(String nick, int status, String reason) {

		if (getRoomNick().equals(nick)) {
			String msg = null;
			if (301 == status) {
				msg = "I was baned";
			} else if (307 == status) {
				msg = "I was kicked";
			}
			if (null != msg) {
				if (!StringUtil.isEmpty(reason)) {
					msg = msg + " (" + reason + ")";
				}
				msg = msg + '.';
				getAccount().receiveMessage(new AccountNotice(getAccount(), 8,
        				getUserId(), msg));
			}
			leaveRoom();
		}
		if (hasActiveSession()) {
			getOrCreateSession().setWritable(isAvailable());
		}
		if (isCurrent()) {
			showMessage(nick + ": "
					+ StatusIcons.statusName((byte) 0));
		}
	}

	/**
	 * Join group chat room.
	 * 
	 */
	public final void joinRoom() {
		XmppAccount account = (XmppAccount) getAccount();
		String jid = getUserId();

		Vector joinedRooms = account.joinedRooms;
		String key = jid;

		// Each room jid is kept in joinedRooms at most once.
		if (!joinedRooms.contains(key)) {
			joinedRooms.addElement(key);
		}

		String nick = nickname;
		// Registers the own nick as a member before presence is sent, then applies status code 2
		// to the room.
		setMember(nick, 0, (byte) 1, "");
		Presence show = getStatus();
		status = applyStatus(show, (byte) 2, show.getText());
		XmppStream stream = account.connection;
		jid = jid + "/" + nick;
		stream.sendPresence(this, jid, 5, password);

		// For channel jids with a password, NickServ identification is sent in two forms. The
		// network part comes after the first '%': "chan%net" gives "net/NickServ", and with no '%'
		// the whole jid is used.
		if (XmppStream.isChannel(getUserId())
				&& !StringUtil.isEmpty(password)) {
			String conference = getUserId();
			int end = conference.indexOf('%');
			String nickServ = conference.substring(end + 1) + "/"
					+ "NickServ";
			stream.sendTo(nickServ, "/quote NickServ IDENTIFY "
					+ password);
			stream.sendTo(nickServ, "IDENTIFY " + password);
		}
	}

	private void leaveRoom() {
		XmppAccount account = (XmppAccount) getAccount();

		Vector joinedRooms = account.joinedRooms;
		String key = getUserId();

		joinedRooms.removeElement(key);

		// Resets the presence of every member to the default, refreshes each child chat with the
		// room prefix, and then refreshes the room itself.
		for (int i = 0; i < this.members.size(); i++) {
			((Member) this.members.elementAt(i)).presence = Presence.DEFAULT;
		}
		String prefix = getUserId() + '/';
		Vector contacts = getAccount().contacts;
		int i = contacts.size() - 1;

		while (i >= 0) {
			XmppContact contact = (XmppContact) contacts.elementAt(i);
			if (contact.getUserId().startsWith(prefix)) {
				contact.refresh();
			}
			--i;
		}
		this.refresh();
	}
}
