// Stands in for the Mail.ru Agent server (protocol 1 accounts, MraAccount): logins, contact lists with
// groups and authorization, statuses, and messages relayed between logged-in clients.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Packets: a header of five little-endian 32-bit words (magic, version, sequence, command, body
 * length), then the body made of 32-bit words and LPS strings (32-bit byte count, UTF-8 bytes).
 * Start: {@code mvn -q compile exec:exec -Dmain=stub.MraServer -Dargs="2041 alice@mail.ru:secret bob@mail.ru:pass"}
 * (port, then the accounts as e-mail:password); the messenger reaches it with
 * {@code -Djvm.args="-Dmra.server=127.0.0.1:2041"}.
 */
public final class MraServer implements Runnable {
    static final int MAGIC = 0x4D524131, VERSION = 1;
    static final int LOGIN = 1, LOGIN_OK = 2, LOGIN_FAIL = 3, ROSTER = 4, STATUS = 5, USER_STATUS = 6,
            MESSAGE = 7, MESSAGE_ACK = 8, CONTACT_ADD = 9, CONTACT_CHANGE = 10, CONTACT_DELETE = 11,
            GROUP_SET = 12, GROUP_DELETE = 13, AUTH_REQUEST = 14, AUTH_GRANT = 15, RESULT = 16, LOGOUT = 18;

    private static final class Entry {
        String nick;
        int group;
    }

    private static final class Acct {
        String login, password, statusText = "";
        int status;
        Session session;
        final Map<Integer, String> groups = new LinkedHashMap<>();
        final Map<String, Entry> contacts = new LinkedHashMap<>();
        final Set<String> granted = new HashSet<>();
        final List<byte[]> waiting = new ArrayList<>();
    }

    private final ServerSocket socket;
    private final Map<String, Acct> accounts = new HashMap<>();

    public MraServer(int port) throws IOException {
        // Binds to loopback only, so unlike the public Mail.ru Agent service it accepts
        // connections from this machine alone.
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * Accounts exist only in memory and are added at startup, so contacts, groups, grants and
     * queued packets vanish when the process stops.
     */
    public synchronized void addAccount(String login, String password) {
        Acct a = new Acct();
        a.login = login.toLowerCase();
        a.password = password;
        a.groups.put(0, "General");
        accounts.put(a.login, a);
    }

    public MraServer start() {
        Thread t = new Thread(this, "mra-server");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        socket.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Session s = new Session(socket.accept());
                Thread t = new Thread(s, "mra-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        MraServer server = new MraServer(args.length > 0 ? Integer.parseInt(args[0]) : 2041);
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            server.addAccount(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        System.out.println("MraServer on 127.0.0.1:" + server.getPort());
        server.run();
    }

    /** Builds one packet. */
    static final class Packet {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final int cmd, seq;

        Packet(int cmd, int seq) {
            this.cmd = cmd;
            this.seq = seq;
        }

        Packet u32(int v) {
            for (int i = 0; i < 4; i++) {
                body.write(v >>> (8 * i));
            }
            return this;
        }

        Packet lps(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            u32(b.length);
            body.write(b, 0, b.length);
            return this;
        }

        byte[] bytes() {
            byte[] b = body.toByteArray();
            Packet h = new Packet(0, 0).u32(MAGIC).u32(VERSION).u32(seq).u32(cmd).u32(b.length);
            h.body.write(b, 0, b.length);
            return h.body.toByteArray();
        }
    }

    private final class Session implements Runnable {
        private final Socket sock;
        private final OutputStream out;
        private byte[] body;
        private int pos;
        private Acct me;

        Session(Socket sock) throws IOException {
            this.sock = sock;
            this.out = sock.getOutputStream();
        }

        synchronized void send(byte[] packet) {
            try {
                out.write(packet);
                out.flush();
            } catch (IOException e) {
                // the reader ends the session once it has read what the client sent
            }
        }

        void closeQuietly() {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }

        private int u32() {
            int v = 0;
            for (int i = 0; i < 4; i++) {
                v |= (body[pos++] & 0xFF) << (8 * i);
            }
            return v;
        }

        private String lps() {
            int n = u32();
            String s = new String(body, pos, n, StandardCharsets.UTF_8);
            pos += n;
            return s;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(sock.getInputStream());
                byte[] head = new byte[20];
                while (true) {
                    in.readFully(head);
                    body = head;
                    pos = 0;
                    int magic = u32(), version = u32(), seq = u32(), cmd = u32(), len = u32();
                    if (magic != MAGIC || version != VERSION || len < 0 || len > 65536) {
                        break;
                    }
                    body = new byte[len];
                    in.readFully(body);
                    pos = 0;
                    synchronized (MraServer.this) {
                        if (!handle(cmd, seq)) {
                            break;
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the client went away or sent a broken packet
            }
            synchronized (MraServer.this) {
                if (me != null && me.session == this) {
                    me.session = null;
                    me.status = 0;
                    broadcast(me);
                }
            }
            closeQuietly();
        }

        /** Returns false to drop the connection. */
        private boolean handle(int cmd, int seq) {
            if (me == null) {
                return cmd == LOGIN && login(seq);
            }
            switch (cmd) {
                case STATUS:
                    me.status = u32();
                    me.statusText = lps();
                    broadcast(me);
                    break;
                case MESSAGE: {
                    Acct to = accounts.get(lps().toLowerCase());
                    String text = lps();
                    int result = 2;
                    if (to != null) {
                        byte[] p = new Packet(MESSAGE, 0).lps(me.login).lps(text).bytes();
                        result = deliver(to, p) ? 0 : 1;
                    }
                    send(new Packet(MESSAGE_ACK, seq).u32(result).bytes());
                    break;
                }
                case CONTACT_ADD: {
                    String id = lps().toLowerCase();
                    Entry e = new Entry();
                    e.nick = lps();
                    e.group = u32();
                    Acct other = accounts.get(id);
                    if (other == null || other == me) {
                        send(new Packet(RESULT, seq).u32(2).bytes());
                        break;
                    }
                    me.contacts.put(id, e);
                    // whoever adds a contact lets it see his own status
                    me.granted.add(id);
                    send(new Packet(RESULT, seq).u32(0).bytes());
                    if (other.granted.contains(me.login)) {
                        send(new Packet(AUTH_GRANT, 0).lps(id).bytes());
                    }
                    send(statusOf(other, me));
                    if (other.contacts.containsKey(me.login) && other.session != null) {
                        other.session.send(statusOf(me, other));
                    }
                    break;
                }
                case CONTACT_CHANGE: {
                    Entry e = me.contacts.get(lps().toLowerCase());
                    if (e != null) {
                        e.nick = lps();
                        e.group = u32();
                    }
                    send(new Packet(RESULT, seq).u32(e == null ? 2 : 0).bytes());
                    break;
                }
                case CONTACT_DELETE: {
                    boolean had = me.contacts.remove(lps().toLowerCase()) != null;
                    send(new Packet(RESULT, seq).u32(had ? 0 : 2).bytes());
                    break;
                }
                case GROUP_SET: {
                    int id = u32();
                    me.groups.put(id, lps());
                    send(new Packet(RESULT, seq).u32(0).bytes());
                    break;
                }
                case GROUP_DELETE: {
                    boolean had = me.groups.remove(u32()) != null;
                    send(new Packet(RESULT, seq).u32(had ? 0 : 2).bytes());
                    break;
                }
                case AUTH_REQUEST: {
                    Acct other = accounts.get(lps().toLowerCase());
                    if (other != null) {
                        deliver(other, new Packet(AUTH_REQUEST, 0).lps(me.login).lps(lps()).bytes());
                    }
                    send(new Packet(RESULT, seq).u32(other == null ? 2 : 0).bytes());
                    break;
                }
                case AUTH_GRANT: {
                    String id = lps().toLowerCase();
                    Acct other = accounts.get(id);
                    if (other == null) {
                        send(new Packet(RESULT, seq).u32(2).bytes());
                        break;
                    }
                    me.granted.add(id);
                    send(new Packet(RESULT, seq).u32(0).bytes());
                    if (other.contacts.containsKey(me.login)) {
                        deliver(other, new Packet(AUTH_GRANT, 0).lps(me.login).bytes());
                        if (other.session != null) {
                            other.session.send(statusOf(me, other));
                        }
                    }
                    break;
                }
                default:
                    send(new Packet(RESULT, seq).u32(1).bytes());
            }
            return true;
        }

        private boolean login(int seq) {
            Acct a = accounts.get(lps().toLowerCase());
            String password = lps();
            if (a == null || !a.password.equals(password)) {
                send(new Packet(LOGIN_FAIL, seq).lps(a == null ? "no such user" : "wrong password").bytes());
                return false;
            }
            if (a.session != null) {
                a.session.send(new Packet(LOGOUT, 0).lps("logged in elsewhere").bytes());
                a.session.closeQuietly();
            }
            me = a;
            a.session = this;
            a.status = u32();
            a.statusText = lps();
            send(new Packet(LOGIN_OK, seq).bytes());
            Packet roster = new Packet(ROSTER, 0).u32(a.groups.size());
            for (Map.Entry<Integer, String> g : a.groups.entrySet()) {
                roster.u32(g.getKey()).lps(g.getValue());
            }
            roster.u32(a.contacts.size());
            for (Map.Entry<String, Entry> c : a.contacts.entrySet()) {
                Acct other = accounts.get(c.getKey());
                boolean auth = other.granted.contains(a.login);
                roster.lps(c.getKey()).lps(c.getValue().nick).u32(c.getValue().group).u32(auth ? 1 : 0)
                        .u32(auth ? visible(other) : 0).lps(auth ? other.statusText : "");
            }
            send(roster.bytes());
            for (byte[] p : a.waiting) {
                send(p);
            }
            a.waiting.clear();
            broadcast(a);
            return true;
        }
    }

    /** Sends now when the account is logged in, else keeps the packet for its next login. */
    private boolean deliver(Acct to, byte[] packet) {
        if (to.session != null) {
            to.session.send(packet);
            return true;
        }
        to.waiting.add(packet);
        return false;
    }

    /** Statuses 12 and 13 are the invisible ones: others see them as offline. */
    private static int visible(Acct a) {
        return a.session == null || a.status == 12 || a.status == 13 ? 0 : a.status;
    }

    /** What viewer may see of who's status: nothing unless who authorized viewer. */
    private static byte[] statusOf(Acct who, Acct viewer) {
        boolean auth = who.granted.contains(viewer.login);
        return new Packet(USER_STATUS, 0).lps(who.login).u32(auth ? visible(who) : 0)
                .lps(auth ? who.statusText : "").bytes();
    }

    private void broadcast(Acct who) {
        for (Acct a : accounts.values()) {
            if (a.session != null && a != who && a.contacts.containsKey(who.login)) {
                a.session.send(statusOf(who, a));
            }
        }
    }
}
