/*
 * Runs the game's menu screen. The main list leads to equipment slots for each party member, owned
 * items grouped by type, a member's skills, save and load slots, and an entry labelled as exiting
 * the game. Each frame, update reads the action MenuCursor reports for the list at the current
 * depth, rebuilds the list the next level will show, and applies the chosen equipment, item or
 * skill to the selected fighters. MenuCursor calls back into drawOverlay and drawRow to draw stat
 * panels and quantity columns, and drawOverlay moves the cursor's originY below its panel.
 * heroIndex, typeIndex and partyIndex survive reopening and pick which member or item type the
 * lists are built for.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EquipScreen extends Screen {
    /**
     * The seven vectors are handed to MenuCursor in this order, so list numbers 0 to 6 in update,
     * drawOverlay and drawRow mean attrList, itemList, skillSlots, bagList, recordList,
     * equippedList and heroList.
     */
    private Vector attrList = new Vector();
    private Vector itemList = new Vector();
    private Vector skillSlots = new Vector();
    private Vector bagList = new Vector();
    private Vector recordList = new Vector();
    private Vector equippedList = new Vector();
    private Vector heroList = new Vector();
    /**
     * Index into engine.activePlayers for the member whose equipment list 1 shows; it wraps around
     * at both ends when cycled.
     */
    private int heroIndex;
    /**
     * Index into typeSlots choosing which item group list 2 shows; it cycles through 0 to 2.
     */
    private int typeIndex;
    /**
     * Index into engine.activePlayers for the member whose skills list 3 shows, and who pays the
     * cost when one is used.
     */
    private int partyIndex;
    private MenuCursor menu;
    /**
     * One row of item codes per entry of typeNames, passed to GameData.collectOwnedItems to fill
     * list 2.
     */
    private short[][] typeSlots;
    private String[] typeNames;
    /**
     * One code per equipment slot, in the same row order as slotNames, so the cursor row in list 1
     * picks the category offered in list 5.
     */
    private short[][] categoryIds;
    /**
     * One shared placeholder shown in list 1 for every slot whose itemCounts entry is zero or
     * less.
     */
    private Item emptyItem;
    /**
     * Always inserted as row 0 of equippedList; drawRow recognises it by its name and draws no
     * quantity for it.
     */
    private Item unequipItem;
    private String[] slotNames;
    /**
     * Increases once per frame in render while an arrow list is open, and drives the arrow offset.
     */
    private int blinkTick;

    public EquipScreen(ScriptEngine scriptEngine) {
        super(scriptEngine);
        // One row of seven settings per list, in the same order as the vector array.
        menu = new MenuCursor(new Vector[]{attrList, itemList, skillSlots, bagList, recordList, equippedList, heroList}, new short[][]{
            {80, 6, 0, 1, 1, -1, -1},
            {168, 5, 0, 1, 0, -1, -1},
            {168, 6, 2, 1, 0, -1, -1},
            {168, 4, 2, 1, 0, -1, -1},
            {54, 3, 0, 1, 1, -1, -1},
            {146, 4, 2, 0, 0, -1, -1},
            {44, 4, 0, 0, 1, -1, -1}
        });
        menu.padding = 2;
        typeSlots = new short[][]{
            {0, 1, 2, 3},
            {10, 11, 12, 13, 14},
            {30}
        };
        typeNames = new String[]{"使用类", "装备类", "特殊类"};
        categoryIds = new short[][]{{10}, {11}, {12}, {13}, {14}};
        emptyItem = new Item(0, (byte) 0, "无", "", (short) 0, null, null);
        unequipItem = new Item(0, (byte) 0, "卸下当前装备", "", (short) 0, null, null);
        slotNames = new String[]{"武器", "头部", "身体", "手部", "饰品"};
        // 1 to 4 are the positions of itemList, skillSlots, bagList and recordList in the array
        // given to MenuCursor; save and load both get 4, and the exit entry gets -1.
        GameUtil.fillUnitList(attrList, new String[]{"属性装备", "物品道具", "魔法技能", "保存进度", "读取进度", "退出游戏"}, null, new int[]{1, 2, 3, 4, 4, -1});
        GameUtil.fillUnitList(recordList, new String[]{"记录一", "记录二", "记录三"}, null, null);
        visible = false;
    }

    /**
     * Only activation resets the cursor and the blink counter; the member and type indexes stay as
     * they were.
     */
    public final void onActiveChanged(boolean active) {
        if (active) {
            menu.reset();
            blinkTick = 0;
        }
    }

    /**
     * Builds one row per equipment slot of the fighter, using the item whose id is stored in that
     * slot or emptyItem when the id is not positive.
     */
    private void loadItemList(Fighter fighter) {
        itemList.removeAllElements();
        for (int slot = 0; slot < fighter.itemCounts.length; slot++) {
            Item item = emptyItem;
            if (fighter.itemCounts[slot] > 0) {
                item = GameData.getItem(fighter.itemCounts[slot]);
            }
            // 5 is equippedList's position, so choosing a slot opens the candidate list; this also
            // sets the field on the shared emptyItem.
            item.targetIndex = 5;
            itemList.addElement(item);
        }
    }

    /**
     * Fills skillSlots with owned items whose codes are in the chosen group, then drops rows that
     * have nothing left.
     */
    private void loadTypeList(int categoryIdx) {
        GameData.collectOwnedItems(typeSlots[categoryIdx], skillSlots, 6);
        for (int i = 0; i < skillSlots.size(); i++) {
            Item item = (Item) skillSlots.elementAt(i);
            // drawRow shows count minus max as the quantity, so equal values mean zero held; i--
            // re-checks the element that shifts into the removed position.
            if (item.count == item.max) {
                skillSlots.removeElementAt(i--);
            } else if (item.code > 4) {
                item.targetIndex = -1;
            }
        }
    }

    /**
     * Fills bagList from the fighter's itemCooldowns, then drops skills whose cost in params[2]
     * exceeds the fighter's current magic (skill value 5,0).
     */
    private void loadBag(Fighter fighter) {
        GameData.collectItems(fighter.itemCooldowns, bagList, 6);
        for (int i = 0; i < bagList.size(); i++) {
            Item item = (Item) bagList.elementAt(i);
            // Example: with 12 magic, a skill with params[2] of 15 is removed and one of 12 stays.
            if (item.params[2] > fighter.getSkillValue(5, 0)) {
                bagList.removeElementAt(i--);
            } else if (item.code > 23) {
                item.targetIndex = -1;
            }
        }
    }

    /**
     * Builds the candidates for one equipment slot: owned items of that slot's category that the
     * fighter may wear and that have a quantity left.
     */
    private void loadEquipped(Fighter fighter, int categoryIdx) {
        GameData.collectOwnedItems(categoryIds[categoryIdx], equippedList, -1);
        for (int i = 0; i < equippedList.size(); i++) {
            Item item = (Item) equippedList.elementAt(i);
            // params[1] of 0 means any class may equip it; otherwise it must equal the fighter's
            // speed, the same value drawOverlay uses to look up the class name.
            if ((item.params[1] == 0 || item.params[1] == fighter.speed) && item.count != item.max) {
                continue;
            }
            equippedList.removeElementAt(i--);
        }
        // Inserted after filtering so the unequip row is always at cursor 0, which update case 5
        // relies on.
        equippedList.insertElementAt(unequipItem, 0);
    }

    /**
     * Mode 0 keeps every active member, 1 keeps only living ones and 2 only dead ones; each kept
     * fighter has tempo set to -1.
     */
    private void filterHeroes(int mode) {
        heroList.removeAllElements();
        for (int i = 0; i < engine.activePlayers.size(); i++) {
            Fighter fighter = (Fighter) engine.activePlayers.elementAt(i);
            if (mode == 0 || (mode == 1 && !fighter.dead) || (mode == 2 && fighter.dead)) {
                fighter.tempo = -1;
                heroList.addElement(fighter);
            }
        }
    }

    /**
     * Does nothing while a message box is open. Otherwise it acts on the list at the current
     * depth, with action 2 preparing or confirming the next level and action 3 handled where a
     * list needs it.
     */
    public final void update() {
        if (engine.messageBox.isClosed()) {
            int action = menu.update();
            int depth = menu.depth;
            int currentList = menu.getLevelList(depth);
            int currentIdx = menu.getLevelCursor(depth);
            Object currentItem = menu.getLevelItem(depth);
            switch (currentList) {
                case 0:
                    if (action == 2) {
                        switch (currentIdx) {
                            case 0:
                                // Each main entry rebuilds the list its child level will show
                                // before the cursor enters it, using the last chosen member or
                                // type.
                                loadItemList((Fighter) engine.activePlayers.elementAt(heroIndex));
                                break;
                            case 1:
                                loadTypeList(typeIndex);
                                break;
                            case 2:
                                loadBag((Fighter) engine.activePlayers.elementAt(partyIndex));
                                break;
                            // Index 5 is the exit entry; indexes 3 and 4 need no preparation
                            // because recordList is fixed.
                            case 5:
                                engine.refresh();
                                break;
                        }
                    }
                    // Action 3 on the main list hands control to layer 4.
                    if (action == 3) {
                        engine.showLayer(4, 0);
                    }
                    break;
                // Keys 3 and 1 cycle the member whose equipment is shown, wrapping from the first
                // to the last and back.
                case 1: {
                    boolean changed = false;
                    if (KeyState.isPressed(3)) {
                        heroIndex--;
                        if (heroIndex < 0) {
                            heroIndex = engine.activePlayers.size() - 1;
                        }
                        changed = true;
                    }
                    if (KeyState.isPressed(1)) {
                        heroIndex++;
                        if (heroIndex >= engine.activePlayers.size()) {
                            heroIndex = 0;
                        }
                        changed = true;
                    }
                    if (changed) {
                        // Releasing all keys makes one press move one member; the cursor returns
                        // to row 0 because the new member's list is rebuilt.
                        KeyState.releaseAll();
                        menu.setCursor(currentList, 0);
                        loadItemList((Fighter) engine.activePlayers.elementAt(heroIndex));
                    }
                    if (action == 2) {
                        // The cursor row is the slot index, which selects the category in
                        // categoryIds.
                        loadEquipped((Fighter) engine.activePlayers.elementAt(heroIndex), currentIdx);
                    }
                    break;
                }
                // Keys 3 and 1 cycle the item group, wrapping over the three rows of typeSlots.
                case 2: {
                    boolean changed = false;
                    if (KeyState.isPressed(3)) {
                        typeIndex--;
                        if (typeIndex < 0) {
                            typeIndex = typeSlots.length - 1;
                        }
                        changed = true;
                    }
                    if (KeyState.isPressed(1)) {
                        typeIndex++;
                        if (typeIndex >= typeSlots.length) {
                            typeIndex = 0;
                        }
                        changed = true;
                    }
                    if (changed) {
                        KeyState.releaseAll();
                        menu.setCursor(currentList, 0);
                        loadTypeList(typeIndex);
                    }
                    if (action == 2) {
                        Item item = (Item) currentItem;
                        // The item code selects the targets: an odd code highlights the whole
                        // target list, and code % 4 of 2 or 3 lists dead members. Example: code 3
                        // gives all dead members, code 1 all living, code 2 one dead, code 0 one
                        // living.
                        menu.setHighlighted(menu.depth + 1, item.code % 2 > 0);
                        if (item.code % 4 > 1) {
                            filterHeroes(2);
                        } else {
                            filterHeroes(1);
                        }
                    }
                    break;
                }
                // Same cycling and targeting rules as the item list, but over party members whose
                // skills are listed.
                case 3: {
                    boolean changed = false;
                    if (KeyState.isPressed(3)) {
                        partyIndex--;
                        if (partyIndex < 0) {
                            partyIndex = engine.activePlayers.size() - 1;
                        }
                        changed = true;
                    }
                    if (KeyState.isPressed(1)) {
                        partyIndex++;
                        if (partyIndex >= engine.activePlayers.size()) {
                            partyIndex = 0;
                        }
                        changed = true;
                    }
                    if (changed) {
                        KeyState.releaseAll();
                        menu.setCursor(currentList, 0);
                        loadBag((Fighter) engine.activePlayers.elementAt(partyIndex));
                    }
                    if (action == 2) {
                        Item item = (Item) currentItem;
                        menu.setHighlighted(menu.depth + 1, item.code % 2 > 0);
                        if (item.code % 4 > 1) {
                            filterHeroes(2);
                        } else {
                            filterHeroes(1);
                        }
                    }
                    break;
                }
                case 4:
                    if (action == 2) {
                        // parent cursor 3 is "save", otherwise "load"
                        if (menu.getLevelCursor(menu.depth - 1) == 3) {
                            // Cursor rows 0 to 2 map to save slots 1 to 3.
                            if (engine.saveGame(currentIdx + 1)) {
                                engine.showMessage(-1, "存档完成", null, true);
                                // After a successful save the script stack gets a "stage 4 0"
                                // entry.
                                engine.pushStack(new String[]{"stage", "4", "0"}, true);
                            } else {
                                engine.showMessage(-1, "此处不行", null, true);
                            }
                        } else if (!engine.loadGame(currentIdx + 1)) {
                            engine.showMessage(-1, "无效存档", null, true);
                        }
                    }
                    break;
                // List 5 holds the candidates for the equipment slot chosen one level up, with row
                // 0 being the unequip entry.
                case 5:
                    Fighter player = (Fighter) engine.activePlayers.elementAt(heroIndex);
                    if (action == 2) {
                        Item item = (Item) currentItem;
                        Item used;
                        boolean unequip;
                        // Any row but 0 passes the chosen item with true; row 0 passes the item
                        // now in that slot with false.
                        if (currentIdx > 0) {
                            used = item;
                            unequip = true;
                        } else {
                            used = GameData.getItem(player.itemCounts[menu.getLevelCursor(menu.depth - 1)]);
                            unequip = false;
                        }
                        player.useItem(used, unequip);
                        // Rebuilding list 1 afterwards shows the changed slot; the cursor is then
                        // given one pending move.
                        loadItemList(player);
                        menu.pendingMoves = 1;
                    }
                    // Leaving list 5 also rebuilds list 1, so it matches the member's current
                    // equipment.
                    if (action == 3) {
                        loadItemList(player);
                    }
                    break;
                // List 6 picks targets for the item or skill chosen one level up; an odd code
                // applies it to every fighter in heroList, otherwise only to the one under the
                // cursor.
                case 6:
                    if (action == 2) {
                        // This local shadows the bagList field; it holds the parent level's list
                        // number, 2 for items and 3 for skills.
                        int bagList = menu.getLevelList(menu.depth - 1);
                        Item bagItem = (Item) menu.getLevelItem(menu.depth - 1);
                        if (bagList == 2) {
                            if (bagItem.code % 2 > 0) {
                                for (int i = 0; i < heroList.size(); i++) {
                                    ((Fighter) heroList.elementAt(i)).applyRecovery(bagItem);
                                }
                            } else {
                                ((Fighter) currentItem).applyRecovery(bagItem);
                            }
                            // An item is spent by lowering its stock by one, and reloading list 2
                            // drops it once nothing is left.
                            GameData.adjustItemCount(bagItem.id, -1);
                            loadTypeList(typeIndex);
                        } else {
                            if (bagItem.code % 2 > 0) {
                                for (int i = 0; i < heroList.size(); i++) {
                                    ((Fighter) heroList.elementAt(i)).applyHealing(bagItem);
                                }
                            } else {
                                ((Fighter) currentItem).applyHealing(bagItem);
                            }
                            ((Fighter) engine.activePlayers.elementAt(partyIndex)).setSkillValue(5, 0, -bagItem.params[2], false);
                            // The skill's cost was just taken from the partyIndex member, so
                            // reloading drops skills that member can no longer afford.
                            loadBag((Fighter) engine.activePlayers.elementAt(partyIndex));
                        }
                        menu.pendingMoves = 1;
                    }
                    break;
            }
        }
    }

    /**
     * Clears the 176 by 220 screen to black and lets MenuCursor paint the lists, which calls back
     * into drawOverlay and drawRow.
     */
    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        menu.paint(this, g);
        int currentList = menu.getLevelList(menu.depth);
        if (currentList == 1 || currentList == 2 || currentList == 3) {
            Sprite arrowGfx = GameData.getFont("harrow");
            int arrowY = (220 - arrowGfx.getHeight()) / 2;
            // blink runs 0 to 4, so the left arrow moves out from x 4 to 0 and the right arrow
            // mirrors it, then both jump back.
            int blink = ++blinkTick % 5;
            arrowGfx.draw(g, 0, 4 - blink, arrowY);
            arrowGfx.draw(g, 1, 176 - arrowGfx.getWidth() - 4 + blink, arrowY);
            // Resets the clip to the whole screen after the arrow sprites are drawn.
            g.setClip(0, 0, 176, 220);
        }
        // The money total appears only on the main list.
        if (menu.depth == 0) {
            Sprite goldFont = GameData.getFont("gold");
            int goldFontY = 0;
            goldFont.draw(g, 120, 200);
            g.setColor(0xFFFFFF);
            GameUtil.drawNumber(g, 134, 200, engine.money, 0, false);
        }
    }

    /**
     * Draws the info panel for list 1, 2 or 3 above the menu and sets menu.originY so the rows
     * start below it; it always returns false.
     */
    public final boolean drawOverlay(Graphics g, int depth) {
        int currentList = menu.getLevelList(depth);
        if (currentList == 1) {
            int boxW = menu.itemWidth;
            int boxX = menu.originX;
            int lineHeight = 19;
            int boxH = 19 * 5;
            // Centres panel and menu together vertically: the space left after the item height,
            // the 95 pixel panel and a 15 pixel gap is halved, then shifted down 4.
            int boxY = (220 - menu.itemHeight - boxH - 15) / 2 + 4;
            GameUtil.drawPanel(g, boxX, boxY, boxW, boxH, 2);
            Fighter hero = (Fighter) engine.activePlayers.elementAt(heroIndex);
            int col1 = boxX + 3;
            int col1Val = col1 + 35;
            int col1Val2 = col1 + 60;
            int col2 = col1 + 88;
            int col2Val = col2 + 35;
            int col2Val2 = col2 + 60;
            int col1Num = col1 + 42 + 3;
            int col1Max = col1 + 72 + 3;
            int col2Num = col2 + 42 + 3;
            int col2Max = col2 + 72 + 3;
            int col1Hp = col1 + 79 + 3;
            int col1Hp2 = col1 + 129 + 3;
            int currentY = boxY - 2 + 2;
            g.setColor(0xFFFF00);
            g.drawString("人物", col1, currentY, 0);
            g.setColor(0xFFFFFF);
            g.drawString(hero.name, col1Val, currentY, 0);
            g.setColor(0xFFFF00);
            g.drawString("职业", col2, currentY, 0);
            g.setColor(0xFFFFFF);
            g.drawString(GameTables.nameTable[hero.speed], col2Val, currentY, 0);
            currentY += lineHeight;
            g.setColor(0xFFFF00);
            g.drawString("等级", col1, currentY, 0);
            g.setColor(0xFFFFFF);
            GameUtil.drawNumber(g, col1Val2, currentY, hero.getSkillValue(0, 0), 2, false);
            g.setColor(0xFFFF00);
            g.drawString("敏捷", col2, currentY, 0);
            g.setColor(0xFFFFFF);
            GameUtil.drawNumber(g, col2Val2, currentY, hero.getSkillValue(8, 3), 2, false);
            currentY += lineHeight;
            g.setColor(0xFFFF00);
            g.drawString("攻击", col1, currentY, 0);
            g.setColor(0xFFFFFF);
            GameUtil.drawNumber(g, col1Val2, currentY, hero.getSkillValue(6, 3), 2, false);
            g.setColor(0xFFFF00);
            g.drawString("防御", col2, currentY, 0);
            g.setColor(0xFFFFFF);
            GameUtil.drawNumber(g, col2Val2, currentY, hero.getSkillValue(7, 3), 2, false);
            currentY += lineHeight;
            g.setColor(0xFFFF00);
            g.drawString("命", col1, currentY, 0);
            g.setColor(0xFFFFFF);
            GameUtil.drawNumber(g, col1Num, currentY, hero.getSkillValue(3, 0), 2, false);
            g.drawString("/", col1Num + 1, currentY, 0);
            GameUtil.drawNumber(g, col1Max, currentY, hero.getSkillValue(2, 3), 2, false);
            g.setColor(0xFFFF00);
            g.drawString("魔", col2, currentY, 0);
            g.setColor(0xFFFFFF);
            GameUtil.drawNumber(g, col2Num, currentY, hero.getSkillValue(5, 0), 2, false);
            g.drawString("/", col2Num + 1, currentY, 0);
            GameUtil.drawNumber(g, col2Max, currentY, hero.getSkillValue(4, 3), 2, false);
            currentY += lineHeight;
            g.setColor(0xFFFF00);
            g.drawString("经验", col1, currentY, 0);
            g.setColor(0xFFFFFF);
            GameUtil.drawNumber(g, col1Hp, currentY, hero.getSkillValue(1, 4), 2, false);
            g.drawString("/", col1Hp + 1, currentY, 0);
            GameUtil.drawNumber(g, col1Hp2, currentY, hero.getSkillValue(1, 0), 2, false);
            // The list starts 7 pixels below the last panel row, so the panel height decides where
            // the rows are drawn.
            menu.originY = currentY + lineHeight + 7;
        }
        if (currentList == 2) {
            int boxW = menu.itemWidth;
            int boxX = menu.originX;
            int lineHeight = 19;
            int boxH = 19;
            // Same centring for a one-row panel, with an 18 pixel gap.
            int boxY = (220 - menu.itemHeight - boxH - 18) / 2 + 4;
            GameUtil.drawPanel(g, boxX, boxY, boxW, boxH, 2);
            int col1 = boxX + 3;
            int col1Val = col1 + 32 + 4;
            int currentY = boxY - 2 + 2;
            g.setColor(0xFFFF00);
            g.drawString("类型", col1, currentY, 0);
            g.setColor(0xFFFFFF);
            g.drawString(typeNames[typeIndex], col1Val, currentY, 0);
            // The rows start 10 pixels below the type name.
            menu.originY = currentY + lineHeight + 10;
        }
        if (currentList == 3) {
            int boxW = menu.itemWidth;
            int boxX = menu.originX;
            int lineHeight = 19;
            int boxH = 19 * 3;
            int boxY = (220 - menu.itemHeight - boxH - 18) / 2 + 4;
            GameUtil.drawPanel(g, boxX, boxY, boxW, boxH, 2);
            Fighter hero = (Fighter) engine.activePlayers.elementAt(partyIndex);
            int col1 = boxX + 3;
            int col1Val = col1 + 35;
            int col1Num = col1 + 61;
            int col1Max = col1 + 91;
            int currentY = boxY - 2 + 2;
            g.setColor(0xFFFF00);
            g.drawString("人物", col1, currentY, 0);
            g.setColor(0xFFFFFF);
            g.drawString(hero.name, col1Val, currentY, 0);
            currentY += lineHeight;
            g.setColor(0xFFFF00);
            g.drawString("生命", col1, currentY, 0);
            g.setColor(0xFFFFFF);
            GameUtil.drawNumber(g, col1Num, currentY, hero.getSkillValue(3, 0), 2, false);
            g.drawString("/", col1Num + 3, currentY, 0);
            GameUtil.drawNumber(g, col1Max, currentY, hero.getSkillValue(2, 3), 2, false);
            currentY += lineHeight;
            g.setColor(0xFFFF00);
            g.drawString("魔法", col1, currentY, 0);
            g.setColor(0xFFFFFF);
            GameUtil.drawNumber(g, col1Num, currentY, hero.getSkillValue(5, 0), 2, false);
            g.drawString("/", col1Num + 3, currentY, 0);
            GameUtil.drawNumber(g, col1Max, currentY, hero.getSkillValue(4, 3), 2, false);
            // Three rows here, so the list starts lower than under the one-row type panel.
            menu.originY = currentY + lineHeight + 10;
        }
        return false;
    }

    /**
     * Row callback from MenuCursor. Returning true is done only for equipment slots, where the
     * slot name and item name are drawn here.
     */
    public final boolean drawRow(Graphics g, int depth, Object item, int row, int x, int y) {
        int currentList = menu.getLevelList(depth);
        if (currentList == 1) {
            Item equipItem = (Item) item;
            g.setColor(0xFFFF00);
            g.drawString(slotNames[row], x, y, 0);
            g.setColor(0xFFFFFF);
            g.drawString(equipItem.name, x + 32 + 6, y, 0);
            return true;
        }
        if (currentList == 2 || currentList == 3 || currentList == 5) {
            Item invItem = (Item) item;
            // The quantity is count minus max, capped at 99 to fit two digits. Example: count 120
            // and max 5 give 115, shown as 99.
            int qty = invItem.count - invItem.max;
            if (qty > 99) {
                qty = 99;
            }
            // The number is placed left of the scrollbar, 6 pixels in from the row's right edge.
            int qtyX = menu.itemWidth - menu.scrollbarWidth - 6;
            if (currentList == 2 || currentList == 5) {
                // The unequip entry is recognised by its name and gets no quantity.
                if (!invItem.name.equals("卸下当前装备")) {
                    GameUtil.drawNumber(g, x + qtyX, y, qty, 2, false);
                    g.drawString("×", x + qtyX - 16 - 16 + 4, y, 0);
                }
            } else {
                // Skills show their cost in params[2] instead of a quantity.
                GameUtil.drawNumber(g, x + qtyX, y, invItem.params[2], 2, false);
            }
        }
        return false;
    }

    /**
     * Accepts an action only when its number does not exceed the cursor depth. Action 0 is also
     * refused whenever level 1 is the equipment, item or skill list. Example: at depth 2 under
     * list 1, actions 1 and 2 pass while 0 and 3 are refused.
     */
    public final boolean acceptsKey(int action) {
        int parentList = menu.depth > 0 ? menu.getLevelList(1) : 0;
        if (action == 0 && parentList > 0 && parentList < 4) {
            return false;
        }
        return action <= menu.depth;
    }
}
