package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The Mail.ru Agent account (protocol 1), logging in with its e-mail to the server "host:port" of
 * the JVM property mra.server. A packet is a header of five little-endian 32-bit words (magic,
 * version, sequence, command, body length) and a body of such words and LPS strings (a word with
 * the byte count, then the UTF-8 bytes).
 */
public final class MraAccount extends Account {
    private static final int MAGIC = 0x4D524131, VERSION = 1;
    static final int LOGIN = 1, LOGIN_OK = 2, LOGIN_FAIL = 3, ROSTER = 4, STATUS = 5, USER_STATUS = 6,
            MESSAGE = 7, CONTACT_ADD = 9, CONTACT_CHANGE = 10, CONTACT_DELETE = 11, GROUP_SET = 12,
            GROUP_DELETE = 13, AUTH_REQUEST = 14, AUTH_GRANT = 15, LOGOUT = 18;

    /** The session from the start of connecting until the reset; null while offline. */
    private Link link;

    public MraAccount() {
        icons = new StatusIcons(null);
    }

    public final AccountXStatus getState() {
        return getXStatus();
    }

    public final String getUserIdLabel() {
        return "E-mail";
    }

    public final boolean isConnected() {
        return 0 != connState;
    }

    /** Starts connecting: the session thread logs in with the account's status. */
    protected final void onDisconnect() {
        setConnectProgress(0);
        // A new session per connect; the old one is closed by onReset.
        link = new Link();
        new Thread(link).start();
    }

    protected final void onReset() {
        Link old = link;
        // The field is cleared before the old session is closed, so its late errors fail the link
        // == this test in fail and are dropped.
        link = null;
        connState = 0;
        if (old != null) {
            old.execute();
        }
    }

    /** Logged in with the contact list. */
    protected final void onConnected() {
        markConnecting();
        setConnectProgress(-1);
    }

    /** The server hides the statuses 12 and 13 itself, so only the code and text go out. */
    protected final void onStatusChanged(boolean online) {
        send(packet(STATUS).u32(info.statusCode).lps(info.statusText));
    }

    /** The server keeps no x-status. */
    protected final void onProfileChanged() {
    }

    protected final void setContactName(Contact contact, String nickname) {
        send(packet(CONTACT_CHANGE).lps(contact.getUserId()).lps(nickname).u32(contact.getGroupId()));
    }

    protected final void onContactMoved(Contact contact, ContactGroup group) {
        send(packet(CONTACT_CHANGE).lps(contact.getUserId()).lps(contact.getNickname())
                .u32(group == null ? -1 : group.groupId));
    }

    /** A contact that was only local joins the server-side list. */
    protected final void onContactAdded(Contact contact) {
        send(packet(CONTACT_ADD).lps(contact.getUserId()).lps(contact.getNickname()).u32(contact.getGroupId()));
    }

    protected final void beforeContactRemoved(Contact contact) {
        send(CONTACT_DELETE, contact.getUserId(), null);
    }

    protected final void renameGroup(ContactGroup group, String name) {
        send(packet(GROUP_SET).u32(group.groupId).lps(name));
    }

    protected final void onGroupAdded(ContactGroup group) {
        renameGroup(group, group.name);
    }

    protected final void onGroupRemoved(ContactGroup group) {
        send(packet(GROUP_DELETE).u32(group.groupId));
    }

    public final ContactGroup createGroup(String name) {
        // A new id is one past the highest existing one, or 0 with no groups. Example: ids 0 and 3
        // give 4.
        int id = 0;
        for (int i = groups.size() - 1; i >= 0; --i) {
            id = Math.max(id, ((ContactGroup) groups.elementAt(i)).groupId + 1);
        }
        ContactGroup group = new MraGroup(this, name);
        group.setGroupId(id);
        return group;
    }

    protected final Contact createContact(String id, String name) {
        return new MraContact(this, id, name);
    }

    /** The account menu: 15 adds a contact by its e-mail. */
    public final void handleCommand(int id) {
        if (15 == id) {
            Dialog dialog = new Dialog(this);
            dialog.setJid("C3");
            dialog.show((byte) 15);
        }
    }

    /** 15 a new contact by e-mail, 2 an authorization request to the contact with its text. */
    protected final void processTask(Dialog dialog) {
        // A type 2 request goes to the dialog's jid; otherwise the typed e-mail is lowercased and
        // trimmed.
        String id = 2 == dialog.type ? dialog.jid : StringUtil.lowerCase(dialog.text).trim();
        if (!isConnected() || StringUtil.isEmpty(id)) {
            return;
        }
        Contact contact = ensureContact(id);
        // A contact not yet on the list is added as not authorized before the request goes out.
        if (contact.isPendingAuth()) {
            // Not authorized by the contact until it answers.
            contact.setFlag((byte) 2, true);
            addContact(contact);
        }
        send(AUTH_REQUEST, id, 2 == dialog.type ? dialog.text : "");
    }

    /** The server keeps no user details: the event shows the title and e-mail. */
    public final void onMessage(ContactInfo event) {
        event.show();
    }

    private Packet packet(int command) {
        return new Packet(command);
    }

    /** A packet of a user id and, unless null, a text. False when there is no session. */
    final boolean send(int command, String userId, String text) {
        Packet packet = packet(command).lps(userId);
        return send(null == text ? packet : packet.lps(text));
    }

    private boolean send(Packet packet) {
        Link current = link;
        if (current == null) {
            return false;
        }
        try {
            current.write(packet);
            return true;
        } catch (AppException error) {
            current.fail(error);
            return false;
        }
    }

    /** One packet being built. */
    private static final class Packet {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final int command;

        Packet(int command) {
            this.command = command;
        }

        Packet u32(int v) {
            for (int i = 0; i < 32; i += 8) {
                // ByteArrayOutputStream.write keeps the low 8 bits, so the word goes out low byte
                // first. Example: 0x0102 gives 02 01 00 00.
                body.write(v >>> i);
            }
            return this;
        }

        Packet lps(String s) {
            byte[] b = StringUtil.toBytes(s);
            // The length is the UTF-8 byte count. Example: a 3-byte string gives 03 00 00 00 and
            // then its 3 bytes.
            u32(b.length);
            body.write(b, 0, b.length);
            return this;
        }
    }

    /** The session: its thread logs in and reads packets; as a Task it is the connect watchdog. */
    private final class Link extends Task implements Runnable {
        private final SocketStream stream = new SocketStream();
        private volatile boolean running = true;
        private int sequence;
        private byte[] in;
        private int pos;

        public final Account getAccount() {
            // A closed session no longer reports the account.
            return link == this ? MraAccount.this : null;
        }

        public final void execute() {
            running = false;
            stream.close();
        }

        /**
         * Synchronized so the sequence number and a whole packet go out together when several
         * threads send.
         */
        synchronized void write(Packet packet) {
            byte[] body = packet.body.toByteArray();
            // Packet(0) only serves to build the header; its command is never written. The length
            // counts the body alone.
            Packet head = new Packet(0).u32(MAGIC).u32(VERSION).u32(++sequence).u32(packet.command).u32(body.length);
            head.body.write(body, 0, body.length);
            stream.write(head.body.toByteArray());
        }

        /** An error of the current session goes to the account; a closed one's are dropped. */
        void fail(AppException error) {
            if (running && link == this) {
                handleError(error);
            }
        }

        private int u32() {
            int v = 0;
            for (int i = 0; i < 32; i += 8) {
                // Little-endian, matching Packet.u32; the & 0xFF keeps the sign from spreading
                // into the higher bytes.
                v |= (in[pos++] & 0xFF) << i;
            }
            return v;
        }

        private String lps() {
            int n = u32();
            // pos moves past the string before it is decoded from the start of those bytes.
            pos += n;
            return StringUtil.fromBytes(in, pos - n, n);
        }

        public void run() {
            register();
            try {
                stream.open("socket://" + System.getProperty("mra.server"));
                setConnectProgress(30);
                write(packet(LOGIN).lps(login).lps(info.password).u32(info.statusCode).lps(info.statusText));
                setConnectProgress(60);
                byte[] head = new byte[20];
                while (running) {
                    // Polls until a whole 20-byte header is there, so the header read does not
                    // block.
                    if (stream.available() < head.length) {
                        Thread.sleep(100);
                        continue;
                    }
                    stream.readFully(head);
                    in = head;
                    // Skips magic, version and sequence: the command is at offset 12 and the body
                    // length at 16.
                    pos = 12;
                    int command = u32();
                    in = new byte[u32()];
                    stream.readFully(in);
                    pos = 0;
                    // A packet read after the session was closed is not handled.
                    if (running) {
                        handle(command);
                    }
                }
            } catch (AppException error) {
                fail(error);
            } catch (Exception e) {
                // Any other failure, such as a missing mra.server property or a bad socket, ends
                // as error 120.
                fail(new AppException(120, 12, (byte) 0));
            }
        }

        private void handle(int command) {
            Contact contact;
            switch (command) {
                case LOGIN_OK:
                    setConnectProgress(80);
                    break;
                case LOGIN_FAIL:
                    // Errors thrown from handle reach the catch in run and end the session through
                    // fail.
                    throw new AppException(111, 0, (byte) 0);
                case LOGOUT:
                    // The same e-mail logged in elsewhere.
                    throw new AppException(127, 0, (byte) 0);
                case ROSTER: {
                    Vector newGroups = new Vector();
                    // The fields are read strictly in order: group count, then per group an id and
                    // a name.
                    for (int n = u32(); n > 0; --n) {
                        int id = u32();
                        ContactGroup group = findGroupById(id);
                        if (group == null) {
                            // The fresh id from createGroup is overwritten with the server's.
                            group = createGroup("");
                            group.setGroupId(id);
                        }
                        group.name = lps();
                        newGroups.addElement(group);
                    }
                    Vector newContacts = new Vector();
                    for (int n = u32(); n > 0; --n) {
                        String id = lps();
                        String nick = lps();
                        if ((contact = findContact(id)) == null) {
                            contact = createContact(id, nick);
                        }
                        contact.setNickname(nick);
                        // The remaining fields per contact are: group id, authorization word,
                        // status code and status text.
                        contact.setGroupId(u32());
                        // Flag 2: the contact has not authorized us.
                        contact.setFlags((byte) (0 == u32() ? 2 : 0));
                        contact.setStatusWithText((byte) u32(), lps());
                        newContacts.addElement(contact);
                    }
                    // Local contacts still waiting for authorization are kept even though the
                    // server list lacks them.
                    for (int i = 0; i < contacts.size(); i++) {
                        contact = (Contact) contacts.elementAt(i);
                        if (contact.isPendingAuth() && !newContacts.contains(contact)) {
                            newContacts.addElement(contact);
                        }
                    }
                    setLists(newGroups, newContacts);
                    save();
                    // The state changes to connected only after the new lists are set and saved.
                    setConnState((byte) 1);
                    break;
                }
                case USER_STATUS:
                    if ((contact = findContact(lps())) != null) {
                        contact.setStatusWithText((byte) u32(), lps());
                        AppController.getInstance().enqueueItem(contact);
                    }
                    break;
                case MESSAGE: {
                    String from = lps();
                    receiveMessage(new TextMessage(MraAccount.this, from, ByteCodec.currentTime(false), lps()));
                    break;
                }
                case AUTH_REQUEST: {
                    String from = lps();
                    receiveMessage(new AccountNotice(MraAccount.this, 5, from, lps()));
                    break;
                }
                case AUTH_GRANT: {
                    String from = lps();
                    setContactAuthorized(from, true);
                    receiveMessage(new AccountNotice(MraAccount.this, 4, from, "", true));
                    break;
                }
            }
        }
    }
}
