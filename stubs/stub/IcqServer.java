// Stands in for the ICQ login and messaging server (OSCAR-style FLAP/SNAC over TCP) that settings
// slots 1 and 2 name for protocol 0 accounts (IcqAccount), login.icq.com:5190, which the phone's
// JVM reaches here through -Djdk.net.hosts.file (see README): login with redirect and cookie,
// server-side contact lists, authorization, statuses, user info, and messages relayed between clients.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Frames: '*', channel, u16 sequence, u16 length, body (big-endian). Channel 1: u32 1 + TLVs (login
 * with TLV 1 uin / TLV 2 roasted password, or TLV 6 cookie); channel 4: the login reply (TLV 1, 5
 * "host:port", 6 cookie, or TLV 8 error + TLV 4 text); channel 2: SNACs (u16 family, u16 subtype,
 * u16 flags, u32 request id; replies echo the request id). Families 1 (status), 2 (caps, user info),
 * 3 (arrival/departure), 4 (messages, typing, auto-replies), 0x13 (roster and authorization).
 * Start: {@code mvn -q compile exec:exec -Dmain=stub.IcqServer -Dargs="5190 111111:secret:Ann 222222:pass:Bob"}.
 */
public final class IcqServer implements Runnable {
    static final byte[] ROAST = {(byte) 0xF3, 0x26, (byte) 0x81, (byte) 0xC4, 0x39, (byte) 0x86, (byte) 0xDB,
            (byte) 0x92, 0x71, (byte) 0xA3, (byte) 0xB9, (byte) 0xE6, 0x53, 0x7A, (byte) 0x95, 0x7C};

    /** One server-side roster item: buddy 0, group 1, visible 2, invisible 3, privacy 4, ignore 14. */
    static final class Item {
        String name;
        int gid, iid, type;
        Map<Integer, byte[]> tlvs = new LinkedHashMap<>();
    }

    static final class Acct {
        String uin, password, nick;
        final List<Item> items = new ArrayList<>();
        final Set<String> granted = new HashSet<>();
        Session session;
        int status;
        byte[] caps = new byte[0];
        long signon, memberSince = System.currentTimeMillis() / 1000;

        Item find(int type, String name) {
            for (Item i : items) if (i.type == type && i.name.equals(name)) return i;
            return null;
        }

        int mode() {
            for (Item i : items) if (i.type == 4 && i.tlvs.containsKey(0xCA)) return i.tlvs.get(0xCA)[0];
            return 0;
        }
    }

    private final ServerSocket server;
    private final Map<String, Acct> accounts = new HashMap<>();
    private final Map<String, Acct> cookies = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Accounts are "uin:password[:nick]". */
    public IcqServer(int port, String... logins) throws IOException {
        // Accounts come only from these arguments, and their rosters, grants and statuses live in
        // memory, so everything is lost when the process ends, unlike the real service, which kept
        // contact lists on the server.
        for (String login : logins) {
            String[] parts = login.split(":", 3);
            Acct a = new Acct();
            a.uin = parts[0];
            a.password = parts[1];
            a.nick = parts.length > 2 ? parts[2] : parts[0];
            accounts.put(a.uin, a);
        }
        // Listens on the loopback address only, unlike the public login server, so only clients on
        // this machine can reach the stub.
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public IcqServer start() {
        Thread t = new Thread(this, "icq-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
        synchronized (this) {
            for (Acct a : accounts.values()) if (a.session != null) a.session.close();
        }
    }

    public void run() {
        try {
            while (true) {
                Thread t = new Thread(new Session(server.accept()), "icq-session");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    public static void main(String[] args) throws IOException {
        String[] logins = new String[args.length - 1];
        System.arraycopy(args, 1, logins, 0, logins.length);
        IcqServer s = new IcqServer(Integer.parseInt(args[0]), logins);
        System.out.println("ICQ stand-in on 127.0.0.1:" + s.getPort());
        s.run();
    }

    // ---- byte helpers

    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) { write(v); return this; }
        Out u16(int v) { write(v >> 8); write(v); return this; }
        Out u32(long v) { u16((int) (v >> 16)); return u16((int) v); }
        Out bytes(byte[] b) { write(b, 0, b.length); return this; }
        Out uin(String s) { byte[] b = s.getBytes(StandardCharsets.US_ASCII); return u8(b.length).bytes(b); }
        Out tlv(int t, byte[] v) { return u16(t).u16(v.length).bytes(v); }
    }

    static final class In {
        final byte[] b;
        int p;
        In(byte[] b, int p) { this.b = b; this.p = p; }
        boolean more() { return p < b.length; }
        int u8() { return b[p++] & 0xFF; }
        int u16() { return (u8() << 8) | u8(); }
        long u32() { return ((long) u16() << 16) | u16(); }
        byte[] bytes(int n) { byte[] r = new byte[n]; System.arraycopy(b, p, r, 0, n); p += n; return r; }
        String uin() { return new String(bytes(u8()), StandardCharsets.US_ASCII); }
        Map<Integer, byte[]> tlvs(int count) {
            Map<Integer, byte[]> m = new LinkedHashMap<>();
            while (more() && count-- != 0) { int t = u16(); m.put(t, bytes(u16())); }
            return m;
        }
        byte[] rest() { return bytes(b.length - p); }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void writeItem(Out o, Item i) {
        byte[] n = utf8(i.name);
        o.u16(n.length).bytes(n).u16(i.gid).u16(i.iid).u16(i.type);
        Out t = new Out();
        for (Map.Entry<Integer, byte[]> e : i.tlvs.entrySet()) t.tlv(e.getKey(), e.getValue());
        o.u16(t.size()).bytes(t.toByteArray());
    }

    static Item readItem(In in) {
        Item i = new Item();
        i.name = new String(in.bytes(in.u16()), StandardCharsets.UTF_8);
        i.gid = in.u16();
        i.iid = in.u16();
        i.type = in.u16();
        In t = new In(in.bytes(in.u16()), 0);
        i.tlvs = t.tlvs(-1);
        return i;
    }

    // ---- presence rules

    /** Whether watcher may see owner's presence: it lists owner as an authorized buddy and owner's privacy allows it. */
    private boolean sees(Acct watcher, Acct owner) {
        if (owner.session == null || !owner.session.active) return false;
        Item buddy = watcher.find(0, owner.uin);
        if (buddy == null || buddy.tlvs.containsKey(0x66)) return false;
        int mode = (owner.status & 0x100) != 0 ? 1 : owner.mode();
        switch (mode) {
            case 1: return owner.find(2, watcher.uin) != null;
            case 2: return owner.find(3, watcher.uin) == null;
            case 3: return owner.find(0, watcher.uin) != null;
            case 4: return false;
            default: return true;
        }
    }

    private byte[] userInfo(Acct a, boolean online) {
        Out o = new Out().uin(a.uin).u16(0);
        if (!online) return o.u16(0).toByteArray();
        return o.u16(5).tlv(1, new Out().u16(0x50).toByteArray()).tlv(6, new Out().u32(a.status).toByteArray())
                .tlv(0x0D, a.caps).tlv(3, new Out().u32(a.signon).toByteArray())
                .tlv(5, new Out().u32(a.memberSince).toByteArray()).toByteArray();
    }

    /** Tells every online watcher of a what it may now see of a. */
    private void announce(Acct a) {
        for (Acct watcher : accounts.values()) {
            if (watcher == a || watcher.session == null || !watcher.session.active || watcher.find(0, a.uin) == null) continue;
            boolean on = sees(watcher, a);
            watcher.session.snac(3, on ? 0x0B : 0x0C, 0, userInfo(a, on));
        }
    }

    // ---- one client connection

    final class Session implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        int seq;
        Acct acct;
        boolean active;

        Session(Socket s) throws IOException {
            socket = s;
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
        }

        synchronized void frame(int channel, byte[] body) {
            try {
                out.write(new Out().u8('*').u8(channel).u16(seq++).u16(body.length).bytes(body).toByteArray());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void snac(int family, int sub, long reqId, byte[] data) {
            frame(2, new Out().u16(family).u16(sub).u16(0).u32(reqId).bytes(data).toByteArray());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try {
                frame(1, new Out().u32(1).toByteArray());
                while (true) {
                    byte[] header = new byte[6];
                    in.readFully(header);
                    if (header[0] != '*') break;
                    byte[] body = new byte[((header[4] & 0xFF) << 8) | (header[5] & 0xFF)];
                    in.readFully(body);
                    int channel = header[1];
                    if (channel == 4) break;
                    synchronized (IcqServer.this) {
                        if (channel == 1 && !login(new In(body, 4).tlvs(-1))) break;
                        if (channel == 2 && acct != null) snacIn(new In(body, 0));
                    }
                }
            } catch (IOException | RuntimeException e) {
            }
            close();
            synchronized (IcqServer.this) {
                if (acct != null && acct.session == this) {
                    acct.session = null;
                    active = false;
                    announce(acct);
                }
            }
        }

        /** Returns false when the connection is to end (login server side). */
        private boolean login(Map<Integer, byte[]> tlvs) {
            if (tlvs.containsKey(6)) {
                acct = cookies.remove(new String(tlvs.get(6), StandardCharsets.ISO_8859_1));
                if (acct == null) return false;
                if (acct.session != null) {
                    acct.session.frame(4, new byte[0]);
                    acct.session.close();
                }
                acct.session = this;
                acct.signon = System.currentTimeMillis() / 1000;
                snac(1, 3, 0, new Out().u16(1).u16(2).u16(3).u16(4).u16(0x13).toByteArray());
                return true;
            }
            String uin = new String(tlvs.getOrDefault(1, new byte[0]), StandardCharsets.US_ASCII);
            byte[] pw = tlvs.getOrDefault(2, new byte[0]);
            for (int i = 0; i < pw.length; i++) pw[i] ^= ROAST[i % ROAST.length];
            Acct a = accounts.get(uin);
            Out reply = new Out().tlv(1, utf8(uin));
            if (a == null || !a.password.equals(new String(pw, StandardCharsets.UTF_8))) {
                reply.tlv(8, new Out().u16(a == null ? 1 : 5).toByteArray())
                        .tlv(4, utf8((a == null ? "unknown uin " : "wrong password for ") + uin));
            } else {
                byte[] cookie = new byte[32];
                random.nextBytes(cookie);
                cookies.put(new String(cookie, StandardCharsets.ISO_8859_1), a);
                // The redirect points back to this same server and port, so one socket serves both
                // the login step and the session that follows, where the real service sent clients
                // on to a separate session host.
                reply.tlv(5, utf8("127.0.0.1:" + getPort())).tlv(6, cookie);
            }
            frame(4, reply.toByteArray());
            return false;
        }

        private void snacIn(In in) {
            int family = in.u16(), sub = in.u16();
            // SNAC flags are read and skipped, so a request whose flags announce an extra leading
            // block is not handled the way an OSCAR server would handle it.
            in.u16();
            long req = in.u32();
            switch (family << 8 | sub) {
                case 0x011E: {
                    byte[] status = in.tlvs(-1).get(6);
                    if (status != null) acct.status = (int) new In(status, 0).u32();
                    if (active) announce(acct);
                    break;
                }
                case 0x0204: {
                    Map<Integer, byte[]> t = in.tlvs(-1);
                    if (t.containsKey(5)) acct.caps = t.get(5);
                    if (t.containsKey(2)) acct.nick = new String(t.get(2), StandardCharsets.UTF_8);
                    if (active) announce(acct);
                    break;
                }
                case 0x0205: {
                    in.u16();
                    Acct a = accounts.get(in.uin());
                    if (a == null) snac(2, 1, req, new Out().u16(4).toByteArray());
                    else snac(2, 6, req, new Out().bytes(userInfo(a, sees(acct, a))).tlv(2, utf8(a.nick)).toByteArray());
                    break;
                }
                case 0x1304:
                case 0x1305: {
                    Out o = new Out().u8(0).u16(acct.items.size());
                    for (Item i : acct.items) writeItem(o, i);
                    snac(0x13, 6, req, o.u32(System.currentTimeMillis() / 1000).toByteArray());
                    break;
                }
                case 0x1307:
                    active = true;
                    for (Acct a : accounts.values()) if (a != acct && sees(acct, a)) snac(3, 0x0B, 0, userInfo(a, true));
                    announce(acct);
                    break;
                case 0x1308:
                case 0x1309:
                case 0x130A: {
                    Out codes = new Out();
                    while (in.more()) codes.u16(edit(sub, readItem(in)));
                    snac(0x13, 0x0E, req, codes.toByteArray());
                    announce(acct);
                    break;
                }
                case 0x1314:
                case 0x1318:
                case 0x131A: {
                    String uin = in.uin();
                    Acct to = accounts.get(uin);
                    if (to == null) break;
                    int flag = sub == 0x1A ? in.u8() : 1;
                    byte[] reason = in.bytes(in.u16());
                    if (sub != 0x18) acct.granted.add(uin);
                    if (sub != 0x18 && flag == 1) {
                        Item buddy = to.find(0, acct.uin);
                        if (buddy != null && buddy.tlvs.remove(0x66) != null && to.session != null) {
                            to.session.snac(0x13, 9, 0, itemBytes(buddy));
                        }
                    }
                    if (to.session == null) break;
                    Out o = new Out().uin(acct.uin);
                    if (sub == 0x1A) o.u8(flag);
                    o.u16(reason.length).bytes(reason);
                    if (sub != 0x1A) o.u16(0);
                    to.session.snac(0x13, sub + 1, 0, o.toByteArray());
                    if (to.session.active && sees(to, acct)) to.session.snac(3, 0x0B, 0, userInfo(acct, true));
                    break;
                }
                case 0x0406:
                case 0x040B:
                case 0x0414: {
                    byte[] cookie = in.bytes(8);
                    int channel = in.u16();
                    String uin = in.uin();
                    Acct to = accounts.get(uin);
                    boolean online = to != null && to.session != null && to.session.active;
                    Out o = new Out().bytes(cookie).u16(channel).uin(acct.uin);
                    if (sub == 6) {
                        Map<Integer, byte[]> t = in.tlvs(-1);
                        boolean ack = t.remove(3) != null;
                        o.u16(0).u16(0);
                        for (Map.Entry<Integer, byte[]> e : t.entrySet()) o.tlv(e.getKey(), e.getValue());
                        if (online) to.session.snac(4, 7, 0, o.toByteArray());
                        if (online && ack) snac(4, 0x0C, req, new Out().bytes(cookie).u16(channel).uin(uin).toByteArray());
                        // A message to a user who is not online is refused with error code 4 and
                        // not kept, whereas the real ICQ service could store offline messages and
                        // deliver them at the next login.
                        if (!online) snac(4, 1, req, new Out().u16(4).toByteArray());
                    } else if (online) {
                        to.session.snac(4, sub, 0, o.bytes(in.rest()).toByteArray());
                    }
                    break;
                }
                default:
                    break;
            }
        }

        private byte[] itemBytes(Item i) {
            Out o = new Out();
            writeItem(o, i);
            return o.toByteArray();
        }

        /** Applies one roster edit (0x08 add, 0x09 update, 0x0A delete); returns the OSCAR result code. */
        private int edit(int sub, Item item) {
            Item old = null;
            for (Item i : acct.items) {
                if (i.type == item.type && i.gid == item.gid && i.iid == item.iid) old = i;
            }
            if (sub == 0x0A) return old != null && acct.items.remove(old) ? 0 : 2;
            if (sub == 0x09) {
                if (old == null) return 2;
                acct.items.set(acct.items.indexOf(old), item);
                return 0;
            }
            if (old != null) return 3;
            if (item.type == 0) {
                Acct to = accounts.get(item.name);
                if (to == null) return 0x0A;
                if (!item.tlvs.containsKey(0x66) && !to.granted.contains(acct.uin)) return 0x0E;
            }
            acct.items.add(item);
            return 0;
        }
    }
}
