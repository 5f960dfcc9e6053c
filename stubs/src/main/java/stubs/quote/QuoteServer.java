// Stand-in for the stock-quote server of 008_unnamed, which can't be had: a small local server that
// speaks the app's packet framing (socket, or HTTP POST in WAP mode) and answers from its own data
// file quotes.txt: the menu tree, a quote table, daily and intraday prices, texts. main() starts it
// and then MicroEmulator, so one start line runs both.
package stubs.quote;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class QuoteServer {

    static final class Item {
        int index;
        String label;
        String text;
        int flags;
        int[] keys;
        String kind;
    }

    static final class Stock {
        String code;
        String name;
        long prevClose;
        final List<long[]> days = new ArrayList<long[]>();
        final List<long[]> mins = new ArrayList<long[]>();
        final List<long[]> adjusts = new ArrayList<long[]>();
    }

    private final List<Item> items = new ArrayList<Item>();
    private final Map<String, Stock> stocks = new LinkedHashMap<String, Stock>();
    private final Map<Integer, String[]> texts = new LinkedHashMap<Integer, String[]>();
    /** The data ids handed out with charts: id -> {stock, period (9: intraday)}. */
    private final Map<String, Object[]> charts = new HashMap<String, Object[]>();
    private int lastDataId;
    private BigInteger rsaModulus;
    private BigInteger rsaPrivate;
    private final int port;

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("quote.port", 8600).intValue());
        org.microemu.app.Main.main(args);
    }

    /** Starts the server on the port (0 = any free one) and returns the port it listens on. */
    public static int start(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port);
        final QuoteServer data = new QuoteServer(server.getLocalPort());
        Thread t = new Thread() {
            public void run() {
                while (true) {
                    try {
                        final Socket s = server.accept();
                        new Thread() {
                            public void run() {
                                data.serve(s);
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    QuoteServer(int port) throws IOException {
        this.port = port;
        BufferedReader r = new BufferedReader(new InputStreamReader(
                QuoteServer.class.getResourceAsStream("quotes.txt"), "UTF-8"));
        Stock stock = null;
        for (String line; (line = r.readLine()) != null;) {
            if (line.startsWith("#") || line.trim().length() == 0)
                continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("item")) {
                Item it = new Item();
                it.index = Integer.parseInt(f[1]);
                it.label = f[2];
                it.text = f[3];
                it.flags = (int) Long.parseLong(f[4], 16);
                it.keys = f[5].length() == 0 ? null : parseInts(f[5]);
                it.kind = f[6];
                items.add(it);
            } else if (f[0].equals("stock")) {
                stock = new Stock();
                stock.code = f[1];
                stock.name = f[2];
                stock.prevClose = price(f[3]);
                stocks.put(stock.code, stock);
            } else if (f[0].equals("day")) {
                stocks.get(f[1]).days.add(new long[] { Long.parseLong(f[2]), price(f[3]), price(f[4]),
                        price(f[5]), price(f[6]), Long.parseLong(f[7]) });
            } else if (f[0].equals("min")) {
                stocks.get(f[1]).mins.add(new long[] { Long.parseLong(f[2]), price(f[3]), Long.parseLong(f[4]) });
            } else if (f[0].equals("adjust")) {
                stocks.get(f[1]).adjusts.add(new long[] { Long.parseLong(f[2]), price(f[3]), price(f[4]),
                        Long.parseLong(f[5]), Long.parseLong(f[6]) });
            } else if (f[0].equals("text")) {
                texts.put(Integer.valueOf(f[1]), new String[] { f[2], f[3].replace("\\n", "\n") });
            } else if (f[0].equals("rsa")) {
                rsaModulus = new BigInteger(f[1], 16);
                rsaPrivate = new BigInteger(f[2], 16);
            }
        }
        r.close();
    }

    private static int[] parseInts(String s) {
        String[] p = s.split(",");
        int[] v = new int[p.length];
        for (int i = 0; i < p.length; i++)
            v[i] = Integer.parseInt(p[i].trim());
        return v;
    }

    /** Prices are kept scaled by 10000, as the app's tables carry them. */
    private static long price(String s) {
        return Math.round(Double.parseDouble(s) * 10000);
    }

    // ------------------------------------------------------------------ connection

    private byte[] desKey;

    void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int first = in.read();
            if (first == 'P') {
                String line;
                int length = 0;
                while ((line = readLine(in)).length() > 0)
                    if (line.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                byte[] body = new byte[length];
                in.readFully(body);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                handle(body, 13, reply);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                        + reply.size() + "\r\n\r\n").getBytes("ISO-8859-1"));
                reply.writeTo(out);
                out.flush();
                s.close();
                return;
            }
            byte[] head = new byte[13];
            while (first >= 0) {
                head[0] = (byte) first;
                in.readFully(head, 1, 12);
                int length = Integer.parseInt(new String(head, 4, 8, "ISO-8859-1").trim(), 16);
                byte[] body = new byte[13 + length];
                System.arraycopy(head, 0, body, 0, 13);
                in.readFully(body, 13, length);
                in.readFully(new byte[8]);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                handle(body, 13, reply);
                reply.writeTo(out);
                out.flush();
                first = in.read();
            }
            s.close();
        } catch (Exception e) {
            try {
                s.close();
            } catch (IOException e2) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n';)
            if (c != '\r')
                sb.append((char) c);
        return sb.toString();
    }

    /** One request: 16-byte header (size, packet id, flags, key, body length), then the body. */
    synchronized void handle(byte[] p, int at, ByteArrayOutputStream out) throws Exception {
        int id = le(p, at + 2, 4);
        int flags = le(p, at + 6, 4);
        int bodyAt = at + 16;
        byte[] body = new byte[p.length - bodyAt];
        System.arraycopy(p, bodyAt, body, 0, body.length);
        int skip = 0;
        if ((flags & 0xf0000000) == 0x20000000) {
            byte[] plain = rsaDecrypt(body);
            desKey = new byte[16];
            SecretKeySpec mac = key(xorFold(plain, 16));
            for (int i = 0; i < 16; i++)
                desKey[i] = (byte) (0x31 + i * 7);
            byte[] sealed = des(mac, desKey, Cipher.ENCRYPT_MODE);
            out.write(packet(0x7fffffff, 0x10000000 | 4, 0xfff0, sealed));
            body = plain;
            skip = 2;
        } else if ((flags & 0xf0000000) == 0x10000000) {
            body = des(key(desKey), body, Cipher.DECRYPT_MODE);
            skip = 6;
        }
        int type = flags & 0x0fff0000;
        int key = flags & 0xffff;
        String text = string(body, skip);
        if (type == 0x70000) {
            out.write(packet(id, 6, 0, login(0, "")));
            return;
        }
        if (type == 0x90000)
            return;
        Item item = item(key);
        if (item == null)
            return;
        String code = param(text, "code");
        if (item.kind.equals("table")) {
            out.write(packet(id, 0, key, quoteTable()));
        } else if (item.kind.matches("kline|fenshi|index")) {
            // each chart goes out under a fresh data id; a real-time refresh carries only that id (curdataid)
            // and, for an item of that chart's period, gets the newest rows of the chart the id was handed out for
            String asked = type == 0x08010000 ? param(text, "curdataid") : null;
            Object[] chart = asked == null ? null : charts.get(asked);
            Stock s = chart != null ? (Stock) chart[0] : stocks.get(item.kind.equals("index") ? "1A0001" : code);
            int f = item.flags & 0xffff;
            int period = !item.kind.equals("kline") ? 9 : f >= 256 && f <= 263 ? f - 256 : 5;
            if (s == null || chart != null && (Integer) chart[1] != period)
                return;
            int dataId = chart != null ? Integer.parseInt(asked) : ++lastDataId;
            charts.put(String.valueOf(dataId), new Object[] { s, period });
            out.write(packet(id, 0, key, period == 9 ? intraday(s, chart != null, dataId) : kline(s, period, chart != null, dataId)));
        } else if (item.kind.equals("text")) {
            String[] t = texts.get(Integer.valueOf(key));
            String from = param(text, "text_from"), count = param(text, "text_count");
            int start = Math.min(from == null ? 0 : Integer.parseInt(from.trim()), t[1].length());
            int end = count == null ? t[1].length() : Math.min(start + Integer.parseInt(count.trim()), t[1].length());
            out.write(packet(id, 3, key, cat(str(t[0]), str(t[1].substring(start, end)))));
        } else if (item.kind.equals("time")) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            out.write(packet(id, 1, key, cat(str("服务器时间: " + now), str("通行证: demo"))));
        } else if (item.kind.equals("secure")) {
            byte[] page = cat(str("账户信息"), str("本次请求经加密传送。\n账户: demo\n会话: " + le(body, 0, 2)));
            for (int i = 0; i < page.length; i++)
                page[i] ^= 0xff;
            out.write(packet(id, 0x30000000 | 3, key, page));
        } else if (item.kind.equals("servers")) {
            out.write(packet(id, 6, key, login(2, "localhost:" + port)));
        } else if (item.kind.equals("res")) {
            ByteArrayOutputStream files = new ByteArrayOutputStream();
            files.write(1);
            byte[] png = icon();
            files.write(0);
            files.write(le(1, 2));
            files.write(le(png.length, 2));
            files.write(png);
            out.write(packet(id, 7, key, files.toByteArray()));
            out.write(packet(id, 3, key, cat(str("更新图标"), str("图标文件RES1已更新。"))));
        }
    }

    private Item item(int key) {
        for (Item it : items)
            if (it.index == key)
                return it;
        return null;
    }

    private static String param(String text, String name) {
        if (text == null)
            return null;
        for (String line : text.split("\r\n|\\|\\|"))
            if (line.startsWith(name + "="))
                return line.substring(name.length() + 1);
        return null;
    }

    // ------------------------------------------------------------------ packets

    static byte[] packet(int id, int flags, int replayKey, byte[] body) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(le(16, 2));
        raw.write(le(id, 4));
        raw.write(le(flags, 4));
        raw.write(le(replayKey, 2));
        raw.write(le(body.length, 4));
        raw.write(body);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++)
            frame.write(0xfd);
        frame.write(String.format("%08x", raw.size()).getBytes("ISO-8859-1"));
        frame.write(0);
        raw.writeTo(frame);
        return frame.toByteArray();
    }

    /** Login answer: control flags, session, passport, message, menu file, then the server list. */
    private byte[] login(int control, String serverList) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(control);
        b.write(le(1, 2));
        byte[] passport = "demo-passport".getBytes("ISO-8859-1");
        b.write(le(passport.length, 2));
        b.write(passport);
        b.write(le(0, 2));
        byte[] menu = control == 0 ? menuFile() : new byte[0];
        b.write(le(menu.length, 2));
        b.write(menu);
        b.write(0);
        b.write(le(serverList.length(), 2));
        for (int i = 0; i < serverList.length(); i++)
            b.write(le(serverList.charAt(i), 2));
        return b.toByteArray();
    }

    /** Record "0": resource version, palette, then the menu entries. */
    private byte[] menuFile() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(str("01"));
        b.write(le(0, 2));
        b.write(le(items.size(), 2));
        for (Item it : items) {
            b.write(str(it.label));
            b.write(str(it.label));
            b.write(str(it.text));
            b.write(le(it.flags, 4));
            int n = it.keys == null ? 0 : it.keys.length;
            b.write(le(n, 2));
            for (int i = 0; i < n; i++)
                b.write(le(it.keys[i], 2));
        }
        return b.toByteArray();
    }

    /** Text table (format 1): code, price, change against the previous day, coloured up red, down green. */
    private byte[] quoteTable() throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        List<int[]> colors = new ArrayList<int[]>();
        for (Stock s : stocks.values()) {
            if (s.code.equals("1A0001"))
                continue;
            long last = s.days.get(s.days.size() - 1)[4];
            long prev = s.days.get(s.days.size() - 2)[4];
            long change = (last - prev) * 1000000 / prev;
            int color = change > 0 ? 0xff0000 : change < 0 ? 0x00ff00 : 0xffffff;
            rows.add(new String[] { s.code, s.name + " " + fixed(last, 2), (change > 0 ? "+" : "") + fixed(change, 2) + "%" });
            colors.add(new int[] { 0xffffff, color, color });
        }
        ByteArrayOutputStream trailer = new ByteArrayOutputStream();
        trailer.write(str("代码"));
        trailer.write(str("名称 最新"));
        trailer.write(str("涨幅"));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int r = 0; r < rows.size(); r++)
            for (int c = 0; c < 3; c++) {
                data.write(le(colors.get(r)[c], 4));
                data.write(str(rows.get(r)[c]));
            }
        return table(1, rows.size(), 0, new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 } }, trailer.toByteArray(), data.toByteArray());
    }

    private static String fixed(long v, int digits) {
        String sign = v < 0 ? "-" : "";
        v = Math.abs(v) / 100;
        String frac = String.valueOf(100 + v % 100).substring(1);
        return sign + (v / 100) + "." + frac.substring(0, digits);
    }

    /** K-line (format 2): date, open, high, low, close, volume, amount; trailer with names, period, id and 复权 tables. */
    private byte[] kline(Stock s, int period, boolean refresh, int dataId) throws IOException {
        List<long[]> bars = new ArrayList<long[]>(), days = new ArrayList<long[]>();
        for (long[] d : s.days)
            days.add(adjusted(s, d));
        if (period == 5) {
            bars.addAll(days);
        } else if (period > 5) {
            int n = period == 6 ? 5 : 20;
            for (int i = 0; i < days.size(); i += n)
                bars.add(merge(days.subList(i, Math.min(i + n, days.size()))));
        } else {
            int n = new int[] { 1, 1, 3, 6, 12 }[period];
            List<long[]> points = new ArrayList<long[]>();
            for (int i = 0; i < s.mins.size(); i++) {
                long[] m = s.mins.get(i);
                points.add(new long[] { m[0], m[1], m[1], m[1], m[1], m[2] - (i == 0 ? 0 : s.mins.get(i - 1)[2]) });
            }
            for (int i = 0; i < points.size(); i += n)
                bars.add(merge(points.subList(i, Math.min(i + n, points.size()))));
        }
        if (refresh)
            bars = bars.subList(bars.size() - 2, bars.size());
        int[][] cols = { { 0x2001, 4 }, { 0x1007, 4 }, { 0x1008, 4 }, { 0x1009, 4 }, { 0x100b, 4 }, { 0x200d, 4 }, { 0x2013, 4 } };
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (long[] b : bars) {
            data.write(le((int) b[0], 4));
            for (int k = 1; k <= 4; k++)
                data.write(le(packed(b[k]), 4));
            data.write(le((int) b[5], 4));
            data.write(le((int) (b[5] * b[4] / 10000), 4));
        }
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        int entries = 5 + (s.adjusts.isEmpty() || period < 5 ? 0 : 1);
        t.write(le(entries, 2));
        t.write(le(0x0004, 2));
        t.write(str(s.code));
        t.write(le(0x0037, 2));
        t.write(str(s.name));
        t.write(le(0xa001, 2));
        t.write(le(period, 4));
        t.write(le(0xa004, 2));
        t.write(le(dataId, 4));
        t.write(le(0xb005, 2));
        t.write(le(2, 2));
        if (entries > 5) {
            t.write(le(0x7000, 2));
            t.write(le(1, 2));
            t.write(le(1, 2));
            t.write(le(0, 2));
            int n = s.adjusts.size();
            int[] primary = { 0x2001, 0x11c8, 0x11cf, 0x11c7, 0x11c6 };
            int[] primaryCol = { 0, 1, 2, 3, 4 };
            writeAdjust(t, s, primary, primaryCol, n);
            int[] secondary = { 0x2001, 0x1322, 0x1323 };
            int[] secondaryCol = { 0, 2, 3 };
            writeAdjust(t, s, secondary, secondaryCol, n);
        }
        return table(2, bars.size(), 0, cols, t.toByteArray(), data.toByteArray());
    }

    /** One 复权 table: rows of event dates and factors (rights price, cash, bonus, rights per 10000). */
    private static void writeAdjust(ByteArrayOutputStream t, Stock s, int[] rowTypes, int[] column, int n) throws IOException {
        t.write(le(rowTypes.length, 2));
        t.write(le(n, 2));
        for (int r = 0; r < rowTypes.length; r++) {
            t.write(le(rowTypes[r], 2));
            for (long[] a : s.adjusts)
                t.write(le(r == 0 ? (int) a[0] : packed(a[column[r]]), 4));
        }
    }

    /** A day's prices as the client reads them: it undoes the primary 复权, then the secondary, on load (as its
     *  own formulas do), so before each event date both go on here, the secondary first. */
    private static long[] adjusted(Stock s, long[] d) {
        long[] b = d.clone();
        for (int k = 1; k <= 4; k++)
            for (int pass = 0; pass < 2; pass++)
                for (long[] a : s.adjusts)
                    if (a[0] > d[0])
                        b[k] = pass == 0 ? b[k] * (10000 + a[3]) / 10000 + a[2] : b[k] * (10000 + a[4] + a[3]) / 10000 + a[2] - a[1] * a[3];
        return b;
    }

    private static long[] merge(List<long[]> part) {
        long[] first = part.get(0), last = part.get(part.size() - 1);
        long[] b = { last[0], first[1], first[2], first[3], last[4], 0 };
        for (long[] d : part) {
            b[2] = Math.max(b[2], d[2]);
            b[3] = Math.min(b[3], d[3]);
            b[5] += d[5];
        }
        return b;
    }

    /** Intraday (format 2): time, price, cumulative volume; the trading minutes and previous close in the trailer. */
    private byte[] intraday(Stock s, boolean refresh, int dataId) throws IOException {
        boolean index = s.code.equals("1A0001");
        int[][] cols = index ? new int[][] { { 0x2001, 4 }, { 0x100a, 4 }, { 0x200d, 4 }, { 0x1028, 4 }, { 0x1029, 4 } }
                : new int[][] { { 0x2001, 4 }, { 0x100a, 4 }, { 0x200d, 4 } };
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int first = refresh ? s.mins.size() - 1 : 0;
        long last = first > 0 ? s.mins.get(first - 1)[1] : s.prevClose;
        for (long[] m : s.mins.subList(first, s.mins.size())) {
            data.write(le((int) m[0], 4));
            data.write(le(packed(m[1]), 4));
            data.write(le((int) m[2], 4));
            if (index) {
                // leading line: the change against the previous close (per 10000); bars: the step from the last minute
                data.write(le(packed((m[1] - s.prevClose) * 10000 / s.prevClose), 4));
                data.write(le(packed(m[1] - last), 4));
            }
            last = m[1];
        }
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(le(6, 2));
        t.write(le(0x0004, 2));
        t.write(str(s.code));
        t.write(le(0x0037, 2));
        t.write(str(s.name));
        t.write(le(0xa004, 2));
        t.write(le(dataId, 4));
        t.write(le(0xb005, 2));
        t.write(le(2, 2));
        t.write(le(0x1006, 2));
        t.write(le(packed(s.prevClose), 4));
        t.write(le(0xe002, 2));
        int half = s.mins.size() / 2;
        int[] minutes = { 570, 570 + half, 780, 780 + half };
        t.write(le(minutes.length, 2));
        for (int m : minutes)
            t.write(le(m * 60, 4));
        return table(2, s.mins.size() - first, first, cols, t.toByteArray(), data.toByteArray());
    }

    /** Table header (24 bytes + 4 per column: rows, first row, ...), trailer, data. */
    private static byte[] table(int format, int rows, int first, int[][] cols, byte[] trailer, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(le(format, 2));
        b.write(le(0, 2));
        b.write(le(0, 2));
        b.write(le(rows, 4));
        b.write(le(0, 4));
        b.write(le(first, 4));
        int rowLength = 0;
        for (int[] c : cols)
            rowLength += c[1];
        b.write(le(24 + 4 * cols.length + trailer.length, 2));
        b.write(le(rowLength, 2));
        b.write(le(cols.length, 2));
        for (int[] c : cols) {
            b.write(le(c[0], 2));
            b.write(c[1]);
            b.write(0);
        }
        b.write(trailer);
        b.write(data);
        return b.toByteArray();
    }

    /** Packed decimal of a value scaled by 10000: mantissa, sign bit 27, exponent 4 negative. */
    static int packed(long v) {
        return 0x80000000 | 4 << 28 | (v < 0 ? 0x08000000 : 0) | (int) Math.abs(v);
    }

    static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (v >> 8 * i);
        return b;
    }

    static int le(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--)
            v = v << 8 | (b[at + i] & 0xff);
        return v;
    }

    /** The app's string form: a 2-byte count, then 16-bit little-endian chars. */
    static byte[] str(String s) {
        byte[] b = new byte[2 + 2 * s.length()];
        b[0] = (byte) s.length();
        b[1] = (byte) (s.length() >> 8);
        for (int i = 0; i < s.length(); i++) {
            b[2 + 2 * i] = (byte) s.charAt(i);
            b[3 + 2 * i] = (byte) (s.charAt(i) >> 8);
        }
        return b;
    }

    private static String string(byte[] b, int at) {
        if (b.length < at + 2)
            return null;
        int n = le(b, at, 2);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n && at + 3 + 2 * i < b.length; i++)
            sb.append((char) le(b, at + 2 + 2 * i, 2));
        return sb.toString();
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static byte[] xorFold(byte[] b, int n) {
        byte[] r = new byte[n];
        for (int i = 0; i < b.length; i++)
            r[i % n] ^= b[i];
        return r;
    }

    // ------------------------------------------------------------------ keys

    private static SecretKeySpec key(byte[] k16) {
        byte[] k = new byte[24];
        System.arraycopy(k16, 0, k, 0, 16);
        System.arraycopy(k16, 0, k, 16, 8);
        return new SecretKeySpec(k, "DESede");
    }

    private static byte[] des(SecretKeySpec key, byte[] data, int mode) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, key);
        int whole = data.length / 8 * 8;
        byte[] out = data.clone();
        System.arraycopy(c.doFinal(data, 0, whole), 0, out, 0, whole);
        return out;
    }

    /** The app's 64-byte RSA block: 0x00 0x02, padding, 0x00, then the body. */
    private byte[] rsaDecrypt(byte[] body) {
        byte[] c = new byte[64];
        System.arraycopy(body, 0, c, 0, Math.min(64, body.length));
        byte[] m = new BigInteger(1, c).modPow(rsaPrivate, rsaModulus).toByteArray();
        int i = 0;
        while (i < m.length && m[i] != 2)
            i++;
        while (++i < m.length && m[i] != 0)
            ;
        byte[] plain = new byte[m.length - i - 1];
        System.arraycopy(m, i + 1, plain, 0, plain.length);
        return plain;
    }

    /** A flat-coloured 32x32 PNG, the icon file the server pushes. */
    private static byte[] icon() throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++)
                img.setRGB(x, y, 0xff8800);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}
