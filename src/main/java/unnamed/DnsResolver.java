/*
 * Resolves a name's SRV record by writing a DNS query by hand, sending it over TCP to port 53 of
 * the configured server and reading back the first answer's target and port. resolve builds the
 * query bytes, sendQuery frames them with a two-byte length and exchanges them through a
 * SocketStream, and parseResponse turns the reply body into a result. Failures along that path end
 * in a null result rather than an exception.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DnsResolver {

    /**
     * DNS server name; sendQuery appends ":53" to it to form the socket URL.
     */
    private String host;

    public DnsResolver(String host) {
        this.host = host;
    }

    /**
     * Walks the reply with DataInputStream in wire order. It skips the ID and flags, reads the
     * question and answer counts, skips the remaining two counts, steps over each question, then
     * reads only the first answer.
     */
    private static String parseResponse(final byte[] recv) throws IOException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(recv);
        final DataInputStream dis = new DataInputStream(bais);

        dis.readShort();
        dis.readShort();

        final short qdcount = dis.readShort();
        final short ancount = dis.readShort();

        dis.readShort();
        dis.readShort();

        for (int i = 0; i < qdcount; i++) {

            int l;
            // A question name is a sequence of length-prefixed labels ended by a zero byte; after
            // it, each question's type and class are skipped.
            while ((l = dis.readUnsignedByte()) != 0) {
                for (int j = 0; j < l; j++) {
                    dis.readUnsignedByte();
                }
            }

            dis.readShort();
            dis.readShort();
        }

        if (ancount > 0) {
            // skipped answer fields: name, type, class, TTL, data length, priority, weight
            dis.readUnsignedShort();
            dis.readUnsignedShort();
            dis.readUnsignedShort();
            dis.readInt();
            dis.readUnsignedShort();
            dis.readUnsignedShort();
            dis.readUnsignedShort();
            // The port follows priority and weight in the SRV data, and the target name is read
            // next.
            final int port = dis.readUnsignedShort();

            int l;
            final StringBuffer hostBuf = new StringBuffer();

            while ((l = dis.readUnsignedByte()) != 0) {
                for (int i = 0; i < l; i++) {
                    hostBuf.append((char) dis.readUnsignedByte());
                }
                hostBuf.append('.');
            }

            // Labels are joined with dots and the trailing dot is dropped, so labels "xmpp",
            // "example" and "com" with port 5222 give "xmpp.example.com:5222".
            return hostBuf.toString().substring(0, hostBuf.length() - 1) + ":" + port;
        }

        // A reply with no answers yields null.
        return null;
    }

    /**
     * Queries the SRV record of the name made of the given labels.
     *
     * @param labels labels of the queried name
     * @return "host:port" of the answer, or null
     */
    public final String resolve(final String[] labels) {

        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Twelve-byte header: a fixed query ID, flags with only the recursion-desired bit set,
            // a question count of 1, and zero answer, authority and additional counts.
            baos.write(18);
            baos.write(16);
            baos.write(1);
            baos.write(0);
            baos.write(0);
            baos.write(1);
            baos.write(0);
            baos.write(0);
            baos.write(0);
            baos.write(0);
            baos.write(0);
            baos.write(0);

            // Each label is written as one length byte followed by its bytes in the platform
            // default encoding; the zero byte after the loop ends the name.
            for (int i = 0; i < labels.length; i++) {
                final byte[] label = labels[i].getBytes();
                baos.write(label.length);
                baos.write(label);
            }

            baos.write(0);

            // Query type 33 (SRV) and class 1 (IN).
            baos.write(0);
            baos.write(33);
            baos.write(0);
            baos.write(1);

            return sendQuery(baos.toByteArray());

        } catch (IOException ex) {
        }

        return null;
    }

    private String sendQuery(final byte[] data) {
        final SocketStream stream = new SocketStream();

        String result = null;

        try {

            stream.open(new StringBuffer()
                    .append("socket://")
                    .append(this.host)
                    .append(":53")
                    .toString());

            // Two leading bytes are reserved for the length prefix that DNS over TCP places before
            // each message.
            final byte[] framed = new byte[2 + data.length];
            System.arraycopy(data, 0, framed, 2, data.length);

            ByteCodec.writeLength(framed, 0, data.length, true);

            stream.write(framed);

            final byte[] lengthBytes = new byte[2];
            stream.readFully(lengthBytes);
            // The reply carries the same prefix, so its length is read first and then exactly that
            // many bytes are read.
            final int length = ByteCodec.readLength(lengthBytes, 0, true);

            final byte[] response = new byte[length];
            stream.readFully(response);
            result = parseResponse(response);

        } catch (Exception err) {

        }

        // Reached after success and after any caught failure, so the socket is released before
        // returning.
        stream.close();

        return result;
    }
}
