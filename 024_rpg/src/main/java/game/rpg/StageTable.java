/*
 * Holds fixed lookup tables as static final arrays with no methods. Each outer array holds five
 * entries, so a single index from 0 to 4 selects one entry in every table.
 */
package game.rpg;

public class StageTable {
	/**
	 * Each entry has two rows of nine ints, except the last, which has one.
	 */
	static final int[][][] stageSpawns = {
			{ { 0, 47, 6, 47, 1, 1, 1, 0, 0 }, { 690, 47, 6, 47, 0, 0, 1, 0, 0 } },
			{ { 0, 47, 6, 47, 1, 0, 0, 1, 0 }, { 732, 47, 6, 47, 0, 1, 3, 0, 5 } },
			{ { 0, 47, 6, 47, 1, 1, 1, 0, 0 }, { 640, 47, 6, 47, 0, 0, 3, 0, 0 } },
			{ { 0, 47, 6, 47, 1, 0, 2, 1, 0 }, { 740, 47, 6, 47, 0, 2, 3, 0, 0 } },
			{ { 0, 47, 6, 47, 1, 1, 1, 0, 0 } } };
	/**
	 * Each layout entry is a single row of four ints.
	 */
	static final int[][][] stageLayouts = {
			{ { 1, 0, 48, 176 } },
			{ { 1, -40, 48, 176 } },
			{ { 1, 0, 48, 176 } },
			{ { 1, 0, 42, 176 } },
			{ { 1, 0, 42, 176 } } };
	static final int[][][] itemPositions = {
			{ { 2, 0, 113, 176 } },
			{ { 2, 0, 113, 176 } },
			{ { 2, -40, 100, 176 } },
			{ { 2, -70, 95, 176 } },
			{ { 2, -130, 85, 176 } } };

	static final int[] stagePrices = { 700, 750, 650, 750, 900 };
	/**
	 * Each entry is a pair of ints. The first three entries share one pair and the last two share
	 * another.
	 */
	static final int[][] itemSlots = { { 46, 12 }, { 46, 12 }, { 46, 12 },
			{ 44, 2 }, { 44, 2 } };

	static final int[][][] stageExits = { { { 3, 0, 48, 170 }, { 0, 0, 0, 26 } },
			{ { 0, 0, 0, 26 } }, 
			{ { 0, -10, 0, 26 } }, 
			{ { 0, 0, 0, 76 } }, 
			{ { 0, 0, 0, 76 } } };

	/**
	 * The first entry lists four map names and the others list three. The last two entries are
	 * identical.
	 */
	static final String[][] mapNames = { { "map1_1", "map1_2", "map1_3", "map1_4" },
			{ "map1_1", "map1_2", "map1_3" },
			{ "map1_1", "map1_2", "map1_3" },
			{ "map2_1", "map2_2", "map1_3" },
			{ "map2_1", "map2_2", "map1_3" } };

	/**
	 * Each constant's name spells out its own value, from 0 to 3.
	 */
	static final int KIND_THREE = 3;
	static final int KIND_ZERO = 0;
	static final int KIND_ONE = 1;
	static final int KIND_TWO = 2;
	static final int MODE_TWO = 2;
	static final int MODE_ZERO = 0;
	static final int MODE_THREE = 3;
	static final int MODE_ONE = 1;

	/**
	 * Each entry holds four-int rows, with the count varying from 5 to 7. Within each entry, the
	 * third value mostly rises from row to row.
	 */
	static final int[][][] routeTable = {
			{ { 0, 2, 80, 150 }, { 0, 0, 180, 0 }, { 1, 0, 305, 0 },
					{ 0, 1, 540, 60 }, { 0, 0, 570, 60 } },

			{ { 0, 2, 150, 60 }, { 0, 0, 270, 0 }, { 1, 0, 390, 0 },
					{ 0, 0, 520, 0 }, { 1, 2, 650, 40 }, { 1, 2, 590, 40 } },

			{ { 0, 0, 150, 60 }, { 0, 2, 270, 40 }, { 0, 1, 390, 50 },
					{ 0, 0, 520, 0 }, { 0, 2, 600, 40 } },

			{ { 1, 2, 150, 60 }, { 0, 0, 270, 50 }, { 1, 0, 390, 30 },
					{ 0, 1, 520, 50 }, { 1, 2, 650, 40 }, { 0, 1, 600, 40 } },

			{ { 1, 2, 150, 60 }, { 1, 0, 270, 0 }, { 1, 0, 390, 0 },
					{ 1, 0, 520, 0 }, { 1, 2, 650, 40 }, { 1, 2, 600, 40 },
					{ 3, 2, 860, 20 } } };
}
