package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu: use item, equip, status, save and load, sound volume, return to title. */
public class MenuTest extends Harness {
    static void openMenu() throws Exception {
        // The left soft key (-6) opens the menu.
        key(-6);
        waitFor("menu", new Check() {
            public boolean ok() throws Exception {
                return "MenuScreen".equals(stateName());
            }
        });
    }

    static int page() throws Exception {
        return num(get(world, "state"), "screenState.pageIndex");
    }

    @Test
    public void useEquipSaveLoadSoundAndTitle() throws Exception {
        newGame();
        final Object hero = actor(0);
        final int[] stats = (int[]) get(hero, "stats");
        final Object herb = item(0);
        // use item: a herb on the hero heals 30 and is used up
        run("state 10 -1;item 10 1");
        openMenu();
        select("screenState", 2);
        key(-5);
        key(-5);
        assertEquals(4, page());
        key(-5);
        waitFor("healed", new Check() {
            public boolean ok() throws Exception {
                // stats[3] is HP: 40 after the 30 healed. The herb count falls from 3 to 2.
                return stats[3] == 40 && num(herb, "count") == 2;
            }
        });
        // The right soft key (-7) goes back one page.
        key(-7);
        assertEquals(1, page());
        // equip: the iron sword in the weapon slot adds 5 attack; the status page opens
        select("screenState", 1);
        key(-5);
        key(-5);
        assertEquals(5, page());
        key(-5);
        assertEquals(3, page());
        select("screenState", 1);
        key(-5);
        waitFor("equipped", new Check() {
            public boolean ok() throws Exception {
                // Label.equip raises the attack first and puts the sword in its slot last
                return ((Integer) call(hero, "getStat", 6, 3)).intValue() == 5 && ((short[]) get(hero, "equipment"))[0] == 10;
            }
        });
        assertEquals(10, ((short[]) get(hero, "equipment"))[0]);
        // equippedCount counts the copies worn, not the copies held.
        assertEquals(1, num(item(10), "equippedCount"));
        key(-7);
        key(-7);
        assertEquals(1, page());
        select("screenState", 0);
        key(-5);
        key(-5);
        assertEquals(7, page());
        key(-7);
        key(-7);
        // system menu: save to slot 1, spend money, load it back
        select("screenState", 4);
        key(-5);
        assertEquals(2, page());
        key(-5);
        settle();
        assertEquals("BattleState", stateName());
        // These changes come after the save, so the load must undo them: money back to 100, one
        // sword, still equipped.
        run("money -60;item 10 -1");
        openMenu();
        select("screenState", 4);
        key(-5);
        select("screenState", 1);
        key(-5);
        settle();
        assertEquals("BattleState", stateName());
        assertEquals(100, num(world, "money"));
        assertEquals(1, num(item(10), "count"));
        assertEquals(10, ((short[]) get(actor(0), "equipment"))[0]);
        // sound: two steps up from 5, confirmed, is kept in the "setting" store
        openMenu();
        select("screenState", 4);
        key(-5);
        select("screenState", 2);
        key(-5);
        assertEquals(8, page());
        // Each right press raises the level by one (5 to 7); the left soft key confirms.
        key(-4);
        key(-4);
        key(-6);
        assertEquals(7, num("unnamed.GameUtils", "soundLevel"));
        set("unnamed.GameUtils", "soundLevel", 0);
        call("unnamed.GameUtils", "syncSettingStore", false, canvas, -1);
        assertEquals(7, num("unnamed.GameUtils", "soundLevel"));
        // return to the title
        select("screenState", 3);
        key(-5);
        waitFor("title", new Check() {
            public boolean ok() throws Exception {
                return "SaveState".equals(stateName());
            }
        });
    }
}
