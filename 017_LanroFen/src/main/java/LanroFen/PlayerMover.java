/*
 * Moves the player one tile per call on the current floor of a grid map held in GameScreen, and
 * resolves whatever is on the target tile. movePlayer reads the facing from cursorKind and the
 * goal from markCol/markRow, computes the neighbouring tile, then branches on its map code: open
 * path, doors that spend a key counter, pickups, monsters, dialog and menu tiles, and stairs.
 * Every effect is written straight into shared GameScreen fields and shown through
 * BaseCanvas.refresh(). The caller is expected to call movePlayer repeatedly: selecting reports
 * whether stepping should go on, and copying the cursor into the mark ends the walk.
 */
package LanroFen;

public class PlayerMover {

    /**
     * Shared game state that every step reads and changes; it is also cast to BaseCanvas for
     * redraws, so the object passed in must be a BaseCanvas too.
     */
    public GameScreen state;
    /**
     * Used for the failure track on floor 19, the hintsEnabled switch and blocking pauses.
     */
    public DemonTower game;
    public int stepSize; // 每格的像素尺寸

    public PlayerMover(DemonTower game, GameScreen state) {
        this.game = game;
        this.state = state;
        // The int is copied once here, so a later change to state.tileSize is not seen by this
        // mover.
        stepSize = state.tileSize;
    }

    // 根据当前朝向移动一格并处理所有碰撞逻辑
    public void movePlayer() {
        // 有其他界面或动画进行时不允许移动
        if (state.showMessage || state.showCursor || state.showShop || state.titleScreen) {
            // Any open overlay freezes movement. The stair branches below set titleScreen
            // themselves, so calls return here for as long as that flag stays true.
            return;
        }
        
        // 尚未选定目标格子时，停止移动
        if (state.markCol == -1 || state.markRow == -1) {
            // A mark of -1 in either coordinate means there is no goal; selecting=false tells the
            // caller to stop stepping.
            state.selecting = false;
            return;
        }
        
        // 已到达目标位置则停止
        if (state.markCol != -1 && state.markRow != -1 && state.cursorCol == state.markCol && state.cursorRow == state.markRow) {
            // Arriving also clears selecting. The stop block at the end of the method relies on
            // this: it copies the cursor into the mark so the next call lands here.
            state.selecting = false;
            return;
        }
        
        // 根据朝向计算尝试移动的目标坐标
        int dstX = state.cursorCol;
        int dstY = state.cursorRow;
        
        // cursorKind 0..3 selects down, right, up and left, with rows growing downward. Each move
        // is bounds-checked so dst stays inside mapCols by mapRows. Example: at row mapRows-1 with
        // facing 0, dstY is not changed. Any other cursorKind leaves dst on the cursor.
        if (state.cursorKind == 0) { // 向下移动
            if (state.cursorRow < GameScreen.mapRows - 1) {
                dstY = state.cursorRow + 1;
            }
        } else if (state.cursorKind == 1) { // 向右移动
            if (state.cursorCol < GameScreen.mapCols - 1) {
                dstX = state.cursorCol + 1;
            }
        } else if (state.cursorKind == 2) { // 向上移动
            if (state.cursorRow > 0) {
                dstY = state.cursorRow - 1;
            }
        } else if (state.cursorKind == 3) { // 向左移动
            if (state.cursorCol > 0) {
                dstX = state.cursorCol - 1;
            }
        }
        
        // 坐标未变化（已在地图边缘）时直接返回
        if (dstX == state.cursorCol && dstY == state.cursorRow) {
            // This return leaves both selecting and the mark unchanged, so a blocked edge step
            // does not end the walk by itself.
            return;
        }
        
        // Set by the branches that refuse the move. Only the stop block at the end reads it.
        boolean isCanceled = false; // 标记移动是否被取消
        
        // 根据目标格子的地图值决定处理逻辑
        int mapCode = state.mapData[state.floor][dstX][dstY];

        // 路径格子（1）
        if (mapCode == 1) {
            // The old cursor tile is reset to 1 and the new one is set to 125. This means mapData
            // also records where the player stands, and every move has to update both tiles.
            state.mapData[state.floor][state.cursorCol][state.cursorRow] = 1;
            state.cursorCol = dstX;
            state.cursorRow = dstY;
            state.mapData[state.floor][state.cursorCol][state.cursorRow] = 125;
            state.cursorMoved = true;
            ((BaseCanvas) state).refresh();
            state.selecting = true;
        }
        
        // 门格子（2-5）：消耗对应的钥匙
        else if (mapCode >= 2 && mapCode <= 5) {
            // Door codes 2..5 map to the counters itemCounts[0..3]; for example, code 4 spends
            // itemCounts[2]. The cursor does not move. Instead an animation starts on the door
            // tile, and because it sets showCursor, movement is blocked until that flag is
            // cleared.
            if (state.itemCounts[mapCode - 2] > 0) {
                state.itemCounts[mapCode - 2]--;
                ((BaseCanvas) state).mode = 1;
                state.effectIndex = mapCode;
                state.spareX = dstX;
                state.spareY = dstY;
                // Pixel origin of the animation. Example: mapLeft 8, stepSize 24 and spareX 3 give
                // effectX 8 + 72 = 80.
                state.effectX = state.mapLeft + state.spareX * stepSize;
                state.effectY = state.mapTop + state.spareY * stepSize;
                state.animStep = 0;
                state.showCursor = true;
                state.selecting = true;
            }
            else {
                // Without a key the step is refused and the stop block ends the walk. The failure
                // track plays only on floor 19.
                isCanceled = true;
                if (state.floor == 19) {
                    game.playTrack("fail.mid");
                }
            }
        }
        
        // 可拾取道具格子
        else if ((mapCode >= 6 && mapCode <= 9) || (mapCode >= 12 && mapCode <= 21 && mapCode != 16) || (mapCode >= 24 && mapCode <= 25) || (mapCode >= 27 && mapCode <= 30)) {
            // The pickup codes are 6–9, 12–15, 17–21, 24–25 and 27–30; 16 is excluded because it
            // has its own branch. The player moves onto the tile before the effect is applied.
            state.mapData[state.floor][state.cursorCol][state.cursorRow] = 1;
            state.cursorCol = dstX;
            state.cursorRow = dstY;
            state.mapData[state.floor][state.cursorCol][state.cursorRow] = 125;

            if (mapCode <= 9) {
                // Codes 6..9 add to the same counters that doors spend. For example, code 6 raises
                // itemCounts[0], which door code 2 consumes.
                state.itemCounts[mapCode - 6]++;
            }
            state.spareIndex = mapCode;
            // The returned text is kept in state.message, and only the message path below displays
            // it.
            state.message = state.itemEffects.applyItemEffect(mapCode);
            state.cursorMoved = true;

            // With hints off, only codes 6–9 and 12–15 take this quiet path, because 17–21 fail
            // the first test and 24 and above fail the ≤23 test. Every other pickup, and any
            // pickup with hints on, opens the message overlay, which blocks moves through
            // showMessage.
            if (!game.hintsEnabled && (mapCode <= 16 || mapCode >= 22) && mapCode <= 23) {
                ((BaseCanvas) state).mode = 1;
                ((BaseCanvas) state).refresh();
                // Blocks the calling thread for 50 ms after the redraw.
                game.sleepMillis(50);
                state.selecting = true;
            }
            else {
                state.animStep = 0;
                state.showMessage = true;
                ((BaseCanvas) state).refresh();
                state.selecting = true;
            }
        }
        
        // 怪物格子（50-99）
        else if (mapCode >= 50 && mapCode < 100) {
            // Two shared codes are remapped by floor before any table lookup: 80 on floor 17
            // becomes 82, and 81 on floor 19 becomes 83. Every ItemTable read, and pendingEvent,
            // uses the remapped value as index mapCode-50.
            if (mapCode == 80) {
                if (state.floor == 17) {
                    mapCode += 2;
                }
            }
            else if (mapCode == 81 && state.floor == 19) {
                mapCode += 2;
            }

            int price = ItemTable.goldPrice[mapCode - 50];
            int atkReq = ItemTable.attackRequirement[mapCode - 50];
            // Acts as a 0/1 flag that decides whether the fight goes ahead.
            int canUse = 0;

            // The fight is considered only when attack strictly exceeds the requirement, which
            // keeps the divisor below positive. If defense is at least attackValue, no loss is
            // possible and the fight is allowed at once.
            if (GameScreen.attack > ItemTable.attackRequirement[mapCode - 50]) {
                if (GameScreen.defense >= ItemTable.attackValue[mapCode - 50]) {
                    canUse = 1;
                }
                else {
                    // Loss estimate: turns = price / (attack - atkReq), truncated, then loss =
                    // turns × (attackValue - defense), and gold must exceed that loss. Example:
                    // price 50, attack 20, atkReq 10, attackValue 15 and defense 10 give turns 5
                    // and loss 25, so gold of 26 or more passes.
                    int turns = price / (GameScreen.attack - atkReq);
                    int hp = turns * (ItemTable.attackValue[mapCode - 50] - GameScreen.defense);
                    if (GameScreen.gold > hp) {
                        canUse = 1;
                    }
                }

                if (canUse == 0) {
                    isCanceled = true;
                    if (state.floor == 19) {
                        game.playTrack("fail.mid");
                    }
                }

                else {
                    // The first floor-17 contact with code 81 only plays a dialog and sets
                    // spareFlag2, so this happens once. The monster tile is left in place, and a
                    // later step onto it fights.
                    if (mapCode == 81 && state.floor == 17 && !state.spareFlag2) { // 17 层初次遭遇时的对话
                        state.spareFlag2 = true;
                        String[][] temp = new String[3][2];
                        temp[0][0] = "大魔头，你的死期就";
                        temp[0][1] = "要到了！";
                        temp[1][0] = "哈哈哈，小子，你想打";
                        temp[1][1] = "败我还早着呢。";
                        temp[2][0] = "废话少说，去死吧！";
                        temp[2][1] = null;
                        // Holds one kind per dialog row. Every dialog built in this method keeps
                        // its text and kind arrays the same length.
                        int[] temp2 = {1, 2, 1};
                        state.dialogText = temp;
                        state.dialogKinds = temp2;
                        state.dialogIndex = 0;
                        state.dialogTarget = 81;
                        // Setting the mark to the cursor makes the next call stop at the arrival
                        // check.
                        state.markCol = state.cursorCol;
                        state.markRow = state.cursorRow;
                        state.showDialog = true;
                        ((BaseCanvas) state).refresh();
                    }
                    else {
                        // pendingEvent and the tile saved in spareB/spareC record the fight
                        // target. messageCount starts at the goldPrice entry and is worn down
                        // afterwards.
                        state.pendingEvent = mapCode;
                        state.messageCount = ItemTable.goldPrice[state.pendingEvent - 50];
                        state.spareB = dstX;
                        state.spareC = dstY;

                        if (!game.hintsEnabled) { // 自动战斗
                            // Each round removes attack - atkReq from messageCount. While the
                            // count is still positive, gold loses attackValue - defense whenever
                            // that is positive. With the numbers above, the count goes 50, 40, 30,
                            // 20, 10, 0, so gold is charged on four rounds, 20 in total. The loop
                            // always ends because attack > atkReq was checked.
                            while (state.messageCount > 0) { // 持续攻击直到怪物血量耗尽
                                state.messageCount -= GameScreen.attack - ItemTable.attackRequirement[mapCode - 50];
                                if (state.messageCount <= 0) {
                                    state.messageCount = 0;
                                }
                                else {
                                    if (ItemTable.attackValue[mapCode - 50] > GameScreen.defense) { // 有伤害
                                        GameScreen.gold -= (ItemTable.attackValue[mapCode - 50] - GameScreen.defense);
                                    }
                                }
                            }
                            // Rewards are added and the monster tile is cleared after the loop.
                            // The player stays on the old tile.
                            state.hp += ItemTable.levelRequirement[mapCode - 50];
                            state.exp += ItemTable.sellPrice[mapCode - 50];
                            state.mapData[state.floor][state.spareB][state.spareC] = 1;

                            // 部分怪物按比例额外削减
                            if (mapCode == 76) {
                                // Extra proportional cut for four codes. Multiplying before
                                // dividing means integer division truncates only once. With gold
                                // 300, code 76 leaves 150, 67 leaves 200, 68 leaves 225 and 64
                                // leaves 240.
                                GameScreen.gold = GameScreen.gold * 1 / 2;
                            }
                            else if (mapCode == 67) {
                                GameScreen.gold = GameScreen.gold * 2 / 3;
                            }
                            else if (mapCode == 68) {
                                GameScreen.gold = GameScreen.gold * 3 / 4;
                            }
                            else if (mapCode == 64) {
                                GameScreen.gold = GameScreen.gold * 4 / 5;
                            }

                            ((BaseCanvas) state).mode = 1;
                            ((BaseCanvas) state).refresh();
                            // pendingEvent holds the remapped code, so the floor-17 check matches
                            // 81 and the floor-19 check matches 83.
                            if (state.floor == 17 && state.pendingEvent == 81) { // 17 层战斗胜利后的对话
                                String[][] temp = new String[2][2];
                                temp[0][0] = "看不出来你还真有两下";
                                temp[0][1] = "子，有本领的话就来20";
                                temp[1][0] = "楼，在那里，你就可以";
                                temp[1][1] = "见识我真正的实力！";
                                // Blocks for 500 ms after the victory redraw, before the dialog is
                                // set up.
                                game.sleepMillis(500);
                                int[] temp2 = {2, 2};
                                state.dialogText = temp;
                                state.dialogKinds = temp2;
                                state.dialogIndex = 0;
                                state.dialogTarget = 81;
                                state.markCol = state.cursorCol;
                                state.markRow = state.cursorRow;
                                state.showDialog = true;
                                ((BaseCanvas) state).refresh();
                            }
                            else if (state.floor == 19 && state.pendingEvent == 83) { // 19 层战斗胜利后的对话
                                String[][] temp = new String[2][2];
                                temp[0][0] = "啊...，怎么可能呢？";
                                temp[0][1] = "我怎么可能会被你打";
                                temp[1][0] = "败呢？不要这样...";
                                temp[1][1] = null;
                                int[] temp2 = {2, 2};
                                state.dialogText = temp;
                                state.dialogKinds = temp2;
                                state.dialogIndex = 0;
                                state.dialogTarget = 83;
                                state.markCol = state.cursorCol;
                                state.markRow = state.cursorRow;
                                state.showDialog = true;
                                ((BaseCanvas) state).refresh();
                            }
                        }

                        else {
                            // With hints on, the fight is not resolved here. showShop is raised
                            // with winShown reset, and pendingEvent, messageCount, spareB and
                            // spareC stay in state as set above.
                            state.animStep = 0;
                            state.winShown = false;
                            state.showShop = true;
                            ((BaseCanvas) state).refresh();
                        }

                        // selecting stays true after either fight path, so the walk continues
                        // unless a dialog copied the cursor into the mark.
                        state.selecting = true;
                    }
                }
            }
            else {
                // Attack not above atkReq: the move is refused outright.
                isCanceled = true;
                if (state.floor == 19) {
                    game.playTrack("fail.mid");
                }
            }
        }

        // ==== 宝物解释 ==== //
        else if (mapCode == 16) {
            // The explanation text is built on first use and reused afterwards. The tile is
            // cleared to 1 without moving the player, and showLeftButton is raised together with
            // the dialog.
            if (state.labelSetA == null) {
                state.labelSetA = new String[2][2];
                state.labelSetA[0][0] = "本宝物可助您查看怪";
                state.labelSetA[0][1] = "物的基本情况。";
                state.labelSetA[1][0] = "使用时请按菜单栏中";
                state.labelSetA[1][1] = "的本宝物图标。";

                int[] temp = {2, 2};
                state.labelSetAIds = temp;
            }
            state.dialogText = state.labelSetA;
            state.dialogKinds = state.labelSetAIds;
            state.dialogIndex = 0;
            state.dialogTarget = 16;
            state.showLeftButton = true;
            state.markCol = state.cursorCol;
            state.markRow = state.cursorRow;
            state.showDialog = true;
            state.mapData[state.floor][dstX][dstY] = 1;
            ((BaseCanvas) state).refresh();
        }
        else if (mapCode == 26) {
            // Same pattern as code 16, using labelSetB, target 26 and showRightButton.
            if (state.labelSetB == null) {
                state.labelSetB = new String[2][2];
                state.labelSetB[0][0] = "本宝物可助您在到过";
                state.labelSetB[0][1] = "的楼层间跳跃。";
                state.labelSetB[1][0] = "使用时请按菜单栏中";
                state.labelSetB[1][1] = "的本宝物图标。";

                int[] temp = {2, 2};
                state.labelSetBIds = temp;
            }
            state.dialogText = state.labelSetB;
            state.dialogKinds = state.labelSetBIds;
            state.dialogIndex = 0;
            state.dialogTarget = 26;
            state.showRightButton = true;
            state.markCol = state.cursorCol;
            state.markRow = state.cursorRow;
            state.showDialog = true;
            state.mapData[state.floor][dstX][dstY] = 1;
            ((BaseCanvas) state).refresh();
        }


        // ==== NPC 对话 ==== //
        else if (mapCode == 101 && state.floor == 1) {
            // Code 101 acts differently per floor: floors 1 and 14 open dialogs here, and floors 4
            // and 12 open menus further down. None of these branches moves the player or clears
            // the tile, and because the stop block lists 101, the walk ends.
            if (state.labelSetC == null) {
                state.labelSetC = new String[5][2];
                state.labelSetC[0][0] = "您已经得救了。";
                state.labelSetC[0][1] = null;
                state.labelSetC[1][0] = "孩子，太感谢你了！";
                state.labelSetC[1][1] = "这个地方太糟糕了！";
                state.labelSetC[2][0] = "快走吧，我还要去救";
                state.labelSetC[2][1] = "公主呢！";
                state.labelSetC[3][0] = "哦？你是来救公主的？";
                state.labelSetC[3][1] = "为了表示对你的感谢";
                state.labelSetC[4][0] = "，这个东西就送给你";
                state.labelSetC[4][1] = "吧。";

                int[] temp = {1, 2, 1, 2, 2};
                state.labelSetCIds = temp;
            }
            state.dialogText = state.labelSetC;
            state.dialogKinds = state.labelSetCIds;
            state.dialogIndex = 0;
            state.dialogTarget = 101;
            state.markCol = state.cursorCol;
            state.markRow = state.cursorRow;
            state.showDialog = true;
            ((BaseCanvas) state).refresh();
        }
        else if (mapCode == 101 && state.floor == 14) {
            String[][] temp = new String[6][2];
            temp[0][0] = "你好，孩子，你终于来";
            temp[0][1] = "到这里了！";
            temp[1][0] = "我将给你一个非常好";
            temp[1][1] = "的宝物，它可以使你";
            temp[2][0] = "的攻击力提升110。";
            temp[2][1] = "但你必须用500点经";
            temp[3][0] = "验来交换。";
            temp[3][1] = null;
            // Only the last two rows depend on exp being at least 500. Building the dialog changes
            // no stats here.
            if (state.exp >= 500) {
                temp[4][0] = "...，我有！";
                temp[4][1] = null;
                temp[5][0] = "好吧，这把剑现在就";
                temp[5][1] = "归你了。";
            }
            else {
                temp[4][0] = "我没有那么多。";
                temp[4][1] = null;
                temp[5][0] = "等你经验够了的时候";
                temp[5][1] = "再来吧。";
            }
            int[] temp2 = {2, 2, 2, 2, 1, 2};
            state.dialogText = temp;
            state.dialogKinds = temp2;
            state.dialogIndex = 0;
            state.dialogTarget = 101;
            state.markCol = state.cursorCol;
            state.markRow = state.cursorRow;
            state.showDialog = true;
            ((BaseCanvas) state).refresh();
        }


        // ==== 商人 ==== //
        else if (mapCode == 102 && state.floor == 1) {
            if (state.labelSetD == null) {
                state.labelSetD = new String[4][2];
                state.labelSetD[0][0] = "我是个商人，不知为";
                state.labelSetD[0][1] = "何被抓到这里来了。";
                state.labelSetD[1][0] = "快走吧，你现在已经";
                state.labelSetD[1][1] = "自由了。";
                state.labelSetD[2][0] = "对，我现在自由了。";
                state.labelSetD[2][1] = "送你一样东西，作为";
                state.labelSetD[3][0] = "对你的报答。";
                state.labelSetD[3][1] = null;

                int[] temp = {2, 1, 2, 2};
                state.labelSetDIds = temp;
            }
            state.dialogText = state.labelSetD;
            state.dialogKinds = state.labelSetDIds;
            state.dialogIndex = 0;
            state.dialogTarget = 102;
            state.markCol = state.cursorCol;
            state.markRow = state.cursorRow;
            state.showDialog = true;
            ((BaseCanvas) state).refresh();
        }
        else if (mapCode == 102 && state.floor == 14) {
            String[][] temp = new String[9][2];
            temp[0][0] = "啊哈，欢迎你的到来！";
            temp[0][1] = "我这里有一件对你来";
            temp[1][0] = "说非常好的宝物，只";
            temp[1][1] = "要你出得起钱，我就";
            temp[2][0] = "卖给你啦。";
            temp[2][1] = null;
            temp[3][0] = "什么宝物？要多少钱？";
            temp[3][1] = null;
            temp[4][0] = "它是这个游戏里最好";
            temp[4][1] = "的盾牌，防御力可以";
            temp[5][0] = "增加120。而你只要出";
            temp[5][1] = "800个金币就可以买";
            temp[6][0] = "去。怎么样，你有800";
            temp[6][1] = "个金币？";
            // The answer rows are chosen by whether state.hp is at least 800.
            if (state.hp >= 800) {
                temp[7][0] = "我有800个金币！";
                temp[7][1] = null;
                temp[8][0] = "好，成交！";
                temp[8][1] = null;
            }
            else {
                temp[7][0] = "现在还没有...";
                temp[7][1] = null;
                temp[8][0] = "下次有钱再来。";
                temp[8][1] = null;
            }
            int[] temp2 = {2, 2, 2, 1, 2, 2, 2, 1, 2};
            state.dialogText = temp;
            state.dialogKinds = temp2;
            state.dialogIndex = 0;
            state.dialogTarget = 102;
            state.markCol = state.cursorCol;
            state.markRow = state.cursorRow;
            state.showDialog = true;
            ((BaseCanvas) state).refresh();
        }


        // ==== 公主 ==== //
        else if (mapCode == 103 && !state.spareFlag) {
            // spareFlag lets this dialog start only once. Afterwards code 103 matches no branch
            // and is not in the stop list, so a step onto it does nothing.
            state.spareFlag = true;
            String[][] temp = new String[5][2];
            temp[0][0] = "高贵的公主殿下，我";
            temp[0][1] = "是来救你的。";
            temp[1][0] = "大魔头已经被我杀死";
            temp[1][1] = "，现在您已经获救了。";
            temp[2][0] = "多谢勇士！真象做了";
            temp[2][1] = "一场恶梦。";
            temp[3][0] = "现在我们可以离开这";
            temp[3][1] = "个鬼地方了。";
            temp[4][0] = "是的。我带你去见我";
            temp[4][1] = "父皇...";
            int[] temp2 = {1, 1, 2, 1, 2};
            state.dialogText = temp;
            state.dialogKinds = temp2;
            state.dialogIndex = 0;
            state.dialogTarget = 103;
            state.markCol = state.cursorCol;
            state.markRow = state.cursorRow;
            state.showDialog = true;
            ((BaseCanvas) state).refresh();
        }


        // ==== 仙子 ==== //
        else if (mapCode == 100) {
            // The 11-row dialog is built on first contact and reused on every later visit.
            if (state.labelSetE == null) {
                state.labelSetE = new String[11][2];
                state.labelSetE[0][0] = "勇士...";
                state.labelSetE[0][1] = null;
                state.labelSetE[1][0] = "我来找公主，请仙子";
                state.labelSetE[1][1] = "指点。";
                state.labelSetE[2][0] = "公主被恶魔囚禁在这";
                state.labelSetE[2][1] = "座魔塔里。";
                state.labelSetE[3][0] = "你只有消灭第20层的";
                state.labelSetE[3][1] = "大魔头，你才能够救";
                state.labelSetE[4][0] = "出公主。以前有很多";
                state.labelSetE[4][1] = "勇士进去后再也没有";
                state.labelSetE[5][0] = "看到出来过。";
                state.labelSetE[5][1] = null;
                state.labelSetE[6][0] = "我要进去试试。";
                state.labelSetE[6][1] = null;
                state.labelSetE[7][0] = "勇敢的人，你还必须";
                state.labelSetE[7][1] = "得运用足够的策略，";
                state.labelSetE[8][0] = "才能打败那些恶魔。";
                state.labelSetE[8][1] = "另外，魔塔里有很多";
                state.labelSetE[9][0] = "宝物，它们能帮助你";
                state.labelSetE[9][1] = "增长功力。";
                state.labelSetE[10][0] = "非常感谢！";
                state.labelSetE[10][1] = null;

                int[] temp = {2, 1, 2, 2, 2, 2, 1, 2, 2, 2, 1};
                state.labelSetEIds = temp;
            }
            state.dialogText = state.labelSetE;
            state.dialogKinds = state.labelSetEIds;
            state.dialogIndex = 0;
            state.dialogTarget = 100;
            state.markCol = state.cursorCol;
            state.markRow = state.cursorRow;
            state.showDialog = true;
            ((BaseCanvas) state).refresh();
        }


        // ==== 商店 ==== //
        else if (mapCode == 104) {
            // A shop counts only as the middle of three 104 tiles in a row. The edge test runs
            // first so that dstX-1 and dstX+1 stay in bounds. Touching a side tile refuses the
            // move.
            if (dstX <= 0 || dstX >= GameScreen.mapCols - 1) {
                isCanceled = true;
            }
            else if (state.mapData[state.floor][dstX - 1][dstY] != 104 || state.mapData[state.floor][dstX + 1][dstY] != 104) {
                isCanceled = true;
            }

            else {
                // Only floors 2 and 10 open a menu. On other floors the centre tile does nothing,
                // but the stop block still ends the walk.
                if (state.floor == 2) {
                    state.boxItem = 104;

                    state.boxTitles[0] = "如果您有25点金币，";
                    state.boxTitles[1] = "可购买下列之一：";
                    state.choiceLabels[0] = "购买800点生命";
                    state.choiceLabels[1] = "购买4点攻击力";
                    state.choiceLabels[2] = "购买4点防御力";
                    state.choiceLabels[3] = "离开商店";
                    state.choiceCount = 3;
                    state.clearInput();
                    state.showMenuBox = true;
                    ((BaseCanvas) state).refresh();
                }

                else if (state.floor == 10) {
                    state.boxItem = 104;

                    state.boxTitles[0] = "如果您有100点金币";
                    state.boxTitles[1] = "，可购买下列之一：";
                    state.choiceLabels[0] = "购买4000点生命";
                    state.choiceLabels[1] = "购买20点攻击力";
                    state.choiceLabels[2] = "购买20点防御力";
                    state.choiceLabels[3] = "离开商店";
                    state.choiceCount = 3;
                    state.clearInput();
                    state.showMenuBox = true;
                    ((BaseCanvas) state).refresh();
                }

            }
        }

        else if (mapCode == 101 && state.floor == 4) {
            // boxItem takes the tile code, 101 here and 102 for the key menus below, while the
            // shared title and label arrays are overwritten in place.
            state.boxItem = 101;

            state.boxTitles[0] = "孩子，只要你有足够";
            state.boxTitles[1] = "的经验，你可以: ";
            state.choiceLabels[0] = "提升1级（需100点）";
            state.choiceLabels[1] = "增加攻击5（需30点）";
            state.choiceLabels[2] = "增加防御5（需30点）";
            state.choiceLabels[3] = "离去";
            state.choiceCount = 3;
            state.clearInput();
            state.showMenuBox = true;
            ((BaseCanvas) state).refresh();
        }
        else if (mapCode == 101 && state.floor == 12) {
            state.boxItem = 101;

            state.boxTitles[0] = "孩子，只要你有足够";
            state.boxTitles[1] = "的经验，你可以: ";
            state.choiceLabels[0] = "提升3级（需270点）";
            state.choiceLabels[1] = "增加攻击17（需95点）";
            state.choiceLabels[2] = "增加防御17（需95点）";
            state.choiceLabels[3] = "离去";
            state.choiceCount = 3;
            state.clearInput();
            state.showMenuBox = true;
            ((BaseCanvas) state).refresh();
        }
        else if (mapCode == 102 && state.floor == 4) {
            state.boxItem = 102;

            state.boxTitles[0] = "钱是万能的好东西，";
            state.boxTitles[1] = "您若有金币，您可: ";
            state.choiceLabels[0] = "买1黄钥匙（10点）";
            state.choiceLabels[1] = "买1蓝钥匙（50点）";
            state.choiceLabels[2] = "买1红钥匙（100点）";
            state.choiceLabels[3] = "离去";
            state.choiceCount = 3;
            state.clearInput();
            state.showMenuBox = true;
            ((BaseCanvas) state).refresh();
        }
        else if (mapCode == 102 && state.floor == 11) {
            state.boxItem = 102;

            state.boxTitles[0] = "如果您缺钱花，您可";
            state.boxTitles[1] = "把钥匙卖给我: ";
            state.choiceLabels[0] = "卖1黄钥匙（7点）";
            state.choiceLabels[1] = "卖1蓝钥匙（35点）";
            state.choiceLabels[2] = "卖1红钥匙（70点）";
            state.choiceLabels[3] = "离去";
            state.choiceCount = 3;
            state.clearInput();
            state.showMenuBox = true;
            ((BaseCanvas) state).refresh();
        }


        // ==== 楼梯 ==== //
        else if (mapCode == 10) {
            // Code 10 is cleared in place on contact. The player does not move, but selecting
            // stays true, so the next call can step onto the now open tile.
            state.mapData[state.floor][dstX][dstY] = 1;
            ((BaseCanvas) state).refresh();
            state.selecting = true;
        }
        else if (mapCode == 22) { // 升楼
            // The player's tile is reset before unloading, and floor is incremented before
            // loadFloor(true) and drawFloor, so the loader sees the new floor number. titleScreen
            // then blocks further moves.
            state.mapData[state.floor][state.cursorCol][state.cursorRow] = 1;
            state.levelLoader.unloadFloor();
            state.floor++;
            state.levelLoader.loadFloor(true);
            state.levelLoader.drawFloor();
            state.titleScreen = true;
            state.startTime = System.currentTimeMillis();
            ((BaseCanvas) state).refresh();
        }
        else if (mapCode == 23) { // 降楼
            // Going down is allowed only from floors 1 to 18; elsewhere the tile is inert.
            // enterPreviousFloor takes the place of the load and draw pair used when climbing.
            if (state.floor > 0 && state.floor < 19) {
                state.mapData[state.floor][state.cursorCol][state.cursorRow] = 1;
                state.levelLoader.unloadFloor();
                state.floor--;
                state.levelLoader.enterPreviousFloor();
                state.titleScreen = true;
                state.startTime = System.currentTimeMillis();
                ((BaseCanvas) state).refresh();
            }
        }

        // Stop block: runs when the move was refused, or the tile was 0, 105, 101, 102 or 104,
        // while a goal is still pending away from the cursor. Copying the cursor into the mark
        // makes the next call reach the arrival check and clear selecting.
        if ((isCanceled || mapCode == 0 || mapCode == 105 || mapCode == 101 || mapCode == 102 || mapCode == 104) && 
            state.markCol != -1 && (state.markCol != state.cursorCol || state.markRow != state.cursorRow)) {
            
            state.markCol = state.cursorCol;
            state.markRow = state.cursorRow;
            try {
                // Pauses for 10 ms; any exception, including an interruption, is ignored before
                // mode 2 is set and the screen is redrawn.
                Thread.sleep(10);
            }
            catch (Exception e) {}
            ((BaseCanvas) state).mode = 2;
            ((BaseCanvas) state).refresh();
        }
    }
}
