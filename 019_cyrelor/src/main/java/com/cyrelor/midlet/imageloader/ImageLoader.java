package com.cyrelor.midlet.imageloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;

public class ImageLoader {
    private static ImageLoader instance;
    // cache
    private Hashtable imageMap = new Hashtable();
    /**
     * Maps a requested name to the name actually looked up; only one step is taken, so an alias of
     * an alias is not followed.
     */
    private Hashtable aliasMap = new Hashtable();

    /**
     * Gets a unique instance
     *
     * @return an ImageLoader instance
     */
    public static ImageLoader getInstance() {
        // The unlocked check skips the class lock once the instance exists; ensureInstanceCreated
        // repeats it under the lock so two first callers do not both construct one.
        if (instance == null) {
            ensureInstanceCreated();
        }
        return instance;
    }

    private static synchronized void ensureInstanceCreated() {
        if (instance == null) {
            instance = new ImageLoader();
        }
    }

    private ImageLoader() {
    }

    public Image getImage(String name) throws IOException {
        return getImage(name, false);
    }

    /**
     * Example: after putAlias("logo", "/img/logo.png"), getImage("logo") resolves "/img/logo.png",
     * while getImage("logo", true) uses "logo" itself.
     */
    public Image getImage(String name, boolean noAlias) throws IOException {
        if (name == null) throw new NullPointerException();
        if (!noAlias) {
            String str = (String) aliasMap.get(name);
            if (str != null) {
                name = str;
            }
        }
        Image img = (Image) imageMap.get(name);
        if (img == null) {
            img = loadImage(name);
        }
        return img;
    }

    /**
     * Later getImage calls for this name, or an alias pointing to it, return img without loading;
     * returns the image it replaced, or null.
     */
    public Image putImage(String name, Image img) {
        if (name == null || img == null) throw new NullPointerException();
        return (Image) imageMap.put(name, img);
    }

    private synchronized Image loadImage(String name) throws IOException {
        Image img = (Image) imageMap.get(name);
        if (img == null) {
            // http://host...
            if (name.startsWith("http://")) {
                HttpConnection conn = null;
                InputStream is = null;
                try {
                    conn = (HttpConnection) Connector.open(name);
                    if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                        throw new IOException("HttpConnection: " + conn.getResponseMessage());
                    }
                    is = ((InputConnection) conn).openInputStream();
                    long length = ((ContentConnection) conn).getLength();
                    // getLength gives -1 when the response has no content length, and the read
                    // loop below needs a known byte count.
                    if (length < 0) {
                        throw new IOException("HttpConncetion: unknown content length");
                    }
                    if (length > Integer.MAX_VALUE) {
                        throw new IOException("HttpConncetion: content length too large");
                    }
                    // grow the buffer with the bytes actually received
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    // a single read may return fewer bytes than requested
                    long remaining = length;
                    // Reads until length bytes arrive or the stream ends early, in which case the
                    // shorter buffer is decoded. Example: length 2500 asks for 1024, 1024, then
                    // 452 bytes.
                    while (remaining > 0) {
                        int n = is.read(chunk, 0, (int) Math.min((long) chunk.length, remaining));
                        if (n < 0) break;
                        out.write(chunk, 0, n);
                        remaining -= n;
                    }
                    byte[] buf = out.toByteArray();
                    img = Image.createImage(buf, 0, buf.length);
                } finally {
                    if (is != null) is.close();
                    if (conn != null) ((Connection) conn).close();
                }
            } else {
                img = Image.createImage(name);
            }
        }
        return img;
    }

    public void putAlias(String name, String alias) {
        aliasMap.put(name, alias);
    }

    public void removeAlias(String name) {
        aliasMap.remove(name);
    }
}
