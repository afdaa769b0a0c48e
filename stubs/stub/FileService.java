// Stand-in for the file service that FileUploader uses: its SOAP API (POST
// /servlet/services/DesktopApp, reached through the JVM's HTTP proxy settings, -Dhttp.proxyHost=
// 127.0.0.1 -Dhttp.proxyPort=<port>) and its upload host (multipart POST to the URL that
// getUploadFormUrl gives, which is this server). It keeps users, upload sessions and files; a file
// gets its download link only when the MD5 sent with uploadFinishFile is that of the stored bytes.
//   stub.FileService <port> <login>:<password>...
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileService {
    /** One file of the service. */
    public static final class StoredFile {
        public String owner;
        public String name;
        public long size;
        public byte[] data;
        public boolean finished;
        public boolean cancelled;
    }

    private static final Pattern METHOD = Pattern.compile("<\\w+:(\\w+) xmlns:\\w+='http://api.soap.shared.pmstation.com'>");
    private static final Pattern PARAM = Pattern.compile("<(\\w+) xsi:type='xsd:\\w+'>([^<]*)</\\1>");
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** Files by id, in order of uploadStartFile. */
    public final Map<Long, StoredFile> files = new LinkedHashMap<>();
    /** SOAP methods called, in order. */
    public final java.util.List<String> calls = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private final Random random = new Random();
    private long nextId = 1000;
    private final ServerSocket server;

    public FileService(int port, String... users) throws IOException {
        for (String u : users) {
            int colon = u.indexOf(':');
            this.users.put(u.substring(0, colon), u.substring(colon + 1));
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "FileService");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void addUser(String login, String password) {
        users.put(login, password);
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setSoTimeout(20000);
                Thread t = new Thread(() -> handle(s), "FileService connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            MiniHttp r = MiniHttp.read(s.getInputStream());
            String path = r == null ? "" : r.path();
            if (r == null) {
                return;
            } else if ("POST".equals(r.method) && path.endsWith("/servlet/services/DesktopApp")) {
                soap(r, s);
            } else if ("POST".equals(r.method) && path.startsWith("/upload/")) {
                String error = upload(r);
                byte[] page = ("<html><body>" + (error == null ? "OK"
                        : "<script>alert(\"Error: " + error + "\")</script>") + "</body></html>").getBytes(StandardCharsets.UTF_8);
                MiniHttp.reply(s.getOutputStream(), 200, "text/html", page);
            } else if ("GET".equals(r.method) && path.startsWith("/download/")) {
                StoredFile f = files.get(Long.valueOf(path.split("/")[2]));
                boolean ok = f != null && f.finished;
                MiniHttp.reply(s.getOutputStream(), ok ? 200 : 404, "application/octet-stream", ok ? f.data : new byte[0]);
            } else {
                MiniHttp.reply(s.getOutputStream(), 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            // a cut connection (as a cancelled upload leaves) ends here
        }
    }

    private void soap(MiniHttp r, Socket s) throws Exception {
        String xml = new String(r.body, StandardCharsets.UTF_8);
        Matcher m = METHOD.matcher(xml);
        String method = m.find() ? m.group(1) : "";
        Map<String, String> p = new HashMap<>();
        for (Matcher pm = PARAM.matcher(xml); pm.find();) {
            p.put(pm.group(1), unescape(pm.group(2)));
        }
        String result;
        synchronized (this) {
            calls.add(method);
            result = call(method, p, r.headers.get("host"));
        }
        String env = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soapenv:Envelope"
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
                + " <soapenv:Body>\n";
        if (result == null) {
            env += "  <soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + method
                    + " refused</faultstring></soapenv:Fault>\n";
        } else {
            env += "  <ns1:" + method + "Response xmlns:ns1=\"http://api.soap.shared.pmstation.com\"><" + method
                    + "Return xsi:type=\"xsd:string\">" + result.replace("&", "&amp;").replace("<", "&lt;")
                    + "</" + method + "Return></ns1:" + method + "Response>\n";
        }
        env += " </soapenv:Body>\n</soapenv:Envelope>\n";
        MiniHttp.reply(s.getOutputStream(), result == null ? 500 : 200, "text/xml; charset=utf-8",
                env.getBytes(StandardCharsets.UTF_8));
    }

    /** The answer of one SOAP call, or null for a fault. */
    private String call(String method, Map<String, String> p, String host) throws Exception {
        String login = p.get("login");
        boolean known = login != null && p.get("password") != null && p.get("password").equals(users.get(login));
        if ("isExistsLoginPassword".equals(method)) {
            return String.valueOf(known);
        }
        if ("getUploadFormUrl".equals(method)) {
            String key = p.get("sessionKey");
            return sessions.containsKey(key) && "1".equals(p.get("dataCenterID"))
                    ? "http://127.0.0.1:" + port() + "/upload/" + key : null;
        }
        if (!known) {
            return null;
        }
        StoredFile f = p.containsKey("fileId") ? files.get(Long.valueOf(p.get("fileId"))) : null;
        switch (method) {
            case "getNewFileDataCenter":
                return "1";
            case "createUploadSessionKey": {
                String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                sessions.put(key, login);
                return key;
            }
            case "uploadStartFile": {
                StoredFile n = new StoredFile();
                n.owner = login;
                n.name = p.get("name");
                n.size = Long.parseLong(p.get("fullSize"));
                long id = nextId++;
                files.put(id, n);
                return String.valueOf(id);
            }
            case "uploadFinishFile":
                if (f == null || f.data == null || !login.equals(f.owner)) {
                    return null;
                }
                f.finished = md5(f.data).equalsIgnoreCase(p.get("md5"));
                return String.valueOf(f.finished);
            case "getFileDownloadLink":
                return f != null && f.finished && login.equals(f.owner) ? "http://" + host + "/download/"
                        + p.get("fileId") + "/" + URLEncoder.encode(f.name, "UTF-8") : "";
            case "uploadCancelFile":
                if (f == null || !login.equals(f.owner)) {
                    return null;
                }
                f.cancelled = true;
                f.data = null;
                return "true";
            default:
                return null;
        }
    }

    /** Stores the FilePart of a multipart upload; returns an error text or null. */
    private synchronized String upload(MiniHttp r) throws IOException {
        String[] path = r.path().split("/");
        if (path.length < 3 || !sessions.containsKey(path[2])) {
            return "no upload session";
        }
        String type = r.headers.get("content-type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"(\\w+)\"").matcher(part);
            if (head > 0 && name.find() && name.start() < head) {
                parts.put(name.group(1), part.substring(head + 4, part.length() - 2));
            }
        }
        String id = parts.get("resumableFileId");
        StoredFile f = id == null ? null : files.get(Long.valueOf(id.trim()));
        String data = parts.get("FilePart");
        if (f == null || f.cancelled || !sessions.get(path[2]).equals(f.owner)) {
            return "unknown file";
        }
        if (data == null || data.length() != f.size || !"0".equals(parts.get("resumableFirstByte"))) {
            return "size " + (data == null ? -1 : data.length()) + " != " + f.size;
        }
        f.data = data.getBytes(StandardCharsets.ISO_8859_1);
        return null;
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    public static void main(String[] args) throws Exception {
        String[] users = new String[args.length - 1];
        System.arraycopy(args, 1, users, 0, users.length);
        FileService s = new FileService(Integer.parseInt(args[0]), users);
        System.out.println("FileService on 127.0.0.1:" + s.port() + " (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
        Thread.currentThread().join();
    }
}
