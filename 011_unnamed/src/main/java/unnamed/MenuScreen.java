/*
 * Runs the in-game pause menu as a stack of list pages held by a PageNavigator: a main menu, a
 * settings menu, item and party lists, equipment slots, a stats panel and a sound page. init
 * builds every page Vector and must run before the menu is updated or drawn, and leave drops them
 * again and releases the portrait images. update reacts to a confirm on the current page by
 * refilling the Vector the next page shows, and it carries out item use, equipping, saving and
 * loading. onKeyDown serves only the sound page, while paint, prepareMenu and drawItem draw the
 * custom pages and rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Screen {
  /**
   * Item categories listed when using items from the main menu; collectItems tags them with page
   * 4, the party list, so a target can be picked.
   */
  private static final short[] tabOrder = {0, 1, 2, 3};
  /**
   * Categories shown by the item viewer entry, collected with target page 0.
   */
  private static final short[] itemOrder = {0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 30};
  /**
   * One single-category filter per equipment slot, indexed by the slot cursor on page 5, so only
   * the first five slot rows have a filter.
   */
  private static final short[][] actionCodes = {{10}, {11}, {12}, {13}, {14}};
  /**
   * Shared placeholder for an empty slot; the same instance fills every empty row, so each
   * fillSlots call overwrites its targetPage.
   */
  private Item emptyItem;
  /**
   * Always inserted as row 0 of the equipment choices, which is why update treats selection 0
   * after page 5 as unequipping.
   */
  private Item unequipItem;
  /**
   * Sole row of the party list for items whose useFlags are odd, when the item goes to every party
   * member.
   */
  private Item allUseItem;
  private Vector targetList;
  private Vector mainMenu;
  private Vector settingsMenu;
  private Vector itemList;
  private Vector usableItems;
  private Vector optionList;
  private Vector slotList;
  private Vector pendingList;
  /**
   * Page stack; page numbers are positions in the Vector array built in init.
   */
  private PageNavigator screenState;
  /**
   * Track and loop mode captured when the sound page opens, so raising the volume out of mute
   * restarts the same music.
   */
  public int savedRow;
  public int savedCol;
  /**
   * Portrait id per party position, filled by fillStateList; -1 marks a position with no image for
   * leave to release.
   */
  private int[] itemIconIds;

  public MenuScreen() {
    this.emptyItem = null;
    this.unequipItem = null;
    this.allUseItem = null;
    this.targetList = null;
    this.mainMenu = null;
    this.settingsMenu = null;
    this.itemList = null;
    this.usableItems = null;
    this.optionList = null;
    this.slotList = null;
    this.pendingList = null;
    this.screenState = null;
    this.savedRow = -1;
    this.savedCol = -1;
    // fillStateList indexes this by party position, so the party must not be larger than
    // stageLevel.
    this.itemIconIds = new int[GameUtils.stageLevel];
  }

  public final void init() {
    for(int i = 0; i < GameUtils.stageLevel; ++i) {
      // Reset so leave releases only icons loaded since this init.
      this.itemIconIds[i] = -1;
    }

    this.mainMenu = new Vector();
    this.settingsMenu = new Vector();
    this.itemList = new Vector();
    this.usableItems = new Vector();
    this.optionList = new Vector();
    this.targetList = new Vector();
    this.slotList = new Vector();
    this.pendingList = new Vector();
    // Index 0 stays null; the rest give the page numbers used below: 1 main, 2 settings, 3
    // itemList, 4 party list, 5 slot names, 7 the stats panel and 8 the sound page.
    this.screenState = new PageNavigator(new Vector[]{null, this.mainMenu, this.settingsMenu, this.itemList, this.usableItems, this.optionList, this.targetList, this.slotList, this.pendingList});
    this.allUseItem = new Item(0, (byte)0, "全体使用", "", 0, null, null);
    this.emptyItem = new Item(0, (byte)0, "无", "", 0, null, null);
    this.unequipItem = new Item(0, (byte)0, "卸下装备", "", 0, null, null);
    // The int arrays line up with those page numbers: both party entries lead to 4, the item
    // entries to 3 and the system entry to 2; in the settings menu the sound entry leads to 8.
    GameUtils.fillMenuItems(this.mainMenu, new String[]{"角色属性", "角色装备", "使用物品", "道具查看", "系统菜单"}, null, new int[]{4, 4, 3, 3, 2});
    GameUtils.fillMenuItems(this.settingsMenu, new String[]{"保存进度", "读取进度", "声音设置", "返回主菜单"}, null, new int[]{0, 0, 8, 0});
    // Every slot-name row leads to page 3, where the items for that slot are listed.
    int[] optionModes = new int[GameUtils.menuRows];

    for(int i = 0; i < GameUtils.menuRows; ++i) {
      optionModes[i] = 3;
    }

    GameUtils.fillMenuItems(this.optionList, GameUtils.equipmentNames, null, optionModes);
    Assets.loadSprite("system_14", 3);
    // Two placeholder rows form the stats page list; prepareMenu draws that page's content itself.
    this.slotList.addElement(this.emptyItem);
    this.slotList.addElement(this.emptyItem);
    this.screenState.reset2();
  }

  /**
   * After this, init must run again before the menu is reused, since every page Vector is dropped.
   */
  public final void leave() {
    this.mainMenu = null;
    this.settingsMenu = null;
    this.itemList = null;
    this.usableItems = null;
    this.optionList = null;
    this.targetList = null;
    this.slotList = null;
    this.pendingList = null;
    this.screenState = null;
    this.allUseItem = null;
    this.emptyItem = null;
    this.unequipItem = null;

    for(int i = 0; i < GameUtils.stageLevel; ++i) {
      if (this.itemIconIds[i] != -1) {
        Assets.release("system_17_" + this.itemIconIds[i]);
      }
    }

  }

  /**
   * Builds one row per equipment slot of member, using emptyItem where the slot id is 0 or less,
   * and tags each row with mode as its target page. Page 5 reads the rows by the same index as its
   * slot names.
   */
  private void fillSlots(Vector list, Label member, int mode) {
    list.removeAllElements();

    for(int i = 0; i < GameUtils.menuRows; ++i) {
      Item item = this.emptyItem;
      if (member.equipment[i] > 0) {
        item = Assets.getItem(member.equipment[i]);
      }

      item.targetPage = (byte)mode;
      list.addElement(item);
    }

  }

  /**
   * Lists every party actor tagged with target page mode and loads each actor's portrait from
   * /system/17_<id>.png into the cache under system_17_<id>, recording the id per position for
   * prepareMenu and leave. The images are loaded again on every call.
   */
  private void fillStateList(Vector list, int mode) {
    list.removeAllElements();

    for(int i = 0; i < super.canvas.world.actors.size(); ++i) {
      Label member;
      (member = (Label)super.canvas.world.actors.elementAt(i)).targetPage = mode;
      list.addElement(member);
      StageInfo info = Assets.getStageInfo(member.id);
      this.itemIconIds[i] = info.imageIds[0];
      String key = "system_17_" + this.itemIconIds[i];
      Assets.putImage(GameUtils.loadImage("/system/17_" + this.itemIconIds[i] + ".png"), key);
    }

  }

  public final void onKeyDown(int key) {
    // Only the sound page reacts here; every other page is driven by the navigator's pollInput in
    // update.
    key = this.mapKey(key);
    switch(this.screenState.pageIndex) {
    // sound settings page
    case 8:
      switch(key) {
      // Cancel path: puts back the level saved in musicLevel when the page opened.
      case -7:
        GameUtils.soundLevel = GameUtils.musicLevel;
        super.canvas.sound.setVolume(GameUtils.musicLevel * 10);
        KeyInput.reset();
        this.screenState.pendingSteps = 1;
        break;
      // Confirm path: passes 0 to the setting store for a zero level and 1 for any other.
      case -6:
      case 8:
        if (GameUtils.soundLevel == 0) {
          GameUtils.syncSettingStore(true, super.canvas, 0);
        } else {
          GameUtils.syncSettingStore(true, super.canvas, 1);
        }

        KeyInput.reset();
        this.screenState.pendingSteps = 1;
        break;
      // Each step is worth 10 volume units; reaching 0 mutes and stops playback once, guarded by
      // the muted flag.
      case 2:
        if (GameUtils.soundLevel > 0) {
          --GameUtils.soundLevel;
          super.canvas.sound.setVolume(GameUtils.soundLevel * 10);
        }

        if (GameUtils.soundLevel <= 0 && !super.canvas.sound.muted) {
          super.canvas.sound.setMuted(true);
          super.canvas.sound.stop();
          GameUtils.syncSettingStore(true, super.canvas, 0);
        }
        break;
      case 5:
        // Capped at 9, i.e. volume 90; leaving mute restarts the track saved in savedRow and
        // savedCol.
        if (GameUtils.soundLevel < 9) {
          ++GameUtils.soundLevel;
          super.canvas.sound.setVolume(GameUtils.soundLevel * 10);
        }

        if (super.canvas.sound.muted) {
          super.canvas.sound.setMuted(false);
          super.canvas.sound.play(this.savedRow, this.savedCol);
        }
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }

  }

  public final void update() {
    // Input waits while a message box is open, so the save and load messages below hold the menu
    // until closed.
    if (super.canvas.world.messageBox.isClosed()) {
      int input = this.screenState.pollInput();
      if (this.screenState.pageIndex == 1) {
        // Confirm on the main menu prepares the list the chosen entry opens; input 3 instead
        // switches the world to state 4 and stops.
        if (input == 2) {
          if (this.screenState.selected == 0) {
            this.fillStateList(this.usableItems, 6);
          }

          if (this.screenState.selected == 1) {
            this.fillStateList(this.usableItems, 5);
          }

          if (this.screenState.selected == 2) {
            Assets.collectItems(tabOrder, this.itemList, 4);
          }

          if (this.screenState.selected == 3) {
            Assets.collectItems(itemOrder, this.itemList, 0);
          }
        }

        if (input == 3) {
          super.canvas.world.switchState(4);
          return;
        }
      }

      // A successful save also closes the menu; the sound entry snapshots track, loop mode and
      // level before page 8 opens.
      if (this.screenState.pageIndex == 2 && input == 2) {
        switch(this.screenState.selected) {
        case 0:
          if (super.canvas.world.saveGame(1, false)) {
            super.canvas.world.showMessage(-1, "存档完成", null, true);
            super.canvas.world.switchState(4);
            return;
          } else {
            super.canvas.world.showMessage(-1, "此处不行", null, true);
          }
          break;
        case 1:
          if (!super.canvas.world.loadGame(1)) {
            super.canvas.world.showMessage(-1, "无效存档", null, true);
          }
          break;
        case 2:
          this.savedRow = super.canvas.sound.currentTrack;
          this.savedCol = super.canvas.sound.loopMode;
          GameUtils.musicLevel = GameUtils.soundLevel;
          break;
        case 3:
          super.canvas.sound.release();
          super.canvas.returnToTitle();
        }
      }

      if (this.screenState.pageIndex == 3 && input == 2) {
        // The page one step back and its cursor tell which path led here: cursor 2 on page 1 is
        // item use, page 5 is equipping.
        int parentPage = this.screenState.getPageIndex(1);
        int parentCursor = this.screenState.getCursor(1);
        if (parentPage == 1 && parentCursor == 2) {
          Item item;
          // % keeps the sign, so even or negative useFlags pick a single member; an odd positive
          // value, e.g. 3 % 2 = 1, offers only allUseItem.
          if ((item = (Item)this.screenState.selectedEntry).useFlags % 2 <= 0) {
            this.fillStateList(this.usableItems, 0);
          } else {
            this.usableItems.removeAllElements();
            this.usableItems.addElement(this.allUseItem);
          }
        }

        if (parentPage == 5) {
          // Two steps back is the party member picked before the slot page.
          Label member = (Label)this.screenState.getItem(2);
          Item item = (Item)this.screenState.selectedEntry;
          // Row 0 is unequipItem, so this removes whatever sits in the slot chosen one step back.
          if (this.screenState.selected > 0) {
            member.equip(item, true);
          } else {
            member.equip(Assets.getItem(member.equipment[this.screenState.getCursor(1)]), false);
          }

          // Refresh the current-equipment rows so page 5 shows the change.
          this.fillSlots(this.targetList, member, 0);
          this.screenState.pendingSteps = 1;
        }
      }

      if (this.screenState.pageIndex == 4 && input == 2) {
        int parentPage = this.screenState.getPageIndex(1);
        int parentCursor = this.screenState.getCursor(1);
        if (parentPage == 1 && parentCursor == 0) {
          // Retags the party rows with page 7, the stats panel.
          this.fillStateList(this.usableItems, 7);
        }

        if (parentPage == 1 && parentCursor == 1) {
          // Equip path: load the chosen member's current equipment for page 5.
          this.fillSlots(this.targetList, (Label)this.screenState.selectedEntry, 0);
        }

        if (parentPage == 3) {
          Item item;
          // Either way one copy is removed from the inventory and the item list is rebuilt with
          // the party as target.
          if ((item = (Item)this.screenState.getItem(1)).useFlags % 2 <= 0) {
            ((Label)this.screenState.selectedEntry).useItem(item);
          } else {
            for(int i = 0; i < super.canvas.world.actors.size(); ++i) {
              ((Label)super.canvas.world.actors.elementAt(i)).useItem(item);
            }
          }

          Assets.addItem(item.id, -1);
          Assets.collectItems(tabOrder, this.itemList, 4);
          this.screenState.pendingSteps = 1;
        }
      }

      if (this.screenState.pageIndex == 5 && input == 2) {
        // Lists the one category for this slot; the cursor must be below 5, the length of
        // actionCodes.
        Assets.collectItems(actionCodes[this.screenState.selected], this.itemList, 0);
        Label member = (Label)this.screenState.getItem(1);

        // keep only items this member may wear and that still have a spare copy
        Item item;
        int i;
        // A restriction of 0 allows any job. Stepping i back after removeElementAt keeps the
        // element that slid into position i from being skipped.
        for(i = 0; i < this.itemList.size(); ++i) {
          short restriction;
          if (((restriction = (item = (Item)this.itemList.elementAt(i)).restrictions[1]) == 0 || restriction == member.job) && item.count != item.equippedCount) {
            continue;
          }

          this.itemList.removeElementAt(i--);
        }

        this.itemList.insertElementAt(this.unequipItem, 0);
      }
    }

  }

  /**
   * The battle scene is drawn first as the backdrop; pages 3 and 5 pass different layout arguments
   * to the navigator than the other pages.
   */
  public final void paint(Graphics graphics) {
    try {
      graphics.setClip(0, 0, 240, 299);
      super.canvas.battleState.paint(graphics);
      if (this.screenState.pageIndex != 3 && this.screenState.pageIndex != 5) {
        this.screenState.paint(this, graphics, 0, 50);
      } else if (this.screenState.pageIndex != 5) {
        this.screenState.paint(this, graphics, 5, 180);
      } else {
        this.screenState.paint(this, graphics, GameUtils.menuRows, 180);
      }

      GameUtils.drawBottomBar(graphics, false);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns true after drawing the sound page or the stats panel in full, and false for every
   * other page.
   */
  public final boolean prepareMenu(Graphics graphics) {
    if (this.screenState.pageIndex == 8) {
      GameUtils.drawSoundMenu(graphics);
      return true;
    } else {
      if (this.screenState.pageIndex == 7) {
        Label member = (Label)this.screenState.getItem(1);
        GameUtils.drawFramedBox(graphics, 32, 45, 176, 208, GameUtils.borderColors);
        // Following coordinates are relative to the panel corner at 32,45; the translate is undone
        // before returning.
        graphics.translate(32, 45);
        // Name box grows 16 px per character, e.g. 6 + 16 * 3 = 54 for a three-character name.
        GameUtils.drawFramedBox(graphics, 0, 0, 6 + 16 * member.name.length(), 25, GameUtils.borderColors);
        graphics.setColor(255, 255, 255);
        GameUtils.drawShadowedString(graphics, member.name, 4, 3);
        Assets.getSprite("system_14").draw(graphics, 56, 18);
        Assets.getSprite("system_15").draw(graphics, 9, 73);
        Sprite jobSprite;
        (jobSprite = Assets.getSprite("system_16")).drawFrame(graphics, member.job - 1, 80 - jobSprite.getFrameHeight(), 20);
        GameUtils.drawNumber(graphics, "system_11", 148, 19, member.getStat(0, 0), false, false);
        GameUtils.drawNumber(graphics, "system_11", 112, 35, member.getStat(3, 0), false, false);
        GameUtils.drawNumber(graphics, "system_11", 150, 35, member.getStat(2, 3), false, false);
        GameUtils.drawNumber(graphics, "system_11", 112, 52, member.getStat(5, 0), false, false);
        GameUtils.drawNumber(graphics, "system_11", 150, 52, member.getStat(4, 3), false, false);
        // These four stats are shown as the sum of their column 0 and column 3 values.
        GameUtils.drawNumber(graphics, "system_11", 61, 72, member.getStat(6, 0) + member.getStat(6, 3), false, false);
        GameUtils.drawNumber(graphics, "system_11", 61, 91, member.getStat(8, 0) + member.getStat(8, 3), false, false);
        GameUtils.drawNumber(graphics, "system_11", 150, 81, member.getStat(7, 0) + member.getStat(7, 3), false, false);
        GameUtils.drawNumber(graphics, "system_11", 150, 100, member.getStat(9, 0) + member.getStat(9, 3), false, false);
        GameUtils.drawNumber(graphics, "system_11", 128, 147, member.getStat(1, 0), false, false);
        GameUtils.drawNumber(graphics, "system_11", 128, 166, super.canvas.world.money, false, false);
        // Portrait id stored by fillStateList at the party position chosen one page back.
        Assets.getSprite("system_17_" + this.itemIconIds[this.screenState.getCursor(1)]).draw(graphics, 20, 40);
        graphics.translate(-32, -45);
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Draws the row itself for pages 5 and 3 and returns true; returns false for other pages.
   */
  public final boolean drawItem(Graphics graphics, int index, Object entry, int x, int y) {
    graphics.setClip(0, 0, 240, 299);
    Item item;
    if (this.screenState.pageIndex == 5) {
      GameUtils.drawShadowedString(graphics, ((Item)entry).name, x, y);
      // The item now in this slot comes from targetList at the same index, centred in a 78 px
      // column that starts 37 px right of x.
      String slotName = ((Item)this.targetList.elementAt(index)).name;
      GameUtils.drawShadowedString(graphics, slotName, x + 32 + 5 + (78 - GameUtils.measureText(slotName)) / 2, y);
      return true;
    } else if (this.screenState.pageIndex == 3) {
      item = (Item)entry;
      // Half of 9, i.e. 4 px, lowers the number against the text.
      int numberOffset = Math.abs(9) / 2;
      int[] labelBounds;
      int labelX = (labelBounds = GameUtils.drawItemLabel(graphics, x, y, item))[0];
      int labelWidth = labelBounds[2];
      int amount;
      // When equipping, only spare copies are counted; the shown amount never drops below 1.
      if ((amount = this.screenState.getPageIndex(1) == 5 ? item.count - item.equippedCount : item.count) <= 0) {
        amount = 1;
      }

      String itemName = item.name;
      // Row 0 while equipping is unequipItem, drawn as a name centred over 170 px with no count.
      if (this.screenState.getPageIndex(1) == 5 && index == 0) {
        if (index == 0) {
          GameUtils.drawShadowedString(graphics, itemName, labelX + (170 - GameUtils.measureText(itemName)) / 2, y);
        } else {
          GameUtils.drawShadowedString(graphics, itemName, labelX + labelWidth + (89 - GameUtils.measureText(itemName)) / 2, y);
          GameUtils.drawNumber(graphics, "system_11", x + 180 - 21 - 10 - 5, y + numberOffset, amount, true, true);
        }
      } else {
        // Name centred in an 89 px column after the label, count drawn at x + 144.
        GameUtils.drawShadowedString(graphics, itemName, labelX + labelWidth + (89 - GameUtils.measureText(itemName)) / 2, y);
        GameUtils.drawNumber(graphics, "system_11", x + 180 - 21 - 10 - 5, y + numberOffset, amount, true, true);
      }

      return true;
    } else {
      return false;
    }
  }

  public final void onPointerPressed(int x, int y) {
    // Touches on the soft key areas act as keys: right gives -7, the sound page's cancel, and left
    // gives -6, its confirm.
    if (GameUtils.isInRightButton(x, y)) {
      KeyInput.setKeyState(true, -7);
      this.onKeyDown(-7);
    } else {
      if (GameUtils.isInLeftButton(x, y)) {
        KeyInput.setKeyState(true, -6);
        this.onKeyDown(-6);
      }

    }
  }

  public final void onPointerReleased(int x, int y) {
    // Any release clears all key state.
    KeyInput.reset();
  }

  public final boolean isOpaque(Graphics graphics) {
    return true;
  }
}
