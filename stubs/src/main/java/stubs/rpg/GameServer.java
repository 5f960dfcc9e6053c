// Stand-in for the game server of 013_unnamed (code.GameProc), which can't be had: a small local
// HTTP server that reads the client's packets (upper-case hex plus "LSD" in the "uendata" request
// header: int unit id, short command, fields) and answers in the reply format the client's
// PacketHandler reads (a count byte, then per message a command short and its fields). It keeps a
// small world of its own: accounts and their three character slots, one map with a trigger cell,
// two non-player characters, two monsters and a second player. main() starts it and then
// MicroEmulator, so one start line runs both.
package stubs.rpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler {

    /** The map: '#' wall, '.' grass, ':' road, 'T' tree on grass, '*' trigger cell. */
    private static final String[] MAP = {
        "####################",
        "#..................#",
        "#..T.......::......#",
        "#..........::...T..#",
        "#..........::......#",
        "#....*.....::......#",
        "#::::::::::::::::::#",
        "#..........::......#",
        "#..T.......::...T..#",
        "#..........::......#",
        "#..........::......#",
        "#..........::......#",
        "#..........::......#",
        "####################",
    };

    static final class Slot {
        int id;
        byte level = -1;
        String name = "";
        String className = "";
        String sex = "";
        String camp = "";
    }

    static final class Unit {
        int id;
        byte kind;
        String name;
        String sex;
        String camp;
        int x;
        int y;
        byte look;
        int life = 30;

        Unit(int id, byte kind, String name, String sex, String camp, int x, int y, byte look) {
            this.id = id;
            this.kind = kind;
            this.name = name;
            this.sex = sex;
            this.camp = camp;
            this.x = x;
            this.y = y;
            this.look = look;
        }
    }

    private static final String[] CLASSES = {"Warrior", "Archer", "Mage", "Priest", "Monk", "Rogue"};
    private static final String[] SEXES = {"Male", "Female"};
    private static final String[] CAMPS = {"North", "South"};
    private static final String[] WORDS = {"Hello", "Thanks", "Bye", "Help", "Trade", "Team", "Ready", "Wait",
        "Follow", "Run", "Heal", "Nice"};

    private final List<String> words = new ArrayList<String>();
    private final List<String> friends = new ArrayList<String>();

    private final Map<String, String> accounts = new LinkedHashMap<String, String>();
    private final Map<String, Slot[]> slots = new LinkedHashMap<String, Slot[]>();
    private final List<Unit> units = new ArrayList<Unit>();
    private final List<byte[]> pending = new ArrayList<byte[]>();
    private final Random random = new Random(13);
    private String account;
    private int dealGold;
    private boolean dealAgreed;
    private Slot playing;
    private Unit player;
    private int nextId = 501;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("rpg.port", 18013).intValue());
        Class.forName("org.microemu.app.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Starts the server on the port (0 = any free one) and returns it. */
    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Where the server last heard the player stands, x and y. */
    public synchronized int[] playerAt() {
        return player == null ? new int[] {-1, -1} : new int[] {player.x, player.y};
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            String data = exchange.getRequestHeaders().getFirst("uendata");
            body = reply(unhex(data.substring(0, data.length() - 3)));
        } catch (Exception e) {
            e.printStackTrace();
            body = new byte[] {0};
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Answers one packet: its messages, counted. */
    byte[] reply(byte[] packet) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        in.readInt();
        short command = in.readShort();
        List<byte[]> out = new ArrayList<byte[]>();
        answer(command, in, out);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(out.size());
        for (byte[] message : out) {
            bytes.write(message);
        }
        return bytes.toByteArray();
    }

    private void answer(short command, DataInputStream in, List<byte[]> out) throws IOException {
        switch (command) {
            case 50:
                out.add(message(50).writeByte(1).done());
                break;
            case 98: {
                List<String> fields = readAll(in);
                if (fields.size() < 5) {
                    out.add(servers("", ""));
                } else {
                    login(fields.get(0), fields.get(1), out);
                }
                break;
            }
            case 100:
            case 101: {
                List<String> fields = readAll(in);
                String name = fields.get(5);
                String password = fields.get(6);
                if (command == 101) {
                    login(name, password, out);
                } else if (name.length() == 0 || password.length() < 4) {
                    out.add(notice("An account and a password of at least 4 digits are needed"));
                } else if (accounts.containsKey(name)) {
                    out.add(notice("The account " + name + " is taken"));
                } else {
                    accounts.put(name, password);
                    slots.put(name, new Slot[] {new Slot(), new Slot(), new Slot()});
                    account = name;
                    out.add(servers(name, password));
                }
                break;
            }
            case 102:
                if (in.readShort() != 1) {
                    out.add(notice("This server is closed"));
                } else {
                    out.add(slotList());
                }
                break;
            case 103: {
                String nick = in.readUTF();
                byte sex = in.readByte();
                byte cls = in.readByte();
                byte camp = in.readByte();
                Slot free = null;
                for (Slot slot : slots.get(account)) {
                    if (slot.level == -1 && free == null) {
                        free = slot;
                    }
                }
                if (free == null) {
                    out.add(notice("All three slots are taken"));
                } else if (nickTaken(nick)) {
                    out.add(notice("The nick " + nick + " is taken"));
                } else {
                    free.id = nextId++;
                    free.level = 1;
                    free.name = nick;
                    free.sex = SEXES[sex & 1];
                    free.className = CLASSES[Math.min(cls, CLASSES.length - 1)];
                    free.camp = CAMPS[camp & 1];
                    out.add(slotList());
                }
                break;
            }
            case 104: {
                int id = in.readInt();
                for (Slot slot : slots.get(account)) {
                    if (slot.id == id) {
                        slot.level = -1;
                        slot.name = "";
                    }
                }
                out.add(slotList());
                break;
            }
            case 106:
                enter(in.readInt(), out);
                break;
            case 80:
                wander();
                flush(out);
                break;
            case 154:
                player.x = in.readByte();
                player.y = in.readByte();
                wander();
                flush(out);
                break;
            case 123:
            case 127:
                attack(in, out);
                break;
            case 120: {
                short id = in.readShort();
                out.add(message(15).writeUTF("The keeper marks dialogue " + id + " as read05").done());
                break;
            }
            case 121:
                talk(in, out);
                break;
            case 124: {
                byte flags = in.readByte();
                out.add(message(15).writeUTF("Flags now PK " + (flags & 1) + ", team " + ((flags >> 1) & 1)
                        + ", trade " + ((flags >> 2) & 1) + "05").done());
                break;
            }
            case 155: {
                String name = in.readUTF();
                Unit friend = unitNamed(name);
                if (friend != null && friend.kind == 1 && !friends.contains(name)) {
                    friends.add(name);
                }
                out.add(friend == null || friend.kind != 1 ? notice("No player is called " + name)
                        : notice(name + " is now your friend"));
                break;
            }
            case 180: {
                byte entry = in.readByte();
                String list = friends.isEmpty() ? "no friends yet" : friends.toString();
                out.add(notice(entry == 0 ? "No mail" : entry == 2 ? "Friends: " + list : "Done"));
                break;
            }
            case 165: {
                Unit other = unit(in.readInt());
                if (other == null || other.kind != 1 || other == player) {
                    out.add(notice("Nobody to trade with"));
                } else {
                    dealGold = 0;
                    dealAgreed = false;
                    out.add(deal(other.name));
                }
                break;
            }
            case 144: {
                in.readInt();
                byte step = in.readByte();
                if (step == 1) {
                    dealGold += 10;
                    out.add(deal("Ann"));
                } else if (step == 2) {
                    dealAgreed = true;
                    out.add(deal("Ann"));
                } else if (step == 3) {
                    out.add(notice(dealAgreed ? "Trade done: " + dealGold + " gold for a fur" : "Ann has not agreed yet"));
                }
                break;
            }
            case 145: {
                int item = in.readInt();
                out.add(message(15).writeUTF((item == 301 ? "You drink a potion" : "Nothing happens") + "05").done());
                break;
            }
            case 168: {
                byte sub = in.readByte();
                if (sub == 1) {
                    out.add(wordPage(1, ""));
                } else if (sub == 2) {
                    out.add(wordPage(1, in.readUTF()));
                } else if (sub == 3) {
                    String word = in.readUTF();
                    if (!words.contains(word)) {
                        words.add(word);
                    }
                    out.add(wordList());
                } else if (sub == 4) {
                    words.clear();
                    out.add(wordList());
                } else if (sub == 5) {
                    out.add(wordPage(in.readByte(), ""));
                }
                break;
            }
            case 141: {
                byte list = in.readByte();
                in.readByte();
                out.add(list == 11 ? services() : notice("This list is empty"));
                break;
            }
            default:
                break;
        }
    }

    private static List<String> readAll(DataInputStream in) throws IOException {
        List<String> fields = new ArrayList<String>();
        while (in.available() > 0) {
            fields.add(in.readUTF());
        }
        return fields;
    }

    private void login(String name, String password, List<byte[]> out) throws IOException {
        if (!accounts.containsKey(name) || !accounts.get(name).equals(password)) {
            out.add(notice("Wrong account or password"));
            return;
        }
        account = name;
        out.add(servers(name, password));
    }

    private boolean nickTaken(String nick) {
        for (Slot[] list : slots.values()) {
            for (Slot slot : list) {
                if (slot.level != -1 && slot.name.equals(nick)) {
                    return true;
                }
            }
        }
        return unitNamed(nick) != null;
    }

    private Unit unit(int id) {
        for (Unit unit : units) {
            if (unit.id == id) {
                return unit;
            }
        }
        return null;
    }

    private Unit unitNamed(String name) {
        for (Unit unit : units) {
            if (unit.name.equals(name)) {
                return unit;
            }
        }
        return null;
    }

    private static byte[] notice(String text) throws IOException {
        return message(90).writeUTF(text).done();
    }

    private static byte[] servers(String name, String password) throws IOException {
        return message(7).writeUTF(name).writeUTF(password).writeByte(2)
                .writeShort(1).writeUTF("Dawn").writeBoolean(true)
                .writeShort(2).writeUTF("Dusk (closed)").writeBoolean(false).done();
    }

    private byte[] slotList() throws IOException {
        Message m = message(2);
        for (Slot slot : slots.get(account)) {
            m.writeInt(slot.id).writeByte(slot.level).writeUTF(slot.name).writeUTF(slot.className)
                    .writeUTF(slot.sex).writeUTF(slot.camp);
            byte[] png = slot.level == -1 ? new byte[0] : portrait();
            m.writeShort(png.length).write(png);
        }
        return m.done();
    }

    /** A 16x16 PNG of one flat colour, for a slot's portrait. */
    private static byte[] portrait() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, 0x2040ff);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private void enter(int id, List<byte[]> out) throws IOException {
        playing = null;
        for (Slot slot : slots.get(account)) {
            if (slot.id == id && slot.level != -1) {
                playing = slot;
            }
        }
        if (playing == null) {
            out.add(notice("No such character"));
            return;
        }
        units.clear();
        player = new Unit(playing.id, (byte) 1, playing.name, playing.sex, playing.camp, 8, 7, (byte) 1);
        units.add(player);
        units.add(new Unit(1001, (byte) 0, "Keeper", "Male", "North", 5, 3, (byte) 3));
        units.add(new Unit(1002, (byte) 0, "\u4fe1\u7bb1", "Male", "North", 14, 5, (byte) 0));
        units.add(new Unit(2001, (byte) 2, "Wolf", "Male", "", 4, 10, (byte) 2));
        units.add(new Unit(2002, (byte) 2, "Boar", "Male", "", 15, 10, (byte) 2));
        units.add(new Unit(3001, (byte) 1, "Ann", "Female", "South", 10, 8, (byte) 4));
        Message world = message(10);
        unit(world, player);
        map(world);
        out.add(world.done());
        Message sight = message(11).writeByte(units.size() - 1);
        for (Unit unit : units) {
            if (unit != player) {
                unit(sight, unit);
            }
        }
        out.add(sight.done());
        out.add(wordList());
        out.add(hotkeys());
        out.add(message(14).writeUTF("Ann\uff1a(N)Welcome, " + player.name + "00").done());
    }

    private static void unit(Message m, Unit unit) throws IOException {
        m.writeInt(unit.id).writeByte(unit.kind).writeUTF(unit.name).writeUTF(unit.sex).writeUTF(unit.camp)
                .writeByte(unit.x).writeByte(unit.y).writeByte(1).writeShort(unit.life).writeShort(20)
                .writeByte(1).writeByte(unit.look).writeByte(-99).writeByte(-99);
    }

    private static void map(Message m) throws IOException {
        int rows = MAP.length;
        int cols = MAP[0].length();
        m.writeShort(cols).writeShort(rows);
        for (int layer = 0; layer < 3; layer++) {
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    char cell = MAP[r].charAt(c);
                    int value;
                    if (layer == 0) {
                        value = cell == '#' ? 1 : cell == ':' ? 2 : 0;
                    } else if (layer == 1) {
                        value = cell == 'T' ? 3 : 0;
                    } else {
                        value = cell == '#' || cell == 'T' ? 1 : cell == '*' ? 2 : 0;
                    }
                    m.writeByte(value);
                }
            }
        }
        m.writeByte(16);
        for (int t = 0; t < 16; t++) {
            m.writeShort(t % 4 * 16).writeShort(t / 4 * 16);
        }
        m.writeByte(1).writeByte(2).writeByte(2).writeByte(4);
        m.writeByte(1).writeShort(5).writeShort(5).writeShort(1).writeUTF("The keeper waves you over.");
        m.writeShort(8).writeShort(7).writeByte(1).writeUTF("Green Vale");
    }

    /** Each monster and the second player takes one step to a free cell now and then. */
    private void wander() throws IOException {
        for (Unit unit : units) {
            if (unit.kind == 0 || unit == player || random.nextInt(3) != 0) {
                continue;
            }
            int direction = random.nextInt(4);
            int x = unit.x + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
            int y = unit.y + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
            char cell = MAP[y].charAt(x);
            if (cell == '#' || cell == 'T') {
                continue;
            }
            unit.x = x;
            unit.y = y;
            // one turn and then four steps of 4 pixels cross a 16-pixel cell
            byte code = (byte) (11 + direction);
            pending.add(message(12).writeInt(unit.id).writeByte(5).writeByte(code).writeByte(code)
                    .writeByte(code).writeByte(code).writeByte(code).done());
        }
    }

    private void flush(List<byte[]> out) {
        out.addAll(pending);
        pending.clear();
    }

    private void attack(DataInputStream in, List<byte[]> out) throws IOException {
        in.readByte();
        Unit target = unit(in.readInt());
        short skill = in.readShort();
        if (target == null || target.kind == 0) {
            out.add(notice("You cannot attack that"));
            return;
        }
        int damage = target == player ? 0 : 5 + random.nextInt(6) + skill;
        target.life = Math.max(0, target.life - damage);
        out.add(message(16).writeInt(target.id).writeInt(damage).writeByte(0).done());
        if (target.life == 0) {
            units.remove(target);
            out.add(message(13).writeInt(target.id).done());
            out.add(message(15).writeUTF(target.name + " is defeated05").done());
        } else {
            out.add(message(15).writeUTF(target.name + " takes " + damage + ", " + target.life + " left05").done());
        }
    }

    private void talk(DataInputStream in, List<byte[]> out) throws IOException {
        byte kind = in.readByte();
        String line = null;
        if (kind == 0) {
            line = player.name + "\uff1a(N)" + in.readUTF();
        } else if (kind == 4) {
            String to = in.readUTF();
            String text = in.readUTF();
            if (unitNamed(to) == null) {
                out.add(notice("No player is called " + to));
                return;
            }
            line = player.name + "\uff1a(P)" + text;
        } else if (kind == 5 || kind == 6) {
            line = player.name + "\uff1a(" + (kind == 5 ? "T" : "C") + ")" + in.readUTF();
        } else if (kind == 2) {
            Unit npc = unit(in.readInt());
            out.add(notice(npc == null ? "Nobody is there" : npc.name + ": fine weather in the vale today."));
            return;
        }
        if (line != null) {
            out.add(message(14).writeUTF(line).done());
            if (kind == 0 || kind == 4) {
                out.add(message(14).writeUTF("Ann\uff1a(" + (kind == 0 ? "N" : "P") + ")Hi " + player.name + "00").done());
            }
        }
    }

    /** Skills on keys 1 and 2, a potion on key 1 of the item pad. */
    private static byte[] hotkeys() throws IOException {
        Message m = message(18);
        for (int k = 0; k < 12; k++) {
            if (k == 1) {
                m.writeInt(1).writeUTF("Slash").writeByte(1).writeByte(0).writeByte(1).writeInt(301).writeUTF("Potion");
            } else if (k == 2) {
                m.writeInt(2).writeUTF("Arrow").writeByte(3).writeByte(1).writeByte(0).writeInt(-1).writeUTF("");
            } else {
                m.writeInt(-1).writeUTF("").writeByte(0).writeByte(0).writeByte(0).writeInt(-1).writeUTF("");
            }
        }
        return m.done();
    }

    /** The trade window: our gold and nothing else, her fur for 15 gold. */
    private byte[] deal(String partner) throws IOException {
        Message m = message(33).writeInt(77).writeUTF(partner).writeInt(dealGold).writeInt(15);
        for (int r = 0; r < 2; r++) {
            for (int k = 0; k < 4; k++) {
                boolean fur = r == 1 && k == 0;
                m.writeBoolean(fur).writeByte(fur ? 1 : 0).writeUTF(fur ? "Wolf fur" : "");
            }
        }
        return m.writeByte(dealAgreed ? 1 : 0).done();
    }

    private byte[] wordList() throws IOException {
        Message m = message(78).writeByte(words.size());
        for (String word : words) {
            m.writeUTF(word);
        }
        return m.done();
    }

    /** Five words a page, those holding the filter text. */
    private static byte[] wordPage(int page, String filter) throws IOException {
        List<String> found = new ArrayList<String>();
        for (String word : WORDS) {
            if (word.toLowerCase().indexOf(filter.toLowerCase()) >= 0) {
                found.add(word);
            }
        }
        int pages = Math.max(1, (found.size() + 4) / 5);
        page = Math.max(1, Math.min(page, pages));
        List<String> shown = found.subList(Math.min(found.size(), (page - 1) * 5), Math.min(found.size(), page * 5));
        Message m = message(79).writeByte(page).writeByte(shown.size());
        for (String word : shown) {
            m.writeUTF(word);
        }
        return m.done();
    }

    private static byte[] services() throws IOException {
        return message(77).writeByte(3)
                .writeUTF("Gold pack").writeUTF("100 gold by text message").writeUTF("Costs one message")
                .writeByte(1).writeUTF("Gold").writeUTF("10661234")
                .writeUTF("Home page").writeUTF("Opens the game's page").writeUTF("Needs a data link")
                .writeByte(2).writeUTF("http://127.0.0.1/").writeUTF("")
                .writeUTF("Hotline").writeUTF("Calls the service line").writeUTF("Normal call rates")
                .writeByte(3).writeUTF("01055501234").writeUTF("").done();
    }

    private static Message message(int command) throws IOException {
        return new Message().writeShort(command);
    }

    /** One reply message being written. */
    static final class Message {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Message writeByte(int v) throws IOException {
            out.writeByte(v);
            return this;
        }

        Message writeBoolean(boolean v) throws IOException {
            out.writeBoolean(v);
            return this;
        }

        Message writeShort(int v) throws IOException {
            out.writeShort(v);
            return this;
        }

        Message writeInt(int v) throws IOException {
            out.writeInt(v);
            return this;
        }

        Message writeUTF(String v) throws IOException {
            out.writeUTF(v);
            return this;
        }

        Message write(byte[] v) throws IOException {
            out.write(v);
            return this;
        }

        byte[] done() {
            return bytes.toByteArray();
        }
    }
}
