/*
 * Runs the shop's three-level MenuCursor: the item list, then a buy or sell confirm list. On
 * activation the list is rebuilt, either from slotIndices (buy) or from owned items of the kinds
 * in itemKinds (sell). update checks money at the list level and makes the trade when the first
 * confirm option is chosen, then returns to the list. In sell mode, drawOverlay shows the 70%
 * price of the focused item above the list. drawRow adds a price or a remaining count to each row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 商店屏幕，显示购买/出售商品列表
 * <p>
 * 购买模式（buyMode=true）从 slotIndices 读取商品编号，物品列表显示价格；
 * 出售模式（buyMode=false）从已有物品中收集可售物品，物品列表显示剩余数量。
 * 选中物品后显示确认菜单：[购买, 取消] 或 [卖出, 取消]。
 * 所有购买/出售动作在选项确定后立即执行。
 */
public final class ShopScreen extends Screen {
	
	/** 商店模式：true=购买, false=出售 */
	public boolean buyMode = true;
	/** 购买模式下的商品编号列表 */
	public int[] slotIndices;
	
	/** 商店物品列表：第0层，显示所有可交易物品 */
	public Vector shopItems = new Vector();
	/** 购买确认选项列表：第1层，[购买, 取消] */
	private Vector buyOptions = new Vector();
	/** 出售确认选项列表：第2层，[卖出, 取消] */
	private Vector sellOptions = new Vector();

	/** 菜单光标：管理三层菜单的导航和绘制 */
	private MenuCursor menu;
	/** 出售模式下收集物品所用的种类编号列表 */
	private short[] itemKinds;

	/**
	 * 构造商店屏幕，初始化三层菜单。
	 */
	public ShopScreen(ScriptEngine c) {
		super(c);
		
		// 构建3层菜单：各层的行数和列数等由 levelFlags 配置
		Vector[] items = { shopItems, buyOptions, sellOptions };
		short[][] levelFlags = new short[][] {
				{ 123, (byte) 6, 2, 0, 0, -1, -1 },
				{ 51, (byte) 2, 0, 0, 1, -1, -1 },
				{ 51, (byte) 2, 0, 0, 1, -1, -1 },
		};
		menu = new MenuCursor(items, levelFlags);
		
		itemKinds = new short[] { 
				0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14
		};
		GameUtil.fillUnitList(buyOptions, new String[] { "购买", "取消" }, null, null);
		GameUtil.fillUnitList(sellOptions, new String[] { "卖出", "取消" }, null, null);
	}
	
	//-------------------------------------------------------------------------
	
	public final void onActiveChanged(boolean b) {
		if (b) {
			// Resets the cursor on every activation, because the item list is rebuilt below and
			// old positions may not exist.
			menu.reset();
			if (buyMode) {
				fillShopItems();
			} else {
				removeSoldOut();
			}
		}
	}
	
	/**
	 * 填充购买模式的商品列表。
	 * 从 slotIndices 中获取商品编号，每件商品数量设为 1。
	 */
	private void fillShopItems() {
		shopItems.removeAllElements();
		for (int i = 0; i < slotIndices.length; i++) {
			Item e;
			(e = GameData.getItem(slotIndices[i])).targetIndex = 1;
			shopItems.addElement(e);
		}
	}
	
	//-------------------------------------------------------------------------

	private void removeSoldOut() {
		// 按种类收集可出售的物品
		GameData.collectOwnedItems(itemKinds, shopItems, 2);

		// 移除 count 与 max（已装备数）相等的物品
		for (int i = 0; i < shopItems.size(); i++) {
			Item e;
			// The count shown for sale is count - max, so an item at zero is dropped. i-- rechecks
			// the element that shifted into this slot.
			if ((e = (Item) shopItems.elementAt(i)).count == e.max) {
				shopItems.removeElementAt(i--);
			}
		}
	}
	
	//-------------------------------------------------------------------------

	/**
	 * 每帧更新：处理菜单输入和交易操作。
	 * <ul>
	 * <li>菜单层0：购买模式下金钱不足时提示"买不起了"；取消则离开商店。</li>
	 * <li>菜单层1/2：选中"购买"/"卖出"选项 → 执行交易 → 返回菜单层0。
	 *   取消选项也返回菜单层0。</li>
	 * </ul>
	 */
	public final void update() {
		// 对话框打开时不处理菜单输入
		if (!engine.messageBox.isClosed())
			return;

		int action = menu.update();
		int curLevel = menu.getLevelList(menu.depth);
		int curIndex = menu.getLevelCursor(menu.depth);
		// The trade always acts on the item picked in the level-0 list, even while a confirm level
		// is open.
		Item item = (Item) menu.getLevelItem(0);
		switch (curLevel) {
		case 0: // item list
			if (action == 2) { // 确认
				if (buyMode) {
					// The money check is made only when an item is confirmed here; the later
					// purchase does not check it again.
					if (engine.money < item.price) {
						menu.pendingMoves = 1;
						engine.showMessage(-1,
								"买不起了", null, true);
					}
				}
			}
			if (action == 3) { // 取消
				engine.showLayer(4, 0);
				return;
			}
			break;
		case 1: // buy menu
		case 2: // sell menu
			// 确认选项将立即执行交易
			if (action == 2) {
				// Index 0 is "购买" or "卖出"; index 1, cancel, makes no trade but returns to the list
				// in the same way.
				if (curIndex == 0) {
					if (buyMode) {
						engine.money -= item.price;
						GameData.adjustItemCount(item.id, 1);
					} else {
						// A sale pays 70% of the price, with integer division. For example, price
						// 25 gives 25 × 70 / 100 = 17.
						engine.money += item.price * 70 / 100;
						GameData.adjustItemCount(item.id, -1);
						removeSoldOut();
					}
				}
				menu.setCursor(0, 0);
				menu.pendingMoves = 1;
			}
			break;
		}
	}
	
	//-------------------------------------------------------------------------
	
	/** 绘制商店物品列表和底部金额显示。 */
	public final void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		menu.paint(this, g);
		// The gold icon sits at x 120, and the amount starts 14 px to its right.
		GameData.getFont("gold").draw(g, 120, 200);
		g.setColor(0xFFFFFF);
		GameUtil.drawNumber(g, 134, 200, engine.money, 0, false);
	}
	
	/** 出售模式下在列表上方绘制卖出价格（原价的70%）。 */
	public final boolean drawOverlay(Graphics g, int depth) {
		
		Item item = (Item) menu.getLevelItem(depth);
		int curLv = menu.getLevelList(depth);
		// Only the sell-mode item list gets the price panel.
		if (buyMode || curLv > 0) {
			return false;
		}
		
		int w = menu.itemWidth;
		int ox = menu.originX;
		GameUtil.drawPanel(g, ox, 
				30 - 2, w, 21 - 7, 4);
		
		if (item != null) {
			int sellPrice = item.price * 70 / 100;
			g.setColor(0xFFFFFF);
			g.drawString("卖出价格", ox + 0, 26, 0);   // "Selling price"
			GameUtil.drawNumber(g, ox + 0 + 72, 26, sellPrice, 0, false);
		}
		// Moves the list down to y 56, below the 14 px price panel at y 28. Returning false still
		// lets the default panel draw.
		menu.originY = 56;
		return false;
	}

	/**
	 * 商店列表行绘制覆盖。
	 * <ul>
	 * <li>购买模式：在行右侧显示商品价格。</li>
	 * <li>出售模式：在行右侧显示"×剩余数量"。</li>
	 * </ul>
	 */
	public final boolean drawRow(Graphics g, int depth, Object item, int pos,
			int x, int y) {

		int curLv;
		if ((curLv = menu.getLevelList(depth)) == 0) {
			// The number's x is the row width less 6 and the scrollbar width, measured from the
			// row's left edge.
			int xx = menu.itemWidth - 6 - menu.scrollbarWidth;
			Item it = (Item) item;
			if (buyMode) {
				GameUtil.drawNumber(g, x + xx, y, it.price, 2, false);
			} else {
				GameUtil.drawNumber(g, x + xx, y, it.count - it.max, 2, false);
				// The "×" sign is drawn 28 px left of the count's x position (-16 - 8 - 8 + 4).
				g.drawString("×", x + xx - 16 - 8 - 8 + 4, y, 0);
			}
		}
		return false;
	}
}
