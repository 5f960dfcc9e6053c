/*
 * Runs a shop screen that lets the player buy from a fixed list of items or sell owned items,
 * drawing one frame and then reading keys on each update call. It keeps a per-row pending count in
 * itemCounts and a running totalPrice, and only changes playerData.slots and playerData.chapter
 * when the confirm key is read. Navigation keeps a three-row visible window in step with the
 * selection, and the status line shows the selected item's two itemInfo strings.
 */
package game.rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for buying/selling items. Handles its own input.
 */
public class ShopScreen implements StatefulScreen {
    /**
     * Buy mode uses the full itemStats price and sell mode uses half of it. Both the input and
     * drawing paths branch on this value.
     */
    int mode;   // 0 = buy, 1 = sell
    int selected;
    /**
     * Index of the first visible row. The navigation code keeps selected - scrollOffset between 0
     * and 2, so the row under the cursor is always one of the three drawn rows.
     */
    int scrollOffset;
    /**
     * Sum of the pending rows' prices. It is added and subtracted one item at a time, so it always
     * matches itemCounts times the per-item price in the current mode.
     */
    int totalPrice;
    /**
     * Parallel to itemCounts: entry i is the item id shown in row i, and itemCounts[i] is how many
     * of that item are pending.
     */
    int[] itemIndices;
    int[] itemCounts;
    String status = "";
    Image background;
    Image characterImage;
    GameCanvas game;
    int stageId;

    public ShopScreen(GameCanvas gc, int mode, int stage) {
        this.game = gc;
        this.mode = mode;
        this.stageId = stage;

        // In buy mode, itemIndices is only set for stages 1 to 3, always to ids 0, 1 and 2. Stages
        // 2 and 3 differ from stage 1 only by the background image and by having no character
        // image.
        if (mode == 0) {
            // Buy mode: hardcoded item lists per stage
            if (stageId == 1) {
                // Image load failures are swallowed. The field then stays null, and drawScene only
                // skips characterImage when it is null.
                try {
                    background = Image.createImage("/res/scene1.png");
                    characterImage = Image.createImage("/res/char2.png");
                } catch (Exception e) {
                }
                itemIndices = new int[3]; itemCounts = new int[3];
                itemIndices[0] = 0; itemIndices[1] = 1; itemIndices[2] = 2;
            } else if (stageId == 2) {
                try {
                    background = Image.createImage("/res/scene3.png");
                } catch (Exception e) {
                }
                itemIndices = new int[3]; itemCounts = new int[3];
                itemIndices[0] = 0; itemIndices[1] = 1; itemIndices[2] = 2;
            } else if (stageId == 3) {
                try {
                    background = Image.createImage("/res/scene3.png");
                } catch (Exception e) {
                }
                itemIndices = new int[3]; itemCounts = new int[3];
                itemIndices[0] = 0; itemIndices[1] = 1; itemIndices[2] = 2;
            }
        } else {
            // Sell mode: dynamic item list based on owned items
            if (stageId == 1) {
                try {
                    background = Image.createImage("/res/scene1.png");
                    characterImage = Image.createImage("/res/char2.png");
                } catch (Exception e) {
                }
            } else if (stageId == 2) {
                try {
                    background = Image.createImage("/res/scene3.png");
                } catch (Exception e) {
                }
            } else if (stageId == 3) {
                try {
                    background = Image.createImage("/res/scene3.png");
                } catch (Exception e) {
                }
            }
            // The sell list is built from the items the player currently owns and can be empty, so
            // the status below is skipped when no rows exist.
            buildItemList();
        }

        // Sets the status to the first row's two itemInfo strings joined by ": ".
        if (selected >= 0 && itemIndices.length > 0) {
            status = new StringBuffer()
                    .append(GameConfig.itemInfo[itemIndices[selected]][0])
                    .append(": ").append(GameConfig.itemInfo[itemIndices[selected]][1])
                    .toString();
        }
    }

    public void release() {
    }

    /**
     * Checks one flag group per call, in a fixed order, so at most one action happens per frame.
     * The first check returns 3 and every other path returns 1.
     */
    private byte handleInput() {
        if (game.consumeFlag(262144, true)) return 3;

        if (game.consumeFlag(1024, true) || game.consumeFlag(4, true)) {
            // Up only moves while not on the first row, so the modulo never actually wraps.
            // Example: selected 3 with scrollOffset 1 becomes selected 2, and the window stays
            // put. From selected 1 with scrollOffset 1, it moves to 0 and scrollOffset drops to 0.
            if (scrollOffset > 0 || (scrollOffset == 0 && selected > 0)) {
                selected = (selected - 1 + itemIndices.length) % itemIndices.length;
                if (selected - scrollOffset < 0) scrollOffset--;
            }
            if (selected >= 0 && itemIndices.length > 0) {
                status = new StringBuffer()
                        .append(GameConfig.itemInfo[itemIndices[selected]][0])
                        .append(": ").append(GameConfig.itemInfo[itemIndices[selected]][1])
                        .toString();
            }
        } else if (game.consumeFlag(16384, true) || game.consumeFlag(256, true)) {
            // Down stops at the last row. Example: selected 2 with scrollOffset 0 becomes 3, and
            // because 3 - 0 > 2, scrollOffset moves to 1. On an empty sell list, length - 1 is -1,
            // so nothing moves.
            if (selected < itemIndices.length - 1) {
                selected = (selected + 1) % itemIndices.length;
                if (selected - scrollOffset > 2) scrollOffset++;
            }
            if (selected >= 0 && itemIndices.length > 0) {
                status = new StringBuffer()
                        .append(GameConfig.itemInfo[itemIndices[selected]][0])
                        .append(": ").append(GameConfig.itemInfo[itemIndices[selected]][1])
                        .toString();
            }
        } else if (game.consumeFlag(2048, true) || game.consumeFlag(16, true)) {
            // Remove one item (minimum 0)
            if (mode == 0) {
                // Counts never drop below zero, and each removal refunds exactly the price that
                // was added, so totalPrice cannot go negative.
                if (itemCounts[selected] > 0) {
                    itemCounts[selected]--;
                    totalPrice -= GameConfig.itemStats[itemIndices[selected]][2];
                }
            } else if (selected >= 0 && itemCounts.length > 0 && itemCounts[selected] > 0) {
                itemCounts[selected]--;
                // The sell price is half the listed price with integer division. For example, a
                // price of 15 gives 7 per item.
                totalPrice -= GameConfig.itemStats[itemIndices[selected]][2] / 2;
            }
        } else if (game.consumeFlag(8192, true) || game.consumeFlag(64, true)) {
            // Add one item (if gold or owned count allows)
            if (mode == 0) {
                // A buy row only grows while the whole pending total stays within
                // playerData.chapter. Example: with 100 in chapter, a total of 80 and a price of
                // 30, the add is refused because 110 exceeds 100.
                if (totalPrice + GameConfig.itemStats[itemIndices[selected]][2] <= game.playerData.chapter) {
                    itemCounts[selected]++;
                    totalPrice += GameConfig.itemStats[itemIndices[selected]][2];
                }
            } else if (selected >= 0 && itemCounts.length > 0 &&
                    itemCounts[selected] < game.playerData.slots[itemIndices[selected]]) {
                itemCounts[selected]++;
                totalPrice += GameConfig.itemStats[itemIndices[selected]][2] / 2;
            }
        } else if (game.consumeFlag(131072, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
            if (mode == 0) {
                // Buy: add items to owned, deduct gold
                for (int i = 0; i < itemIndices.length; i++) {
                    game.playerData.slots[itemIndices[i]] += itemCounts[i];
                    itemCounts[i] = 0;
                }
                game.playerData.chapter -= totalPrice;
                totalPrice = 0;
                scrollOffset = 0;
                selected = 0;
                status = "谢谢惠顾，再看看吧.";
            } else {
                // Sell: deduct items, add gold, rebuild list
                for (int i = 0; i < itemIndices.length; i++) {
                    game.playerData.slots[itemIndices[i]] -= itemCounts[i];
                    itemCounts[i] = 0;
                }
                // buildItemList runs after slots are reduced, so items sold down to zero drop out
                // of the list. It also resets selected, which the next lines set again.
                game.playerData.chapter += totalPrice;
                buildItemList();
                totalPrice = 0;
                scrollOffset = 0;
                selected = 0;
                status = "谢谢，要卖些什么吗?";
            }
        }
        return 1;
    }

    /**
     * Draws in layer order: background, dialog frame, panel, table, status, cursor hand and
     * character. Rows sit 18 pixels apart starting from titleY 18, so the first item row is at y
     * 72 in both modes.
     */
    private void drawScene() {
        game.graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        game.graphics.drawImage(game.dialogFrame, 0, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        int panelWidth = 142;
        int panelHeight = 136;
        int panelX = 8;
        game.drawTexturedFrame(game.graphics, panelX, 6, panelWidth, panelHeight, (byte) 0);

        game.graphics.setColor(0x222222);
        int titleY = 18;
        int rowHeight = 18;

        if (mode == 0) {
            game.setSoftKeyLabels("购买", "退出");
            int[] columns = new int[] {8, 20, 50, 90};

            game.graphics.drawString("购买", panelX + panelWidth / 2, titleY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);

            int headerY = titleY + rowHeight;
            game.graphics.drawString(new StringBuffer().append("持有金: ").append(game.playerData.chapter).append("文").toString(), panelX + GameConfig.columnOffsets[2], headerY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);

            int rowY = headerY + rowHeight;
            game.graphics.drawString("道具", panelX + columns[1], rowY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
            game.graphics.drawString("价格", panelX + columns[2], rowY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
            game.graphics.drawString("数量", panelX + columns[3], rowY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);

            int row = scrollOffset;
            // Draws at most three rows from scrollOffset on, matching the window the input code
            // keeps.
            while (row < Math.min(itemIndices.length, scrollOffset + 3)) {
                rowY += rowHeight;
                game.drawIcon(itemIndices[row], panelX + columns[1], rowY - 8);
                game.graphics.drawString(new StringBuffer().append(GameConfig.itemStats[itemIndices[row]][2]).append("文").toString(), panelX + columns[2], rowY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                game.graphics.drawString(new StringBuffer().append("X").append(itemCounts[row]).toString(), panelX + columns[3], rowY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                row++;
            }

            game.graphics.drawString(new StringBuffer().append("总计金额").append(totalPrice).append("文").toString(), 13, 136, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            game.setSoftKeyLabels("卖出", "退出");
            int[] columns = new int[] {8, 16, 45, 74, 106};

            game.graphics.drawString("出售", panelX + panelWidth / 2, titleY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);

            // Sell mode has no gold line, so its header row sits two steps below the title, at the
            // same y as the buy header row (54).
            int headerY = titleY + rowHeight + rowHeight;
            game.graphics.drawString("道具", panelX + columns[1], headerY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
            game.graphics.drawString("售价", panelX + columns[2], headerY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
            game.graphics.drawString("现有", panelX + columns[3], headerY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
            game.graphics.drawString("数量", panelX + columns[4], headerY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);

            if (itemIndices.length > 0) {
                int row = scrollOffset;
                while (row < Math.min(itemIndices.length, scrollOffset + 3)) {
                    headerY += rowHeight;
                    game.drawIcon(itemIndices[row], panelX + columns[1], headerY - 8);
                    // Shows the halved sell price, computed the same way handleInput charges it.
                    game.graphics.drawString(new StringBuffer().append(GameConfig.itemStats[itemIndices[row]][2] / 2).append("文").toString(), panelX + columns[2], headerY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                    game.graphics.drawString(new StringBuffer().append("").append(game.playerData.slots[itemIndices[row]]).toString(), panelX + columns[3], headerY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                    game.graphics.drawString(new StringBuffer().append("X").append(itemCounts[row]).toString(), panelX + columns[4], headerY - GameConfig.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                    row++;
                }
            }

            game.graphics.drawString(new StringBuffer().append("总计金额").append(totalPrice).append("文").toString(), 13, 136, Graphics.BOTTOM | Graphics.LEFT);
        }

        game.graphics.drawString(status, 16, GameConfig.screenHeight - game.dialogFrame.getHeight() + 9, Graphics.TOP | Graphics.LEFT);
        // The hand's y is 18 + (visible row + 3) * 18, so row 0 lands at 72, on the first item
        // row. Its x alternates between 8 and 6 every three frameTicks, which makes it bob.
        game.graphics.drawImage(game.handImage, 8 - (int)(game.frameTicks / 3L) % 2 * 2, 18 + (selected - scrollOffset + 3) * rowHeight - game.handImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);

        if (characterImage != null) {
            game.graphics.drawImage(characterImage, GameConfig.screenWidth - characterImage.getWidth() + 20, GameConfig.screenHeight - game.dialogFrame.getHeight() - characterImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setActive(boolean active) {
    }

    /**
     * Takes two passes over item ids 0 to 15: the first counts the ids with a nonzero slot and the
     * second fills the arrays in id order. For example, owned slots at ids 2 and 7 give
     * itemIndices {2, 7} and itemCounts {0, 0}.
     */
    private void buildItemList() {
        selected = 0;
        int count = 0;
        for (int id = 0; id < 16; id++) {
            if (game.playerData.slots[id] != 0) {
                count++;
            }
        }
        itemIndices = new int[count];
        itemCounts = new int[count];
        int j = 0;
        for (int id = 0; id < 16; id++) {
            if (game.playerData.slots[id] != 0) {
                itemIndices[j] = id;
                itemCounts[j] = 0;
                j++;
            }
        }
    }

    /**
     * Drawing happens before input, so any change made by this frame's keys first shows on the
     * next call. The byte from handleInput is passed back unchanged to the caller.
     */
    public byte update() {
        // The music starts only when it is not already playing.
        if (game.playerData.enabled && !game.music.isReady((byte) 1)) {
            game.music.playTrack((byte) 1);
        }
        drawScene();
        return handleInput();
    }
}
