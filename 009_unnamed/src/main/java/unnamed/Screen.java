package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for full-screen UI layers: the engine calls update and render each frame, and MenuCursor
 * calls the optional hooks below.
 */
public abstract class Screen {

	// ============ 屏幕基本状态 ============
	/** 引擎引用 */
	public ScriptEngine engine;
	/** 屏幕是否处于激活（活跃输入）状态 */
	public boolean active;
	/** 当前屏幕模式编号 */
	public int mode;
	/** 屏幕是否可见 */
	public boolean visible = true;

	/**
	 * 构造屏幕，传入引擎引用。
	 */
	public Screen(ScriptEngine c) {
		engine = c;
	}

	/**
	 * 激活或停用屏幕。
	 * <p>
	 * 激活状态改变时调用 {@link #onActiveChanged}，
	 * 然后记录模式编号并执行 GC 释放资源。
	 */
	public final void activate(boolean act, int mode) {
		// The callback runs only on a real change, so loading and unloading resources in
		// subclasses stays paired.
		if (active != act) {
			active = act;
			onActiveChanged(act);
		}
		this.mode = mode;
		// GC runs on every call, even when only the mode changes.
		System.gc();
	}

	/**
	 * 屏幕激活/停用时的回调。
	 * 由各子类覆盖。
	 */
	public void onActiveChanged(boolean act) {
	}

	/**
	 * 每帧更新：处理菜单输入、响应按键等。
	 */
	public abstract void update();
	
	/**
	 * 每帧绘制：将菜单和界面绘制到画布上。
	 */
	public abstract void render(Graphics g);

	// ========== 以下为菜单光标调用的可选覆盖方法 ==========

	/**
	 * 指定菜单层级是否接受键盘输入。
	 *
	 * @param depth  当前菜单深度/层级
	 * @return 返回 false 可禁止该层级的按键响应
	 */
	public boolean acceptsKey( int depth) {
		return true;
	}
	
	/**
	 * 自定义菜单面板绘制（可选）。
	 * @param g      画布
	 * @param depth  当前菜单深度
	 * @return 返回 true 表示已完成绘制，跳过默认面板绘制
	 */
	public boolean drawOverlay(Graphics g, int depth) {
		return false;
	}
	
	/**
	 * 自定义单行内容绘制（可选）。
	 * <p>
	 * 若不返回 true，将使用默认方式绘制物品图标和文字。
	 *
	 * @param g      画布
	 * @param depth  当前菜单深度
	 * @param item   当前行绑定的物品对象（可能为 null）
	 * @param pos    当前行在列表中的位置（索引）
	 * @param x, y   当前行最左上角的屏幕坐标
	 * @return 返回 true 表示已完成绘制，跳过默认物品/文字绘制
	 */
	public boolean drawRow(Graphics g, int depth,
			Object item, int pos, int x, int y) {
		return false;
	}
}
