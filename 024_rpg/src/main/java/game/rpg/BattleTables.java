/*
 * Holds static lookup data for battles: a five-column spawnTable, a bonusTable of variable-length
 * rows packed in five-value groups, and many named int constants. A static initializer fills
 * bonusTable once when the class is first initialized, after spawnTable's inline initializer,
 * since Java runs static initializers in source order. There are no methods; other classes read
 * the arrays by row index.
 */
package game.rpg;

public class BattleTables
{

    /**
     * Declared without an initializer, so it holds null until some code assigns it.
     */
    static int[][] cellTable;
    // Five values per row
    static int[][] spawnTable = (new int[][] {
            {
                0, 0, 0, 0, 0
            }, {
                1, 1, 1, 0, 5
            }, {
                1, 1, 2, 1, 6
            }, {
                1, 1, 1, 2, 7
            }, {
                1, 1, 3, 3, 8
            }, {
                2, 1, 1, 4, 1
            }, {
                2, 1, 2, 5, 2
            }, {
                2, 1, 1, 6, 3
            }, {
                2, 1, 3, 7, 4
            }, {
                1, 3, 1, 17, 14
            }, {
                1, 3, 0, 18, 15
            }, {
                1, 3, 0, 19, 16
            }, {
                1, 3, 0, 20, 17
            }, {
                1, 3, 0, 21, 18
            }, {
                2, 3, 1, 22, 5
            }, {
                2, 3, 0, 23, 6
            }, {
                2, 3, 0, 24, 7
            }, {
                2, 3, 0, 25, 8
            }, {
                2, 3, 0, 26, 9
            }, {
                1, 3, 0, 35, 14
            }, {
                1, 3, 0, 36, 17
            }, {
                1, 1, 2, 35, 5
            }, {
                1, 2, 1, 27, 5
            }
        });
    /**
     * Like cellTable, this has no initializer and stays null until assigned.
     */
    static int[][] statusTable;
    /**
     * Filled by the static block below; row 0 is empty and rows 1 to 9 hold two to five groups, so
     * group g of a row starts at offset 5 * g, e.g. bonusTable[5] group 2 starts at index 10 with
     * 33, 1, 18, 0, 0.
     */
    static int[][] bonusTable;
    /**
     * Seven entries, each -1 or 1; final only fixes the array reference, so its elements can still
     * be changed.
     */
    public static final byte DIR_STEP[] = {
        -1, -1, 1, -1, 1, 1, 1
    };
    /**
     * The STATE_ values cover 0 to 7 with no gaps.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_JUMP = 2;
    public static final int STATE_ATTACK = 3;
    public static final int STATE_HURT = 4;
    public static final int STATE_DEAD = 5;
    public static final int STATE_RUN = 6;
    public static final int STATE_CAST = 7;
    public static final int ELEM_FIRE = 3;
    public static final int ELEM_ICE = 4;
    public static final int ELEM_WIND = 2;
    /**
     * ITEM_ values fill 9 to 13 and SKILL_ values fill 14 to 18, so those two groups never
     * collide, but SLOT_ and TARGET_ values do overlap others, e.g. SLOT_HEAD and MOB_19 are both
     * 19.
     */
    public static final int ITEM_POTION = 11;
    public static final int ITEM_ETHER = 9;
    public static final int ITEM_ANTIDOTE = 13;
    public static final int ITEM_PHOENIX = 12;
    public static final int ITEM_ELIXIR = 10;
    public static final int CLASS_KNIGHT = 1;
    public static final int SLOT_HEAD = 19;
    public static final int SLOT_ARMOR = 21;
    public static final int SLOT_WEAPON = 20;
    public static final int SLOT_SHIELD = 7;
    public static final int SLOT_RING = 8;
    public static final int SLOT_BOOTS = 6;
    public static final int SKILL_SLASH = 16;
    public static final int SKILL_THRUST = 14;
    public static final int SKILL_GUARD = 18;
    public static final int SKILL_FLAME = 17;
    public static final int SKILL_FROST = 15;
    public static final int TARGET_ALL = 22;
    public static final int TARGET_ONE = 5;
    public static final int TARGET_SELF = 0;
    /**
     * Not final, so any class in the package can change it at run time.
     */
    static byte defaultLevel = 5;
    /**
     * In this group and in the RANK_, TIER_, MOB_, BOSS_, NPC_, GUARD_, EVENT_ and CUE_ groups
     * each constant equals the number in its name, so changing a value means renaming the
     * constant.
     */
    public static final int PHASE_3 = 3;
    public static final int PHASE_7 = 7;
    public static final int PHASE_2 = 2;
    public static final int PHASE_9 = 9;
    public static final int PHASE_4 = 4;
    public static final int PHASE_6 = 6;
    public static final int PHASE_5 = 5;
    public static final int PHASE_1 = 1;
    public static final int PHASE_8 = 8;
    public static final int PHASE_0 = 0;
    public static final int RANK_3 = 3;
    public static final int RANK_4 = 4;
    public static final int RANK_2 = 2;
    public static final int RANK_1 = 1;
    public static final int TIER_2 = 2;
    public static final int TIER_3 = 3;
    public static final int TIER_1 = 1;
    /**
     * The values of MOB_17 to MOB_21, GUARD_22 to GUARD_27, BOSS_35 and BOSS_36 also appear in
     * spawnTable's fourth column.
     */
    public static final int MOB_19 = 19;
    public static final int MOB_17 = 17;
    public static final int MOB_21 = 21;
    public static final int MOB_20 = 20;
    public static final int MOB_18 = 18;
    public static final int MOB_0 = 0;
    public static final int BOSS_35 = 35;
    public static final int BOSS_36 = 36;
    public static final int NPC_6 = 6;
    public static final int NPC_7 = 7;
    public static final int NPC_5 = 5;
    public static final int GUARD_24 = 24;
    public static final int GUARD_22 = 22;
    public static final int GUARD_26 = 26;
    public static final int GUARD_25 = 25;
    public static final int GUARD_23 = 23;
    public static final int GUARD_27 = 27;
    public static final int EVENT_4 = 4;
    public static final int EVENT_14 = 14;
    public static final int EVENT_10 = 10;
    public static final int EVENT_33 = 33;
    public static final int EVENT_9 = 9;
    public static final int EVENT_29 = 29;
    public static final int EVENT_8 = 8;
    public static final int EVENT_31 = 31;
    public static final int EVENT_34 = 34;
    public static final int EVENT_28 = 28;
    public static final int EVENT_32 = 32;
    public static final int EVENT_30 = 30;
    public static final int EVENT_11 = 11;
    public static final int EVENT_13 = 13;
    public static final int EVENT_12 = 12;
    public static final int EVENT_16 = 16;
    public static final int EVENT_15 = 15;
    public static final int CUE_2 = 2;
    public static final int CUE_7 = 7;
    public static final int CUE_6 = 6;
    public static final int CUE_1 = 1;
    public static final int CUE_5 = 5;
    public static final int CUE_3 = 3;
    public static final int CUE_4 = 4;

    // Each row holds groups of five values
    static
    {
        // Rows 2, 6 and 7 share one shape and differ only in the fourth value of their first two
        // groups (1, 2, 3) and the third value of their last group (5, 14, 14); rows 3 and 4 share
        // the second group 15, 1, 5, 0, 0.
        bonusTable = (new int[][] {
            new int[0], {
                8, 1, 6, 0, 0, 9, 1, 7, 0, 0, 
                10, 1, 8, 0, 0
            }, {
                11, 3, 0, 1, 0, 12, 3, 1, 1, 0, 
                13, 1, 5, 0, 0
            }, {
                14, 7, 0, 0, 0, 15, 1, 5, 0, 0
            }, {
                16, 4, 0, 0, 0, 15, 1, 5, 0, 0
            }, {
                31, 1, 19, 0, 0, 8, 1, 16, 0, 0, 
                33, 1, 18, 0, 0, 34, 1, 22, 0, 0, 
                32, 1, 17, 0, 0
            }, {
                11, 3, 0, 2, 0, 12, 3, 1, 2, 0, 
                13, 1, 14, 0, 0
            }, {
                11, 3, 0, 3, 0, 12, 3, 1, 3, 0, 
                13, 1, 14, 0, 0
            }, {
                28, 7, 1, 1, 0, 15, 1, 14, 0, 0
            }, {
                16, 4, 10, 0, 0, 30, 1, 14, 0, 0
            }
        });
    }
}
