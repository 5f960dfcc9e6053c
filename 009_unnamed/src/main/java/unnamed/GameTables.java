package unnamed;

/**
 * 游戏数据常量表接口，集中存放不随运行时改变的查找表
 */
public interface GameTables {

	/** 按种类索引的位标志表 */
	// Written out rather than built by createFlagsA/createFlagsB: MicroEmulator's class loader
	// rewrites a call to an interface's static method into one it cannot link.
	byte[] flagsA = new byte[] { 0, 2, 4, 8, 16 };
	/** 按种类索引的编号表 */
	byte[] flagsB = new byte[] { 0, 1, 2, 3, 4 };
	
	// ========== 单位种类名称 ==========
	/** 单位种类名称（索引0为空字符串） */
	String[] nameTable = new String[]{
		  "", "剑士", "魔法师", "战士", "弓箭手"
	};
	
	// ========== 成对数值表 ==========
	/**
	 * 按种类索引的成对数值表，每个子数组由若干对数值组成。
	 */
	short[][] entryTable = new short[][] {
		{ },	// 空
		{
			7, 57, 8, 64, 9, 50,
			16, 58, 17, 65, 18, 51,
			24, 59, 25, 66, 26, 52,
		},
		{
			3, 40, 4, 53, 6, 44,
			8, 47, 12, 41, 13, 54,
			15, 45, 16, 48, 21, 55,
			22, 42, 23, 46, 24, 49,
			27, 43, 28, 56,
		},
		{ },	// 空
		{
			8, 61, 9, 67,
			15, 62, 18, 68,
			22, 72, 24, 63,
			25, 69,
		},
	};

	/** 构建位标志表：索引 n（n ≥ 1）对应 1 << n，索引0为0 */
	static byte[] createFlagsA() {
		// Index 0 has no flag; indices 1..4 are 2, 4, 8, 16.
		byte[] b = new byte[5];
		b[1] = 2;
		b[2] = 4;
		b[3] = 8;
		b[4] = 16;
		return b;
	}
	
	/** 构建编号表：索引 n 对应 n */
	static byte[] createFlagsB() {
		// Index 0 is 0; each other index maps to itself.
		byte[] b = new byte[5];
		b[1] = 1;
		b[2] = 2;
		b[3] = 3;
		b[4] = 4;
		return b;
	}
}
