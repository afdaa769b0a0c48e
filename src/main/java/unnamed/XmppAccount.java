package unnamed;

import java.util.Vector;

/**
 * An XMPP account: protocol 2, and the hosted protocols 11 to 15 whose logins Account.setProfile
 * completes with their own domains. Its stream is an XmppStream; the contacts are XmppContacts, and
 * ChatRooms for rooms, the private chats with their occupants and transports.
 */
public final class XmppAccount extends Account {

    /** The stream while connecting or connected, else null. */
    public XmppStream connection;

    /** The history viewer of offline rooms. */
    public final HistoryView log = new HistoryView();

    /** The rooms joined (rejoined after a reconnect), by jid. */
    public final Vector joinedRooms = new Vector();

    /** The privacy list of the session. */
    public PrivacyList privacy = new PrivacyList();

    /**
     * createGroup takes the larger of this and one past the highest groupId in groups, so a new id
     * never clashes with ids of groups loaded from the roster.
     */
    private int nextGroupId;

    public XmppAccount(byte protocol) {
        icons = new StatusIcons(null);
    }

    public final AccountXStatus getState() {
        return getXStatus();
    }

    public final String getUserIdLabel() {
        return "JID";
    }

    protected final String normalizeLogin(String login) {
        return XmppStream.normalize(login);
    }

    public final boolean isConnected() {
        // onReset sets connState to 0, and the roster reply sets it to 1; any nonzero state counts
        // as connected.
        return 0 != connState;
    }

    /**
     * Logged in with the roster: with status 12 or 13 the privacy list hides us first; then the
     * presence, the bookmarks and the rooms that were joined before.
     */
    protected final void onConnected() {
        // The privacy list is queued before the presence, so with 12 or 13 the server holds the
        // list before our presence goes out.
        byte code = presence.getCode();
        if (12 == code || 13 == code) {
            privacy.upload(this);
        }
        // Show 5 is not negative, so this sends the account's own status; with no room and no
        // addressee it is the broadcast.
        connection.sendPresence(null, null, 5, null);
        connection.requestBookmarks();
        // Rooms are rejoined by the jids kept in joinedRooms; a jid whose entry is missing or is
        // no ChatRoom is skipped.
        for (int i = 0; i < joinedRooms.size(); i++) {
            Contact room = findContact((String) joinedRooms.elementAt(i));
            if (room instanceof ChatRoom) {
                ((ChatRoom) room).joinRoom();
            }
        }
        markConnecting();
        setConnectProgress(-1);
    }

    /** Starts connecting. */
    protected final void onDisconnect() {
        setConnectProgress(0);
        // A fresh list, so items of the last session do not carry over until the server's list
        // arrives.
        privacy = new PrivacyList();
        // connection is set before the thread starts, so the stream's calls back into the account
        // find it there.
        connection = new XmppStream(this);
        new Thread(connection).start();
    }

    protected final void onReset() {
        XmppStream old = connection;
        // Cleared before the old stream is handled, so onMessage and doSend already see the
        // account offline.
        connection = null;
        connState = 0;
        if (null != old) {
            old.execute();
        }
    }

    /** The status changed: crossing into or out of 12/13 changes the privacy list too. */
    protected final void onStatusChanged(boolean listChanged) {
        if (listChanged) {
            privacy.upload(this);
        }
        connection.sendPresence(null, null, 5, null);
        for (int i = 0; i < joinedRooms.size(); i++) {
            Contact room = findContact((String) joinedRooms.elementAt(i));
            if (room instanceof ChatRoom && room.isOnline()) {
                // Rooms we are not in are skipped; each room we are in gets the status as presence
                // to "room/nick".
                connection.sendPresence((ChatRoom) room, room.getUserId() + '/' + ((ChatRoom) room).getRoomNick(), 5, null);
            }
        }
    }

    /** XMPP has no x-status to publish. */
    protected final void onProfileChanged() {
    }

    protected final void setContactName(Contact contact, String nickname) {
        connection.setItem(contact, nickname, contact.getGroup());
    }

    protected final void renameGroup(ContactGroup group, String name) {
        String old = group.name;
        // setItem reads group.name while it builds each item, so the new name is set only for the
        // writes and the old one is put back; an empty group sends nothing.
        group.name = name;
        for (int i = 0; i < group.contacts.size(); i++) {
            Contact contact = (Contact) group.contacts.elementAt(i);
            connection.setItem(contact, contact.getNickname(), group);
        }
        group.name = old;
    }

    protected final void onContactMoved(Contact contact, ContactGroup group) {
        connection.setItem(contact, contact.getNickname(), group);
    }

    /** Groups exist on the server only through their items. */
    protected final void onGroupAdded(ContactGroup group) {
    }

    protected final void onGroupRemoved(ContactGroup group) {
    }

    /** A contact was added to the list: a roster item; a room: a bookmark. */
    protected final void onContactAdded(Contact contact) {
        if (((XmppContact) contact).isRosterItem()) {
            connection.setItem(contact, contact.getNickname(), contact.getGroup());
        } else if (((XmppContact) contact).isChatroom()) {
            // storeBookmarks writes the whole room list at once, not just this room.
            connection.storeBookmarks();
        }
    }

    protected final void beforeContactRemoved(Contact contact) {
        if (((XmppContact) contact).isRosterItem()) {
            // The roster item is removed while the contact is still in the list.
            connection.removeItem(contact.getUserId());
        }
    }

    protected final void onContactRemoved(Contact contact) {
        if (((XmppContact) contact).isChatroom()) {
            // Runs after the removal, because storeBookmarks writes the rooms still in
            // account.contacts.
            connection.storeBookmarks();
        }
    }

    public final ContactGroup createGroup(String name) {
        int id = nextGroupId;
        for (int i = groups.size() - 1; i >= 0; --i) {
            id = Math.max(id, ((ContactGroup) groups.elementAt(i)).groupId + 1);
        }
        nextGroupId = id + 1;
        return new SimpleGroup(this, name, id);
    }

    /** Rooms, their occupants' chats and transports are ChatRooms. */
    protected final Contact createContact(String id, String name) {
        // Any jid with a resource, such as "room/nick", becomes a ChatRoom, as do room and
        // transport jids.
        if (-1 != id.indexOf('/') || XmppStream.isRoomJid(id) || XmppStream.isTransportJid(id)) {
            return new ChatRoom(this, id, name);
        }
        return new XmppContact(this, id, name);
    }

    /** Puts a room or transport under its group ("Chatrooms", "Transports") when it has none. */
    final void placeEntry(Contact contact) {
        String title = ((XmppContact) contact).getGroupTitle();
        // Only entries with a group title and no group; findGroup reuses the group once made.
        if (null != title && null == contact.getGroup()) {
            ContactGroup group = findGroup(title);
            if (null == group) {
                group = createGroup(title);
                addGroup(group);
            }
            contact.setGroup(group);
        }
    }

    /** The account menu: 15 adds a contact, 3 joins a room; both ask for the jid. */
    public final void handleCommand(int id) {
        if (15 == id || 3 == id) {
            Dialog dialog = new Dialog(this);
            dialog.setJid(15 == id ? "C3" : "G4");
            // The dialog type is the command id, so processTask sees 15 or 3.
            dialog.show((byte) id);
        }
    }

    /**
     * A jid the user entered: 1 a contact of the transport (its id at the transport), 2 an
     * authorization request with its text, 15 a new contact, 3 a room to join.
     */
    protected final void processTask(Dialog dialog) {
        // Offline, the entered jid is dropped.
        if (!isConnected()) {
            return;
        }
        String jid = 1 == dialog.type ? dialog.text.replace('@', '%') + '@' + dialog.jid
                : 2 == dialog.type ? dialog.jid : dialog.text;
        if (StringUtil.isEmpty(jid)) {
            return;
        }
        // Normalized so it matches the roster entries, which are normalized too.
        Contact contact = ensureContact(XmppStream.normalize(jid));
        // A room sends no subscription.
        if (3 == dialog.type) {
            placeEntry(contact);
            attachContact(contact);
            contact.openSession();
            return;
        }
        if (contact.isPendingAuth()) {
            addContact(contact);
        }
        if (2 == dialog.type) {
            // An authorization request first grants theirs, then asks for ours with the text as
            // status.
            connection.presence(contact.getUserId(), "subscribed", null);
        }
        connection.presence(contact.getUserId(), "subscribe", 2 == dialog.type ? dialog.text : null);
    }

    /** The contact's details: its vCard. */
    public final void onMessage(ContactInfo event) {
        if (null == connection) {
            // Without a stream the info shows as it is; otherwise after the vCard reply.
            event.show();
        } else {
            connection.requestInfo(event);
        }
    }
}
