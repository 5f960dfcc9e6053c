// Stand-in for the licence server an MRC-licensed game asks (its MRC-VerifyUrl), which can't be had.
// MicroEmulator's Connector opens "mrc://..." through org.microemu.cldc.<scheme>.Connection, so a JAD
// whose MRC-VerifyUrl is mrc://localhost/... reaches this class on this machine. Every request is
// answered as the server answers a licence it does not know: HTTP 200 with licence code 901
// (invalid), in the X-MRC-LicenseCode header and as the body. It never grants a licence.
package org.microemu.cldc.mrc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.HttpConnection;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, HttpConnection {

    static final String CODE = "901";

    private String url;

    private String method = GET;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public String getURL() { return url; }
    public String getProtocol() { return "mrc"; }
    public String getHost() { return url.substring(url.indexOf("://") + 3).split("[/:?]")[0]; }
    /**
     * Null for any URL, unlike MIDP's HttpConnection, which returns the URL's path.
     */
    public String getFile() { return null; }
    public String getRef() { return null; }
    public String getQuery() { int q = url.indexOf('?'); return q < 0 ? null : url.substring(q + 1); }
    /**
     * Always 80, whatever port the URL names.
     */
    public int getPort() { return 80; }
    public String getRequestMethod() { return method; }
    public void setRequestMethod(String m) { method = m; }
    public String getRequestProperty(String key) { return null; }
    /**
     * The value is dropped, so getRequestProperty stays null. MIDP keeps it.
     */
    public void setRequestProperty(String key, String value) { }
    public int getResponseCode() { return HTTP_OK; }
    public String getResponseMessage() { return "OK"; }
    public long getExpiration() { return 0; }
    public long getDate() { return 0; }
    public long getLastModified() { return 0; }
    public String getHeaderField(String name) { return "X-MRC-LicenseCode".equalsIgnoreCase(name) ? CODE : null; }
    public int getHeaderFieldInt(String name, int def) { String v = getHeaderField(name); return v == null ? def : Integer.parseInt(v); }
    public long getHeaderFieldDate(String name, long def) { return def; }
    public String getHeaderField(int n) { return n == 0 ? CODE : null; }
    public String getHeaderFieldKey(int n) { return n == 0 ? "X-MRC-LicenseCode" : null; }
    public String getType() { return "text/plain"; }
    public String getEncoding() { return null; }
    public long getLength() { return CODE.length(); }
    public InputStream openInputStream() { return new ByteArrayInputStream(CODE.getBytes()); }
    public DataInputStream openDataInputStream() { return new DataInputStream(openInputStream()); }
    public OutputStream openOutputStream() { return new ByteArrayOutputStream(); }
    public DataOutputStream openDataOutputStream() { return new DataOutputStream(openOutputStream()); }
    public void close() { }
}
