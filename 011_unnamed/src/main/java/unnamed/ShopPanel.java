/*
 * Runs a full-screen shop for buying or selling items, with a two-choice page to confirm each
 * trade. The static buying flag sets the mode for every instance: when selling, the item list goes
 * through Assets.filterByTypes with typeIds and loses items that have nothing left to sell. A
 * PageNavigator with three pages (none, the items, the choices) handles input. update leaves the
 * shop on cancel from the item page and applies the trade on confirm from the choice page. paint
 * draws the battle state behind the menu plus a money counter, and drawItem draws the item rows
 * itself.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopPanel extends Screen {
    public static boolean buying = true;
    private Sprite icon;
    private Vector choices = null;
    public Vector items = new Vector();
    private PageNavigator menu = null;
    private static final short[] typeIds = new short[]{
        (short) 0, (short) 1, (short) 2, (short) 3, (short) 4, (short) 5, (short) 6, (short) 7, (short) 10, (short) 11, (short) 12, (short) 13, (short) 14};

    public final boolean drawItem(Graphics g, int idx, Object it, int drawX, int drawY) {
        g.setClip(0, 0, 240, 299);
        // Evaluates to 4 and is used as the vertical offset for the coin icon and the number.
        int iconOffsetY = Math.abs(9) / 2;
        // On the item page the row shows the price with a coin icon when buying, or the count
        // minus the equipped count, floored at 0, when selling. It returns true so the default row
        // is not drawn.
        if (this.menu.pageIndex == 1) {
            Item item = (Item) it;
            int[] iconSize = GameUtils.drawItemLabel(g, drawX, drawY, item);
            GameUtils.drawShadowedString(g, item.name, drawX + (180 - (50 - iconSize[2]) - GameUtils.measureText(item.name)) / 2, drawY);
            int amount;
            if (ShopPanel.buying) {
                amount = item.price;
                this.icon.draw(g, 0, drawX + 180 - 10 - 1 - 2 - this.icon.getWidth(), drawY + iconOffsetY);
            } else
                amount = item.count - item.equippedCount;
            amount = amount < 0 ? 0 : amount;
            GameUtils.drawNumber(g, "system_11", drawX + 180 - 10 - this.icon.getWidth() - 4, drawY + iconOffsetY, amount, !ShopPanel.buying, false);
            return true;
        } else if (this.menu.pageIndex == 2 && !ShopPanel.buying) {
            Item item = (Item) this.menu.getItem(1);
            String prompt = new StringBuffer().append(GameUtils.pendingLines[13]).append(item.price / 2).toString();
            GameUtils.drawTitleBar(g, prompt);
            Assets.loadSprite("system_12").draw(g, 0, GameUtils.measureText(prompt) + 5, 280 + Math.abs(2));
        }
        return false;
    }

    private void removeSoldOut() {
        Assets.filterByTypes(ShopPanel.typeIds, this.items, 2);
        for (int index = 0; index < this.items.size(); index++) {
            Item item = (Item) this.items.elementAt(index);
            if (item.count == item.equippedCount) {
                // The index steps back after a removal so the element that shifts into this slot
                // is also checked.
                this.items.removeElementAt(index);
                index--;
            }
        }
    }

    public final void paint(Graphics g) {
        canvas.battleState.paint(g);
        if (this.menu.pageIndex != 2)
            this.menu.paint(this, g, 5, 180);
        else
            this.menu.paint(this, g, 2, -1);
        GameUtils.drawFramedBox(g, 186, 5, 54, 16, GameUtils.borderColors);
        g.setColor(16777215);
        GameUtils.drawNumber(g, "system_11", 224, 9, canvas.world.money, false, false);
        this.icon.draw(g, 0, 226, 7);
        GameUtils.drawBottomBar(g, false);
    }

    public final void init() {
        try {
            this.choices = new Vector();
            this.menu = new PageNavigator(new Vector[]{null, this.items, this.choices});
            GameUtils.fillMenuItems(this.choices, new String[]{GameUtils.pendingLines[14], GameUtils.pendingLines[15]}, null, null);
            this.icon = Assets.loadSprite("system_12");
            // The list is pruned only in selling mode; buying shows items as given.
            this.menu.reset2();
            if (!ShopPanel.buying)
                this.removeSoldOut();
            return;
        } catch (Exception e) {
            // loading failures are ignored
            return;
        }
    }

    /**
     * Drops the menu, the choices and the icon, so init must run again before paint or update.
     */
    public final void leave() {
        this.choices = null;
        this.menu = null;
        this.icon = null;
    }

    public final void update() {
        int action = this.menu.pollInput();
        boolean triggered = false;
        // Cancel (3) on the item page leaves the shop; anything other than a confirm (2) on the
        // choice page does nothing.
        if (this.menu.pageIndex == 1 && action == 3) {
            this.canvas.world.switchState(4);
            return;
        } else if (this.menu.pageIndex != 2 || action != 2)
            return;
        else {
            // Only the first choice makes a trade; the other choice just falls through to reset
            // pendingSteps.
            if (this.menu.selected == 0) {
                Item item = (Item) this.menu.getItem(1);
                if (ShopPanel.buying) {
                    if (canvas.world.money < item.price) {
                        canvas.world.showMessage(-1, GameUtils.pendingLines[17], null, true);
                    } else {
                        if (item.triggers != null) {
                            for (int index = 0; index < item.triggers.length; index++) {
                                // a 64 marks a script trigger id in the next slot
                                if (item.triggers[index] != 64)
                                    continue;
                                triggered = true;
                                canvas.world.runCommands(new String[]{new StringBuffer().append("trigger ").append(item.triggers[index + 1]).toString()}, true);
                                break;
                            }
                        }
                        // An item with a script trigger runs it in place of the sale, so no item
                        // is added and no money is taken.
                        if (triggered) {
                            this.menu.pendingSteps = 1;
                            return;
                        } else {
                            // Money is taken only when adjustItem returns false; a true result
                            // shows a message and nothing is charged.
                            if (!Assets.adjustItem(item.id, 1))
                                canvas.world.money -= item.price;
                            else {
                                canvas.world.showMessage(-1, GameUtils.pendingLines[16], null, true);
                            }
                        }
                    }
                } else {
                    // Selling pays half the price rounded down, takes one item away, and prunes
                    // the list again so items with nothing left to sell vanish.
                    canvas.world.money += item.price / 2;
                    Assets.adjustItem(item.id, -1);
                    this.removeSoldOut();
                }
            }
        }
        this.menu.pendingSteps = 1;
    }

    public final boolean isFullScreen(Graphics g) {
        return true;
    }
}
