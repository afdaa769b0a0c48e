/*
 * Uploads one file from an UploadTask to a remote file service and posts its download link to the
 * task's chat. run calls uploadAndGetLink, which checks credentials and walks a fixed series of
 * SOAP calls to open an upload session. It then hands the stream to postMultipart, which sends a
 * multipart body over a raw socket or, failing that, an HttpConnection, hashing the bytes as it
 * goes. The hash closes the session and the link is sent as a chat message. Every step shares the
 * SplashProgress singleton, raising its bar toward 100 and polling its cancel flag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import ru.ralnerel.QipMobile;

/**
 * Uploads a file to the file-sharing service through a multipart HTTP POST
 * with progress reporting, then sends the download link to the chat.
 */
public final class FileUploader implements Runnable {

    private String login;
    private String password;
    private String fileName;
    private UploadTask task;
    private InputStream responseStream;
    private OutputStream requestStream;
    private HttpConnection httpConnection;
    private StreamConnection socketConnection;

    public FileUploader(String fileName, UploadTask task) {
        String[] creds = QipMobile.getCredentials(task.chat.getAccount().info);
        this.login = creds[0];
        this.password = creds[1];
        this.fileName = fileName;
        this.task = task;
    }

    private static void appendHeader(StringBuffer sb, String key, String value) {
        sb.append(key).append(": ").append(value).append("\r\n");
    }

    /**
     * Returns the digest of the bytes sent from fileData, or null if the user cancels mid-stream.
     * I/O failures become AppException(194, 0), a non-200 status on the HttpConnection path
     * carries that status as its code, and a reply with the error marker becomes code 9. The
     * caller must pass length > 0 because progress divides by it.
     */
    private String postMultipart(String url, String sessionId, String fileName, int length, InputStream fileData)
            throws AppException {
        HashBuilder hashBuilder = new HashBuilder();
        hashBuilder.reset();

        try {
            String boundary = new StringBuffer()
                    .append("a9f843c9b8a736e53c40f598d434d283e4d9ff7")
                    .append(ByteCodec.randomInt() % 10).toString();

            String contentType = new StringBuffer()
                    .append("multipart/form-data; boundary=").append(boundary).toString();

            // Three parts precede the file bytes: the session id, a first-byte offset of 0, then
            // the file part header, whose body is the raw stream.
            StringBuffer sb = new StringBuffer();
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"resumableFileId\"\r\n");
            sb.append("\r\n");
            sb.append(new StringBuffer().append(sessionId).toString());
            sb.append("\r\n");
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"resumableFirstByte\"\r\n");
            sb.append("\r\n0\r\n");
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"FilePart\"; filename=\"");
            sb.append(fileName).append("\"\r\n");
            sb.append("\r\n");

            String footer = new StringBuffer()
                    .append("\r\n--").append(boundary).append("--\r\n\r\n").toString();

            byte[] headerBytes = StringUtil.toBytes(sb.toString());
            // Content-Length must match the body exactly: header bytes, file length and footer,
            // whose characters are all ASCII, so its char count equals its byte count.
            int totalLength = headerBytes.length + length + footer.length();

            try {
                String address = url.substring(7);
                int slash = address.indexOf('/');
                String host = address.substring(0, slash);
                String path = address.substring(slash);
                StringBuffer req = new StringBuffer();
                req.append(new StringBuffer().append("POST ").append(path).append(" HTTP/1.1\r\n").toString());
                appendHeader(req, "Host", host);
                appendHeader(req, "Accept", "*/*");
                appendHeader(req, "User-Agent", "smb");
                appendHeader(req, "Connection", "close");
                appendHeader(req, "Content-Length", new StringBuffer().append(totalLength).toString());
                appendHeader(req, "Content-Type", contentType);
                req.append("\r\n");

                // The socket URL needs an explicit port, so 80 is added when host names none.
                if (-1 == host.indexOf(':')) {
                    host = new StringBuffer().append(host).append(":80").toString();
                }

                String connectionUrl = new StringBuffer().append("socket://").append(host).toString();
                this.socketConnection = (SocketConnection) Connector.open(connectionUrl, Connector.READ_WRITE);
                this.requestStream = socketConnection.openOutputStream();
                this.responseStream = socketConnection.openInputStream();
                // On the socket path the request line and headers are written by hand here; the
                // body parts below follow on the same stream.
                requestStream.write(StringUtil.toBytes(req.toString()));
                requestStream.flush();
            } catch (Exception fallback) {
                // Raw sockets unavailable: fall back to HttpConnection
                this.httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                // The fallback sets only method and content type and leaves the length to the
                // connection.
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Content-Type", contentType);
                requestStream = httpConnection.openOutputStream();
            }

            requestStream.write(headerBytes);

            byte[] buffer = new byte[2048];
            int remaining = length;
            while (remaining > 0) {
                int count = fileData.read(buffer);
                if (-1 == count) {
                    break;
                }
                requestStream.write(buffer, 0, count);
                hashBuilder.update(buffer, count);
                remaining -= count;
                // Maps bytes sent onto a 20..88 band: with length 1000 and 500 sent, 68*500/1000 =
                // 34, so the bar shows 54; all bytes sent shows 88.
                int progress = 68 * (length - remaining) / length;
                SplashProgress sm = SplashProgress.getInstance();
                sm.setProgress(progress + 20);
                // Cancel returns null at once without writing the footer; the caller treats null
                // as a failed or cancelled upload.
                if (sm.isCancelled()) {
                    return null;
                }
            }

            requestStream.write(StringUtil.toBytes(footer));
            requestStream.flush();

            // Only the HttpConnection path checks a status code; on the socket path the raw reply,
            // including status line and headers, is read as-is with bytes mapped one to one onto
            // chars.
            if (httpConnection != null) {
                responseStream = httpConnection.openInputStream();
                int code = httpConnection.getResponseCode();
                if (200 != code) {
                    throw new AppException(194, code, (byte) 0);
                }
            }

            StringBuffer response = new StringBuffer();
            while (true) {
                int ch = responseStream.read();
                if (-1 == ch) {
                    break;
                }
                response.append((char) (ch & 0xff));
            }

            // A reply containing the error marker counts as failure even after a good status and
            // gives code 9.
            if (-1 != response.toString().indexOf("alert(\"Error:")) {
                throw new AppException(194, 9, (byte) 0);
            }
        } catch (IOException e) {
            throw new AppException(194, 0, (byte) 0);
        } finally {
            // also on cancel and on error: the streams and the connection are released
            try {
                if (requestStream != null) {
                    requestStream.close();
                }
                if (responseStream != null) {
                    responseStream.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                } else {
                    socketConnection.close();
                }
            } catch (Exception ignore) {
            }
        }

        hashBuilder.finish();
        return hashBuilder.digest();
    }

    /**
     * Runs the upload session in a fixed order, each call using results of earlier ones, and
     * returns the download link, or null for an empty file or a cancelled upload. Example: if the
     * first credential check fails and the fallback passes, the fallback pair is used for every
     * later call.
     */
    private String uploadAndGetLink() throws AppException {
        SplashProgress sm = SplashProgress.getInstance();

        int size = this.task.size;
        InputStream is = this.task.stream;

        // An empty task returns null before any SOAP call is made.
        if (size == 0)
            return null;

        String exists = new SoapRequest("isExistsLoginPassword")
                .withCredentials(this.login, this.password)
                .execute();

        // Any reply other than the exact text "true" counts as failure; two failures give code 7.
        if (!"true".equals(exists)) {
            String[] fallbackCreds = QipMobile.getCredentials(null);
            this.login = fallbackCreds[0];
            this.password = fallbackCreds[1];
            exists = new SoapRequest("isExistsLoginPassword")
                    .withCredentials(this.login, this.password)
                    .execute();
            if (!"true".equals(exists)) {
                throw new AppException(194, 7, (byte) 0);
            }
        }

        sm.setProgress(4);

        String dataCenterId = new SoapRequest("getNewFileDataCenter")
                .withCredentials(this.login, this.password)
                .execute();

        sm.setProgress(7);

        String sessionKey = new SoapRequest("createUploadSessionKey")
                .withCredentials(this.login, this.password)
                .addLongParam("dirID", "-1")
                .execute();

        sm.setProgress(10);

        // The upload URL depends on the data center and session key from the two previous calls;
        // this call sends no credentials.
        String uploadForm = new SoapRequest("getUploadFormUrl")
                .addTypedParam("dataCenterID", "int", dataCenterId)
                .addStringParam("sessionKey", sessionKey)
                .execute();

        sm.setProgress(13);

        String sessionId = new SoapRequest("uploadStartFile")
                .withCredentials(this.login, this.password)
                .addLongParam("dirID", "-1")
                .addStringParam("name", this.fileName)
                .addLongParam("fullSize", new StringBuffer().append(size).toString())
                .execute();

        sm.setProgress(15);

        // md5 stays null on cancel and on any failure; an AppException is kept to rethrow after
        // the session is cancelled, and other failures end as code 8.
        String md5 = null;
        AppException error = null;
        try {
            int startIndex = uploadForm.indexOf('/', uploadForm.indexOf("://") + 3) + 1;

            String encodedPath = ByteCodec.replace(uploadForm.substring(startIndex), ":", "%3A");

            md5 = postMultipart(
                    new StringBuffer().append(uploadForm.substring(0, startIndex)).append(encodedPath).toString(),
                    sessionId, this.fileName, size, is);
        } catch (AppException re) {
            error = re;
        } catch (Exception ignore) {
        }

        // The server-side session is cancelled first; a user cancel then returns null quietly
        // instead of raising an error.
        if (md5 == null) {
            new SoapRequest("uploadCancelFile")
                    .withCredentials(this.login, this.password)
                    .addLongParam("fileId", sessionId)
                    .execute();
            if (sm.isCancelled()) {
                return null;
            }
            if (error != null)
                throw error;
            throw new AppException(194, 8, (byte) 0);
        }

        sm.setProgress(90);

        new SoapRequest("uploadFinishFile")
                .withCredentials(this.login, this.password)
                .addLongParam("fileId", sessionId)
                .addStringParam("md5", md5)
                .execute();

        sm.setProgress(95);

        String link = new SoapRequest("getFileDownloadLink")
                .withCredentials(this.login, this.password)
                .addLongParam("fileId", sessionId)
                .execute();

        sm.setProgress(98);
        return link;
    }

    /**
     * Progress 100 and task.complete follow both success and any caught failure, before the error
     * is reported; a user cancel clears the error so nothing is reported.
     */
    public final void run() {
        SplashProgress sm = SplashProgress.getInstance();
        AppException error = null;

        try {
            String link = uploadAndGetLink();
            // A link StringUtil.isBlank rejects becomes code 3, unless the cancel check below
            // drops it.
            if (StringUtil.isBlank(link))
                throw new AppException(194, 3, (byte) 0);

            StringBuffer sb = new StringBuffer();
            sb.append("File: ").append(this.fileName).append("\n");
            // Size is whole kilobytes by integer division: 1536 bytes shows as 1KB.
            sb.append("Size: ").append(this.task.size / 1024).append("KB\n");
            sb.append("Link: ").append(link);

            this.task.chat.sendText(sb.toString(), true);
        } catch (AppException re) {
            error = re;
        } catch (Exception e) {
            error = new AppException(194, 8, (byte) 0);
        }

        if (sm.isCancelled())
            error = null;

        sm.setProgress(100);
        this.task.complete();

        if (error != null)
            AppException.report(error);
    }
}
