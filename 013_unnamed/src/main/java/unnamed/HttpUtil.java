/*
 * Sends a URL-encoded form body by HTTP POST, or passes a URL to the MIDlet's platformRequest;
 * both methods print any failure instead of throwing, so callers never learn whether either
 * succeeded.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Link helpers for SmsDispatcher: posts a form body to a URL, or hands a URL to the platform.
 */
public final class HttpUtil {
    public static void submitForm(String url, String body) {
        HttpConnection conn = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.openOutputStream();
            out.write(body.getBytes());
            out.close();
            // Reading the response code makes the request complete; the code itself is discarded.
            conn.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the connection on success and on failure alike; if
            // Connector.open threw, conn is still null and nothing is closed.
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void openUrl(MIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (javax.microedition.io.ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
