package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DnsResolver {

    private String host;

    public DnsResolver(String host) {
        this.host = host;
    }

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
            final int port = dis.readUnsignedShort();

            int l;
            final StringBuffer hostBuf = new StringBuffer();

            while ((l = dis.readUnsignedByte()) != 0) {
                for (int i = 0; i < l; i++) {
                    hostBuf.append((char) dis.readUnsignedByte());
                }
                hostBuf.append('.');
            }

            return hostBuf.toString().substring(0, hostBuf.length() - 1) + ":" + port;
        }

        return null;
    }

    /**
     * Queries the SRV record of the name made of the given labels.
     *
     * @param jids labels of the queried name
     * @return "host:port" of the answer, or null
     */
    public final String resolve(final String[] jids) {

        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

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

            for (int i = 0; i < jids.length; i++) {
                final byte[] jid = jids[i].getBytes();
                baos.write(jid.length);
                baos.write(jid);
            }

            baos.write(0);

            baos.write(0);
            baos.write(33);
            baos.write(0);
            baos.write(1);

            final byte[] dg = baos.toByteArray();
            return sendQuery(dg);

        } catch (IOException ex) {
        }

        return null;
    }

    private String sendQuery(final byte[] data) {
        final SocketStream ss = new SocketStream();

        String result = null;

        try {

            ss.open(new StringBuffer()
                    .append("socket://")
                    .append(this.host)
                    .append(":53")
                    .toString());

            final byte[] lp = new byte[2 + data.length];
            System.arraycopy(data, 0, lp, 2, data.length);

            ByteCodec.writeLength(lp, 0, data.length, true);

            ss.write(lp);

            final byte[] lbuff = new byte[2];
            ss.readFully(lbuff);
            final int length = ByteCodec.readLength(lbuff, 0, true);

            final byte[] rb = new byte[length];
            ss.readFully(rb);
            result = parseResponse(rb);

        } catch (Exception err) {

        }

        ss.close2();

        return result;
    }
}
