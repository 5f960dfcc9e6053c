package game.rpg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

import static org.junit.Assert.*;

/**
 * Plays the real MIDlet headless on a 240x320 screen, key by key, one job per test in story order.
 * The MIDlet's classes come from MicroEmulator's own class loader (the game reads its text table
 * through the loader's resource rewrite), so they are reached by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NurturanceTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    /**
     * These are shared by all tests. Tests run in name order, and each one starts where the one
     * before stopped.
     */
    static Object midlet, game, data;

    @BeforeClass
    public static void start() throws Exception {
        // Records are kept in memory, so every run starts with no save; a_ relies on this.
        Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
                "game.rpg.nurturanceMID" });
        await("started", () -> current() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        game = current();
        data = get(game, "playerData");
        set(data, "enabled", Boolean.FALSE); // no sound device here
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void command(Object screen, String which) throws Exception {
        display().commandAction((Command) get(screen, which), (Displayable) screen);
    }

    static Field field(Object o, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the walk goes up through the
        // superclasses. The first match from the most derived class wins.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object v) throws Exception {
        field(o, name).set(o, v);
    }

    static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
        // As in field, the walk goes up the superclasses. The parameter types must match the
        // declared ones exactly.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(o, args);
            } catch (NoSuchMethodException e) {
            }
        }
        throw new NoSuchMethodException(name);
    }

    static long frames() throws Exception {
        return ((Long) get(game, "frameTicks")).longValue();
    }

    /** Waits until the game loop has counted frame t, or another screen has stopped it. */
    static void awaitFrame(final long t) throws Exception {
        await("frame " + t, () -> frames() >= t || current() != game);
    }

    static void key(int code) throws Exception {
        hold(code, 3); // held for two frames of the game loop, as a finger does
    }

    static int state() throws Exception {
        return num(game, "state");
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    /** Waits up to two minutes: the game's frames come slowly on a busy machine. */
    static void await(String what, Cond c) throws Exception {
        // Conditions are polled every 10 ms and once more by the assert. Conditions that press
        // keys, such as those in toChoice and storyTo, also act on that last check.
        for (long end = System.currentTimeMillis() + 120000; !c.ok() && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        assertTrue(what, c.ok());
    }

    /** Waits until the game shows the state and no transition covers it. */
    static void awaitState(final int s) throws Exception {
        await("state " + s, new Cond() {
            public boolean ok() throws Exception {
                return state() == s && num(game, "transitionPhase") == 0 && num(game, "slideOffset") == 0;
            }
        });
        // Two more frames pass so the settled state has run before keys reach it.
        awaitFrame(frames() + 2);
    }

    static Object story() throws Exception {
        return get(game, "shopScreen");
    }

    /** The story screen, with no transition over it. */
    static boolean inStory() throws Exception {
        return state() == 3 && num(game, "transitionPhase") == 0 && num(game, "slideOffset") == 0;
    }

    static boolean inChoice() throws Exception {
        return inStory() && ((Boolean) get(story(), "inChoiceMenu")).booleanValue();
    }

    /**
     * Turns the story's pages until it shows a choice box. A page still typing opens the box by
     * itself, and fire then takes its first choice, so only a page typed in full is turned.
     */
    static void toChoice() throws Exception {
        await("choice", () -> {
            if (!inChoice() && inStory() && ((Boolean) get(story(), "textDone")).booleanValue()) {
                // A box can still open during these two frames; fire on an open box would take its
                // first choice, so the check is made again before pressing.
                awaitFrame(frames() + 2);
                if (!inChoice()) {
                    key(FIRE);
                }
            }
            return inChoice();
        });
    }

    static void choose(int index) throws Exception {
        toChoice();
        // At most eight presses, so a cursor that never reaches the index fails the assert instead
        // of looping.
        for (int i = 0; i < 8 && num(story(), "menuIndex") != index; i++) {
            key(DOWN);
        }
        assertEquals(index, num(story(), "menuIndex"));
        key(FIRE);
    }

    static String[] choices() throws Exception {
        return (String[]) get(story(), "choiceLabels");
    }

    /** Paints the canvas as the display does, so drawing faults surface. */
    static void paint() throws Exception {
        Image img = Image.createImage(240, 320);
        display().paint(img.getGraphics());
    }

    /** Waits for the main menu's scroll to stop sliding in; it takes no keys before. */
    static Object awaitMenu() throws Exception {
        final Object menu = get(game, "menuScreen");
        await("menu still", new Cond() {
            public boolean ok() throws Exception {
                // entering is set before state 5 and cleared after the slide is started (slideOffset 114)
                return num(menu, "state") == 5 && !((Boolean) get(menu, "entering")).booleanValue()
                        && num(menu, "slideOffset") == 0 && num(game, "transitionPhase") == 0;
            }
        });
        return menu;
    }

    /** From the main menu, a new game over the save, then chapter 1 into the first town's choices. */
    static void newGameToTown() throws Exception {
        Object menu = awaitMenu();
        while (num(menu, "selectedIndex") != 0) {
            key(UP);
        }
        key(FIRE);
        // A new game over an existing save shows a message first, and SOFT_L accepts it.
        if (((Boolean) get(game, "hasMessage")).booleanValue()) {
            key(SOFT_L);
        }
        awaitState(3);
        set(data, "enabled", Boolean.FALSE);
        toChoice();
        assertEquals(0, num(data, "chapterIndex"));
    }

    @Test
    public void a_startScreenAndMainMenu() throws Exception {
        awaitState(2);
        Object menu = get(game, "menuScreen");
        // 7 is the title screen before fire is pressed; the next key leads to the menu's state 5.
        assertEquals(7, num(menu, "state"));
        key(FIRE);
        awaitMenu();
        assertEquals("no save yet: new game first", 0, num(menu, "selectedIndex"));
        key(UP);
        // UP from the first entry goes round to the last, index 5.
        assertEquals(5, num(menu, "selectedIndex"));
        // Going round from 5, three presses reach 0, 1, 2, and 2 is About.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE); // about
        assertEquals(6, num(menu, "state"));
        paint();
        key(FIRE);
        awaitMenu();
        assertEquals("back on About", 2, num(menu, "selectedIndex"));
        key(DOWN);
        key(FIRE); // help
        assertEquals(8, num(menu, "state"));
        assertTrue(((java.util.Vector) get(menu, "helpLines")).size() > 3);
        key(FIRE);
        awaitMenu();
        key(DOWN);
        key(FIRE); // settings
        assertEquals(9, num(menu, "state"));
        // RIGHT turns sound on and LEFT off, so the game stays silent for later tests.
        key(RIGHT);
        assertTrue(((Boolean) get(data, "enabled")).booleanValue());
        key(LEFT);
        assertFalse(((Boolean) get(data, "enabled")).booleanValue());
        key(FIRE);
        awaitMenu();
        // From settings at 4, two presses go round through 5 to 0.
        key(DOWN);
        key(DOWN);
        assertEquals(0, num(menu, "selectedIndex"));
        key(FIRE); // new game
        awaitState(3);
        assertEquals("intro chapter", 1, num(data, "chapterIndex"));
        assertTrue(((Boolean) get(data, "firstRun")).booleanValue());
    }

    @Test
    public void b_storyTextChoicesAndSideMenu() throws Exception {
        Object s = story();
        await("typing", new Cond() {
            public boolean ok() throws Exception {
                return ((Boolean) get(story(), "textDone")).booleanValue();
            }
        });
        assertTrue(((String) get(s, "currentText")).startsWith("\u6C88\u6D6A")); // %char% filled in
        paint();
        toChoice();
        assertEquals("main story after the intro", 0, num(data, "chapterIndex"));
        assertEquals("\u6742\u8D27\u94FA", choices()[0]);
        // side menu: status, then items with a full stamina bar, then save
        key(SOFT_L);
        assertTrue(((Boolean) get(s, "menuOpen")).booleanValue());
        key(DOWN);
        key(FIRE);
        assertTrue(((Boolean) get(s, "statusShown")).booleanValue());
        paint();
        key(FIRE);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertTrue(((Boolean) get(s, "inItemMenu")).booleanValue());
        key(FIRE);
        assertEquals("\u4F53\u529B\u5DF2\u6EE1,\u4E0D\u9700\u8981\u518D\u52A0\u4E86", get(game, "message"));
        key(FIRE);
        set(data, "currentHp", Integer.valueOf(5));
        key(FIRE);
        // 5 + 25 = 30, which is still below the maximum. The one potion a new game gives is used
        // up.
        assertEquals("one 25-point potion used", 30, num(data, "currentHp"));
        assertEquals(0, ((int[]) get(data, "slots"))[0]);
        key(SOFT_R);
        key(DOWN);
        key(FIRE);
        assertEquals("\u5B58\u6863\u5B8C\u6BD5", get(game, "message"));
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals("\u9000\u51FA\u524D\u662F\u5426\u5B58\u6863?", get(game, "message"));
        key(SOFT_R); // leave without saving
        awaitState(2);
    }

    @Test
    public void c_shopBuySellAndSmsOnlyWhenDelivered() throws Exception {
        // b_ saved the game, so the cursor now starts on continue.
        assertEquals("save exists: continue first", 1, num(awaitMenu(), "selectedIndex"));
        newGameToTown();
        choose(0); // general store
        choose(0); // buy
        awaitState(9);
        Object shop = get(game, "battleScreen");
        paint();
        assertEquals(30, num(data, "chapter"));
        key(RIGHT);
        // One item at 30 already spends all 30, so the second press adds nothing.
        key(RIGHT); // a second 30 would pass the money
        assertEquals(30, num(shop, "totalPrice"));
        key(FIRE);
        assertEquals(0, num(data, "chapter"));
        // Two items: the one a new game gives plus the one bought.
        assertEquals(2, ((int[]) get(data, "slots"))[0]);

        // '*' opens the charge screen; the stand-in network refuses, so no money
        int sent = Connection.sent.size();
        Object sms = get(midlet, "screen");
        key(42);
        await("charge screen", () -> current() == sms);
        command(sms, "confirmCommand");
        await("refused", new Cond() {
            public boolean ok() throws Exception {
                // setState sets the state before it makes the screen's commands
                return num(get(midlet, "screen"), "state") == 1 && get(sms, "cancelCommand") != null;
            }
        });
        // The refused confirm still sent exactly one message.
        assertEquals(sent + 1, Connection.sent.size());
        command(sms, "cancelCommand");
        command(sms, "cancelCommand");
        assertEquals(0, num(data, "chapter"));
        // a delivered message pays 50
        Connection.setDelivering(true);
        try {
            // A press near the top of the screen opens the charge screen again.
            display().pointerPressed(120, 10);
            // The tick is taken now, so the wait below proves the animation runs again on this
            // visit.
            final int tick = num(sms, "animTick");
            await("the dots move on a second visit too", () -> num(sms, "animTick") != tick);
            command(sms, "confirmCommand");
            await("paid", new Cond() {
                public boolean ok() throws Exception {
                    return num(get(midlet, "screen"), "state") == 2 && get(sms, "confirmCommand") != null;
                }
            });
            command(sms, "confirmCommand");
        } finally {
            Connection.setDelivering(false);
        }
        assertEquals(50, num(data, "chapter"));
        await("back in the shop", () -> current() == game);

        key(SOFT_R); // leave the shop, back to the town's choices
        awaitState(3);
        choose(0);
        choose(1); // sell
        awaitState(9);
        shop = get(game, "battleScreen");
        key(RIGHT);
        key(RIGHT);
        // Only two are owned, so a third press adds nothing. Half of 30 each gives 2 * 15 = 30,
        // and 50 + 30 = 80.
        key(RIGHT); // only two owned
        assertEquals(30, num(shop, "totalPrice"));
        key(FIRE);
        assertEquals("half price back", 80, num(data, "chapter"));
        assertEquals(0, ((int[]) get(data, "slots"))[0]);
        // No items are listed once none is owned.
        assertEquals(0, ((int[]) get(shop, "itemIndices")).length);
        key(SOFT_R);
        awaitState(3);
    }

    @Test
    public void d_innRestsAndCharges() throws Exception {
        choose(2); // inn
        choose(0); // rest, price 0 in the first town
        awaitState(4);
        set(data, "currentHp", Integer.valueOf(5));
        // The HP lowered during the rest is healed back to the maximum. The rest costs nothing
        // here, so the money stays at 80.
        awaitState(3);
        assertEquals(num(data, "maxHp"), num(data, "currentHp"));
        assertEquals(80, num(data, "chapter"));
        // the second town's inn takes the price its choice names
        set(game, "scoreCounter", Integer.valueOf(10));
        // The class comes from the game's own loader, so it is built by reflection; the test
        // cannot name it directly.
        Object sleep = Class.forName("game.rpg.SleepAnimation", true, game.getClass().getClassLoader())
                .getConstructor(new Class[] { game.getClass() }).newInstance(new Object[] { game });
        set(sleep, "timer", Integer.valueOf(1));
        assertEquals(3, ((Byte) call(sleep, "update", new Class[0], new Object[0])).intValue());
        assertEquals(70, num(data, "chapter"));
    }

    /** Holds the key for the frames, then waits for a frame that sees it let go. */
    static void hold(int code, int frames) throws Exception {
        // The count is read before the press, so frames that pass during keyPressed still count
        // towards the hold. One frame after the release lets the game see the key let go.
        long t = frames();
        display().keyPressed(code);
        awaitFrame(t + frames);
        display().keyReleased(code);
        awaitFrame(t + frames + 1);
    }

    /** Presses fire through the story until the game leaves it for the state. */
    static void storyTo(final int s) throws Exception {
        await("story to " + s, () -> {
            // No fire is pressed while a transition runs or pendingState is above 1, so a press
            // does not carry into the state being entered.
            if (state() == 3 && num(game, "transitionPhase") == 0 && num(game, "pendingState") <= 1) {
                key(FIRE);
            }
            return state() == s;
        });
        awaitState(s);
    }

    static Object map() throws Exception {
        return get(game, "mapScreen");
    }

    static Object box() throws Exception {
        return get(map(), "playerBox");
    }

    /** Keeps the field's monsters still, but for the one given (or none). */
    static Object[] monsters(int keep) throws Exception {
        Object[] m = (Object[]) get(map(), "monsters");
        for (int i = 0; i < m.length; i++) {
            set(m[i], "moveMode", Byte.valueOf((byte) (i == keep ? 1 : 0)));
        }
        return m;
    }

    /** Puts the monster on the player's feet: the next frame is a landing on it. */
    static Object fight(int i) throws Exception {
        Object m = monsters(i)[i];
        // The kept monster moves, so it is placed on the player again at every poll while the map
        // shows. The wait ends when the landing leaves state 7.
        await("a landing", () -> {
            if (state() == 7) {
                set(get(m, "position"), "x", get(box(), "x"));
                set(get(m, "position"), "y", get(box(), "y"));
            }
            return state() != 7;
        });
        awaitState(8);
        return get(game, "itemScreen");
    }

    static void awaitTurn(final Object b) throws Exception {
        await("player's turn", new Cond() {
            public boolean ok() throws Exception {
                // It is the player's turn when the battle is in state 1, no enemy is acting and no
                // HP change is still showing.
                return num(b, "state") == 1 && num(b, "activeEnemy") == 0 && num(b, "hpChangeTimer") == 0;
            }
        });
    }

    /** Attacks the first standing enemy and waits for the blow to land. */
    static void attack(final Object b) throws Exception {
        awaitTurn(b);
        key(FIRE);
        key(FIRE);
        await("blow", new Cond() {
            public boolean ok() throws Exception {
                // Either phase counts as the blow having landed.
                return num(b, "phase") == 3 || num(b, "phase") == 7;
            }
        });
    }

    static void walkTo(int x, final int key, Cond until) throws Exception {
        set(box(), "x", Integer.valueOf(x));
        // At most 20 holds of four frames, then the wait gives the last move time to finish.
        for (int i = 0; i < 20 && !until.ok(); i++) {
            hold(key, 4);
        }
        await("walked", until);
    }

    @Test
    public void e_fieldWalkJumpDashBattleAndLevelUp() throws Exception {
        choose(1); // town gate
        choose(0); // go out: the first time tells chapter 2 first
        storyTo(7);
        assertEquals(2, num(map(), "levelIndex"));
        monsters(-1);
        paint();
        set(box(), "x", Integer.valueOf(300)); // away from the way back to town at x 0
        int x = num(box(), "x");
        hold(RIGHT, 5);
        assertTrue(num(box(), "x") >= x + 16);
        assertEquals(1, num(map(), "facing"));
        key(FIRE);
        assertTrue("jumping", num(map(), "actionTimer") > 0);
        hold(LEFT, 3);
        assertEquals(0, num(map(), "speedBoost"));
        await("let go", () -> num(map(), "moveState") == 0);
        // Pressed again as soon as movement stops, so the two presses count as a double tap.
        display().keyPressed(LEFT); // pressed again at once: a dash while held
        await("a double tap dashes", () -> num(map(), "speedBoost") == 1);
        display().keyReleased(LEFT);
        await("the dash ends", () -> num(map(), "speedBoost") == 0);

        Object b = fight(0);
        Object[] foes = (Object[]) get(b, "enemies"); // one or two at random
        Object enemy = foes[0];
        int lv = num(enemy, "level");
        int hp = num(enemy, "hp");
        attack(b);
        // At level 1 the player's attack is 9. For example, a defence of 20 gives 9 - 4 = 5
        // damage, never less than 1.
        assertEquals("attack 9 less a fifth of the defence", hp - Math.max(1, 9 - GameConfig.levelTable[lv][1] / 5),
                num(enemy, "hp"));
        awaitTurn(b);
        // The first foe's experience counts double: 2 * 2 * (lv + 1). For lv 0 that is 4, and each
        // further foe adds 2 * (its level + 1).
        int lost = 0, exp = 2 * 2 * (lv + 1);
        for (int i = 0; i < foes.length; i++) {
            // 23 / 5 is integer division, so each foe's attack is lowered by 4, with at least 1
            // lost. For example, an attack of 10 takes 6.
            lost += Math.max(1, GameConfig.levelTable[num(foes[i], "level")][0] - 23 / 5);
            exp += i == 0 ? 0 : 2 * (num(foes[i], "level") + 1);
        }
        // The player has a maximum of 32 at level 1.
        assertEquals("struck back: each foe's attack less a fifth of 23", 32 - lost, num(data, "currentHp"));
        ((int[]) get(data, "slots"))[1] = 1; // a 50-point salve, used in battle
        set(data, "currentHp", Integer.valueOf(5));
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(2, num(b, "state"));
        key(FIRE);
        // Both presses land while the heal still shows: 5 + 50 would be 55, but it is capped at
        // the maximum of 32, and slot 1 drops from 1 to 0 only once.
        key(FIRE); // again while the heal still shows: the last salve is not used twice
        assertEquals(0, ((int[]) get(data, "slots"))[1]);
        assertEquals("capped at the maximum", 32, num(data, "currentHp"));
        awaitTurn(b);
        set(data, "attack", Integer.valueOf(200));
        set(data, "experience", Integer.valueOf(20));
        win(b);
        int gain = num(b, "expGain");
        assertEquals(exp, gain);
        key(FIRE);
        key(FIRE);
        awaitState(7);
        // Level-up sets the stats anew, so the attack of 200 set for the fight comes back as 10.
        assertEquals("level up at 24", 2, num(data, "level"));
        // Experience was set to 20, so 20 plus the gain crosses 24, and the 24 is spent on the new
        // level.
        assertEquals(20 + gain - 24, num(data, "experience"));
        assertEquals(44, num(data, "maxHp"));
        assertEquals(10, num(data, "attack"));
        assertEquals(31, num(data, "defense"));

        // the right edge leads to the next map, and that map's edge into chapter 3
        monsters(-1);
        walkTo(600, RIGHT, new Cond() {
            public boolean ok() throws Exception {
                return num(map(), "levelIndex") == 3 && num(map(), "transitionState") == 0;
            }
        });
        monsters(-1);
        set(box(), "x", Integer.valueOf(700));
        for (int i = 0; i < 20 && state() == 7; i++) {
            hold(RIGHT, 4);
        }
        awaitState(3);
        assertEquals(3, num(data, "chapterIndex"));
    }

    /** Attacks until every enemy is down and the battle log shows. */
    static void win(final Object b) throws Exception {
        for (int i = 0; i < 10 && num(b, "state") != 9; i++) {
            attack(b);
            await("turn or log", new Cond() {
                public boolean ok() throws Exception {
                    return num(b, "state") == 9
                            || (num(b, "state") == 1 && num(b, "activeEnemy") == 0 && num(b, "hpChangeTimer") == 0);
                }
            });
        }
        assertEquals(9, num(b, "state"));
    }

    @Test
    public void f_bossCannotBeFledAndItsDefeatOpensChapter4() throws Exception {
        storyTo(7);
        assertEquals(4, num(map(), "levelIndex"));
        assertTrue(((Boolean) get(data, "dirty")).booleanValue());
        Object[] m = monsters(-1);
        // Monster 6 is the one this fight is against.
        assertEquals(3, num(m[6], "slotIndex"));
        Object b = fight(6);
        assertEquals(3, num(game, "stripeCount"));
        assertEquals(3, ((Object[]) get(b, "enemies")).length);
        awaitTurn(b);
        // UP from attack goes to flee.
        key(UP);
        key(FIRE);
        assertEquals("\u4E0D\u80FD\u9003\u8D70", get(game, "message"));
        key(FIRE);
        // The refused flee leaves the player's turn as it was.
        assertEquals(1, num(b, "state"));
        key(DOWN); // from flee back to attack
        assertEquals(0, num(b, "cursor"));
        set(data, "attack", Integer.valueOf(999));
        set(data, "maxHp", Integer.valueOf(999));
        set(data, "currentHp", Integer.valueOf(999));
        win(b);
        paint();
        key(FIRE);
        key(FIRE);
        awaitState(3);
        assertTrue("boss beaten", ((Boolean) get(data, "musicOn")).booleanValue());
        assertEquals(4, num(data, "chapterIndex"));
    }

    @Test
    public void g_levelGateFinalDuelAndEnding() throws Exception {
        toChoice();
        assertEquals(0, num(data, "chapterIndex"));
        choose(1); // the gate: now the road is safe, and it leads to the first map
        toChoice();
        assertEquals("\u51FA\u57CE", choices()[0]);
        choose(0);
        awaitState(7);
        assertEquals(0, num(map(), "levelIndex"));
        monsters(-1);
        walkTo(660, RIGHT, new Cond() {
            public boolean ok() throws Exception {
                return num(map(), "levelIndex") == 1 && num(map(), "transitionState") == 0;
            }
        });
        monsters(-1);
        walkTo(700, RIGHT, new Cond() {
            public boolean ok() throws Exception {
                return ((Boolean) get(game, "hasMessage")).booleanValue();
            }
        });
        assertTrue(((String) get(game, "message")).startsWith("\u9700\u89815\u7EA7"));
        int x = num(box(), "x");
        key(FIRE);
        hold(RIGHT, 3);
        assertTrue("held back again", ((Boolean) get(game, "hasMessage")).booleanValue());
        // While held back, the player moves at most 4.
        assertTrue(num(box(), "x") <= x + 4);
        key(FIRE);
        set(data, "level", Integer.valueOf(5));
        // Level 5 passes the gate that held the player back.
        for (int i = 0; i < 10 && state() == 7; i++) {
            hold(RIGHT, 4);
        }
        awaitState(3);
        toChoice(); // chapter 5 on the first visit, then the second town
        assertEquals(0, num(data, "chapterIndex"));
        assertEquals(3, num(data, "sceneIndex"));
        assertEquals(5, choices().length);
        choose(3); // the duel ring: chapter 6
        storyTo(8);
        Object b = get(game, "itemScreen");
        assertEquals(6, num(game, "stripeCount"));
        assertEquals("the duel's foe", 2, num(((Object[]) get(b, "enemies"))[0], "type"));
        set(data, "attack", Integer.valueOf(999));
        win(b);
        key(FIRE);
        key(FIRE);
        await("ending", new Cond() {
            public boolean ok() throws Exception {
                return num(get(game, "itemScreen"), "state") == 10;
            }
        });
        paint();
        set(b, "messageY", Integer.valueOf(-1000)); // the text has scrolled by
        await("cleared", new Cond() {
            public boolean ok() throws Exception {
                return ((Boolean) get(get(game, "itemScreen"), "messageDone")).booleanValue();
            }
        });
        // Two frames let the cleared screen be drawn before it is painted.
        awaitFrame(frames() + 2);
        paint();
        key(FIRE);
        awaitState(2);
        assertTrue(((Boolean) get(b, "battleWon")).booleanValue());
    }

    @Test
    public void h_saveContinueRoundTripAndDefeat() throws Exception {
        Object menu = awaitMenu();
        for (int i = 0; i < 6 && num(menu, "selectedIndex") != 1; i++) {
            key(DOWN);
        }
        key(FIRE); // continue
        awaitState(3);
        set(data, "enabled", Boolean.FALSE);
        // The values differ from each other, so a field read back into the wrong place fails.
        int[] v = { 17, 60, 12, 34, 5, 77 };
        String[] f = { "currentHp", "maxHp", "attack", "defense", "experience", "chapter" };
        for (int i = 0; i < f.length; i++) {
            set(data, f[i], Integer.valueOf(v[i]));
        }
        ((int[]) get(data, "slots"))[1] = 3;
        set(data, "chapterIndex", Integer.valueOf(1)); // resume at the start of chapter 1
        set(data, "scriptRow", Integer.valueOf(1));
        key(SOFT_L);
        // Save is four entries below the top, one past the items entry that b_ reached at 3.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE); // save
        // Fire closes the save message, DOWN moves to exit, and SOFT_R then answers no to saving
        // again.
        key(FIRE);
        key(DOWN);
        key(FIRE); // exit
        key(SOFT_R); // without saving again
        menu = awaitMenu();
        // Everything is zeroed, so the values checked below can only come from the save.
        for (int i = 0; i < f.length; i++) {
            set(data, f[i], Integer.valueOf(0));
        }
        ((int[]) get(data, "slots"))[1] = 0;
        key(FIRE); // continue
        awaitState(3);
        for (int i = 0; i < f.length; i++) {
            assertEquals(f[i], v[i], num(data, f[i]));
        }
        assertEquals(3, ((int[]) get(data, "slots"))[1]);
        assertEquals(1, num(data, "chapterIndex"));
        assertEquals("\u6C88\u6D6A\u81EA\u5E7C", ((String) get(story(), "currentText")).substring(0, 4));

        // a lost battle ends the game
        set(data, "enabled", Boolean.FALSE);
        toChoice();
        choose(1);
        choose(0);
        storyTo(7);
        monsters(-1);
        set(box(), "x", Integer.valueOf(300));
        set(data, "currentHp", Integer.valueOf(1));
        Object b = fight(0);
        awaitTurn(b);
        key(DOWN);
        key(FIRE); // defend, and fall
        final Image shown = (Image) get(game, "buffer");
        final int[] rgb = new int[1];
        await("the fall drawn from the death sheet", () -> {
            int before = num(b, "state"); // 8 covers the drawn frame at its end
            shown.getRGB(rgb, 0, 1, 30, 175, 1, 1);
            // The state is read before and after the pixel, so the pixel is only accepted when it
            // comes from a frame drawn wholly in state 0 at phase 6; the mask drops the alpha byte
            // before the colour is compared.
            return before == 0 && num(b, "state") == 0 && num(b, "phase") == 6 && (rgb[0] & 0xffffff) == 0x304070;
        });
        await("defeat", new Cond() {
            public boolean ok() throws Exception {
                return num(get(game, "itemScreen"), "state") == 8;
            }
        });
        assertEquals(0, num(data, "currentHp"));
        paint();
        key(FIRE);
        awaitState(2);
    }
}
