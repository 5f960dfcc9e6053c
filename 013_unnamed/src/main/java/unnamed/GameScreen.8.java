package unnamed;

import code.GameProc;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/** 游戏主界面场景 */
public final class GameScreen extends BaseCanvas implements Runnable {

    public static boolean active;

    // —— 图像资源 ——
    public static Image frameImage;
    public static Image critIcon;
    public static Image bgImage;
    public static Image itemImage;
    public static Image dealOkImage;
    public static Image buttonImage;
    public static Image arrowImage;

    // —— 游戏状态 ——
    public static short gameState;       // 主状态（10:游戏中）
    public static short subState;        // 子状态

    // —— 角色与控制 ——
    public static Avatar player = null;  // 主角
    public static byte animFrame;        // 动画帧计数
    public static byte animCycle;        // 动画周期

    // —— 角色管理 ——
    public static Hashtable actors = new Hashtable(3);  // 角色表
    public static Vector bubbleList = new Vector(8, 2); // 移动队列
    public static Buddy leftFrame;       // 选中角色
    public static Buddy centerPanel;
    public static boolean actionBusy;
    public static boolean confirmRequired;
    public static byte pageState;

    public static byte[][] tileData;
    public static String[][] labelRows;
    public static byte actionType;
    public static byte actionIndex;

    public static boolean[][] blockedCells;
    public static String lastOverlay1;
    public static String lastEvent = "";  // 最近的生命周期事件

    /** 按方向键为主角加入移动动作 */
    private static void sendSoftKey(int type) {
        if (gameState == 10 && player.isActive && MenuState.mode != 32) {
            if (type == 1) {
                player.queueAction((byte)11);
            } else if (type == 6) {
                player.queueAction((byte)12);
            } else if (type == 2) {
                player.queueAction((byte)13);
            } else if (type == 5) {
                player.queueAction((byte)14);
            }
        }
    }

    // —— A* 寻路 ——
    private static void computeRoute(Buddy actor, short startX, short startY, short endX, short endY) {
        // Returns without queuing anything when the target cell is blocked (value 1); cells is
        // indexed [row][column], so y comes first here and in every lookup below.
        if (MapBounds.cells[endY][endX] == 1) return;

        Vector openList = new Vector();
        Vector closeList = new Vector();
        PathNode start = new PathNode(startX, startY, startX, startY, endX,  endY);
        PathNode end   = new PathNode(endX,   endY, startX, startY, endX,  endY);
        openList.addElement(start);
        int pathLen = 0;
        // Holds at most 50 cells including both ends; a longer route overruns the array with an
        // ArrayIndexOutOfBoundsException while the path is rebuilt.
        int[][] path = new int[50][2];
        // Open list is kept sorted by ascending F, so the first element is always the cheapest
        // node; an empty open list means no route, and nothing is queued.
        while (openList.size() != 0) {
            PathNode current = (PathNode) openList.firstElement();
            openList.removeElementAt(0);
            if (PathNode.getPosX(current) == PathNode.getPosX(end) && PathNode.getPosY(current) == PathNode.getPosY(end)) {
                // 到达终点，反向构建路径
                Vector nodes = new Vector();
                path[0][0] = PathNode.getPosX(current); path[0][1] = PathNode.getPosY(current);
                ++pathLen;
                PathNode back = PathNode.getParent(current);
                nodes.addElement(current);
                // Walks parent links back to the start node, writing the target at path[0] and the
                // start last, so the array is in reverse walking order.
                while (!back.equals(start)) {
                    nodes.addElement(back);
                    path[pathLen][0] = PathNode.getPosX(back);
                    path[pathLen][1] = PathNode.getPosY(back);
                    ++pathLen;
                    back = PathNode.getParent(back);
                }
                path[pathLen][0] = PathNode.getPosX(back);
                path[pathLen][1] = PathNode.getPosY(back);
                // lastX/lastY begin at the start cell; the loop below replays the path from the
                // start toward the target by counting pathLen down.
                int lastX = path[pathLen][0];
                int lastY = path[pathLen][1];

                // 首次转向
                int turnFlag = 1;
                byte prevDir = actor.animTimer;
                byte facing = actor.moveDir;
                byte lastDir = actor.frame;
                // Each pass compares the previous cell with the next one and queues one
                // turn-plus-four-step move; directions are 0 up, 1 down, 2 left, 3 right.
                while (pathLen > 0) {
                    pathLen--;
                    if (lastX < path[pathLen][0]) { // 向右
                        if (turnFlag == 1) { turnFlag = 0; lastDir = emitTurns(actor, prevDir, facing, lastDir); }
                        emitMoves(actor, lastDir, (byte)3);
                        lastDir = 3;
                    } else if (lastX > path[pathLen][0]) { // 向左
                        if (turnFlag == 1) { turnFlag = 0; lastDir = emitTurns(actor, prevDir, facing, lastDir); }
                        emitMoves(actor, lastDir, (byte)2);
                        lastDir = 2;
                    } else if (lastY < path[pathLen][1]) { // 向下
                        if (turnFlag == 1) { turnFlag = 0; lastDir = emitTurns(actor, prevDir, facing, lastDir); }
                        emitMoves(actor, lastDir, (byte)1);
                        lastDir = 1;
                    } else if (lastY > path[pathLen][1]) { // 向上
                        if (turnFlag == 1) { turnFlag = 0; lastDir = emitTurns(actor, prevDir, facing, lastDir); }
                        emitMoves(actor, lastDir, (byte)0);
                        lastDir = 0;
                    }
                    lastX = path[pathLen][0];
                    lastY = path[pathLen][1];
                }
                return;
            }

            // 邻居评估
            short nbrX = 0, nbrY = 0;
            boolean inBounds = false;
            boolean bounded = false;
            boolean inOpen = false;
            boolean inClose = false;
            for (int dir = 0; dir < 4; dir++) {
                if (dir == 0) {
                    nbrX = PathNode.getPosX(current);
                    nbrY = (short)(PathNode.getPosY(current) - 1);
                } else if (dir == 1) {
                    nbrX = (short)(PathNode.getPosX(current) + 1);
                    nbrY = PathNode.getPosY(current);
                } else if (dir == 2) {
                    nbrX = PathNode.getPosX(current);
                    nbrY = (short)(PathNode.getPosY(current) + 1);
                } else if (dir == 3) {
                    nbrX = (short)(PathNode.getPosX(current) - 1);
                    nbrY = PathNode.getPosY(current);
                }
                inBounds = (nbrX >= 0 && nbrX < MapBounds.cols && nbrY >= 0 && nbrY < MapBounds.rows);
                // A neighbour is usable only inside the map and not marked 1; the bounds check
                // must run first so cells is never indexed out of range.
                bounded = ((inBounds && MapBounds.cells[nbrY][nbrX] != 1) ? true:false);
                if (!bounded) { continue; }

                PathNode otherNode = null;
                inOpen = false;
                for (Enumeration e1 = openList.elements(); e1.hasMoreElements();) {
                    PathNode tmp;
                    if (PathNode.getPosX(tmp = (PathNode)e1.nextElement()) == nbrX
                            && PathNode.getPosY(tmp) == nbrY) {
                        otherNode = tmp;
                        inOpen = true;
                        break;
                    }
                }
                inClose = false;
                if (!inOpen) {
                    for (Enumeration e2 = closeList.elements(); e2.hasMoreElements();) {
                        PathNode tmp2;
                        if (PathNode.getPosX(tmp2 = (PathNode)e2.nextElement()) == nbrX
                                && PathNode.getPosY(tmp2) == nbrY) {
                            otherNode = tmp2;
                            inClose = true;
                            break;
                        }
                    }
                }
                PathNode neighbour = new PathNode(nbrX, nbrY, startX, startY, endX, endY);
                neighbour.parent = current;
                if (inOpen || inClose) {
                    // A cheaper way to a node already open only re-links its parent; its list
                    // position is not changed, so the open list can drift out of F order.
                    if (inOpen && otherNode.computeG() > neighbour.computeG()) {
                        otherNode.parent = PathNode.getParent(neighbour);
                    }
                } else {
                    boolean inserted = false;
                    short idx = 0;
                    for (Enumeration e3 = openList.elements(); e3.hasMoreElements();) {
                        PathNode node = (PathNode) e3.nextElement();
                        if (neighbour.computeF() <= PathNode.getF(node)) {
                            openList.insertElementAt(neighbour, idx);
                            inserted = true;
                            break;
                        }
                        ++idx;
                    }
                    if (!inserted) {
                        openList.addElement(neighbour);
                    }
                }
            }
            // The current node is closed after all four neighbours are handled, so it is skipped
            // when it turns up again as someone's neighbour.
            closeList.addElement(current);
        }
    }

    /** 先按格内偏移补齐移动，返回最后的朝向 */
    private static byte emitTurns(Buddy actor, byte prev1, byte prev2, byte targetDir) {
        byte nextDir = -1;
        // Both offsets can apply, so up to three steps may be queued here before the path moves
        // start; the horizontal correction always comes second.
        if (prev2 == -8) {
            nextDir = emitTurnTo(actor, targetDir, (byte)1);
            actor.queueAction((byte)12);
            actor.queueAction((byte)12);
        } else if (prev2 == -4) {
            nextDir = emitTurnTo(actor, targetDir, (byte)1);
            actor.queueAction((byte)12);
        } else if (prev2 == 4) {
            nextDir = emitTurnTo(actor, targetDir, (byte)0);
            actor.queueAction((byte)11);
        }

        if (prev1 == -8) {
            nextDir = emitTurnTo(actor, targetDir, (byte)3);
            actor.queueAction((byte)14);
            actor.queueAction((byte)14);
        } else if (prev1 == -4) {
            nextDir = emitTurnTo(actor, targetDir, (byte)3);
            actor.queueAction((byte)14);
        } else if (prev1 == 4) {
            nextDir = emitTurnTo(actor, targetDir, (byte)2);
            actor.queueAction((byte)13);
        }
        return nextDir;
    }

    /** 朝向不同时加入转向动作 */
    private static byte emitTurnTo(Buddy actor, byte fromDir, byte toDir) {
        // A turn is queued only when the facing changes; either way toDir is returned as the new
        // facing.
        if (fromDir != toDir) {
            int code = 0;
            switch (toDir) {
                case 0: code = 11; break;
                case 1: code = 12; break;
                case 2: code = 13; break;
                case 3: code = 14; break;
            }
            actor.queueAction((byte)code);
        }
        return toDir;
    }

    /** 转向后加入四步移动 */
    private static void emitMoves(Buddy actor, byte fromDir, byte targetDir) {
        // One cell on the path is four move actions; for example three cells to the right queue
        // one turn (if needed) and then twelve action-14 steps.
        emitTurnTo(actor, fromDir, targetDir);
        int code = -1;
        switch (targetDir) {
            case 0: code = 11; break;
            case 1: code = 12; break;
            case 2: code = 13; break;
            case 3: code = 14; break;
        }
        // An unknown direction leaves code at -1, and that value is still queued four times.
        actor.queueAction((byte)code);
        actor.queueAction((byte)code);
        actor.queueAction((byte)code);
        actor.queueAction((byte)code);
    }


    // —— 关闭选中 ——
    public static void releaseSelection() {
        if (leftFrame != null) { leftFrame.selected = false; leftFrame = null; }
        if (centerPanel != null) centerPanel = null;
    }

    /** 重置状态 */
    private static void resetState() {
        actionBusy = false; confirmRequired = false;
        bgImage = null; itemImage = null; dealOkImage = null;
        buttonImage = null; tileData = (byte[][])null;
        labelRows = (String[][])null; lastOverlay1 = null;
        blockedCells = (boolean[][])null; actionType = 0;
        actionIndex = 0; pageState = 0;

        player.reset();
        player.state = 110;
        player.isActive = true;
        player.acting = false;
        bubbleList.removeAllElements();
        NetworkClient.reset();
        player.placeAt(GameFlags.homeX, GameFlags.homeY, (byte)1);
        MenuState.setMode((short)100);
    }

    /** 更新所有角色的动作和动画 */
    private static void updateActors() {
        Buddy buddy;
        for (Enumeration en = actors.elements(); en.hasMoreElements();) {

            if ((buddy = (Buddy) en.nextElement()).isActive) {
                if (buddy.hasAction()) {
                    // 取出下一个动作并执行
                    buddy.currentAction = buddy.nextAction();
                    // Action 5 toggles between the max* and min* positions and field sets, using
                    // paused to pick which set is loaded; it also clears acting and returns the
                    // actor to state 110.
                    if (buddy.currentAction == 5) {
                        if (buddy.paused) {
                            buddy.pixelX = buddy.maxX;
                            buddy.pixelY = buddy.maxY;
                            buddy.frame = buddy.weaponType;
                            buddy.tileX = buddy.armorType;
                            buddy.tileY = buddy.armorLevel;
                            buddy.animTimer = buddy.comboCount;
                            buddy.moveDir = buddy.gearSlot;
                            buddy.paused = false;
                        } else {
                            buddy.pixelX = buddy.minX;
                            buddy.pixelY = buddy.minY;
                            buddy.frame = buddy.weaponLevel;
                            buddy.tileX = buddy.itemCount;
                            buddy.tileY = buddy.skillPoint;
                            buddy.animTimer = buddy.ringSlot;
                            buddy.moveDir = buddy.hatSlot;
                        }

                        buddy.state = 110; buddy.acting = false; buddy.isActive = true;
                    } else if (buddy.currentAction == 11) {
                        buddy.moveStep((byte)11); buddy.isActive = true;
                    } else if (buddy.currentAction == 14) {
                        buddy.moveStep((byte)14); buddy.isActive = true;
                    } else if (buddy.currentAction == 12) {
                        buddy.moveStep((byte)12); buddy.isActive = true;
                    } else if (buddy.currentAction == 13) {
                        buddy.moveStep((byte)13); buddy.isActive = true;
                    } else if (buddy.currentAction == 15) {
                        // Action 15 starts a timed act: state 100 with the frame reset to 0, timed
                        // from this moment.
                        buddy.startTime = System.currentTimeMillis();
                        buddy.acting = true; buddy.actionDone = false; buddy.frameIndex = 0; buddy.state = 100;
                    } else if (buddy.currentAction == 10) {
                        buddy.paused = false; buddy.acting = false; buddy.state = 110; buddy.isActive = true;
                    }
                } else {
                    // An actor with no queued action advances by itself through tick().
                    buddy.tick();
                }
            }

            short drawX = (short)(MapBounds.offsetX + buddy.pixelX);
            short drawY = (short)(MapBounds.offsetY + buddy.pixelY);
            // The culling test uses the size of sprite 0 for every actor, so partly visible actors
            // at the left and top edges are still animated.
            if (drawX > -GameFlags.spriteWidths[0] && drawY > -GameFlags.spriteHeights[0]
                    && drawX < ScreenBase.screenWidth && drawY < ScreenBase.screenHeight) {
                // Only idle actors (state 110) take the shared animation counters; those in a
                // timed act keep their own frameIndex.
                if (buddy.state == 110) {
                    if (buddy.animType == 1) {
                        buddy.frameIndex = (short)animFrame;
                    } else if (buddy.animType == 0) {
                        buddy.frameIndex = (short)animCycle;
                    } else {
                        buddy.frameIndex = 0;
                    }
                }
            } else if (buddy.selected) {
                // 屏幕外自动关闭选中
                releaseSelection();
                MenuState.setMode((short)100);
            }
        }
    }

    /** 处理移动队列 */
    private static void processMoveQueue() {
        // Only one queued actor is handled per call, taking them in order of entry.
        if (bubbleList.size() == 0) return;
        Buddy buddy = (Buddy) bubbleList.firstElement();
        // 未到达目标时寻路
        if (buddy.tileX != buddy.animFrame || buddy.tileY != buddy.animSpeed) {
            computeRoute(buddy, (short)buddy.tileX, (short)buddy.tileY, (short)buddy.animFrame, (short)buddy.animSpeed);
        }

        // The invincible flag asks for a single action 15 once the route is done, and it is
        // cleared so the request does not repeat.
        if (buddy.invincible) {
            buddy.queueAction((byte)15);
            buddy.invincible = false;
        }
        // The size check guards removal in case the queue was emptied during this call.
        if (bubbleList.size() != 0) bubbleList.removeElementAt(0);
    }

    // —— 生命周期回调 ——
    public final void showNotify() {
        lastEvent = "showNotify";
        byte intensity;
        if ((intensity = SettingsStore.vibrationLevel()) == 1) Haptics.vibrate((byte)1);
    }

    public final void hideNotify() {
        lastEvent = "hideNotify";
    }

    /** 按键映射兼容 */
    private static int translateKey(int keyCode) {
        int result = keyCode;
        // Client versions 110, 112 and 123 remap keys to -5, -6 or -7 by matching values held in
        // GameProc; every other version passes the code through unchanged.
        switch (GameProc.clientVersion) {
            case 101: case 102: case 103: case 104:
            case 111: case 120: case 121: case 122: case 800:
                result = keyCode;
                break;
            case 110:
                if (keyCode == GameProc.spareInt) { result = -6; }
                else if (keyCode == GameProc.spareValue) { result = -7; }
                break;
            case 112:
                if (keyCode == GameProc.keyFallback) { result = -5; }
                else if (keyCode == GameProc.spareInt) { result = -6; }
                else if (keyCode == GameProc.spareValue) { result = -7; }
                break;
            case 123:
                if (keyCode == GameProc.spareInt) { result = -6; }
                else if (keyCode == GameProc.spareValue) { result = -7; }
                break;
        }
        // 日志
        DebugLog.log("key:" + keyCode);
        return result;
    }
}
