// Helper of the HTTP stand-ins (StorageServer, FileService): one HTTP/1.1 request read from a
// stream, one response written back (then the connection closes).
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class MiniHttp {
    String method;
    String target;
    /** Header names in lower case. */
    final Map<String, String> headers = new HashMap<>();
    byte[] body = new byte[0];

    /** The next request on in, or null at the end of the stream. */
    static MiniHttp read(InputStream in) throws IOException {
        String line = line(in);
        if (line == null || line.isEmpty()) {
            return null;
        }
        MiniHttp r = new MiniHttp();
        String[] parts = line.split(" ");
        r.method = parts[0];
        r.target = parts[1];
        for (String h; !(h = line(in)).isEmpty();) {
            int colon = h.indexOf(':');
            r.headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
            for (int n; (n = Integer.parseInt(line(in).trim(), 16)) > 0; line(in)) {
                copy(in, body, n);
            }
            line(in);
        } else if (r.headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(r.headers.get("content-length")));
        }
        r.body = body.toByteArray();
        return r;
    }

    /** The path of the target, also for the absolute form a proxy is sent ("http://host/path"). */
    String path() {
        String t = target.startsWith("http://") ? target.substring(target.indexOf('/', 7)) : target;
        int q = t.indexOf('?');
        return q < 0 ? t : t.substring(0, q);
    }

    static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
        // Every response says Connection: close and the caller reads one request per connection,
        // although HTTP/1.1 would allow keeping the connection open for more.
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(n, buf.length));
            if (r < 0) {
                throw new IOException("body cut short");
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                return sb.length() == 0 ? null : sb.toString();
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
