// Stand-in for the game server of 013_unnamed (code.GameProc), which can't be had: a small local
// HTTP server that reads the client's packets (upper-case hex plus "LSD" in the "uendata" request
// header: int unit id, short command, fields) and answers in the reply format the client's
// PacketHandler reads (a count byte, then per message a command short and its fields). It keeps a
// small world of its own: accounts and their three character slots, one map with a trigger cell,
// two non-player characters, two monsters and a second player, the player's gold, bag, skills and hotkeys,
// a shop, a market, a stall and two guilds. main() starts it and then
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
import java.util.Arrays;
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

    /** A thing to own or sell: name, price and what it does. */
    static final class Ware {
        final int id;
        final String name;
        final int price;
        final String about;
        int count;

        Ware(int id, String name, int price, String about, int count) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.about = about;
            this.count = count;
        }
    }

    /** Skills: id, name, reach, aim (0 at once), level, and what they do. */
    private static final Object[][] SKILLS = {
        {1, "Slash", 1, 0, 1, "A close cut"},
        {2, "Arrow", 3, 1, 0, "A shot up to three cells"},
        {3, "Heal", 0, 0, 1, "Mends your wounds"},
    };
    private static final String STALL = "Your stall";
    private static final String[] GUILDS = {"Wolfbane", "Dawnguard"};
    private String guild;
    private static final int STALL_ROOM = 900;

    private final List<Ware> bag = new ArrayList<Ware>();
    private final List<Ware> shop = new ArrayList<Ware>();
    private final List<Ware> market = new ArrayList<Ware>();
    private final int[] keySkill = new int[12];
    private final int[] keyItem = new int[12];
    private int gold;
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
    private final List<Ware> dealItems = new ArrayList<Ware>();
    private static final int DEAL = 77;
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
                // the trigger cell's dialogue: the keeper calls the player over, to the cell before him
                short id = in.readShort();
                Unit keeper = unit(1001);
                player.x = keeper.x;
                player.y = keeper.y + 1;
                Message place = message(11).writeByte(1);
                unit(place, player);
                out.add(place.done());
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
                    dealItems.clear();
                    out.add(deal(other.name));
                }
                break;
            }
            case 144: {
                Unit other = unit(in.readInt());
                byte step = in.readByte();
                if (step == 0) {
                    out.add(notice(other == null || other.kind != 1 || other == player ? "Nobody to team with"
                            : other.name + " joins your team"));
                } else if (step == 1) {
                    dealGold += 10;
                    out.add(deal("Ann"));
                } else if (step == 2) {
                    List<String> about = new ArrayList<String>();
                    out.add(choice(71, DEAL, 9, -1, "Offer which?", rows(bag, true, about), about, ""));
                } else if (step == 3) {
                    if (!dealAgreed) {
                        // a line, not a notice: a notice would leave the trade window without its cursor
                        out.add(message(15).writeUTF("Ann has not agreed yet05").done());
                    } else if (gold < dealGold) {
                        out.add(notice("You have only " + gold + " gold"));
                    } else {
                        gold -= dealGold;
                        for (Ware item : dealItems) {
                            if (--item.count == 0) {
                                bag.remove(item);
                            }
                        }
                        Ware fur = ware(bag, 302);
                        if (fur == null) {
                            bag.add(fur = new Ware(302, "Wolf fur", 6, "Soft and warm", 0));
                        }
                        fur.count++;
                        out.add(notice("Trade done: " + dealGold + " gold and " + dealItems.size() + " things for a fur"));
                        out.add(hotkeys());
                    }
                }
                break;
            }
            case 145: {
                Ware item = ware(bag, in.readInt());
                out.add(message(15).writeUTF((item != null && item.id == 301 ? "You drink a potion" : "Nothing happens") + "05").done());
                if (item != null && item.id == 301 && --item.count == 0) {
                    bag.remove(item);
                    out.add(hotkeys());
                }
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
                byte page = in.readByte();
                out.add(list == 11 ? services() : listOf(list, page));
                break;
            }
            case 140:
                out.add(listOf(12, 0));
                break;
            case 142: {
                byte kind = in.readByte();
                in.readByte();
                byte row = in.readByte();
                byte action = in.readByte();
                if (kind == 2 || kind == 7) {
                    handleBag(row, action, out);
                } else {
                    buy(kind == 10 ? market : shop, row, out);
                }
                break;
            }
            case 143: {
                byte mode = in.readByte();
                byte key = in.readByte();
                byte row = in.readByte();
                if (mode == 0 && row >= 0 && row < SKILLS.length) {
                    keySkill[key] = row;
                } else if (mode == 1 && row >= 0 && row < bag.size()) {
                    keyItem[key] = bag.get(row).id;
                }
                out.add(hotkeys());
                break;
            }
            case 128: {
                List<String> about = new ArrayList<String>();
                List<String> rows = rows(bag, false, about);
                out.add(choice(71, STALL_ROOM, 0, -1, STALL, rows, about, "About\nSell\n"));
                break;
            }
            case 132: {
                List<String> rows = new ArrayList<String>();
                for (Unit unit : units) {
                    if (unit.kind == 1 && unit != player) {
                        rows.add(unit.name);
                    }
                }
                out.add(choice(70, -1, 0, 1, "Duel whom?", rows, new ArrayList<String>(), ""));
                break;
            }
            case 130: {
                byte code = in.readByte();
                if (in.available() == 1) {
                    byte row = in.readByte();
                    boolean won = random.nextBoolean();
                    out.add(message(15).writeUTF("Duel with " + (row == 0 ? "Ann" : "nobody") + ": you "
                            + (won ? "win" : "lose") + "05").done());
                } else {
                    out.add(message(14).writeUTF(player.name + "\uff1a(" + code + ")" + in.readUTF()).done());
                }
                break;
            }
            case 170: {
                byte sub = in.readByte();
                if (sub == 0) {
                    out.add(choice(71, -1, 100, -1, guild == null ? "Guilds" : "Your guild: " + guild,
                            Arrays.asList(GUILDS), new ArrayList<String>(), "Join\nLeave\n"));
                } else {
                    byte row = in.readByte();
                    String name = row >= 0 && row < GUILDS.length ? GUILDS[row] : null;
                    if (name == null) {
                        out.add(notice("No such guild"));
                    } else if (sub == 1) {
                        guild = name;
                        out.add(notice("You join " + name));
                    } else if (name.equals(guild)) {
                        guild = null;
                        out.add(notice("You leave " + name));
                    } else {
                        out.add(notice("You are not in " + name));
                    }
                }
                break;
            }
            case 125: {
                Unit other = unit(in.readInt());
                out.add(message(15).writeUTF((other == null ? "Nobody" : other.name) + " knows you follow05").done());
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
        gold = 50;
        bag.clear();
        bag.add(new Ware(301, "Potion", 10, "Gives back 20 life", 3));
        bag.add(new Ware(302, "Wolf fur", 6, "Soft and warm", 1));
        shop.clear();
        shop.add(new Ware(301, "Potion", 10, "Gives back 20 life", 0));
        shop.add(new Ware(303, "Arrows", 2, "Ten arrows", 0));
        shop.add(new Ware(304, "Cloak", 40, "Keeps the rain off", 0));
        market.clear();
        market.add(new Ware(305, "Bow", 30, "Ann sells her old bow", 1));
        market.add(new Ware(306, "Boots", 12, "Ann sells worn boots", 1));
        java.util.Arrays.fill(keySkill, -1);
        java.util.Arrays.fill(keyItem, -1);
        keySkill[1] = 0;
        keySkill[2] = 1;
        keyItem[1] = 301;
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
            // a monster beside the player stays to fight
            boolean beside = unit.kind == 2 && Math.abs(unit.x - player.x) + Math.abs(unit.y - player.y) == 1;
            if (unit.kind == 0 || unit == player || beside || random.nextInt(3) != 0) {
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
        // the attacker's act (15), then the hit
        out.add(message(12).writeInt(player.id).writeByte(1).writeByte(15).done());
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
            if (npc == null) {
                out.add(notice("Nobody is there"));
            } else if (npc.id == 1002) {
                out.add(choice(70, -1, 0, -1, npc.name, Arrays.asList("Write", "Read"), new ArrayList<String>(), ""));
            } else {
                out.add(choice(70, -1, 0, -1, npc.name + ": fine weather in the vale today.",
                        Arrays.asList("Rumours", "Rest", "Bye"), new ArrayList<String>(), ""));
            }
            return;
        } else if (kind == 3) {
            int id = in.readInt();
            String said = in.readUTF();
            if (id == DEAL) {
                int row = Integer.parseInt(said);
                if (row >= 0 && row < bag.size() && dealItems.size() < 4 && !dealItems.contains(bag.get(row))) {
                    dealItems.add(bag.get(row));
                }
                out.add(deal("Ann"));
            } else if (id == STALL_ROOM) {
                String[] parts = said.split("#");
                if (parts.length == 2 && Integer.parseInt(parts[1]) == 0) {
                    handleBag(Integer.parseInt(parts[0]), 2, out);
                } else if (!said.equals("quit")) {
                    out.add(notice("Your stall is open"));
                }
            } else if (id == 1002) {
                int mark = said.indexOf("#@@#");
                out.add(notice(mark >= 0 ? "Your letter to " + said.substring(0, mark) + " is sent"
                        : said.equals("1") ? "No letters" : "Write your letter"));
            } else if (said.equals("0")) {
                out.add(notice("Keeper: the wolves came down from the hills."));
            } else if (said.equals("1")) {
                player.life = 30;
                out.add(notice("Keeper: rest a while. Your life is full again."));
            } else {
                out.add(notice("Keeper: safe roads."));
            }
            return;
        }
        if (line != null) {
            out.add(message(14).writeUTF(line).done());
            if (kind == 0 || kind == 4) {
                out.add(message(14).writeUTF("Ann\uff1a(" + (kind == 0 ? "N" : "P") + ")Hi " + player.name + "00").done());
            }
        }
    }

    /** The skill and item set on each key of the pads (at first Slash and Arrow, and a potion on key 1). */
    private byte[] hotkeys() throws IOException {
        Message m = message(18);
        for (int k = 0; k < 12; k++) {
            if (keySkill[k] >= 0) {
                Object[] skill = SKILLS[keySkill[k]];
                m.writeInt((Integer) skill[0]).writeUTF((String) skill[1]).writeByte((Integer) skill[2])
                        .writeByte((Integer) skill[3]).writeByte((Integer) skill[4]);
            } else {
                m.writeInt(-1).writeUTF("").writeByte(0).writeByte(0).writeByte(0);
            }
            Ware item = ware(bag, keyItem[k]);
            m.writeInt(item == null ? -1 : item.id).writeUTF(item == null ? "" : item.name);
        }
        return m.done();
    }

    private static Ware ware(List<Ware> wares, int id) {
        for (Ware ware : wares) {
            if (ware.id == id) {
                return ware;
            }
        }
        return null;
    }

    /** A list the client shows (kind, page, name, rows, their descriptions, the commands a row offers). */
    private static byte[] list(int kind, int page, String name, List<String> rows, List<String> about, String commands)
            throws IOException {
        Message m = message(141).writeByte(kind).writeByte(page).writeUTF(name + "\n").writeUTF(lines(rows))
                .writeByte(about.size());
        for (String line : about) {
            m.writeUTF(line);
        }
        return m.writeUTF(commands).done();
    }

    /** A choice the client shows as state 70, 71 or 72. */
    private static byte[] choice(int state, int room, int flow, int code, String text, List<String> rows,
            List<String> about, String commands) throws IOException {
        Message m = message(70).writeByte(state).writeInt(room).writeByte(flow).writeByte(code).writeUTF(text + "\n")
                .writeUTF(lines(rows)).writeUTF(commands).writeByte(about.size());
        for (String line : about) {
            m.writeUTF(line);
        }
        return m.done();
    }

    private static String lines(List<String> rows) {
        StringBuilder text = new StringBuilder();
        for (String row : rows) {
            text.append(row).append('\n');
        }
        return text.toString();
    }

    /** Rows "name price" (or "name xcount" for the bag) and their descriptions, as a list or a choice needs. */
    private static List<String> rows(List<Ware> wares, boolean counts, List<String> about) {
        List<String> rows = new ArrayList<String>();
        for (Ware ware : wares) {
            rows.add(ware.name + (counts ? " x" + ware.count : " " + ware.price + " gold"));
            about.add(ware.about + ", " + ware.price + " gold");
        }
        return rows;
    }

    /** The list of a kind the client asks for (141), or the skills (140, kind 12). */
    private byte[] listOf(int kind, int page) throws IOException {
        List<String> about = new ArrayList<String>();
        List<String> rows;
        if (kind == 12) {
            rows = new ArrayList<String>();
            for (Object[] skill : SKILLS) {
                rows.add((String) skill[1]);
                about.add((String) skill[5] + ", reach " + skill[2]);
            }
            return list(kind, page, "Skills", rows, about, "About\nSet key\n");
        } else if (kind == 2) {
            return list(kind, page, "Items", rows(bag, true, about), about, "About\nUse\nDrop\nSet key\n");
        } else if (kind == 7) {
            return list(kind, page, "Bag", rows(bag, true, about), about, "About\nUse\nDrop\n");
        } else if (kind == 6) {
            return list(kind, page, "Shop", rows(shop, false, about), about, "About\nBuy\n");
        } else if (kind == 10) {
            return list(kind, page, "Market", rows(market, false, about), about, "About\nBuy\n");
        }
        rows = new ArrayList<String>();
        if (kind == 0) {
            rows.add("Sword (worn)");
            about.add("Your first sword");
        } else if (kind == 1) {
            rows.add("Wolf hunt");
            about.add("The keeper wants the wolves gone: " + (unitNamed("Wolf") == null ? "done" : "a wolf is left"));
        } else if (kind == 3) {
            rows.addAll(friends);
        } else if (kind == 4) {
            rows.add("Welcome");
            about.add("Welcome to the vale, " + player.name);
        } else if (kind == 5) {
            for (Unit unit : units) {
                if (unit.kind == 1) {
                    rows.add(unit.name);
                    about.add(unit.name + ", level 1");
                }
            }
        }
        if (rows.isEmpty()) {
            rows.add("(none)");
        }
        String[] names = {"Equipment", "Quests", "Items", "Friends", "Mail", "Ranks"};
        return list(kind, page, kind < names.length ? names[kind] : "List", rows, about, "About\n");
    }

    /** Buys row of a shop, market or trade list. */
    private void buy(List<Ware> wares, int row, List<byte[]> out) throws IOException {
        if (row < 0 || row >= wares.size()) {
            out.add(notice("Nothing there"));
            return;
        }
        Ware ware = wares.get(row);
        if (gold < ware.price) {
            out.add(notice("Not enough gold: " + ware.name + " costs " + ware.price + ", you have " + gold));
            return;
        }
        gold -= ware.price;
        Ware mine = ware(bag, ware.id);
        if (mine == null) {
            bag.add(mine = new Ware(ware.id, ware.name, ware.price, ware.about, 0));
        }
        mine.count++;
        if (wares == market) {
            wares.remove(row);
        }
        out.add(notice("You buy " + ware.name + " for " + ware.price + " gold, " + gold + " left"));
    }

    /** Uses (0) or drops (1) a thing of the bag, or sells it (2) from the stall. */
    private void handleBag(int row, int action, List<byte[]> out) throws IOException {
        if (row < 0 || row >= bag.size()) {
            out.add(notice("Nothing there"));
            return;
        }
        Ware ware = bag.get(row);
        if (action == 0 && ware.id != 301) {
            out.add(notice("You cannot use " + ware.name));
            return;
        }
        if (--ware.count == 0) {
            bag.remove(row);
        }
        if (action == 2) {
            gold += ware.price;
        }
        out.add(notice(action == 0 ? "You drink a potion" : action == 1 ? "You drop " + ware.name
                : "You sell " + ware.name + " for " + ware.price + " gold, " + gold + " now"));
        out.add(hotkeys());
    }

    /**
     * The trade window: her row (no gold, her fur) above ours (our gold and the things we offer). She
     * agrees once our offer is worth 15 gold.
     */
    private byte[] deal(String partner) throws IOException {
        int worth = dealGold;
        for (Ware item : dealItems) {
            worth += item.price;
        }
        dealAgreed = worth >= 15;
        Message m = message(33).writeInt(DEAL).writeUTF(partner).writeInt(0).writeInt(dealGold);
        for (int k = 0; k < 4; k++) {
            m.writeBoolean(k == 0).writeByte(k == 0 ? 1 : 0).writeUTF(k == 0 ? "Wolf fur" : "");
        }
        for (int k = 0; k < 4; k++) {
            Ware item = k < dealItems.size() ? dealItems.get(k) : null;
            m.writeBoolean(item != null).writeByte(item == null ? 0 : 1).writeUTF(item == null ? "" : item.name);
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
