/*
 * Builds a SOAP envelope for one named method and posts it to a fixed service endpoint. The
 * constructor opens the envelope and method element, and each add call appends a typed child
 * element with an escaped value. execute then closes the envelope, sends it through postSoap and
 * extracts the text of the first element that has any. Calls must follow that order, and one
 * instance serves one execute, since each execute appends the closing tags again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A builder and executor for SOAP requests.
 */
public final class SoapRequest {

    private String methodName;
    private StringBuffer body;

    public SoapRequest(String methodName) {
        this.body = new StringBuffer();
        this.methodName = methodName;
        body.append("<?xml version='1.0'?><SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:SOAP-ENC='http://schemas.xmlsoap.org/soap/encoding/'><SOAP-ENV:Body SOAP-ENV:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'><NS1:")
                .append(this.methodName).append(" xmlns:NS1='http://api.soap.shared.pmstation.com'>");
    }

    /**
     * Sends login and password as string elements, in that order.
     */
    public final SoapRequest withCredentials(String login, String password) {
        return this.addStringParam("login", login).addStringParam("password", password);
    }

    /**
     * Writes the element with an xsd type attribute; only the value is escaped, so name and type
     * go into the XML as given.
     */
    public final SoapRequest addTypedParam(String name, String type, String value) {
        this.body.append('<').append(name).append(" xsi:type='xsd:").append(type).append("'>")
                .append(ByteCodec.escape(value)).append("</").append(name).append('>');
        return this;
    }

    public final SoapRequest addStringParam(String name, String value) {
        return this.addTypedParam(name, "string", value);
    }

    public final SoapRequest addLongParam(String name, String value) {
        return this.addTypedParam(name, "long", value);
    }

    /**
     * Any failure, including a transport error, a non-OK status or text running to the end with no
     * following tag, becomes AppException(194, 20); a reply with no text content gives an empty
     * string.
     */
    public final String execute() throws AppException {
        this.body.append("</NS1:").append(this.methodName).append("></SOAP-ENV:Body></SOAP-ENV:Envelope>");
        try {
            String response = SoapRequest.postSoap("http://files.example/servlet/services/DesktopApp",
                    this.body.toString());

            // Return the text of the first element that has text content
            boolean inTag = true;
            // inTag starts true, so everything up to the first '>' is skipped. Example: <r><v> 42
            // </v></r> returns 42.
            for (int i = 0; i < response.length(); ++i) {
                char c = response.charAt(i);
                if (inTag) {
                    if ('>' == c)
                        inTag = false;
                } else {
                    if ('<' == c) {
                        inTag = true;
                        continue;
                    }
                    // blank runs between tags (line breaks, indentation) are not text content
                    if (c <= ' ')
                        continue;

                    // Takes the text up to the next '<' and trims it; if no '<' follows, substring
                    // throws and the catch turns that into code 20.
                    return response.substring(i, response.indexOf('<', i)).trim();
                }
            }
            return "";
        } catch (Exception e) {
            throw new AppException(194, 20, (byte) 0);
        }
    }

    /**
     * Returns the reply body decoded by StringUtil.fromBytes and passed through
     * StringUtil.normalize; a thrown error or non-200 status closes everything and surfaces as a
     * plain IOException.
     */
    private static String postSoap(String url, String xml) throws IOException {
        HttpConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        String response = null;

        try {
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"\"");

            os = conn.openOutputStream();
            os.write(StringUtil.toBytes(xml));

            // A failing flush is ignored; reading the response decides success.
            try {
                os.flush();
            } catch (Exception ignore) {
            }

            is = conn.openInputStream();

            if (HttpConnection.HTTP_OK != conn.getResponseCode()) {
                // Thrown inside the try, so it is caught below and becomes a null response.
                throw new IOException();
            }

            // With a known length, reads until that many bytes arrive or the stream ends; a short
            // stream keeps only the bytes received.
            int len = (int) conn.getLength();
            if (-1 != len) {
                byte[] data = new byte[len];
                int total = 0;
                while (total < len) {
                    int n = is.read(data, total, len - total);
                    if (n == -1)
                        break;
                    total += n;
                }
                response = StringUtil.fromBytes(data, 0, total);
            } else {
                // Unknown length: reads byte by byte until end of stream.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while (true) {
                    int c = is.read();
                    if (-1 == c)
                        break;
                    baos.write(c);
                }
                response = StringUtil.fromBytes(baos.toByteArray(), 0, baos.size());
                baos.close();
            }
        } catch (Exception e) {
            response = null;
        }

        try {
            if (null != conn)
                conn.close();
        } catch (Exception ignore) {
        }
        try {
            if (null != is)
                is.close();
        } catch (Exception ignore) {
        }
        try {
            if (null != os)
                os.close();
        } catch (Exception ignore) {
        }

        // a failed request or a non-OK status is an error, not an empty reply
        if (null == response)
            throw new IOException();
        return StringUtil.normalize(response);
    }
}
