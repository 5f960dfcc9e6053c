// Stand-in for the online leaderboard server (service.php) that 005_app's ServiceClient calls, which
// can't be had: a small HTTP server on this machine (the JDK's com.sun.net.httpserver) that keeps the
// records it is sent and answers the four methods from them. main() starts it on a free loopback
// port, points the system property "service.url" at it and then starts MicroEmulator
// (org.microemu.app.Main) with the same arguments.
package stubs.scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer implements HttpHandler {

    /** softid/type -> (username -> best record) */
    private final Map<String, Map<String, String>> boards = new HashMap<>();

    /** softid/type/username -> flag */
    private final Map<String, String> flags = new HashMap<>();

    /** Starts a server on a free loopback port, sets "service.url" to it and returns that URL. */
    public static String start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/service/service.php", new ScoreServer());
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/service/service.php";
        System.setProperty("service.url", url);
        return url;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("score server at " + start());
        org.microemu.app.Main.main(args);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String answer = answer(q);
        byte[] body = (answer == null ? "error" : answer).getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String answer(Map<String, String> q) {
        String board = q.get("softid") + "/" + q.get("type");
        Map<String, String> records = boards.get(board);
        if (records == null) {
            records = new HashMap<>();
            boards.put(board, records);
        }
        String user = q.get("username");
        switch (q.containsKey("methodtype") ? q.get("methodtype") : "") {
            case "1": // save record: a user keeps his best
                String record = q.get("record");
                if (user == null || record == null) {
                    return null;
                }
                String old = records.get(user);
                if (old == null || value(record) > value(old)) {
                    records.put(user, record);
                }
                return "ok";
            case "2": // query: the board, best first, one "user record" line each, "_" between lines
                List<Map.Entry<String, String>> rows = new ArrayList<>(records.entrySet());
                rows.sort((a, b) -> Long.compare(value(b.getValue()), value(a.getValue())));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < rows.size() && i < 10; i++) {
                    sb.append(i == 0 ? "" : "_").append(i + 1).append(". ").append(rows.get(i).getKey())
                            .append(" ").append(rows.get(i).getValue());
                }
                return sb.toString();
            case "3": // check user
                return records.containsKey(user) ? "1" : "0";
            case "4": // set flag
                flags.put(board + "/" + user, q.get("flag"));
                return "ok";
            default:
                return null;
        }
    }

    private static long value(String record) {
        try {
            return Long.parseLong(record.trim());
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }
}
