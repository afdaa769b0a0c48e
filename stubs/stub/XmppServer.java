// Stands in for an XMPP server (protocols 2 and 11-15, the XmppAccount): SASL PLAIN login,
// resource binding, rosters with groups and subscriptions, presence, messages (kept while the
// receiver is offline), privacy lists (XEP-0016), private XML storage, group chat (XEP-0045, service
// "conference.<domain>") and transports (any other domain without '@': they answer presence).
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accounts are "jid:password" arguments; they keep their roster, privacy lists, private storage and
 * offline messages while the server runs. Rooms are made by their first occupant (owner, moderator);
 * the password of that join becomes the room password.
 * Start: {@code mvn -q compile exec:exec -Dmain=stub.XmppServer -Dargs="5222 alice@example.org:secret bob@example.org:pass"}.
 */
public final class XmppServer implements Runnable {
    static final String MUC_USER = "http://jabber.org/protocol/muc#user";

    /** An XML element: name, attributes, children and text. */
    static final class Node {
        String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Node> kids = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Node(String name, String... attrs) {
            this.name = name;
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                if (attrs[i + 1] != null) {
                    this.attrs.put(attrs[i], attrs[i + 1]);
                }
            }
        }

        String get(String a) {
            return attrs.get(a);
        }

        Node child(String n) {
            for (Node k : kids) {
                if (k.name.equals(n)) {
                    return k;
                }
            }
            return null;
        }

        String childText(String n) {
            Node k = child(n);
            return k == null ? null : k.text.toString();
        }

        Node add(Node k) {
            kids.add(k);
            return this;
        }

        Node text(String t) {
            if (t != null) {
                text.append(t);
            }
            return this;
        }

        Node copy() {
            Node n = new Node(name);
            n.attrs.putAll(attrs);
            for (Node k : kids) {
                n.kids.add(k.copy());
            }
            n.text.append(text);
            return n;
        }

        public String toString() {
            StringBuilder b = new StringBuilder("<").append(name);
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                b.append(' ').append(e.getKey()).append("='").append(esc(e.getValue())).append('\'');
            }
            if (kids.isEmpty() && text.length() == 0) {
                return b.append("/>").toString();
            }
            b.append('>').append(esc(text.toString()));
            for (Node k : kids) {
                b.append(k);
            }
            return b.append("</").append(name).append('>').toString();
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
                .replace("\"", "&quot;");
    }

    static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"")
                .replace("&amp;", "&");
    }

    /** Reads one element; the start tag of stream:stream alone; null at an end tag or the end. */
    static Node read(InputStream in) throws IOException {
        int c;
        do {
            while ((c = in.read()) != '<') {
                if (c < 0) {
                    return null;
                }
            }
            c = in.read();
            if (c == '?' || c == '!') {
                for (int d = 0; d != '>' && d >= 0; d = in.read()) {
                }
            }
        } while (c == '?' || c == '!');
        return element(in, c);
    }

    private static Node element(InputStream in, int c) throws IOException {
        if (c == '/') {
            while ((c = in.read()) != '>' && c >= 0) {
            }
            return null;
        }
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        char quote = 0;
        for (; c >= 0 && (quote != 0 || c != '>'); c = in.read()) {
            if (quote == 0 && (c == '\'' || c == '"')) {
                quote = (char) c;
            } else if (quote == c) {
                quote = 0;
            }
            tag.write(c);
        }
        if (c < 0) {
            return null;
        }
        String t = new String(tag.toByteArray(), StandardCharsets.UTF_8).trim();
        boolean empty = t.endsWith("/");
        if (empty) {
            t = t.substring(0, t.length() - 1);
        }
        int i = 0;
        while (i < t.length() && !Character.isWhitespace(t.charAt(i))) {
            i++;
        }
        Node n = new Node(t.substring(0, i));
        while (true) {
            int eq = t.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            char q = t.charAt(eq + 1);
            int end = t.indexOf(q, eq + 2);
            n.attrs.put(t.substring(i, eq).trim(), unesc(t.substring(eq + 2, end)));
            i = end + 1;
        }
        if (empty || n.name.equals("stream:stream")) {
            return n;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while (true) {
            c = in.read();
            if (c < 0) {
                return null;
            }
            if (c != '<') {
                text.write(c);
                continue;
            }
            n.text.append(unesc(new String(text.toByteArray(), StandardCharsets.UTF_8)));
            text.reset();
            Node k = element(in, in.read());
            if (k == null) {
                return n;
            }
            n.kids.add(k);
        }
    }

    static String bare(String jid) {
        int i = jid == null ? -1 : jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String resource(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? null : jid.substring(i + 1);
    }

    static final class Item {
        String jid, name, sub = "none", ask;
        List<String> groups = new ArrayList<>();

        Node toNode() {
            Node n = new Node("item", "jid", jid, "name", name, "subscription", sub, "ask", ask);
            for (String g : groups) {
                n.add(new Node("group").text(g));
            }
            return n;
        }
    }

    static final class Acct {
        String jid, password, active;
        final Map<String, Item> roster = new LinkedHashMap<>();
        final Map<String, Node> lists = new LinkedHashMap<>();
        final Map<String, Node> storage = new HashMap<>();
        final List<Node> offline = new ArrayList<>();
        final Map<String, String> registrations = new HashMap<>();

        Item item(String jid) {
            return roster.computeIfAbsent(jid, j -> {
                Item i = new Item();
                i.jid = j;
                return i;
            });
        }
    }

    static final class Occupant {
        String nick, role, affiliation;
        Session session;
        Node presence;
    }

    static final class Room {
        String jid, password;
        final Map<String, Occupant> occupants = new LinkedHashMap<>();
        final Set<String> outcasts = new HashSet<>();
    }

    private final ServerSocket socket;
    private final Map<String, Acct> accounts = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, Set<String>> gatewayUsers = new HashMap<>();

    public XmppServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public synchronized void addAccount(String jid, String password) {
        Acct a = new Acct();
        a.jid = jid.toLowerCase();
        a.password = password;
        accounts.put(a.jid, a);
    }

    /** Puts a roster item into an account: its name, group and subscription (none, to, from, both). */
    public synchronized void addContact(String owner, String jid, String name, String group, String sub) {
        Item i = accounts.get(owner).item(jid);
        i.name = name;
        i.sub = sub;
        if (group != null) {
            i.groups.add(group);
        }
    }

    /** The roster item as XML, or null. */
    public synchronized String rosterItem(String owner, String jid) {
        Item i = accounts.get(owner).roster.get(jid);
        return i == null ? null : i.toNode().toString();
    }

    public static void main(String[] args) throws IOException {
        XmppServer server = new XmppServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            int c = args[i].lastIndexOf(':');
            server.addAccount(args[i].substring(0, c), args[i].substring(c + 1));
        }
        System.out.println("XMPP stand-in on 127.0.0.1:" + server.getPort());
        server.run();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                Session s = new Session(socket.accept());
                Thread t = new Thread(s);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    /** One client connection. */
    final class Session implements Runnable {
        final Socket sock;
        final OutputStream out;
        String domain, full;
        Acct acct;
        Node presence;

        Session(Socket sock) throws IOException {
            this.sock = sock;
            this.out = sock.getOutputStream();
        }

        void send(Object xml) {
            byte[] b = xml.toString().getBytes(StandardCharsets.UTF_8);
            synchronized (out) {
                try {
                    out.write(b);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                sock.close();
            } catch (IOException e) {
            }
        }

        private void header(String to) {
            domain = to;
            send("<?xml version='1.0'?><stream:stream from='" + esc(to) + "' id='" + System.nanoTime()
                    + "' version='1.0' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
        }

        public void run() {
            try {
                InputStream in = sock.getInputStream();
                Node n;
                while ((n = read(in)) != null) {
                    if (n.name.equals("stream:stream")) {
                        header(n.get("to"));
                        // PLAIN is the only mechanism offered, and no STARTTLS feature is ever
                        // sent. A standard server offers TLS before SASL authentication.
                        send(acct == null
                                ? "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms></stream:features>"
                                : "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>");
                    } else if (n.name.equals("auth")) {
                        auth(n);
                    } else if (full == null) {
                        if (n.name.equals("iq") && n.child("bind") != null) {
                            bind(n);
                        } else {
                            send(error(n, "cancel", "not-authorized"));
                        }
                    } else {
                        synchronized (XmppServer.this) {
                            stanza(n);
                        }
                    }
                }
            } catch (IOException e) {
                // connection lost
            } finally {
                synchronized (XmppServer.this) {
                    if (full != null && sessions.remove(this)) {
                        leaveAll();
                        if (presence != null) {
                            presence = null;
                            broadcast(new Node("presence", "type", "unavailable"));
                        }
                    }
                }
                send("</stream:stream>");
                close();
            }
        }

        private void auth(Node n) {
            String[] parts = new String(Base64.getDecoder().decode(n.text.toString().trim()),
                    StandardCharsets.UTF_8).split("\0", -1);
            // The authorization identity in the first PLAIN field is ignored, and only the user
            // and password fields are checked. A user without '@' is placed in the domain from the
            // stream header's 'to'.
            String user = parts.length == 3 ? parts[1] : "";
            String jid = (user.indexOf('@') < 0 ? user + "@" + domain : user).toLowerCase();
            synchronized (XmppServer.this) {
                Acct a = accounts.get(jid);
                if (a != null && a.password.equals(parts.length == 3 ? parts[2] : null)) {
                    acct = a;
                    send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                } else {
                    send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                }
            }
        }

        private void bind(Node iq) {
            String res = iq.child("bind").childText("resource");
            synchronized (XmppServer.this) {
                full = acct.jid + "/" + (res == null || res.isEmpty() ? "r" + System.nanoTime() : res);
                // When a new session binds a full jid that is already in use, the older socket is
                // closed outright. It gets no conflict stream error first, as it would from a
                // standard server.
                for (Session s : new ArrayList<>(sessions)) {
                    if (full.equals(s.full)) {
                        sessions.remove(s);
                        s.close();
                    }
                }
                sessions.add(this);
            }
            send(result(iq).add(new Node("bind", "xmlns", "urn:ietf:params:xml:ns:xmpp-bind")
                    .add(new Node("jid").text(full))));
        }

        private void stanza(Node n) {
            n.attrs.put("from", full);
            String to = n.get("to");
            String toBare = bare(to);
            if (to == null || toBare.equals(acct.jid) && n.name.equals("iq") || toBare.equals(domain)) {
                local(n);
            } else if (toBare.indexOf('@') > 0 && toBare.substring(toBare.indexOf('@') + 1).startsWith("conference.")) {
                muc(n, toBare, resource(to));
            } else if (toBare.indexOf('@') < 0) {
                gateway(n, toBare);
            } else if (n.name.equals("presence")) {
                directedPresence(n, toBare);
            } else if (allowed(acct, toBare, n.name, true)) {
                deliver(n, to);
            }
        }

        /** Stanzas for the server itself: presence broadcast and the server's iq namespaces. */
        private void local(Node n) {
            if (n.name.equals("presence")) {
                boolean initial = presence == null;
                presence = "unavailable".equals(n.get("type")) ? null : n;
                broadcast(n);
                // Initial presence sends no probes. Instead, the stored presence of each online
                // resource this account subscribes to is copied straight to this session. Presence
                // priority is never taken into account anywhere in this class.
                if (initial && presence != null) {
                    for (Item i : acct.roster.values()) {
                        if (i.sub.equals("to") || i.sub.equals("both")) {
                            sendPresenceOf(i.jid, this);
                        }
                    }
                    // Both queued messages and queued subscription presences are flushed here, and
                    // only on the first available presence of a session.
                    for (Node m : acct.offline) {
                        send(m);
                    }
                    acct.offline.clear();
                }
                return;
            }
            if (!n.name.equals("iq") || n.kids.isEmpty()) {
                return;
            }
            Node q = n.kids.get(0);
            String ns = q.get("xmlns"), type = n.get("type");
            if ("jabber:iq:roster".equals(ns)) {
                if ("get".equals(type)) {
                    Node r = new Node("query", "xmlns", ns);
                    for (Item i : acct.roster.values()) {
                        r.add(i.toNode());
                    }
                    send(result(n).add(r));
                } else {
                    for (Node in : q.kids) {
                        rosterSet(in);
                    }
                    send(result(n));
                }
            } else if ("jabber:iq:privacy".equals(ns)) {
                privacy(n, q, type);
            } else if ("jabber:iq:private".equals(ns) && !q.kids.isEmpty()) {
                Node data = q.kids.get(0);
                String key = data.name + " " + data.get("xmlns");
                if ("get".equals(type)) {
                    Node stored = acct.storage.get(key);
                    send(result(n).add(new Node("query", "xmlns", ns).add(stored == null ? data : stored)));
                } else {
                    acct.storage.put(key, data);
                    send(result(n));
                }
            } else if ("urn:ietf:params:xml:ns:xmpp-session".equals(ns)) {
                send(result(n));
            } else if (!"result".equals(type) && !"error".equals(type)) {
                send(error(n, "cancel", "service-unavailable"));
            }
        }

        private void rosterSet(Node in) {
            String jid = bare(in.get("jid")).toLowerCase();
            if ("remove".equals(in.get("subscription"))) {
                Item i = acct.roster.remove(jid);
                Acct other = accounts.get(jid);
                Item theirs = i == null || other == null ? null : other.roster.get(acct.jid);
                if (theirs != null) {
                    if (i.sub.equals("to") || i.sub.equals("both")) {
                        theirs.sub = theirs.sub.equals("both") ? "to" : theirs.sub.equals("from") ? "none" : theirs.sub;
                        deliver(new Node("presence", "from", acct.jid, "type", "unsubscribe"), jid);
                    }
                    if (i.sub.equals("from") || i.sub.equals("both")) {
                        theirs.sub = theirs.sub.equals("both") ? "from" : theirs.sub.equals("to") ? "none" : theirs.sub;
                        deliver(new Node("presence", "from", acct.jid, "type", "unsubscribed"), jid);
                        deliver(new Node("presence", "from", acct.jid, "type", "unavailable"), jid);
                    }
                    push(other, theirs.toNode());
                }
                Node gone = new Node("item", "jid", jid, "subscription", "remove");
                push(acct, gone);
                return;
            }
            Item i = acct.item(jid);
            i.name = in.get("name");
            i.groups.clear();
            for (Node g : in.kids) {
                if (g.name.equals("group")) {
                    i.groups.add(g.text.toString());
                }
            }
            push(acct, i.toNode());
        }

        private void privacy(Node n, Node q, String type) {
            if ("get".equals(type)) {
                Node r = new Node("query", "xmlns", "jabber:iq:privacy");
                Node list = q.child("list");
                if (list == null) {
                    // Active and default lists share one per-account field, so a get reports the
                    // same name for both. XEP-0016 keeps the active list per session and the
                    // default per account. A set of either one replaces the other, and a set
                    // without a name clears both.
                    if (acct.active != null) {
                        r.add(new Node("active", "name", acct.active)).add(new Node("default", "name", acct.active));
                    }
                    for (String name : acct.lists.keySet()) {
                        r.add(new Node("list", "name", name));
                    }
                } else if (acct.lists.containsKey(list.get("name"))) {
                    r.add(acct.lists.get(list.get("name")));
                } else {
                    send(error(n, "cancel", "item-not-found"));
                    return;
                }
                send(result(n).add(r));
                return;
            }
            for (Node k : q.kids) {
                if (k.name.equals("list")) {
                    if (k.kids.isEmpty()) {
                        acct.lists.remove(k.get("name"));
                    } else {
                        acct.lists.put(k.get("name"), k);
                    }
                } else if (k.name.equals("active") || k.name.equals("default")) {
                    acct.active = k.get("name");
                }
            }
            send(result(n));
        }

        /** Presence sent to a user: subscriptions change the rosters, other presence goes on as is. */
        private void directedPresence(Node n, String toBare) {
            String type = n.get("type");
            if (type != null && type.startsWith("subscribe") || type != null && type.startsWith("unsubscribe")) {
                n.attrs.put("from", acct.jid);
                subscription(n, toBare);
            } else if (allowed(acct, toBare, "presence-out", true)) {
                deliver(n, n.get("to"));
            }
        }

        /** Sends this session's presence to every contact allowed to see it, and to its other resources. */
        void broadcast(Node p) {
            for (Item i : acct.roster.values()) {
                if ((i.sub.equals("from") || i.sub.equals("both")) && allowed(acct, i.jid, "presence-out", true)) {
                    Node c = p.copy();
                    c.attrs.put("from", full);
                    deliver(c, i.jid);
                }
            }
            for (Session s : sessions) {
                if (s != this && s.acct == acct) {
                    Node c = p.copy();
                    c.attrs.put("from", full);
                    s.send(c);
                }
            }
        }

        /** Leaves every room this session is in. */
        void leaveAll() {
            for (Room r : rooms.values()) {
                for (Occupant o : new ArrayList<>(r.occupants.values())) {
                    if (o.session == this) {
                        // A room stays in the map after its last occupant leaves, keeping its
                        // password and ban list. XEP-0045 destroys a temporary room once it is
                        // empty.
                        r.occupants.remove(o.nick);
                        roomPresence(r, o, new Node("presence", "type", "unavailable"), null);
                    }
                }
            }
        }

        /** Group chat service: join, nick change, leave, messages, private messages, moderation. */
        private void muc(Node n, String roomJid, String nick) {
            Room r = rooms.get(roomJid);
            Occupant me = null;
            if (r != null) {
                for (Occupant o : r.occupants.values()) {
                    if (o.session == this) {
                        me = o;
                    }
                }
            }
            String type = n.get("type");
            if (n.name.equals("presence")) {
                if (nick == null) {
                    return;
                }
                if ("unavailable".equals(type)) {
                    if (me != null) {
                        r.occupants.remove(me.nick);
                        roomPresence(r, me, n, null);
                    }
                    return;
                }
                Node x = null;
                for (Node k : n.kids) {
                    if (k.name.equals("x") && "http://jabber.org/protocol/muc".equals(k.get("xmlns"))) {
                        x = k;
                    }
                }
                String password = x == null ? null : x.childText("password");
                Occupant holder = r == null ? null : r.occupants.get(nick);
                // A new room is open at once. It has no locked state, no status code 201 and no
                // configuration form, all of which XEP-0045 gives a newly created room.
                if (r == null) {
                    r = new Room();
                    r.jid = roomJid;
                    r.password = password == null || password.isEmpty() ? null : password;
                    rooms.put(roomJid, r);
                } else if (holder != null && holder.session.acct != acct) {
                    send(presenceError(n, "cancel", "conflict", "409"));
                    return;
                } else if (me == null && r.outcasts.contains(acct.jid)) {
                    send(presenceError(n, "auth", "forbidden", "403"));
                    return;
                } else if (me == null && r.password != null && !r.password.equals(password)) {
                    send(presenceError(n, "auth", "not-authorized", "401"));
                    return;
                }
                n.kids.remove(x);
                if (me != null && !me.nick.equals(nick)) {
                    r.occupants.remove(me.nick);
                    roomPresence(r, me, new Node("presence", "type", "unavailable"), nick);
                    me.nick = nick;
                } else if (me == null) {
                    me = new Occupant();
                    me.nick = nick;
                    me.session = this;
                    boolean first = r.occupants.isEmpty();
                    me.role = first ? "moderator" : "participant";
                    me.affiliation = first ? "owner" : "none";
                    for (Occupant o : r.occupants.values()) {
                        send(occupantPresence(r, o, o.presence, full, false, null));
                    }
                }
                // No discussion history or subject message follows a join. XEP-0045 sends these
                // after the occupant list.
                me.presence = n;
                r.occupants.put(nick, me);
                roomPresence(r, me, n, null);
            } else if (n.name.equals("message")) {
                if (me == null) {
                    send(error(n, "cancel", "not-acceptable"));
                } else if (nick != null) {
                    Occupant to = r.occupants.get(nick);
                    if (to == null) {
                        send(error(n, "cancel", "item-not-found"));
                    } else {
                        Node c = n.copy();
                        c.attrs.put("from", roomJid + "/" + me.nick);
                        c.attrs.put("to", to.session.full);
                        to.session.send(c);
                    }
                } else if ("visitor".equals(me.role)) {
                    send(error(n, "auth", "forbidden"));
                } else {
                    for (Occupant o : r.occupants.values()) {
                        Node c = n.copy();
                        c.attrs.put("from", roomJid + "/" + me.nick);
                        c.attrs.put("to", o.session.full);
                        o.session.send(c);
                    }
                }
            } else if (n.name.equals("iq")) {
                Node q = n.kids.isEmpty() ? null : n.kids.get(0);
                String ns = q == null ? null : q.get("xmlns");
                if ("http://jabber.org/protocol/disco#info".equals(ns)) {
                    Node info = new Node("query", "xmlns", ns)
                            .add(new Node("identity", "category", "conference", "type", "text",
                                    "name", roomJid.substring(0, roomJid.indexOf('@')) + " ("
                                            + (r == null ? 0 : r.occupants.size()) + ")"))
                            .add(new Node("feature", "var", "http://jabber.org/protocol/muc"));
                    if (r != null && r.password != null) {
                        info.add(new Node("feature", "var", "muc_passwordprotected"));
                    }
                    send(result(n).add(info));
                } else if ("http://jabber.org/protocol/muc#admin".equals(ns) && "set".equals(n.get("type"))) {
                    // Here the moderator role alone allows banning and setting any role, with no
                    // check on which role is granted. In XEP-0045, bans need the admin or owner
                    // affiliation, and moderators may grant only some roles.
                    if (me == null || !"moderator".equals(me.role)) {
                        send(error(n, "auth", "forbidden"));
                        return;
                    }
                    for (Node item : q.kids) {
                        moderate(r, item);
                    }
                    send(result(n));
                } else {
                    send(error(n, "cancel", "feature-not-implemented"));
                }
            }
        }

        private void moderate(Room r, Node item) {
            String reason = item.childText("reason");
            if ("outcast".equals(item.get("affiliation"))) {
                String banned = bare(item.get("jid")).toLowerCase();
                r.outcasts.add(banned);
                for (Occupant o : new ArrayList<>(r.occupants.values())) {
                    if (o.session.acct.jid.equals(banned)) {
                        r.occupants.remove(o.nick);
                        o.affiliation = "outcast";
                        o.role = "none";
                        kicked(r, o, "301", reason);
                    }
                }
                return;
            }
            Occupant o = r.occupants.get(item.get("nick"));
            String role = item.get("role");
            if (o == null || role == null) {
                return;
            }
            o.role = role;
            if (role.equals("none")) {
                r.occupants.remove(o.nick);
                kicked(r, o, "307", reason);
            } else {
                roomPresence(r, o, o.presence, null);
            }
        }

        private void kicked(Room r, Occupant o, String code, String reason) {
            Node p = new Node("presence", "type", "unavailable");
            for (Occupant to : new ArrayList<>(r.occupants.values())) {
                to.session.send(occupantPresence(r, o, p, to.session.full, false, null));
            }
            Node self = occupantPresence(r, o, p, o.session.full, true, null);
            Node item = self.kids.get(0).kids.get(0);
            if (reason != null) {
                item.add(new Node("reason").text(reason));
            }
            self.kids.get(0).add(new Node("status", "code", code));
            o.session.send(self);
        }

        /** Sends an occupant's presence to everyone in the room (and to the occupant itself). */
        private void roomPresence(Room r, Occupant o, Node p, String newNick) {
            List<Occupant> all = new ArrayList<>(r.occupants.values());
            if (!all.contains(o)) {
                all.add(o);
            }
            for (Occupant to : all) {
                to.session.send(occupantPresence(r, o, p, to.session.full, to == o, newNick));
            }
        }

        private Node occupantPresence(Room r, Occupant o, Node p, String to, boolean self, String newNick) {
            Node c = new Node("presence", "from", r.jid + "/" + o.nick, "to", to, "type", p.get("type"));
            Node x = new Node("x", "xmlns", MUC_USER).add(new Node("item", "affiliation", o.affiliation,
                    "role", "unavailable".equals(p.get("type")) && newNick == null ? "none" : o.role,
                    "jid", o.session.full, "nick", newNick));
            if (newNick != null) {
                x.add(new Node("status", "code", "303"));
            }
            if (self) {
                x.add(new Node("status", "code", "110"));
            }
            c.add(x);
            for (Node k : p.kids) {
                if (k.name.equals("show") || k.name.equals("status")) {
                    c.add(k.copy());
                }
            }
            return c;
        }

        /** A transport: it logs the user in and out, approves subscriptions and keeps registrations. */
        private void gateway(Node n, String gw) {
            String type = n.get("type");
            Set<String> online = gatewayUsers.computeIfAbsent(gw, g -> new HashSet<>());
            if (n.name.equals("presence")) {
                if ("subscribe".equals(type)) {
                    // Any subscribe to a transport is approved at once, and the transport never
                    // asks to subscribe back. Any domain without '@' behaves as a transport,
                    // whether or not the account registered with it.
                    Item i = acct.item(gw);
                    i.sub = i.sub.equals("from") || i.sub.equals("both") ? "both" : "to";
                    i.ask = null;
                    push(acct, i.toNode());
                    send(new Node("presence", "from", gw, "type", "subscribed"));
                } else if (type == null || type.equals("unavailable")) {
                    if (type == null) {
                        online.add(full);
                    } else {
                        online.remove(full);
                    }
                    send(new Node("presence", "from", gw, "to", full, "type", type));
                }
            } else if (n.name.equals("iq") && !n.kids.isEmpty()
                    && "jabber:iq:register".equals(n.kids.get(0).get("xmlns"))) {
                Node q = n.kids.get(0);
                if ("get".equals(type)) {
                    send(result(n).add(new Node("query", "xmlns", "jabber:iq:register")
                            .add(new Node("instructions").text("Enter the " + gw + " user name and password"))
                            .add(new Node("username").text(acct.registrations.get(gw)))
                            .add(new Node("password"))));
                } else if (q.child("remove") != null) {
                    acct.registrations.remove(gw);
                    online.remove(full);
                    send(result(n));
                    send(new Node("presence", "from", gw, "to", full, "type", "unavailable"));
                } else {
                    // Only the user name of a registration is kept; the password is dropped. A
                    // later get therefore returns an empty password element.
                    acct.registrations.put(gw, q.childText("username"));
                    send(result(n));
                }
            } else if (n.name.equals("iq") && !"result".equals(type) && !"error".equals(type)) {
                send(error(n, "cancel", "feature-not-implemented"));
            }
        }
    }

    /** Changes both rosters for a subscription presence from a user and hands it on. */
    void subscription(Node n, String toBare) {
        String type = n.get("type"), fromBare = bare(n.get("from"));
        Acct from = accounts.get(fromBare), to = accounts.get(toBare);
        if (from == null || to == null) {
            return;
        }
        Item theirs = to.roster.get(fromBare);
        if (type.equals("subscribed") && (theirs == null || theirs.ask == null)) {
            return;
        }
        Item mine = from.item(toBare);
        if (type.equals("subscribe")) {
            if (theirs != null && (theirs.sub.equals("from") || theirs.sub.equals("both"))) {
                subscription(new Node("presence", "type", "subscribed", "from", toBare), fromBare);
                return;
            }
            mine.ask = "subscribe";
        } else if (type.equals("subscribed")) {
            mine.sub = mine.sub.equals("to") || mine.sub.equals("both") ? "both" : "from";
            theirs.ask = null;
            theirs.sub = theirs.sub.equals("from") || theirs.sub.equals("both") ? "both" : "to";
        } else if (type.equals("unsubscribe")) {
            mine.sub = mine.sub.equals("both") ? "from" : "none";
            mine.ask = null;
            if (theirs != null) {
                theirs.sub = theirs.sub.equals("both") ? "to" : "none";
            }
        } else if (type.equals("unsubscribed")) {
            mine.sub = mine.sub.equals("both") ? "to" : "none";
            if (theirs != null) {
                theirs.sub = theirs.sub.equals("both") ? "from" : "none";
                theirs.ask = null;
            }
        }
        push(from, mine.toNode());
        if (theirs != null) {
            push(to, theirs.toNode());
        }
        Node c = new Node("presence", "from", fromBare, "to", toBare, "type", type);
        if (n.child("status") != null) {
            c.add(n.child("status").copy());
        }
        deliver(c, toBare);
        if (type.equals("subscribed")) {
            for (Session s : sessions) {
                if (s.acct == from && s.presence != null) {
                    sendPresenceOf(s, toBare);
                }
            }
        } else if (type.equals("unsubscribed")) {
            deliver(new Node("presence", "from", fromBare, "to", toBare, "type", "unavailable"), toBare);
        }
    }

    /** Sends the presence of every online resource of a contact to a session. */
    void sendPresenceOf(String contact, Session to) {
        for (Session s : sessions) {
            if (s.acct.jid.equals(contact) && s.presence != null && allowed(s.acct, to.acct.jid, "presence-out", true)) {
                Node c = s.presence.copy();
                c.attrs.put("from", s.full);
                c.attrs.put("to", to.full);
                to.send(c);
            }
        }
    }

    void sendPresenceOf(Session s, String toBare) {
        if (allowed(s.acct, toBare, "presence-out", true)) {
            Node c = s.presence.copy();
            c.attrs.put("from", s.full);
            deliver(c, toBare);
        }
    }

    /** Roster push to every session of an account. */
    void push(Acct a, Node item) {
        for (Session s : sessions) {
            if (s.acct == a) {
                s.send(new Node("iq", "type", "set", "id", "push" + System.nanoTime(), "to", s.full)
                        .add(new Node("query", "xmlns", "jabber:iq:roster").add(item)));
            }
        }
    }

    /** Delivers to a full jid, or to every available resource of a bare jid; messages wait while none is. */
    void deliver(Node n, String to) {
        String toBare = bare(to);
        Acct a = accounts.get(toBare);
        if (a == null || !allowed(a, bare(n.get("from")), n.name.equals("presence") ? "presence-in" : n.name, false)) {
            return;
        }
        boolean sent = false;
        for (Session s : sessions) {
            // A message to a bare jid goes to every resource that has sent presence, with no
            // priority check. RFC 6121 picks the highest-priority resource(s). A message to a full
            // jid with no matching session is queued offline even when other resources are online,
            // instead of being handled as if sent to the bare jid.
            if (s.acct == a && (to.equals(s.full) || to.equals(toBare) && (s.presence != null || !n.name.equals("message")))) {
                Node c = n.copy();
                c.attrs.put("to", s.full);
                s.send(c);
                sent = true;
            }
        }
        if (!sent && (n.name.equals("message") || n.get("type") != null && n.get("type").contains("subscribe"))) {
            a.offline.add(n);
        }
    }

    /**
     * Runs the owner's active privacy list: the first item that matches the other jid (or has no type)
     * and covers this kind of stanza (no children, or a child of that name) decides.
     */
    static boolean allowed(Acct owner, String other, String kind, boolean outgoing) {
        Node list = owner.active == null ? null : owner.lists.get(owner.active);
        if (list == null) {
            return true;
        }
        List<Node> items = new ArrayList<>(list.kids);
        items.sort((x, y) -> Integer.parseInt(x.get("order")) - Integer.parseInt(y.get("order")));
        for (Node i : items) {
            // Only items with no type or with type "jid" can match, and a jid item matches only
            // that exact jid, ignoring case. XEP-0016 items of type group or subscription never
            // match here. Domain or bare-jid values also do not cover full jids under them, as
            // they would in XEP-0016.
            boolean matches = i.get("type") == null || "jid".equals(i.get("type")) && other.equalsIgnoreCase(i.get("value"));
            boolean covers = i.kids.isEmpty() || i.child(kind) != null;
            if (matches && covers && (outgoing || !kind.equals("presence-out"))) {
                return "allow".equals(i.get("action"));
            }
        }
        return true;
    }

    /**
     * The id, to and from attributes are swapped so the reply goes back to the sender. A reply
     * keeps only the attributes set here; any xml:lang on the request is not copied.
     */
    static Node result(Node iq) {
        return new Node("iq", "type", "result", "id", iq.get("id"), "to", iq.get("from"), "from", iq.get("to"));
    }

    static Node error(Node n, String type, String condition) {
        Node e = new Node(n.name, "type", "error", "id", n.get("id"), "to", n.get("from"), "from", n.get("to"));
        return e.add(new Node("error", "type", type)
                .add(new Node(condition, "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas")));
    }

    static Node presenceError(Node n, String type, String condition, String code) {
        Node e = error(n, type, condition);
        e.kids.get(0).attrs.put("code", code);
        return e;
    }
}
