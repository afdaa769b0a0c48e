// Stand-in for the profile storage server that StorageSyncTask reads (HTTPS GET
// /storage/read_storage_data3.php with Basic auth). It acts as the HTTPS proxy the run names
// (-Dhttps.proxyHost/-Dhttps.proxyPort): each CONNECT is answered by itself over TLS, with a
// self-made certificate for the storage host that it makes with keytool into the key store file
// it is given (the run trusts that file: -Djavax.net.ssl.trustStore=<file>, password "changeit").
// After checking the Basic credentials (else 403) it serves the profile it builds from the
// accounts and meta contacts it is started with:
//   stub.StorageServer <port> <keystore> <login> <password> <item>...
//   item a:<ICQ|MRA|JABBER|JABBERQIP>:<login>:<password>:<title>   an account
//   item c:<nick>:<group>:<account login>/<uin>[+<account login>/<uin>...]   a meta contact
// Body: blocks [u16 type][u32 len][38-byte header][zlib data], 0x8001 accounts, 0x8002 contacts.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StorageServer {
    private static final byte[] MARKER = "F088BADFAD5545C48FC99C21CC4A7353".getBytes(StandardCharsets.US_ASCII);
    private final String login;
    private final String password;
    private final String[] items;
    private final SSLContext tls;
    private final ServerSocket server;
    /** Requests served, with their status codes. */
    public final List<Integer> served = new ArrayList<>();

    public StorageServer(int port, File keystore, String login, String password, String... items) throws Exception {
        // Unlike a real HTTPS proxy, which would open a tunnel to the host and port named in the
        // CONNECT line, this one ignores that target. TLS ends here, and the client is always
        // shown the self-made certificate for the storage host.
        this.login = login.indexOf('@') < 0 ? login + "@ralnerel.ru" : login;
        this.password = password;
        this.items = items;
        if (!keystore.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                    "-alias", "storage", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=storage.ralnerel.ru", "-ext", "SAN=dns:storage.ralnerel.ru").inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "StorageServer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                MiniHttp connect = MiniHttp.read(s.getInputStream());
                // A request that is not CONNECT gets no status line at all, and the socket is
                // simply closed. A real proxy would forward such a request or refuse it with an
                // error status.
                if (connect == null || !"CONNECT".equals(connect.method)) {
                    continue;
                }
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, "storage.ralnerel.ru", 443, true);
                ssl.setUseClientMode(false);
                // Only one HTTPS request is read and answered per tunnel, and then the tunnel is
                // closed. A real proxy would relay bytes both ways until either side closes.
                serve(MiniHttp.read(ssl.getInputStream()), ssl.getOutputStream());
                ssl.close();
            } catch (Exception e) {
                if (!server.isClosed()) {
                    System.out.println("StorageServer: " + e);
                }
            }
        }
    }

    private void serve(MiniHttp r, OutputStream out) throws Exception {
        int code;
        byte[] body = new byte[0];
        String auth = r.headers.get("authorization");
        String[] user = auth == null || !auth.startsWith("Basic ") ? new String[] {"", ""}
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (!"/storage/read_storage_data3.php".equals(r.path())) {
            code = 404;
        } else if (user.length < 2 || !user[0].equalsIgnoreCase(login) || !user[1].equals(password)) {
            code = 403;
        } else {
            code = 200;
            body = profile();
        }
        synchronized (served) {
            served.add(code);
        }
        MiniHttp.reply(out, code, "application/octet-stream", body);
    }

    /** GUID of an account: its service name and a hash of its login. */
    private static String guid(String service, String login) {
        return "{" + service + "-" + Integer.toHexString(login.toLowerCase().hashCode()).toUpperCase() + "}";
    }

    private String[] account(String login) {
        for (String item : items) {
            String[] a = item.split(":", -1);
            if ("a".equals(a[0]) && a[2].equals(login)) {
                return a;
            }
        }
        throw new IllegalArgumentException("no account " + login);
    }

    byte[] profile() throws Exception {
        ByteArrayOutputStream acc = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(acc);
        a.write('*');
        a.write(login.getBytes(StandardCharsets.UTF_8));
        a.write(MARKER);
        ByteArrayOutputStream con = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(con);
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        for (String item : items) {
            String[] f = item.split(":", -1);
            ByteArrayOutputStream rec = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(rec);
            if ("a".equals(f[0])) {
                byte[] g = guid(f[1], f[2]).getBytes(StandardCharsets.UTF_8);
                d.writeShort(7);
                d.writeInt(g.length);
                d.write(g);
                d.writeShort(8);
                d.writeInt(1);
                d.write(1);
                ByteArrayOutputStream ctl = new ByteArrayOutputStream();
                DataOutputStream e = new DataOutputStream(ctl);
                control(e, 1, f[2]);
                control(e, 3, f[3]);
                e.writeShort(4);
                e.writeShort(1);
                e.write(1);
                control(e, 7, f[4]);
                d.writeShort(3);
                d.writeInt(ctl.size());
                d.write(ctl.toByteArray());
                a.writeInt(rec.size());
                a.write(rec.toByteArray());
            } else if ("c".equals(f[0])) {
                field(d, 3, f[1].getBytes(StandardCharsets.UTF_8));
                field(d, 2, f[2].getBytes(StandardCharsets.UTF_8));
                groups.add(f[2]);
                ByteArrayOutputStream subs = new ByteArrayOutputStream();
                DataOutputStream s = new DataOutputStream(subs);
                for (String sub : f[3].split("\\+")) {
                    String[] p = sub.split("/");
                    String[] owner = account(p[0]);
                    byte[] uin = p[1].getBytes(StandardCharsets.UTF_8);
                    byte[] g = guid(owner[1], owner[2]).getBytes(StandardCharsets.UTF_8);
                    s.write(0);
                    s.writeShort(uin.length);
                    s.write(uin);
                    s.write(0);
                    s.writeShort(g.length);
                    s.write(g);
                }
                field(d, 4, subs.toByteArray());
                c.writeInt(rec.size());
                c.write(rec.toByteArray());
            }
        }
        a.writeInt(0);
        c.write(MARKER);
        c.write(String.join("\n", groups).getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        block(new DataOutputStream(body), 0x8001, acc.toByteArray());
        block(new DataOutputStream(body), 0x8002, con.toByteArray());
        return body.toByteArray();
    }

    /** A text control of an account record, each byte hidden as ~b - k (k = 1, 2, ...). */
    private static void control(DataOutputStream e, int type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        for (int k = 0; k < b.length; k++) {
            b[k] = (byte) (~b[k] - (k + 1));
        }
        e.writeShort(type);
        e.writeShort(b.length);
        e.write(b);
    }

    private static void field(DataOutputStream d, int type, byte[] value) throws IOException {
        d.write(type);
        if (type == 4) {
            d.writeInt(value.length);
        } else {
            d.writeShort(value.length);
        }
        d.write(value);
    }

    /** [u16 type][u32 len] then a 38-byte header (u16 1, u32 plain size, MD5 hex) and the zlib data. */
    private static void block(DataOutputStream out, int type, byte[] plain) throws Exception {
        Deflater z = new Deflater();
        z.setInput(plain);
        z.finish();
        byte[] buf = new byte[plain.length + 64];
        int n = z.deflate(buf);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(plain)) {
            md5.append(String.format("%02x", b));
        }
        out.writeShort(type);
        out.writeInt(38 + n);
        out.writeShort(1);
        out.writeInt(plain.length);
        out.write(md5.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(buf, 0, n);
    }

    public static void main(String[] args) throws Exception {
        String[] items = new String[args.length - 4];
        System.arraycopy(args, 4, items, 0, items.length);
        StorageServer s = new StorageServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], items);
        System.out.println("StorageServer: HTTPS proxy on 127.0.0.1:" + s.port() + ", trust store " + args[1]);
        Thread.currentThread().join();
    }
}
