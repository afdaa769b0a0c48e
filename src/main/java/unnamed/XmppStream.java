/*
 * Runs one XMPP client session for an XmppAccount, turning account actions into stanzas and
 * incoming stanzas into changes of the account's contacts, groups and rooms. connect performs the
 * login in order: stream start, SASL, stream restart, then binding and the first requests, using
 * write directly. After that each onDataAvailable call reads one stanza and routes it by name to
 * iq, presence or message. Most stanzas the account asks for go through enqueue, and their replies
 * are matched by iq id: fixed ids for the login requests, and ids from nextId, whose shared
 * counter lastId gives each request its own id. Pending vCard requests wait in events until their
 * reply arrives.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The XMPP stream of an XmppAccount: SASL PLAIN login, resource binding, the roster, presence,
 * messages, group chats (XEP-0045), privacy lists (XEP-0016), room bookmarks (XEP-0048) and
 * transports (XEP-0100). The thread of StreamConnectionThread reads the stanzas and writes the
 * queued ones. Its static half holds the jid helpers.
 */
public final class XmppStream extends StreamConnectionThread {

    /**
     * Namespace that marks the x element carrying an occupant's role, real jid and status codes in
     * room presence.
     */
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";

    /** The privacy list of the account. */
    private static final String LIST = "main";

    /** XMPP show by status code (codes 0..14 as StatusIcons lists them); null sends none. */
    private static final String[] SHOWS = {null, null, "away", "chat", null, null, null, null, null, "xa", "dnd",
            "dnd", null, null, null};

    /**
     * The account whose lists, status info and privacy list this stream reads and updates.
     */
    private final XmppAccount account;

    /** Contact-info requests waiting for their vCard, by iq id. */
    private final Vector events = new Vector();

    /**
     * Counter behind nextId: starting from 0, nextId("set") gives set1 and a following
     * nextId("vc") gives vc2. iq routes replies by prefix, so the prefixes must not collide with
     * each other or with the fixed ids.
     */
    private int lastId;

    public XmppStream(XmppAccount account) {
        super(account);
        this.account = account;
    }

    /* ---- jid helpers ---- */

    /** A jid without a node, such as "icq.example.org", is a transport. */
    public static boolean isTransportJid(String jid) {
        // "icq.example.org/x" has bare "icq.example.org" with no '@', so it is a transport;
        // "user@host" is not.
        return -1 == bareJidOf(jid).indexOf('@');
    }

    /** A room of a group chat service, or an IRC channel. */
    public static boolean isRoomJid(String jid) {
        String domain = domainOf(jid);
        return !isTransportJid(jid) && (domain.startsWith("conference.") || domain.startsWith("muc.") || isChannel(jid));
    }

    /** An IRC channel behind a gateway: "#channel%irc.server@gateway". */
    public static boolean isChannel(String jid) {
        // "#chan%irc.net@gw" starts with '#' and has '%' after the first character, so it counts
        // as a channel.
        return jid.startsWith("#") && 0 < jid.indexOf('%');
    }

    /** The bare jid: the part before '/'. */
    public static String bareJidOf(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    /** The resource (a room occupant's nickname), or def when there is none. */
    public static String resourceOf(String jid, String def) {
        // The split is at the first '/', so in "r@c/a/b" the resource is "a/b".
        int slash = jid.indexOf('/');
        return slash < 0 ? def : jid.substring(slash + 1);
    }

    /** The node: the part of the bare jid before '@' (the whole bare jid without one). */
    public static String nodeOf(String jid) {
        String bare = bareJidOf(jid);
        int at = bare.indexOf('@');
        // "user@host/res" gives "user", and "host" gives "host".
        return at < 0 ? bare : bare.substring(0, at);
    }

    private static String domainOf(String jid) {
        String bare = bareJidOf(jid);
        // Without '@', indexOf gives -1, so the substring starts at 0 and the whole bare jid is
        // returned; "a@b/c" gives "b".
        return bare.substring(bare.indexOf('@') + 1);
    }

    /** The bare jid in lower case; the resource keeps its case. */
    public static String normalize(String jid) {
        String resource = resourceOf(jid, null);
        String bare = StringUtil.lowerCase(bareJidOf(jid).trim());
        // "User@Host/Res" becomes "user@host/Res"; only the bare part is trimmed.
        return null == resource ? bare : bare + '/' + resource;
    }

    /* ---- the stream ---- */

    /**
     * Finds the server (SRV record of the domain through the DNS server of the JVM property
     * dns.server, else the domain at 5222), logs in and asks for the privacy list and the roster.
     */
    protected final void connect() {
        register();
        String login = account.login;
        String domain = domainOf(login);
        account.setConnectProgress(10);
        String address = null;
        String dns = System.getProperty("dns.server");
        if (!StringUtil.isEmpty(dns)) {
            // The SRV name is passed as its dot-separated labels; a null result falls back to the
            // domain at port 5222.
            address = new DnsResolver(dns).resolve(ByteCodec.split("_xmpp-client._tcp." + domain, '.'));
        }
        open("socket://" + (null == address ? domain + ":5222" : address));
        account.setConnectProgress(30);

        // Features must arrive before authenticating.
        startStream(domain);
        // SASL PLAIN payload: an empty authorization id, NUL, the login's node as the user name,
        // NUL, the password, all base64-encoded.
        write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + ByteCodec.encodeBase64(StringUtil.toBytes("\0" + nodeOf(login) + "\0" + account.getPassword()))
                + "</auth>");
        // The element after auth is the server's verdict, and anything but success, such as
        // failure, aborts the connection.
        if (!"success".equals(read().name)) {
            // a wrong password: the account stays offline
            throw new AppException(111, 0, (byte) 0);
        }
        account.setConnectProgress(60);

        // After SASL success the stream has to be restarted, and its new features awaited, before
        // binding.
        startStream(domain);
        // All four requests go out in one write. The privacy and roster replies are handled by iq
        // through their fixed ids; the bind and session replies match none of its branches and are
        // ignored.
        write("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>"
                + ByteCodec.escape(resourceOf(login, "mobile")) + "</resource></bind></iq>"
                + "<iq type='set' id='session'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>"
                + "<iq type='get' id='privacy'><query xmlns='jabber:iq:privacy'><list name='" + LIST
                + "'/></query></iq><iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq>");
        account.setConnectProgress(80);
    }

    private void startStream(String domain) {
        write("<?xml version='1.0'?><stream:stream to='" + ByteCodec.escape(domain)
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        // Discards everything up to the features, including the server's stream opening, which
        // XmlNode.read returns alone.
        while (!"stream:features".equals(read().name)) {
        }
    }

    private XmlNode read() {
        XmlNode node;
        try {
            // Any read failure, including end of stream, becomes AppException 120, as does a null
            // node.
            node = XmlNode.read(conn);
        } catch (IOException e) {
            throw new AppException(120, 1, (byte) 0);
        }
        // Received bytes are reported after every element.
        TrafficMonitor.getInstance().addReceived(conn.takeReceived());
        // A null node is a closing tag at top level, such as the server's end of the stream.
        if (null == node) {
            throw new AppException(120, 1, (byte) 0);
        }
        if ("stream:error".equals(node.name)) {
            // the server ended the session, e.g. another login with this resource
            throw new AppException(127, 0, (byte) 0);
        }
        return node;
    }

    /**
     * Sends through send directly; connect, the keep-alive and disconnect use it, while stanzas
     * built for the account go through enqueue.
     */
    private void write(String xml) {
        send(StringUtil.toBytes(xml));
    }

    protected final void onDataAvailable() {
        // Each call consumes exactly one top-level element. Presence and messages without a from
        // attribute are dropped, and other element names are ignored.
        XmlNode node = read();
        String from = node.attribute("from");
        String type = node.attribute("type");
        if ("iq".equals(node.name)) {
            iq(node, type);
        } else if ("presence".equals(node.name) && null != from) {
            presence(node, from, type);
        } else if ("message".equals(node.name) && null != from) {
            message(node, from, type);
        }
    }

    /** Whitespace keeps the connection alive. */
    protected final void onIdle() {
        // A single space is legal whitespace between stanzas, so the server ignores it.
        write(" ");
    }

    protected final void handleCommand(String cmd) {
        write(cmd);
    }

    protected final void disconnect() {
        try {
            // Goes offline, then closes the stream; a write failure is swallowed so that
            // disconnecting still completes.
            write("<presence type='unavailable'/></stream:stream>");
        } catch (AppException ignored) {
        }
    }

    /* ---- what the account sends ---- */

    private static String attr(String name, String value) {
        // A null value drops the attribute entirely; attr("to", "a@b") gives " to='a@b'", value
        // escaped.
        return null == value ? "" : " " + name + "='" + ByteCodec.escape(value) + "'";
    }

    private static String element(String name, String text) {
        // Null or empty text leaves the element out, so an optional status or password vanishes.
        return StringUtil.isEmpty(text) ? "" : "<" + name + ">" + ByteCodec.escape(text) + "</" + name + ">";
    }

    private String nextId(String prefix) {
        return prefix + ++lastId;
    }

    /**
     * Presence: show -1 is unavailable, any other value the account's status. Presence for a room
     * carries the MUC element with the room password. With no room and no addressee it is the
     * account's own broadcast.
     */
    public final void sendPresence(ChatRoom room, String to, int show, String password) {
        // Without a to attribute the presence is a broadcast to the roster.
        StringBuffer xml = new StringBuffer("<presence").append(attr("to", to));
        if (show < 0) {
            xml.append(" type='unavailable'/>");
        } else {
            byte code = account.info.statusCode;
            // The show comes from SHOWS by status code: code 2 gives <show>away</show>, and a code
            // whose entry is null sends plain available. A status text is added only when it is
            // not empty.
            xml.append('>').append(element("show", SHOWS[code])).append(element("status", account.info.statusText));
            // Only a real room gets the MUC join element; an occupant's private chat is also a
            // ChatRoom but fails isChatroom.
            if (null != room && room.isChatroom()) {
                xml.append("<x xmlns='http://jabber.org/protocol/muc'>").append(element("password", password))
                        .append("</x>");
            }
            xml.append("</presence>");
        }
        enqueue(xml.toString());
    }

    /** Subscription presence: subscribe, subscribed, unsubscribe or unsubscribed. */
    final void presence(String to, String type, String status) {
        // The status element appears only for non-empty text, such as the message of an
        // authorization request.
        enqueue("<presence" + attr("to", to) + attr("type", type) + ">" + element("status", status) + "</presence>");
    }

    private void admin(String room, String item) {
        // Shared muc#admin envelope with its own admin id; the reply matches no branch of iq.
        enqueue("<iq type='set'" + attr("to", room) + attr("id", nextId("admin"))
                + "><query xmlns='http://jabber.org/protocol/muc#admin'>" + item + "</query></iq>");
    }

    /** Sets the role of an occupant (muc#admin): none kicks, visitor revokes voice, participant gives it. */
    public final void setRole(String room, String nick, String role) {
        // setRole(room, "bob", "none") kicks bob.
        admin(room, "<item" + attr("nick", nick) + attr("role", role) + "/>");
    }

    /** Sets the affiliation of a real jid in the room (muc#admin): outcast bans. */
    public final void setAffiliation(String room, String jid, String affiliation) {
        admin(room, "<item" + attr("jid", jid) + attr("affiliation", affiliation) + "/>");
    }

    /** Unregisters from a transport. */
    public final void cancelRegistration(String jid) {
        enqueue("<iq type='set'" + attr("to", jid) + attr("id", nextId("unreg"))
                + "><query xmlns='jabber:iq:register'><remove/></query></iq>");
    }

    /** Asks a transport for its registration: the reply comes as a notice. */
    final void askRegistration(String jid) {
        enqueue("<iq type='get'" + attr("to", jid) + attr("id", nextId("reg"))
                + "><query xmlns='jabber:iq:register'/></iq>");
    }

    /** Cancels the presence subscriptions both ways. */
    public final void cancelSubscriptions(String jid) {
        // unsubscribe stops our subscription to them; unsubscribed cancels theirs to us.
        presence(jid, "unsubscribe", null);
        presence(jid, "unsubscribed", null);
    }

    /** Removes the roster item. */
    public final void removeItem(String jid) {
        // subscription='remove' deletes the item; the server then pushes the removal, which
        // rosterPush handles.
        enqueue("<iq type='set'" + attr("id", nextId("set")) + "><query xmlns='jabber:iq:roster'><item"
                + attr("jid", jid) + " subscription='remove'/></query></iq>");
    }

    /** Adds or changes a roster item: its name and group. */
    final void setItem(Contact contact, String name, ContactGroup group) {
        // A null group sends no group element, and a null name sends no name attribute.
        enqueue("<iq type='set'" + attr("id", nextId("set")) + "><query xmlns='jabber:iq:roster'><item"
                + attr("jid", contact.getUserId()) + attr("name", name) + ">"
                + element("group", null == group ? null : group.name) + "</item></query></iq>");
    }

    /** Asks a room for its description (disco#info); the reply goes to the open room form. */
    public final void requestRoomInfo(String jid) {
        // The reply comes back with an infoN id, and iq passes the identity name to
        // ChatRoom.notifyForm.
        enqueue("<iq type='get'" + attr("to", jid) + attr("id", nextId("info"))
                + "><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
    }

    /** Asks for a vCard; the reply fills the event in and shows it. */
    final void requestInfo(ContactInfo event) {
        String id = nextId("vc");
        // The id is paired with the event so that vcard can find it when the result or the error
        // arrives.
        events.addElement(new Object[] {id, event});
        enqueue("<iq type='get'" + attr("to", event.userId) + attr("id", id) + "><vCard xmlns='vcard-temp'/></iq>");
    }

    /** Stores the rooms of the list (not pending) as bookmarks, with nickname, password and autojoin. */
    public final void storeBookmarks() {
        // The storage is replaced as a whole, so every room on the list is written each time.
        StringBuffer xml = new StringBuffer("<iq type='set' id='").append(nextId("set"))
                .append("'><query xmlns='jabber:iq:private'><storage xmlns='storage:bookmarks'>");
        Vector contacts = account.contacts;
        for (int i = 0; i < contacts.size(); i++) {
            Object o = contacts.elementAt(i);
            // Rooms still pending authorization are left out of the bookmarks.
            if (o instanceof ChatRoom && ((ChatRoom) o).isChatroom() && !((ChatRoom) o).isPendingAuth()) {
                ChatRoom room = (ChatRoom) o;
                xml.append("<conference").append(attr("jid", room.getUserId())).append(attr("name", room.getNickname()))
                        .append(attr("autojoin", room.isAutoJoin() ? "true" : "false")).append('>')
                        .append(element("nick", room.getRoomNick())).append(element("password", room.getPassword()))
                        .append("</conference>");
            }
        }
        enqueue(xml.append("</storage></query></iq>").toString());
    }

    final void requestBookmarks() {
        enqueue("<iq type='get' id='bookmarks'><query xmlns='jabber:iq:private'><storage xmlns='storage:bookmarks'/></query></iq>");
    }

    public final void sendTo(String jid, String text) {
        enqueue("<message type='chat'" + attr("to", jid) + ">" + element("body", text) + "</message>");
    }

    final void sendToRoom(String room, String text) {
        enqueue("<message type='groupchat'" + attr("to", room) + ">" + element("body", text) + "</message>");
    }

    /**
     * Uploads the privacy list items (PrivacyList.upload) as the active and default list; with
     * no items the list is dropped.
     */
    public final void sendPrivacyList(String items) {
        String use = "<iq type='set' id='" + nextId("set") + "'><query xmlns='jabber:iq:privacy'><active"
                + (0 == items.length() ? "/>" : attr("name", LIST) + "/>") + "</query></iq>";
        String list = "<iq type='set' id='" + nextId("set") + "'><query xmlns='jabber:iq:privacy'><list"
                + attr("name", LIST) + (0 == items.length() ? "/>" : ">" + items + "</list>") + "</query></iq>";
        // With no items, the active list is declined before the list itself is removed. Otherwise
        // the list is written first, so that making it active and default refers to a list that
        // exists.
        if (0 == items.length()) {
            enqueue(use + list);
        } else {
            enqueue(list + use + "<iq type='set' id='" + nextId("set")
                    + "'><query xmlns='jabber:iq:privacy'><default" + attr("name", LIST) + "/></query></iq>");
        }
    }

    /* ---- what the server sends ---- */

    private static byte codeOf(String show) {
        // Starts at 2 because codes 0 and 1 have no show. The first match wins, so "dnd" gives 10,
        // never 11; "xa" gives 9; a missing or unknown show gives 1.
        for (byte i = 2; i < SHOWS.length; i++) {
            if (null != show && show.equals(SHOWS[i])) {
                return i;
            }
        }
        return 1;
    }

    private void iq(XmlNode iq, String type) {
        String id = StringUtil.normalize(iq.attribute("id"));
        // The payload is taken to be the first child; a result may have none.
        XmlNode query = iq.children.isEmpty() ? null : (XmlNode) iq.children.elementAt(0);
        if ("result".equals(type)) {
            // The roster result is handled even without a query; roster then keeps only the local
            // entries.
            if ("roster".equals(id)) {
                roster(query);
            } else if ("privacy".equals(id) && null != query && query.hasChild("list")) {
                account.privacy.parseItems(query.child("list"));
            } else if ("bookmarks".equals(id) && null != query) {
                bookmarks(query.child("storage"));
            } else if (id.startsWith("info") && null != query && query.hasChild("identity")) {
                ChatRoom.notifyForm(query.child("identity").attribute("name"));
            } else if (id.startsWith("reg") && null != query) {
                // A registration form from a transport becomes notice 8 carrying its instructions.
                account.receiveMessage(new AccountNotice(account, 8, iq.attribute("from"), query.childText("instructions")));
            }
        }
        // Both a result and an error complete a vCard request; an error passes null, so the info
        // is shown without vCard fields.
        if (id.startsWith("vc") && ("result".equals(type) || "error".equals(type))) {
            vcard(id, "result".equals(type) ? query : null);
        }
        boolean roster = null != query && "jabber:iq:roster".equals(query.attribute("xmlns"));
        if ("set".equals(type) && roster) {
            // The pushed items are consumed one by one, emptying the query.
            while (!query.children.isEmpty()) {
                rosterPush(query.nextChild());
            }
        }
        if ("set".equals(type) || "get".equals(type)) {
            // Every get or set is answered. A roster push or a ping (urn:xmpp:ping) gets an empty
            // result, and any other request gets service-unavailable.
            boolean known = "set".equals(type) ? roster : null != query && "urn:xmpp:ping".equals(query.attribute("xmlns"));
            enqueue("<iq" + attr("type", known ? "result" : "error") + attr("to", iq.attribute("from")) + attr("id", id)
                    + (known ? "/>" : "><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>"));
        }
    }

    /** The roster: it replaces the list; rooms and private chats kept here locally stay. */
    private void roster(XmlNode query) {
        Vector groups = new Vector();
        Vector contacts = new Vector();
        for (int i = 0; i < account.contacts.size(); i++) {
            XmppContact kept = (XmppContact) account.contacts.elementAt(i);
            // Rooms and private chats kept locally survive the roster, along with their groups;
            // transports survive only if the roster lists them.
            if (!kept.isRosterItem() && !isTransportJid(kept.getUserId())) {
                contacts.addElement(kept);
                ContactGroup group = kept.getGroup();
                if (null != group && !groups.contains(group)) {
                    groups.addElement(group);
                }
            }
        }
        while (null != query && !query.children.isEmpty()) {
            XmlNode item = query.nextChild();
            String jid = normalize(item.attribute("jid"));
            // An existing contact is reused so that its state and history stay; an unknown jid is
            // created through createContact, which may give a ChatRoom.
            Contact contact = account.findContact(jid);
            if (null == contact) {
                contact = account.createContact(jid, jid);
            }
            // Passing the new group list lets update find groups already collected in this pass
            // before asking the account.
            ContactGroup group = update(contact, item, groups);
            if (null != group && !groups.contains(group)) {
                groups.addElement(group);
            }
            contacts.addElement(contact);
        }
        // Order matters: the lists are replaced, the privacy list is applied to the new contacts,
        // the result is saved, and only then is the account marked connected.
        account.setLists(groups, contacts);
        account.privacy.applyLists(account);
        account.save();
        account.setConnState((byte) 1);
    }

    /** A roster change that the server pushes. */
    private void rosterPush(XmlNode item) {
        String jid = normalize(item.attribute("jid"));
        Contact contact = account.findContact(jid);
        // A removal for an unknown jid is ignored.
        if ("remove".equals(item.attribute("subscription"))) {
            if (null != contact) {
                account.unlinkContact(contact);
            }
            return;
        }
        if (null == contact) {
            contact = account.createContact(jid, jid);
        }
        ContactGroup group = update(contact, item, account.groups);
        if (null != group && !account.groups.contains(group)) {
            account.addGroup(group);
        }
        // Inserted without saving, then saved once.
        account.insertContactNoSave(contact);
        account.save();
    }

    /** Name, group and subscription of a roster item; returns its group. */
    private ContactGroup update(Contact contact, XmlNode item, Vector groups) {
        contact.setNickname(item.attribute("name"));
        String name = item.childText("group");
        if (null == name) {
            // An item without a group falls back to the entry's own group title, which is null for
            // a plain contact.
            name = ((XmppContact) contact).getGroupTitle();
        }
        ContactGroup group = null;
        // No break, so when names repeat the last matching group wins.
        for (int i = 0; null != name && i < groups.size(); i++) {
            if (((ContactGroup) groups.elementAt(i)).name.equals(name)) {
                group = (ContactGroup) groups.elementAt(i);
            }
        }
        if (null != name && null == group) {
            group = account.findGroup(name);
            if (null == group) {
                // A newly created group is only returned; the caller adds it to its list.
                group = account.createGroup(name);
            }
        }
        contact.setGroup(group);
        String subscription = item.attribute("subscription");
        // Flag 2 is set unless the subscription is "to" or "both", so it is also set for "none",
        // "from" or no attribute.
        contact.setFlag((byte) 2, !"to".equals(subscription) && !"both".equals(subscription));
        // Being on the roster clears the pending authorization.
        contact.setPendingAuth(false);
        return group;
    }

    /** Rooms of the bookmarks: they are listed with their nickname and password; autojoin joins. */
    private void bookmarks(XmlNode storage) {
        // A reply without storage lists nothing.
        for (int i = 0; null != storage && i < storage.children.size(); i++) {
            XmlNode conference = (XmlNode) storage.children.elementAt(i);
            String jid = normalize(StringUtil.normalize(conference.attribute("jid")));
            Contact contact = account.findContact(jid);
            if (null == contact) {
                // A bookmark with an empty name is listed under its jid.
                contact = account.createContact(jid, StringUtil.isEmpty(conference.attribute("name")) ? jid
                        : conference.attribute("name"));
                account.placeEntry(contact);
                account.insertContactNoSave(contact);
            }
            // Only real rooms take nick, password and autojoin; a bookmark whose jid maps to
            // another kind of entry is listed but left as is.
            if (contact instanceof ChatRoom && ((ChatRoom) contact).isChatroom()) {
                ChatRoom room = (ChatRoom) contact;
                room.setRoomNick(conference.childText("nick"));
                room.setPassword(conference.childText("password"));
                String autojoin = conference.attribute("autojoin");
                // Both "true" and "1" count as true.
                room.setAutoJoin("true".equals(autojoin) || "1".equals(autojoin));
                // Rooms already in joinedRooms are rejoined by the account itself, so they are
                // skipped here to avoid joining twice.
                if (room.isAutoJoin() && !account.joinedRooms.contains(jid)) {
                    room.joinRoom();
                }
            }
        }
    }

    private void vcard(String id, XmlNode vcard) {
        for (int i = 0; i < events.size(); i++) {
            Object[] pending = (Object[]) events.elementAt(i);
            // A reply whose id is no longer pending is ignored; a match is removed before it is
            // shown.
            if (id.equals(pending[0])) {
                events.removeElementAt(i);
                ContactInfo event = (ContactInfo) pending[1];
                if (null != vcard) {
                    event.nickname = vcard.childText("NICKNAME");
                    XmlNode name = vcard.child("N");
                    if (null != name) {
                        event.lastName = name.childText("FAMILY");
                        event.firstName = name.childText("GIVEN");
                    }
                }
                event.show();
                return;
            }
        }
    }

    private void presence(XmlNode presence, String from, String type) {
        String bare = normalize(bareJidOf(from));
        // For "room@conf/nick" the bare jid is "room@conf" and nick is "nick"; a plain contact's
        // resource is read the same way.
        String nick = resourceOf(from, null);
        if ("subscribe".equals(type)) {
            // An incoming subscription request becomes notice 5 with the request text.
            account.receiveMessage(new AccountNotice(account, 5, bare, presence.childText("status")));
            return;
        }
        if ("subscribed".equals(type) || "unsubscribed".equals(type)) {
            boolean granted = "subscribed".equals(type);
            account.setContactAuthorized(bare, granted);
            account.receiveMessage(new AccountNotice(account, 4, bare, null, granted));
            return;
        }
        Contact contact = account.findContact(bare);
        ChatRoom room = contact instanceof ChatRoom && ((ChatRoom) contact).isChatroom() ? (ChatRoom) contact : null;
        if ("error".equals(type)) {
            if (null != room) {
                XmlNode error = presence.child("error");
                // The error code is 0 without an error element, 409 for a conflict, otherwise the
                // code attribute (0 when unparsable).
                room.onNickInUse(null == error ? 0 : error.hasChild("conflict") ? 409
                        : ByteCodec.parseInt(error.attribute("code"), 0), null == error ? null : error.childText("text"));
            }
            return;
        }
        // Presence with a resource from a real room is an occupant's. Otherwise only available (no
        // type) and unavailable presence update a contact; other types are ignored.
        if (null != room && null != nick) {
            occupant(room, nick, presence, type);
        } else if (contact instanceof XmppContact && (null == type || "unavailable".equals(type))) {
            // unavailable gives code 0; available without a show gives 1.
            byte code = "unavailable".equals(type) ? 0 : codeOf(presence.childText("show"));
            ((XmppContact) contact).setState(code, Contact.applyStatus(null, code, presence.childText("status")));
            AppController.getInstance().enqueueItem(contact);
        }
    }

    /** The presence of a room occupant: joins, nick changes (303), leaving, kick (307) and ban (301). */
    private void occupant(ChatRoom room, String nick, XmlNode presence, String type) {
        XmlNode x = null;
        for (int i = 0; i < presence.children.size(); i++) {
            XmlNode child = (XmlNode) presence.children.elementAt(i);
            // No break: the last MUC user x element wins.
            if ("x".equals(child.name) && MUC_USER.equals(child.attribute("xmlns"))) {
                x = child;
            }
        }
        XmlNode item = null == x ? null : x.child("item");
        if ("unavailable".equals(type)) {
            int status = 0;
            String newNick = null;
            for (int i = 0; null != x && i < x.children.size(); i++) {
                XmlNode child = (XmlNode) x.children.elementAt(i);
                // Status codes are read from every child of x; children without a code parse as 0
                // and are skipped.
                int code = ByteCodec.parseInt(child.attribute("code"), 0);
                if (303 == code && null != item) {
                    newNick = item.attribute("nick");
                } else if (301 == code || 307 == code) {
                    status = code;
                }
            }
            // The occupant is removed first, then either renamed (303) or reported as leaving with
            // its kick or ban status and reason.
            room.members.removeElement(room.findMember(nick));
            if (null != newNick) {
                room.renameNick(nick, newNick);
            } else {
                room.onMemberLeft(nick, status, null == item ? null : item.childText("reason"));
            }
        } else {
            String role = null == item ? null : item.attribute("role");
            byte code = codeOf(presence.childText("show"));
            // moderator maps to role 2, participant to 1, and visitor, none or a missing role to
            // 0. A missing jid means the room hides it.
            room.setMember(nick, code, (byte) ("moderator".equals(role) ? 2 : "participant".equals(role) ? 1 : 0),
                    null == item ? null : item.attribute("jid")).presence.setText(presence.childText("status"));
            room.onMemberPresence(nick);
        }
        // The occupant's private chat, "room/nick", is refreshed only if it is on the list.
        Contact chat = account.findContact(normalize(room.getUserId() + '/' + nick));
        if (chat instanceof ChatRoom) {
            ((ChatRoom) chat).updateStatus();
            AppController.getInstance().enqueueItem(chat);
        }
        AppController.getInstance().enqueueItem(room);
    }

    private void message(XmlNode message, String from, String type) {
        String body = message.childText("body");
        // Messages without a body, such as chat state notices, and error messages are dropped.
        if (null == body || "error".equals(type)) {
            return;
        }
        String bare = normalize(bareJidOf(from));
        String nick = resourceOf(from, null);
        long time = ByteCodec.currentTime(false);
        Contact contact = account.findContact(bare);
        if (contact instanceof ChatRoom && ((ChatRoom) contact).isChatroom()) {
            if ("groupchat".equals(type)) {
                // A groupchat message without a nick comes from the room itself, so it has no
                // sender.
                account.receiveMessage(new TextMessage(account, bare, null == nick ? null : ((ChatRoom) contact).getAlias(nick),
                        time, body));
                return;
            }
            // a private message from an occupant has its own chat, "room/nick"
            bare = normalize(from);
        }
        account.receiveMessage(new TextMessage(account, bare, time, body));
    }
}
