/*
 * onDisconnect builds a SocketConnection with its own Dispatcher and starts its reader thread, and
 * that thread hands every packet to onMessage(Packet). The cookie field tells the two login phases
 * apart: null while talking to the login server, and set once the redirect has been followed.
 * submit queues requests on the Dispatcher until the session is open, while send writes
 * immediately. onReset detaches the connection before closing it, so late calls see null and do
 * nothing. Roster edits made by the user turn into ContactCommand requests, with actions 8, 9 and
 * 10 for add, change and remove.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The ICQ account (protocol 0). A SocketConnection logs in to the first server of setting 1 (port
 * in setting 2) on channel 1, follows the channel 4 redirect to the session server with the
 * cookie, and then speaks SNACs: the contact list and authorization (family 0x13), status (1) and
 * capabilities (2), arrivals and departures (3), messages, typing and auto-messages (4).
 */
public final class IcqAccount extends Account {
    /**
     * Cell i of the strip is the flag of language index i, both in the language menu and in
     * Language.icon.
     */
    private static final IconStrip FLAGS = IconStrip.load("/flags.png");
    /** The connection from the start of connecting until the reset; null while offline. */
    public SocketConnection connection;
    /** The language the login names (one of Resources' locales); menu id 16 "L0" picks it. */
    public final Language language = new Language();
    /** The cookie of the login server's redirect, sent to the session server. */
    private byte[] cookie;
    /**
     * Highest server item id seen so far; it only grows.
     */
    private int lastItemId;

    public IcqAccount() {
        icons = new StatusIcons(null);
    }

    public final AccountXStatus getState() {
        return getXStatus();
    }

    /**
     * connState is set to 1 by SNAC 0x0103 and back to 0 by onReset.
     */
    public final boolean isConnected() {
        return 0 != connState;
    }

    /** Queues a request; it is sent once the session is open. Offline it is dropped. */
    public final void submit(PendingRequest request) {
        // The field is read once, so the null check and the use see the same object even if
        // onReset clears the field meanwhile.
        SocketConnection current = connection;
        Dispatcher dispatcher = current == null ? null : current.dispatcher;
        if (dispatcher != null) dispatcher.queue.addElement(request);
    }

    /** Sends at once; a broken connection is reported by its reader thread. */
    final void send(Packet packet) {
        SocketConnection current = connection;
        try {
            if (current != null) current.send(packet);
        } catch (AppException error) {
        }
    }

    /** A server-side item id that no item of this account uses. */
    final synchronized int nextItemId() {
        // Every one of the four item ids of every ICQ contact is considered, so if the highest is
        // 41 and lastItemId is 30, the result is 42.
        for (int i = contacts.size() - 1; i >= 0; i--) {
            if (contacts.elementAt(i) instanceof IcqContact) {
                IcqContact record = (IcqContact) contacts.elementAt(i);
                lastItemId = Math.max(lastItemId, Math.max(Math.max(record.itemId, record.visibleItemId), Math.max(record.invisibleItemId, record.ignoreItemId)));
            }
        }
        // The counter is bumped even when nothing changed, so two calls in a row give two
        // different ids.
        return ++lastItemId;
    }

    /** 15 "C3" adds a contact; 16 "L0" picks the account's language. */
    public final void handleCommand(int id) {
        if (15 == id) {
            Dialog dialog = new Dialog(this);
            dialog.setJid("C3");
            // The Dialog carries "C3" in place of a jid, and processTask treats every type other
            // than 2 as adding a contact.
            dialog.show((byte) 15);
        } else if (16 == id) {
            OptionList list = new OptionList();
            String[] names = Languages.getLanguages();
            for (int i = 0; i < names.length; i++) {
                // If the strip has fewer cells than there are languages, get returns null and the
                // entry has no flag.
                list.add(names[i], FLAGS.get(i), i);
            }
            // The Language object receives the pick, so the chosen menu id becomes its index.
            list.owner = language;
            new MenuView(list).goBack();
        }
    }

    protected final void readExtra(byte[] data) {
        // Only the first byte of the stored extra data is used; empty data gives language 0.
        language.index = data.length > 0 ? data[0] : 0;
    }

    protected final byte[] buildExtra() {
        // A single byte that readExtra reads back as the index.
        return new byte[] {(byte) language.index};
    }

    /** An account's language: its index among Resources' locales, with the flag icon of the strip. */
    public final class Language implements ListListener {
        int index;

        public final IconRef icon() {
            return FLAGS.get(index);
        }

        final String getCode() {
            // An index beyond the known locales falls back to the first locale.
            return Resources.localeCodes[index < Resources.localeCodes.length ? index : 0];
        }

        public final void onOptionSelected(MenuView view, OptionList list, int id) {
            index = id;
            save();
            view.dismissResult();
        }
    }

    protected final void onDisconnect() {
        setConnectProgress(0);
        SocketConnection opening = new SocketConnection();
        opening.dispatcher = new Dispatcher(this, opening);
        // With setting 128 on, the encoded Packet(5) becomes the ping payload.
        if (AccountSettings.getBoolean(128)) opening.pingPayload = new Packet(5).encode();
        // Setting 13 is in seconds, with a floor of 1, so "30" gives 30000 ms and "0" gives 1000
        // ms.
        opening.pingInterval = Math.max(ByteCodec.parseInt(AccountSettings.getString(13), 120), 1) * 1000L;
        opening.lastPingTime = System.currentTimeMillis();
        // Clearing the cookie makes the first AuthMessage go out with the login and password.
        cookie = null;
        // The field is set before the thread starts, so onMessage finds this connection for the
        // first packet.
        connection = opening;
        (opening.thread = new Thread(opening)).start();
    }

    protected final void onReset() {
        SocketConnection closing = connection;
        // The field is cleared first, so submit, send and onMessage stop using the connection that
        // is closing.
        connection = null;
        if (closing != null) {
            // The closing ResultMessage goes out only once the session was open; a send error is
            // ignored because the connection is closing anyway.
            if (isConnected()) {
                try {
                    closing.send(new ResultMessage());
                } catch (AppException error) {
                }
            }
            closing.execute();
        }
        connState = 0;
    }

    /** The session is open: ask for the contact list, announce status and capabilities. */
    protected final void onConnected() {
        setConnectProgress(70);
        // Asks for the server-side list; the answer is handled as 0x1306 in onRoster.
        send(new SequencedMessage(0x13, 4));
        onStatusChanged(false);
        send(new SequencedMessage(1, 2));
    }

    protected final void onStatusChanged(boolean online) {
        SequencedMessage status = new SequencedMessage(1, 0x1E);
        // TLV 6 carries the status flags as a 4-byte value.
        status.putTlv(6, new Packet(0).putInt(IcqStatusCodec.flagAt(info.statusCode)).getBody());
        send(status);
        onProfileChanged();
    }

    /** Capabilities (typing, x-status answers, extended status, x-status, platform) and the nickname. */
    protected final void onProfileChanged() {
        // xtraz always comes first; the typing capability follows only when setting 88 is above 0.
        Packet caps = new Packet(0).putBytes(IcqCapability.xtraz.getBytes());
        if (AccountSettings.getInt(88) > 0) caps.putBytes(IcqCapability.typing.getBytes());
        byte tail = IcqStatusCodec.mapByte(info.statusCode);
        // A mapped byte of 0 leaves out the extended-status capability.
        if (tail != 0) caps.putBytes(IcqCapability.statusPrefix.getBytes()).putByte(tail);
        if (info.xStatusType >= 0) caps.putBytes(IcqCapability.xStatusPrefix.getBytes()).putByte(info.xStatusType);
        byte[] platform = new byte[12];
        // The platform name goes into a fixed 12 bytes, cut short or zero-padded, so a 20-byte
        // name keeps its first 12 bytes.
        byte[] model = StringUtil.toBytes(System.getProperty("microedition.platform"));
        System.arraycopy(model, 0, platform, 0, Math.min(model.length, 12));
        caps.putBytes(IcqCapability.platformPrefix.getBytes()).putBytes(platform);
        SequencedMessage profile = new SequencedMessage(2, 4);
        profile.putTlv(5, caps.getBody());
        if (!StringUtil.isEmpty(info.title)) profile.putTlv(2, StringUtil.toBytes(info.title));
        send(profile);
    }

    /** The TLVs of a contact item: its nickname, and the mark of awaiting authorization. */
    static byte[] buddyTlvs(String nickname, boolean awaiting) {
        Packet tlvs = new Packet(0).putTlv(0x131, StringUtil.toBytes(nickname));
        // Tag 0x66 with an empty value is the mark that onRoster and SNAC 0x1309 test for.
        if (awaiting) tlvs.putTlv(0x66, new byte[0]);
        return tlvs.getBody();
    }

    private void editContact(int action, Contact contact, String nickname, int group) {
        IcqContact record = (IcqContact) contact;
        // A negative group id, the one used for having no group, goes out as group 0; the awaiting
        // mark is set while the contact is not subscribed.
        submit(new ContactCommand(action, 0, record.getUserId(), Math.max(group, 0), record.itemId,
                buddyTlvs(nickname, !record.isSubscribed()), record));
    }

    protected final void setContactName(Contact contact, String nickname) {
        editContact(9, contact, nickname, contact.getGroupId());
    }

    protected final void onContactMoved(Contact contact, ContactGroup group) {
        // A move is a remove (10) from the old group followed by an add (8) into the new one; a
        // null group means group 0.
        editContact(10, contact, contact.getNickname(), contact.getGroupId());
        editContact(8, contact, contact.getNickname(), group == null ? 0 : group.groupId);
    }

    protected final void beforeContactRemoved(Contact contact) {
        editContact(10, contact, contact.getNickname(), contact.getGroupId());
    }

    /** A contact that was only local joins the server-side list. */
    protected final void onContactAdded(Contact contact) {
        ((IcqContact) contact).itemId = 0;
        // The add goes out with item id 0, which was cleared on the line above.
        editContact(8, contact, contact.getNickname(), contact.getGroupId());
    }

    protected final void renameGroup(ContactGroup group, String name) {
        // Group items use kind 1, with the group name as the item name, item id 0 and no TLVs.
        submit(new ContactCommand(9, 1, name, group.groupId, 0, new byte[0], null));
    }

    protected final void onGroupAdded(ContactGroup group) {
        submit(new ContactCommand(8, 1, group.name, group.groupId, 0, new byte[0], null));
    }

    protected final void onGroupRemoved(ContactGroup group) {
        submit(new ContactCommand(10, 1, group.name, group.groupId, 0, new byte[0], null));
    }

    public final ContactGroup createGroup(String name) {
        // The new id is one above the highest existing one, so ids 1 and 3 give 4, and an empty
        // list gives 1.
        int id = 0;
        for (int i = groups.size() - 1; i >= 0; --i) {
            id = Math.max(id, ((ContactGroup) groups.elementAt(i)).groupId);
        }
        ContactGroup group = new SimpleGroup(this, name);
        group.setGroupId(id + 1);
        return group;
    }

    protected final Contact createContact(String id, String name) {
        IcqContact record = new IcqContact(this, id);
        record.setNickname(name);
        return record;
    }

    /** 15 a new contact by the user id entered, 2 an authorization request to the contact with its text. */
    protected final void processTask(Dialog dialog) {
        if (2 == dialog.type) {
            submit(new AuthorizationNotice(new AccountNotice(this, 5, dialog.jid, dialog.text, false)));
        } else if (isConnected() && !StringUtil.isBlank(dialog.text)) {
            Contact contact = ensureContact(dialog.text.trim());
            if (contact.isPendingAuth()) addContact(contact);
        }
    }

    /** Asks the server for the user info of its user id; a UserInfoRequest shows the reply. */
    public final void onMessage(ContactInfo contactInfo) {
        submit(new UserInfoRequest(contactInfo));
    }

    // ---- what the server sends

    /** The default handler of the connection: login, redirect, then the SNACs no request took. */
    public final void onMessage(Packet packet) {
        // Packets that arrive after onReset are ignored.
        SocketConnection current = connection;
        if (current == null) return;
        if (packet instanceof AuthMessage) {
            // With no cookie this is the login server, so the login, password and language go out
            // at progress 20. With a cookie the redirect has been followed, so only the cookie is
            // sent, at progress 60.
            setConnectProgress(cookie == null ? 20 : 60);
            current.send(cookie == null ? new AuthMessage(login, getPassword(), language.getCode()) : new AuthMessage(cookie));
        } else if (packet instanceof ResultMessage) {
            ResultMessage result = (ResultMessage) packet;
            if (result.cookie != null) {
                // The cookie is stored before connecting, so the AuthMessage from the session
                // server is answered with it.
                cookie = result.cookie;
                setConnectProgress(40);
                current.connect(result.address);
            } else if (result.error >= 0) {
                // 4 and 5: wrong password; 0x18 and 0x1D: logging in too often.
                int code = result.error == 4 || result.error == 5 ? 111 : result.error == 0x18 || result.error == 0x1D ? 118 : 110;
                // Errors map as follows: 4 or 5 give 111, 0x18 or 0x1D give 118, and any other
                // code, such as 7, gives 110.
                throw new AppException(code, result.error, (byte) 0);
            } else {
                // The server ended the session: the same user id logged in elsewhere.
                throw new AppException(127, 0, (byte) 0);
            }
        } else if (packet instanceof DataMessage) {
            onSnac(((DataMessage) packet).rewind());
        }
    }

    private void onSnac(DataMessage message) {
        // Family and subtype form one key, so family 0x13 with subtype 0x06 becomes 0x1306; pairs
        // not listed are ignored.
        switch (message.family << 8 | message.subtype) {
            case 0x0103:
                // From here isConnected is true, and the Dispatcher starts sending the queued
                // requests.
                setConnState((byte) 1);
                break;
            case 0x1306:
                onRoster(message);
                break;
            case 0x1309:
                while (message.hasMore()) {
                    String name = message.readText();
                    // These four bytes are where onRoster reads the group and item ids; only
                    // contact items (type 0) update authorization.
                    message.readBytes(4);
                    int type = message.readShort();
                    boolean awaiting = message.readTlvBlock().containsKey(new Integer(0x66));
                    if (type == 0) setContactAuthorized(name, !awaiting);
                }
                break;
            case 0x030B:
                onArrival(message);
                break;
            case 0x030C: {
                // Departures of unknown user ids are ignored.
                Contact contact = findContact(message.readUin());
                if (contact != null) {
                    contact.setOffline();
                    AppController.getInstance().enqueueItem(contact);
                }
                break;
            }
            case 0x0407:
                onIncoming(message);
                break;
            case 0x0414: {
                // These 10 bytes match the 8-byte cookie and 2-byte channel that onIncoming reads;
                // a value of 2 starts typing, and any other value stops it.
                message.readBytes(10);
                String uin = message.readUin();
                setContactTyping(uin, message.readShort() == 2);
                break;
            }
            case 0x1315:
            case 0x1319: {
                String uin = message.readUin();
                // Subtype 0x19 gives notice kind 5 with the flag false, and 0x15 gives kind 6 with
                // the flag true.
                receiveMessage(new AccountNotice(this, message.subtype == 0x19 ? 5 : 6, uin, message.readText(), message.subtype == 0x15));
                break;
            }
            case 0x131B: {
                String uin = message.readUin();
                // Authorization is updated before the notice is shown; only a flag byte of 1
                // counts as granted.
                boolean granted = message.readByte() == 1;
                setContactAuthorized(uin, granted);
                receiveMessage(new AccountNotice(this, 4, uin, message.readText(), granted));
                break;
            }
        }
    }

    /** The server-side list: groups, contacts, the visible, invisible and ignore lists, the privacy mode. */
    private void onRoster(DataMessage message) {
        // New lists are built and then swapped in by setLists, so groups and contacts missing from
        // the server's list are dropped, except local ones still awaiting authorization.
        Vector newGroups = new Vector();
        Vector newContacts = new Vector();
        Vector lists = new Vector();
        int privacyId = 0;
        int serverMode = 0;
        message.readByte();
        for (int n = message.readShort(); n > 0; n--) {
            String name = message.readText();
            int group = message.readShort();
            int id = message.readShort();
            int type = message.readShort();
            Hashtable tlvs = message.readTlvBlock();
            // Type 1 with group 0 is skipped; type 0 is a contact and type 4 is the privacy item.
            // Other types are kept for after the loop, since a list item can come before its
            // contact.
            if (type == 1 && group != 0) {
                ContactGroup node = findGroupById(group);
                // An existing group is reused by id; for a new group the id from createGroup is
                // replaced by the server's id on the next lines.
                if (node == null) node = createGroup(name);
                node.name = name;
                node.setGroupId(group);
                newGroups.addElement(node);
            } else if (type == 0) {
                Contact contact = findContact(name);
                IcqContact record = contact instanceof IcqContact ? (IcqContact) contact : new IcqContact(this, name);
                byte[] nick = (byte[]) tlvs.get(new Integer(0x131));
                // Group 0 becomes -1; the nickname falls back to the user id, and a contact counts
                // as subscribed when tag 0x66 is absent.
                record.configure(id, group == 0 ? -1 : group, nick == null ? name : StringUtil.fromBytes(nick, 0, nick.length), !tlvs.containsKey(new Integer(0x66)));
                newContacts.addElement(record);
            } else if (type == 4) {
                privacyId = id;
                byte[] value = (byte[]) tlvs.get(new Integer(0xCA));
                serverMode = value == null ? 0 : value[0];
            } else {
                lists.addElement(new Object[] {name, new int[] {type, id}});
            }
        }
        message.readInt();
        // Items of types 2, 3 and 14 go onto the matching contact; items that match no contact are
        // ignored.
        for (int i = 0; i < lists.size(); i++) {
            Object[] entry = (Object[]) lists.elementAt(i);
            int[] item = (int[]) entry[1];
            for (int j = 0; j < newContacts.size(); j++) {
                IcqContact record = (IcqContact) newContacts.elementAt(j);
                if (!record.getUserId().equals(entry[0])) continue;
                if (item[0] == 2) record.setVisibleItemId(item[1]);
                if (item[0] == 3) record.setInvisibleItemId(item[1]);
                if (item[0] == 14) record.setIgnoreItemId(item[1]);
            }
        }
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.isPendingAuth() && !newContacts.contains(contact)) newContacts.addElement(contact);
        }
        setLists(newGroups, newContacts);
        save();
        send(new SequencedMessage(0x13, 7));
        // When the server's mode differs from the local one, the local mode is pushed: the
        // existing privacy item is changed (9), or a new one is added (8) with a fresh item id.
        if (serverMode != privacyMode) {
            submit(new ContactCommand(privacyId == 0 ? 8 : 9, 4, "", 0, privacyId == 0 ? nextItemId() : privacyId,
                    new Packet(0).putTlv(0xCA, new byte[] {privacyMode}).getBody(), null));
        }
        setConnectProgress(-1);
        markConnecting();
    }

    /** A contact came online or changed: status, capabilities, x-status and times. */
    private void onArrival(DataMessage message) {
        String uin = message.readUin();
        message.readShort();
        Hashtable tlvs = message.readTlvs(message.readShort());
        Contact contact = findContact(uin);
        // User ids not in the roster, or not ICQ contacts, are ignored.
        if (!(contact instanceof IcqContact)) return;
        IcqContact record = (IcqContact) contact;
        byte[] status = (byte[]) tlvs.get(new Integer(6));
        int flags = status == null ? 0 : (int) ByteCodec.readInt(status, 0);
        byte[] caps = (byte[]) tlvs.get(new Integer(0x0D));
        if (caps == null) caps = new byte[0];
        long now = ByteCodec.currentTime(false);
        // shift is the gap between the adjusted clock and the local one, and it is added to the
        // server times.
        long shift = now - System.currentTimeMillis();
        OnlineInfo timings = record.onlineInfo == null ? new OnlineInfo() : record.onlineInfo;
        timings.onlineSince = seconds(tlvs, 3, shift);
        timings.memberSince = seconds(tlvs, 5, shift);
        byte[] idle = (byte[]) tlvs.get(new Integer(4));
        // TLV 4 is idle minutes, so 15 gives now - 900000 ms; a missing value or 0 gives 0.
        timings.idleSince = idle == null || ByteCodec.readUnsignedShort(idle, 0) == 0 ? 0 : now - ByteCodec.readUnsignedShort(idle, 0) * 60000L;
        // Only the high 16 bits of the status flags go to setFlags.
        timings.setFlags(flags >>> 16, caps);
        record.onlineInfo = timings;
        record.capabilities = new ClientCapabilities(caps);
        // The payload is replaced only when the capabilities imply a different x-status.
        if (XStatus.withPayload(record.xStatus, caps) != record.xStatus) record.setPayload(caps);
        record.setKind(IcqStatusCodec.findCode(flags, caps));
        AppController.getInstance().enqueueItem(record);
    }

    private static long seconds(Hashtable tlvs, int tag, long shift) {
        byte[] value = (byte[]) tlvs.get(new Integer(tag));
        // The TLV holds seconds, so 1000 with a shift of 500 ms gives 1000500 ms.
        return value == null ? 0 : ByteCodec.readInt(value, 0) * 1000L + shift;
    }

    /** An incoming message: text on channel 1, an auto-message request on channel 2. */
    private void onIncoming(DataMessage message) {
        // The cookie is kept for AutoMessages, which answers channel 2 requests.
        byte[] messageCookie = message.readBytes(8);
        int channel = message.readShort();
        String uin = message.readUin();
        message.readShort();
        message.readTlvs(message.readShort());
        if (channel == 2) {
            AutoMessages.answer(this, messageCookie, uin, message);
            return;
        }
        byte[] fragments = (byte[]) message.readTlvs(-1).get(new Integer(2));
        // Each fragment is an id byte, a byte, a 2-byte length and a body, so the next fragment
        // starts 4 + length bytes further on. With a length of 9, a text fragment holds 5 text
        // bytes after its 4-byte header and the next one starts at at + 13.
        for (int at = 0; fragments != null && at + 4 <= fragments.length; at += 4 + ByteCodec.readUnsignedShort(fragments, at + 2)) {
            int length = ByteCodec.readUnsignedShort(fragments, at + 2) - 4;
            // Only fragments with id 1 carry text; a body shorter than 4 bytes gives a negative
            // length and is skipped.
            if (fragments[at] != 1 || length < 0) continue;
            String text;
            if (ByteCodec.readUnsignedShort(fragments, at + 4) == 2) {
                // When the first short of the header is 2, the text is two-byte code units; an odd
                // length drops its last byte.
                char[] chars = new char[length / 2];
                for (int i = 0; i < chars.length; i++) chars[i] = (char) ByteCodec.readUnsignedShort(fragments, at + 8 + 2 * i);
                text = new String(chars);
            } else {
                text = StringUtil.fromBytes(fragments, at + 8, length);
            }
            // Each text fragment becomes its own message, stamped with the time of arrival.
            receiveMessage(new TextMessage(this, uin, ByteCodec.currentTime(false), text));
        }
    }
}
