// Stands in for the DNS server that the XMPP account asks for SRV records over TCP (DnsResolver):
// it answers "_xmpp-client._tcp.<domain>" SRV queries with the XMPP server it is given.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Each query is a 16-bit length and a DNS message. An SRV query (type 33) for
 * "_xmpp-client._tcp.<domain>" is answered with priority 0, weight 0 and the target host and port
 * given at start, for any domain or only for the listed ones; other queries get "no such name".
 * Start: {@code mvn -q compile exec:exec -Dmain=stub.DnsServer -Dargs="53 127.0.0.1:5222 [domain ...]"}.
 */
public final class DnsServer implements Runnable {
    private final ServerSocket socket;
    private final String target;
    private final int targetPort;
    private final Set<String> domains;

    public DnsServer(int port, String target, int targetPort, String... domains) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.target = target;
        this.targetPort = targetPort;
        this.domains = new HashSet<>(Arrays.asList(domains));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        int c = args[1].lastIndexOf(':');
        DnsServer server = new DnsServer(Integer.parseInt(args[0]), args[1].substring(0, c),
                Integer.parseInt(args[1].substring(c + 1)), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("DNS stand-in on 127.0.0.1:" + server.getPort());
        server.run();
    }

    public void run() {
        while (!socket.isClosed()) {
            // Closes after one answer; DNS over TCP lets a client send more queries on one
            // connection.
            try (Socket s = socket.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                byte[] query = new byte[in.readUnsignedShort()];
                in.readFully(query);
                byte[] answer = answer(query);
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            } catch (IOException e) {
                // a broken query ends only its connection
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    /** Builds the reply: the question copied back, and the SRV answer pointing at it (C0 0C). */
    byte[] answer(byte[] q) throws IOException {
        StringBuilder name = new StringBuilder();
        int p = 12;
        for (int len; (len = q[p] & 0xFF) != 0; p += len + 1) {
            name.append(name.length() == 0 ? "" : ".").append(new String(q, p + 1, len, "US-ASCII"));
        }
        int type = ((q[p + 1] & 0xFF) << 8) | (q[p + 2] & 0xFF);
        int end = p + 5;
        String n = name.toString().toLowerCase();
        String prefix = "_xmpp-client._tcp.";
        boolean known = type == 33 && n.startsWith(prefix)
                && (domains.isEmpty() || domains.contains(n.substring(prefix.length())));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.write(q, 0, 2);
        // RD is always set here; a DNS server copies it from the query.
        out.writeShort(known ? 0x8180 : 0x8183);
        out.writeShort(1);
        out.writeShort(known ? 1 : 0);
        out.writeShort(0);
        out.writeShort(0);
        out.write(q, 12, end - 12);
        if (known) {
            ByteArrayOutputStream rdata = new ByteArrayOutputStream();
            DataOutputStream r = new DataOutputStream(rdata);
            r.writeShort(0);
            r.writeShort(0);
            r.writeShort(targetPort);
            for (String label : target.split("\\.")) {
                r.writeByte(label.length());
                r.writeBytes(label);
            }
            r.writeByte(0);
            out.writeShort(0xC00C);
            out.writeShort(33);
            out.writeShort(1);
            out.writeInt(60);
            out.writeShort(rdata.size());
            rdata.writeTo(out);
        }
        return b.toByteArray();
    }
}
