/*
 * Full-screen list of the distinct tile values from 50 to 99 found on the current floor, each
 * shown with stats from ItemTable and an estimated cost of fighting it. collectItems scans the
 * floor map into itemIds and sets the game's pauseFlag. paint then draws a window of visibleRows
 * entries starting at scrollOffset, two text lines per entry, and boxes selectedRow, which counts
 * from the top of that window. UP/DOWN keys and the up/down buttons move the selection or page the
 * window, while the back button, FIRE, LEFT or RIGHT call midlet.resumeGameplay. Setting mode to 2
 * before refresh forces a full repaint; any other repaint draws only buttons flagged needsRedraw.
 */
package LanroFen;

import javax.microedition.lcdui.Graphics;

public class ItemListScreen extends BaseCanvas {
    public DemonTower midlet;
    public GameScreen gameState;
    /**
     * Distinct tile values in first-seen order; only the first itemCount entries are meaningful,
     * and collectItems replaces the array on every scan.
     */
    public int[] itemIds = new int[40];
    /**
     * The selected entry is itemIds[scrollOffset + selectedRow]; visibleRows stays 0 until the
     * first full paint computes it.
     */
    public int itemCount = 0, scrollOffset = 0, visibleRows = 0, selectedRow = 0, iconSize;
    Button backButton;
    Button upButton, downButton;
    /**
     * Y of the first list row: a 5 px margin, the back button, then a 5 px gap.
     */
    int listTop = 0;

    public ItemListScreen(DemonTower midlet, GameScreen gameState) {
        this.midlet = midlet;
        this.gameState = gameState;
        this.iconSize = gameState.tileSize;
        super.setFullScreenMode(true);
        super.loadFont();
        backButton = new Button();
        backButton.loadImages("back");
        backButton.setPosition((screenWidth - backButton.width) / 2, 5);
        listTop = 5 + 5 + backButton.height;
        upButton = new Button();
        upButton.loadImages("up");
        upButton.setPosition(10, 6);
        downButton = new Button();
        downButton.loadImages("down");
        downButton.setPosition(screenWidth - 10 - downButton.width, 6);
    }

    public void paint(Graphics g) {
        try {
            if (super.mode > 0) {
                super.mode = 0;
                int yPos = listTop, itemIndex, iconIndex;
                String info;
                // Each entry takes two text lines plus 2 px. For example, menuHeight 300, listTop
                // 40 and lineHeight 16 give 260 / 34 = 7 rows, computed once and kept.
                if (visibleRows == 0) visibleRows = (menuHeight - listTop) / (2 * super.lineHeight + 2);
                g.setColor(0, 32, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                
                for (int i = 0; i < visibleRows; i++) {
                    itemIndex = scrollOffset + i;
                    if (itemIndex >= itemCount) break;

                    g.setColor(255, 255, 255);
                    // The clip keeps one iconSize square of the image, centered vertically in the
                    // two-line entry.
                    g.setClip(1, yPos + (2 * super.lineHeight - iconSize) / 2, iconSize, iconSize);
                    // Tile value 50 maps to table row 0 and to monsterImages[0].
                    iconIndex = itemIds[itemIndex] - 50;
                    g.drawImage(gameState.monsterImages[iconIndex][0], 1, yPos + (2 * super.lineHeight - iconSize) / 2, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    // goldPrice, or "?" for the hidden entries
                    int nameX = iconSize + 4;
                    // On floor 17 row 30 reads as 32, and on floor 19 row 31 reads as 33, so the
                    // same tile shows other stats on those floors; the icon above was already
                    // drawn from the unshifted index.
                    if (iconIndex == 30) iconIndex = (gameState.floor == 17) ? iconIndex + 2 : iconIndex;
                    else if (iconIndex == 31) iconIndex = (gameState.floor == 19) ? iconIndex + 2: iconIndex;

                    // Rows 14, 17, 18 and 26 show "?" in place of their goldPrice.
                    info = ((iconIndex == 14 || iconIndex == 17 || iconIndex == 18 || iconIndex == 26) ? "?" : "" + ItemTable.goldPrice[iconIndex]);
                    g.setClip(nameX, yPos, 15, super.lineHeight);
                    // Each stat label is a 15 px slice of digitsImage, chosen by drawing the image
                    // shifted left under a fixed 15 px clip. Here the shift is 0; the later
                    // columns shift by 15, 60, 30 and 75 px.
                    g.drawImage(gameState.digitsImage, nameX, yPos + (super.lineHeight - 15) / 2, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The value text starts 14 px right of its label.
                    g.drawString(info, nameX += 14, yPos, 20);

                    // attackValue
                    info = "" + ItemTable.attackValue[iconIndex];
                    // The second and third columns sit at fixed x positions 114 and 177 (114 +
                    // 63), whatever screenWidth is.
                    nameX = 114;
                    g.setClip(nameX, yPos, 15, super.lineHeight);
                    g.drawImage(gameState.digitsImage, nameX - 15, yPos + (super.lineHeight - 15) / 2, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawString(info, nameX + 14, yPos, 20);

                    // levelRequirement
                    info = "" + ItemTable.levelRequirement[iconIndex];
                    nameX += 63;
                    g.setClip(nameX, yPos, 15, super.lineHeight);
                    g.drawImage(gameState.digitsImage, nameX - 60, yPos + (super.lineHeight - 15) / 2, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawString(info, nameX + 14, yPos, 20);

                    // Estimated loss for fighting this monster
                    info = "\u635f";
                    nameX = iconSize + 4;
                    // Moves down to the entry's second text line.
                    yPos += super.lineHeight;
                    
                    // The local variable named health holds the player's attack value.
                    int health = gameState.attack;
                    // When the player's attack does not exceed attackRequirement, no damage is
                    // dealt per round, so the cost shows ???.
                    if (health <= ItemTable.attackRequirement[iconIndex]) info += "???";
                    else if (ItemTable.attackValue[iconIndex] > gameState.defense) {
                        // Simulated fight: each round takes (attack - attackRequirement) from
                        // goldPrice, and each round that does not push it below zero adds
                        // (attackValue - defense) to cost. For example, goldPrice 50,
                        // attackRequirement 1, attackValue 20, attack 11 and defense 10 give 10
                        // per round: 50 goes to 40, 30, 20, 10, 0, so cost is 50.
                        int cost = 0;
                        int demg = ItemTable.goldPrice[iconIndex];
                        while (demg > 0){
                            demg -= health - ItemTable.attackRequirement[iconIndex];
                            if (demg < 0) break;
                            cost += ItemTable.attackValue[iconIndex] - gameState.defense;
                        }
                        // A cost above the player's gold is shown as ??? instead of its number.
                        info += (cost > gameState.gold) ? "???" : "" + cost;
                    } else {
                        // When attackValue is not above defense, nothing is lost.
                        info += "0";
                    }
                    
                    g.drawString(info, nameX, yPos, 20);

                    // attackRequirement
                    info = "" + ItemTable.attackRequirement[iconIndex];
                    nameX = 114;
                    g.setClip(nameX, yPos, 15, super.lineHeight);
                    g.drawImage(gameState.digitsImage, nameX - 30, yPos + (super.lineHeight - 15) / 2, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawString(info, nameX + 14, yPos, 20);

                    // sellPrice
                    info = "" + ItemTable.sellPrice[iconIndex];
                    nameX += 63;
                    g.setClip(nameX, yPos, 15, super.lineHeight);
                    g.drawImage(gameState.digitsImage, nameX - 75, yPos + (super.lineHeight - 15) / 2, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawString(info, nameX + 14, yPos, 20);

                    // Highlight selected row
                    if (i == selectedRow) {
                        g.setColor(0, 255, 255);
                        g.drawRect(0, yPos-1 - super.lineHeight, screenWidth - 1, 2 * super.lineHeight);
                    }
                    // Together with the line added above, each entry advances by 2 * lineHeight +
                    // 3 px.
                    yPos += (super.lineHeight + 3);
                }
                backButton.draw(g);
                if (scrollOffset > 0) upButton.draw(g);
                // The down arrow shows while scrollOffset + visibleRows <= itemCount.
                if (scrollOffset + visibleRows <= itemCount) downButton.draw(g);
            } else {
                if (backButton.needsRedraw) backButton.draw(g);
                if (upButton.needsRedraw) {
                    if (scrollOffset > 0) upButton.draw(g);
                }
                if (downButton.needsRedraw) {
                    if (scrollOffset + visibleRows <= itemCount) downButton.draw(g);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rescans the whole current floor row by row and resets the selection and the scroll to the
     * top.
     */
    public void collectItems() {
        itemCount = 0;
        itemIds = new int[40];
        for (int y = 0; y < GameScreen.mapRows; y++) {
            for (int x = 0; x < GameScreen.mapCols; x++) {
                // Negative map values get 256 added, so they are read as unsigned bytes: -56
                // becomes 200.
                int tileValue = (gameState.mapData[gameState.floor][x][y] >= 0) ? gameState.mapData[gameState.floor][x][y] : (256 + gameState.mapData[gameState.floor][x][y]);
                if (tileValue >= 50 && tileValue < 100) {
                    boolean found = false;
                    // A linear search drops duplicates, so each tile value is listed once, in the
                    // order it is first met.
                    for (int j = 0; j < itemCount; j++) {
                        if (tileValue == itemIds[j]) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) itemIds[itemCount++] = tileValue;
                }
            }
        }
        selectedRow = 0;
        scrollOffset = 0;
        // Set here and cleared by disableInput.
        gameState.pauseFlag = true;
    }

    public void disableInput() {
        gameState.pauseFlag = false;
    }

    /**
     * At the top of the window, the window scrolls up one entry instead of moving the selection.
     */
    public void moveSelectionUp() {
        if (selectedRow > 0) {
            selectedRow--;
            super.mode = 2;
            refresh();
        } else if (scrollOffset > 0) {
            scrollOffset--;
            super.mode = 2;
            refresh();
        }
    }

    public void moveSelectionDown() {
        if (scrollOffset + selectedRow <= itemCount) {
            if (selectedRow < visibleRows - 1) selectedRow++;
            else scrollOffset++;
            // Clamps the selection to the last item. For example, itemCount 3 and visibleRows 7
            // with selectedRow 2: it goes to 3, then is clamped back to 2.
            if (scrollOffset + selectedRow > itemCount - 1) {
                selectedRow = itemCount - 1 - scrollOffset;
            }
            super.mode = 2;
            refresh();
        }
    }

    /**
     * Each button press requests the pressed frame and then acts through handleTouch on the same
     * point; pointerReleased later restores the up/down frames.
     */
    protected void pointerPressed(int x, int y) {
        if (backButton.contains(x, y)) {
            backButton.frame = 1;
            backButton.needsRedraw = true;
            refresh();
            handleTouch(x, y);
        } else if (upButton.contains(x, y)) {
            upButton.frame = 1;
            upButton.needsRedraw = true;
            refresh();
            upButton.frame = 0;
            handleTouch(x, y);
        } else if (downButton.contains(x, y)) {
            downButton.frame = 1;
            downButton.needsRedraw = true;
            refresh();
            downButton.frame = 0;
            handleTouch(x, y);
        } else { // click on a row of the list
            // Maps a touch to a row by the same entry height used for visibleRows; for example,
            // listTop 40, lineHeight 16 and y = 110 give 70 / 34 = row 2.
            int y1 = (y - listTop) / (2 * super.lineHeight + 2);
            // Touches below the last visible item or outside the window are ignored.
            if (y1 >= 0 && y1 < visibleRows && y1 + scrollOffset < itemCount) {
                selectedRow = y1;
                super.mode = 2;
                refresh();
            }
        }
    }

    /**
     * Paging moves by visibleRows - 1 entries so that one entry stays in view: with 7 rows, offset
     * 0 goes to 6 on down, and going up is clamped at 0. After paging down, the selection is
     * clamped to the last item.
     */
    public void handleTouch(int x, int y) {
        if (backButton.contains(x, y)) {
            backButton.frame = 0;
            backButton.needsRedraw = true;
            midlet.resumeGameplay();
        } else if (upButton.contains(x, y)) {
            if (scrollOffset > 0) {
                int newOffset = scrollOffset - (visibleRows - 1);
                if (newOffset < 0) newOffset = 0;
                scrollOffset = newOffset;
                super.mode = 2;
                refresh();
            }
        } else if (downButton.contains(x, y)) {
            if (scrollOffset + visibleRows <= itemCount) {
                scrollOffset += visibleRows - 1;
                if (selectedRow + scrollOffset > itemCount - 1) {
                    selectedRow = itemCount - 1 - scrollOffset;
                }
                super.mode = 2;
                refresh();
            }
        }
    }

    /**
     * Clears any pressed arrow frame and forces a full repaint.
     */
    protected void pointerReleased(int x, int y) {
        if (upButton.frame == 1 || downButton.frame == 1) {
            upButton.frame = 0;
            downButton.frame = 0;
            super.mode = 2;
            refresh();
        }
    }

    /**
     * UP and DOWN move the selection one entry at a time; FIRE, LEFT and RIGHT all leave the list.
     */
    protected void keyPressee(int keyCode) {
        int Mapped = getGameAction(keyCode);
        switch (Mapped) {
        case UP:
            moveSelectionUp();
            break;
        case DOWN:
            moveSelectionDown();
            break;
        case FIRE:
        case LEFT:
        case RIGHT:
            midlet.resumeGameplay();
            break;
        }
    }
}
