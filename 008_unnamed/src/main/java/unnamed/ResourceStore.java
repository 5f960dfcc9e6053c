/*
 * Connects to the quote server and moves packets both ways. start closes any old link and runs run
 * on a new thread: in socket mode it opens a socket to the current server and loops in
 * readPackets, passing each body to HexinMidlet.handlePacket; in WAP mode each writeDirect posts
 * on its own thread and the HTTP reply goes through the same reader. The server list from decode
 * is static and shared by all instances, and a failed socket open advances serverIndex so the next
 * start tries the next server.
 */
package unnamed;

import app.HexinMidlet;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * The link to the quote server. Socket mode keeps one connection open; WAP mode posts each
 * request over HTTP and reads the answer from the reply. Every packet, both ways, starts with
 * four 0xFD bytes, eight hex digits giving the length after the 13-byte header, and a zero byte;
 * HexinMidlet.handlePacket gets what follows. The server list is "host:port;host:port" as
 * little-endian 16-bit chars.
 */
public final class ResourceStore implements Runnable {

	private static String[] servers = new String[0];

	private static byte[] listBytes;

	private static boolean keepList;

	private static boolean busy;

	private static int serverIndex;

	public int timeout = 30000;

	/** 0 idle, 1 connecting, 2 connected, 3 logged in. */
	public int phase = 0;

	private StreamConnection conn;

	private InputStream in;

	private OutputStream out;

	private long sentBytes;

	private boolean running;

	public static void decode(byte[] b) {
		if (b == null)
			return;
		try {
			String list = SaveFile.readChars(b, 0, b.length / 2);
			listBytes = b;
			// A new list starts unmarked, so commit deletes the saved copy unless markAll is
			// called after this decode.
			keepList = false;
			int count = 0;
			// Counts entries by jumping past each ';'. A trailing ';' adds none, so "a:1;b:2;"
			// gives 2, and an empty string gives 0.
			for (int at = 0; list != null && at < list.length(); count++) {
				int end = list.indexOf(';', at);
				at = end < 0 ? list.length() : end + 1;
			}
			servers = new String[count];
			for (int i = 0, at = 0; i < count; i++) {
				int end = list.indexOf(';', at);
				servers[i] = list.substring(at, end < 0 ? list.length() : end).trim();
				at = end < 0 ? list.length() : end + 1;
			}
			serverIndex = 0;
		} catch (Exception ex) {
		}
	}

	public static void clearAll() {
		keepList = false;
	}

	public static void markAll() {
		keepList = true;
	}

	/** Keeps the marked server list in record "button", or drops the saved one. */
	public static void commit() {
		try {
			if (keepList && listBytes != null)
				SaveFile.writeRecords("button", listBytes, 0, listBytes.length);
			else
				SaveFile.deleteRecords("button");
		} catch (Exception ex) {
		}
	}

	public static void setBusy(boolean value) {
		busy = value;
	}

	public final long getOriginalLength() {
		return this.sentBytes;
	}

	private String address() {
		// serverIndex only grows; the modulo keeps it in range, so with three servers an index of
		// 4 picks the second.
		return servers.length == 0 ? "" : servers[serverIndex % servers.length];
	}

	public final void start() {
		stop();
		this.running = true;
		this.phase = 1;
		new Thread(this).start();
	}

	public final void stop() {
		this.running = false;
		this.phase = 0;
		try {
			if (this.conn != null)
				this.conn.close();
		} catch (Exception ex) {
		}
		this.conn = null;
	}

	public final void showError() {
		stop();
		HexinMidlet.getCanvas().showMessage("提示信息", "主站地址已更新,请重新连接主站!");
	}

	public final void run() {
		try {
			if (KeypadScreen.isSocketMode()) {
				this.conn = (StreamConnection) Connector.open("socket://" + address());
				this.in = this.conn.openInputStream();
				this.out = this.conn.openOutputStream();
			}
			// In WAP mode nothing is opened here; phase 2 only means requests may now be posted.
			this.phase = 2;
		} catch (Exception ex) {
			this.phase = 0;
			serverIndex++;
			HexinMidlet.getInstance().onNetworkResult(0, 0);
			return;
		}
		StreamConnection mine = this.conn;
		HexinMidlet.getInstance().onNetworkResult(0, 1);
		// After stop or a restart, running is false or conn no longer equals mine, so the
		// lost-connection message shows only while this same connection is still meant to be live.
		if (KeypadScreen.isSocketMode() && !readPackets(this.in) && this.running && this.conn == mine) {
			stop();
			HexinMidlet.getCanvas().showMessage("错误提示", "与主站的连接已断开!");
		}
	}

	/** Reads packets until the stream ends; false on a broken stream. */
	private boolean readPackets(InputStream stream) {
		byte[] head = new byte[13];
		try {
			while (readFully(stream, head, 13)) {
				// Bytes 4 to 11 of the header give the body length in hex, so "00000010" means 16
				// bytes. An end of stream while reading a header ends the loop with true; one
				// inside a body returns false.
				int length = Integer.parseInt(new String(head, 4, 8).trim(), 16);
				byte[] raw = new byte[length];
				if (!readFully(stream, raw, length))
					return false;
				HexinMidlet.scheduleCancel(1);
				HexinMidlet.getCanvas().showDialog(null, false);
				HexinMidlet.getInstance().handlePacket(raw, length);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private static boolean readFully(InputStream stream, byte[] b, int length) throws Exception {
		int got = 0;
		while (got < length) {
			int n = stream.read(b, got, length - got);
			if (n < 0)
				return false;
			got += n;
		}
		return true;
	}

	public final boolean writeBuffered(byte[] buf, int length) {
		return writeDirect(buf, length);
	}

	public final boolean writeDirect(byte[] buf, int length) {
		// setBusy(true) skips arming the timeout for only the next write, because the flag is
		// cleared right after.
		if (!busy)
			HexinMidlet.scheduleTimeout(this.timeout);
		busy = false;
		this.sentBytes += length;
		try {
			if (KeypadScreen.isSocketMode()) {
				this.out.write(buf, 0, length);
				this.out.flush();
				return true;
			}
			// Copies the first length bytes so the posting thread keeps its own data even if the
			// caller reuses buf.
			final byte[] body = new byte[length];
			System.arraycopy(buf, 0, body, 0, length);
			new Thread() {
				public void run() {
					post(body);
				}
			}.start();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private void post(byte[] body) {
		HttpConnection http = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			http = (HttpConnection) Connector.open("http://" + address() + "/");
			http.setRequestMethod(HttpConnection.POST);
			os = http.openOutputStream();
			os.write(body);
			os.close();
			os = null;
			is = http.openInputStream();
			readPackets(is);
		} catch (Exception ex) {
			// Covers failures in opening, sending or getting the reply stream; readPackets catches
			// its own errors, so a broken reply does not land here.
			HexinMidlet.getInstance().onNetworkResult(0, 0);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception ex) {
			}
			try {
				if (is != null)
					is.close();
			} catch (Exception ex) {
			}
			try {
				http.close();
			} catch (Exception ex) {
			}
		}
	}
}
