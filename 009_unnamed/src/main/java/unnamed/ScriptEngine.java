/*
 * Drives the game from a queue of script commands, each a string array whose first element names
 * the command. Commands enter the queue through pushStack from the constructor, scene loads,
 * region events and triggers. update drains the queue once per frame unless a black screen or a
 * delay holds it, and runScript stops early at any command that has to wait for a later frame.
 * Five screen layers share one activation path through showLayer, and update and paint walk every
 * active layer. The black-screen counters are raised by the "black" command and lowered by paint
 * when its timer ends, which both releases the script and lets map sprites move again. Party
 * lists, money and names are written to a record store and read back in one fixed field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 游戏脚本引擎 / 场景与游戏状态管理器。
 *
 * 维护游戏全局状态（玩家、金钱、动画与精灵外观），
 * 执行地图脚本（消息、选择、黑幕、音乐、场景加载/切换），
 * 管理屏幕层（状态、装备、商店、战斗、地图），
 * 并处理存档/读档。
 */
public final class ScriptEngine {

    /**
     * 场景对白状态
     */
    private boolean dialogOpen;

    /**
     * 黑幕屏幕计数（>0 时阻塞脚本自动执行）
     */
    public int blackScreens;

    /**
     * 脚本延迟帧数
     */
    public int delayFrames;

    /**
     * 黑幕保持计数（>0 时地图精灵停止行动）
     */
    public int blackHolds;

    /**
     * 地图当前是否已被隐藏
     */
    private boolean sceneHidden;
    /**
     * Fighters in the current party; battle, equip, magic and state commands act only on this
     * list.
     */
    public Vector activePlayers;
    /**
     * Fighters moved out of the party; aplayer checks both lists, so script commands never put one
     * id into both.
     */
    public Vector benchPlayers;
    /**
     * Hero image name, formed as "sprite_" plus the splayer argument; saved and restored with the
     * game.
     */
    public String spriteName;
    /**
     * Name of the hero's animation pattern, changed only when sanimation finds a registered
     * pattern; the default is one of the patterns registered in loadResources.
     */
    public String animationName;
    public byte difficulty;
    public int money;
    public int flags;
    /**
     * Set from the first two arguments of a fight command before the battle layer opens.
     */
    public int battleWidth;
    public int frameCounter;
    public int battleHeight;

    /**
     * 动作触发锁（每次自动执行脚本前重置为 false）
     */
    private boolean actionDone;

    /**
     * 脚本寄存器数组（存储 caction/cserial 的结果，供 saction/sserial 使用）
     */
    private Object[] registers;

    /**
     * 脚本队列
     */
    private RingBuffer script;

    /**
     * 执行确认标志（由 runScript() 设置，执行了非跳过的指令时为 true）
     */
    private boolean stepped;
    /**
     * One-element holder reused by pushStack to wrap a single command, so its enqueue loop can
     * treat it like a list of commands.
     */
    private Object[] singleArg;
    private StateView backgroundLayer;
    private EquipScreen dialogLayer;
    private BattleScreen effectLayer;
    private ShopScreen shopLayer;
    private MapView map;
    /**
     * update and paint walk this array in index order, so the map at index 4 is updated and drawn
     * after the other layers.
     */
    private Screen[] layers;
    /**
     * Index of the layer activated last, or -1 before any, in which case showLayer has nothing to
     * deactivate.
     */
    private int currentLayer;

    /**
     * 对白框对象
     */
    public DialogBox messageBox;

    /**
     * 条件表达式解析器
     */
    private ConditionParser conditions;
    /**
     * Frames left on the current black screen; counted down in paint, once per painted frame.
     */
    private int blackFrames;
    /**
     * The whole "black" command array; the lines of text to show start at index 2.
     */
    private String[] blackText;
    /**
     * Target state of the letterbox; paint moves letterbox one step toward open or closed each
     * frame.
     */
    private boolean filmMode;
    /**
     * Current letterbox step; each step adds three pixels of bar height at the top and at the
     * bottom.
     */
    private int letterbox;
   
    /**
     * 游戏画布引用
     */
    private GameCanvas game;

    /**
     * 构造游戏脚本引擎。
     * 创建所有屏幕层实例，重置所有状态，
     * 排入 "init" 完成引擎初始化流程。
     */
    public ScriptEngine(GameCanvas canvas) {
        this.activePlayers = new Vector();
        this.benchPlayers = new Vector();
        this.animationName = "4*2*3";
        this.difficulty = 2;
        this.registers = new Object[10];
        this.script = new RingBuffer(79);
        this.singleArg = new Object[1];
        this.currentLayer = -1;
        this.messageBox = new DialogBox(this);
        this.conditions = new ConditionParser(this);

        this.game = canvas;
        // The loading indicator stays on while the layers are built and is turned off once "init"
        // is queued.
        this.setBusy(true, 0);
        this.backgroundLayer = new StateView(this);
        this.dialogLayer = new EquipScreen(this);
        this.shopLayer = new ShopScreen(this);
        this.effectLayer = new BattleScreen(this);
        this.map = new MapView(this);
        this.layers = new Screen[5];
        this.layers[0] = this.backgroundLayer;
        this.layers[1] = this.dialogLayer;
        this.layers[2] = this.shopLayer;
        this.layers[3] = this.effectLayer;
        this.layers[4] = this.map;

        // The queue holds only "init", so the first update that runs the script loads resources
        // before any other command.
        this.script.clear();
        this.script.enqueue(new String[]{"init"});
        this.setBusy(false, 0);
    }

    /**
     * 设置加载指示器的显示模式。
     * 内联委托给游戏画布的 setLoading()。
     *
     * @param b   是否显示加载中消息
     * @param i   消息编号
     */
    private void setBusy(boolean b, int i) {
        this.game.setLoading(b, i);
    }

    /**
     * 内联委托给游戏画布的 stop() 方法。
     */
    public void refresh() {
        this.game.stop();
    }

    /**
     * 加载资源。
     * 注册动画模式与行为脚本，依次加载事件、属性、物品数据，
     * 以及图标、箭头和金币图片。
     * 之后切换到第 0 层：已进入过时使用模式 1，否则使用模式 0。
     */
    private void loadResources() {
        this.setBusy(true, 0);
        GameData.addAnimation("1*1*1", new PatternLoader("1*1*1"));
        GameData.addAnimation("1*1*2", new PatternLoader("1*1*2"));
        GameData.addAnimation("4*1*1", new PatternLoader("4*1*1"));
        GameData.addAnimation("4*2*2", new PatternLoader("4*2*2"));
        GameData.addAnimation("4*2*3", new PatternLoader("4*2*3"));
        GameData.addHandler("still", new TileMover(this));
        GameData.addHandler("manual", new SteerBehavior(this));
        GameData.addHandler("auto", new WanderBehavior(this));
        GameData.addHandler("serial", new ScriptCommandHandler(this));
        // Each data file is opened into the shared GameUtil.dataStream and read by its loader. The
        // reference is then dropped and a collection requested before the next file, so only one
        // stream is held at a time.
        GameUtil.openResource("/event.bin", -1);
        GameData.loadTriggers(GameUtil.dataStream);
        GameUtil.dataStream = null;
        System.gc();
        GameUtil.openResource("/property.bin", -1);
        GameData.loadItemDefs(GameUtil.dataStream);
        GameUtil.dataStream = null;
        System.gc();
        GameUtil.openResource("/item.bin", -1);
        GameData.loadItems(GameUtil.dataStream);
        GameUtil.dataStream = null;
        System.gc();
        GameData.loadScaledFont("/other/10.png", "icon", 12, 12);
        GameData.loadScaledFont("/other/11.png", "harrow", 8, 11);
        GameData.loadFont("/other/12.png", "varrow");
        GameData.loadFont("/other/13.png", "gold");
        this.setBusy(false, 0);

        // quitRequested is a static GameCanvas field, so it keeps its value across engines: the
        // first load opens layer 0 in mode 0 and sets the flag, and later loads open it in mode 1.
        if (GameCanvas.quitRequested) {
            this.showLayer(0, 1);
            return;
        }
        this.showLayer(0, 0);

        GameCanvas.quitRequested = true;
    }

    /**
     * 将脚本加入脚本队列。
     * 传入单条指令（String[]）时自动包装为只含该指令的数组。
     * 若 x=true 则先取出当前剩余脚本，加入新脚本后再放回，
     * 使新脚本排在剩余脚本之前执行；否则新脚本追加到队尾。
     */
    public final boolean pushStack(Object[] object, boolean x) {
        // Null or empty input queues nothing and returns false; every other call returns true.
        if (object == null || object.length < 1) return false;
        // A String[] is one command; any other Object[] is taken as a list of commands, each
        // itself a String[].
        if (object instanceof String[]) {
            this.singleArg[0] = object;
            object = this.singleArg;
        }

        Object[] old = (Object[]) null;
        // Front insertion: with queue [C, D] and new commands [A, B], C and D are dequeued, A and
        // B enqueued, then C and D re-enqueued, giving [A, B, C, D].
        if (x && this.script.size > 0) {
            old = new Object[this.script.size];
            for (int ndx = 0; ndx < old.length; ndx++) {
                old[ndx] = this.script.dequeue();
            }
        }

        for (int ndx = 0; ndx < object.length; ndx++) {
            this.script.enqueue(object[ndx]);
        }

        if (old != null) {
            for (int ndx = 0; ndx < old.length; ndx++) {
                this.script.enqueue((String[]) old[ndx]);
            }
        }
        return true;
    }

    /**
     * 在玩家向量中查找指定 ID 的玩家索引。
     * @return 找到时返回索引，未找到返回 -1
     */
    private static int indexOfPlayer(Vector players, int id) {
        // Linear search by Fighter id; the first match wins.
        for (int ndx = 0; ndx < players.size(); ndx++) {
            final Fighter fighter;
            if (((fighter = (Fighter) players.elementAt(ndx)).id) != id) continue;
            return ndx;
        }
        return -1;
    }

    /** 脚本命令分发核心。从脚本队列逐条取出字符串指令，
     * 依次比较指令名分发到各个命令处理逻辑。
     * 支持的命令标签包括 "if"/"end"（条件跳转）、"say"/"choose"/"info"（对话）、
     * "fight"（战斗）、"trigger"（触发器脚本）、"map"（地图滚动）、
     * "item"/"money"（物品/货币）、"caction"/"saction"/"cserial"/"sserial"
     * （动作/命令队列寄存器操作）、"csprite"/"dsprite"/"msprite"（精灵）、
     * "aplayer"/"dplayer"/"fplayer"/"jplayer"（玩家编制）、
     * "show"（显隐控制）、"halt"（终止）、"psound"/"ssound"/"csound"（音乐）、
     * "sanimation"（主角动画）、"splayer"（切换角色外观）、
     * "scene"（场景加载）、"black"（黑幕过渡）、
     * "save"/"load"（存档）、"stage"（屏幕层）、"shop"（商店）、
     * "magic"（魔法）、"equip"（装备）、"state"（角色状态）、"delay"（延迟）、
     * "film"（电影模式）。
     * 循环结束条件：队列为空、执行 "halt" 或遇到需要等待的指令。 */
    private void runScript() {
        // Each pass dequeues one command. Commands that end in continue run in the same pass;
        // those that return leave the rest queued until update calls this again on a later frame.
        while (script.size >= 1) {
            // 取出下一条脚本指令
            String[] args;
            if ((args = (String[]) script.dequeue())[0].equals("if")) {
                int indent;

                // 假条件：贪心匹配到对应的 "end" 以跳过嵌套 if
                if (!conditions.evaluate(args[1])) {
                    indent = 1;
                    while (true) {
                        // 仅取出指令直到找到配对的 "end"，其余指令被整体跳过
                        String[] pendingArgs;
                        // An empty queue yields null here and ends the skip early.
                        if ((pendingArgs = (String[]) this.script.dequeue()) == null) {
                            break;
                        }
                        if (pendingArgs[0].equals("if")) {
                            indent++;
                        }
                        if (pendingArgs[0].equals("end")) {
                            indent--;
                        }
                        if (pendingArgs == null || indent == 0) {
                            break;
                        }
                    }
                    continue;
                }
            }
            
            // "end" 指令无副作用，跳过
            if (args[0].equals("end")) continue;

            // 标记脚本成功执行
            this.stepped = true;
            
            // Everything past the if/end handling sets stepped, even an unrecognized command name;
            // halt then drops all remaining commands and ends the pass.
            if (args[0].equals("halt")) {
                // halt: 终止脚本
                this.script.clear();
                return;
            }
            // args[1] is the speaker sprite id and args[2] the text; returning ends this pass, so
            // the commands after it run on a later update.
            if (args[0].equals("say")) {
                // say: 显示块对话
                this.showMessage(
                    Integer.parseInt(args[1]),
                    args[2],
                    null,
                    false);
                return;
            }
            // Same as say, with args[3] passed through as the options string.
            if (args[0].equals("choose")) {
                // choose: 显示选择对话
                this.showMessage(
                    Integer.parseInt(args[1]),
                    args[2],
                    args[3],
                    false);
                return;
            }
            // Passes -1 as the index, so the box opens with no speaker name.
            if (args[0].equals("info")) {
                // info: 显示信息框
                this.showMessage(
                    -1,
                    args[1],
                    null,
                    true);
                return;
            }
            if (args[0].equals("fight")) {
                // fight: 开始战斗
                this.startBattle(args);
                return;
            }
            // The trigger's commands are appended behind the current queue rather than run first.
            if (args[0].equals("trigger")) {
                // trigger: 推入触发器脚本
                this.pushStack(GameData.toggleTrigger(Integer.parseInt(args[1])), false);
                continue;
            }
            if (args[0].equals("item")) {
                // item: 调整物品数量
                GameData.adjustItemCount(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                continue;
            }
            if (args[0].equals("money")) {
                // money: 调整金钱
                this.money += Integer.parseInt(args[1]);
                continue;
            }
            if (args[0].equals("backward")) {
                // 取消主角移动
                this.map.findSprite(0).cancelMove();
                return;
            }
            if (args[0].equals("map")) {
                // 开始滚动地图
                // map: 开始滚动镜头
                this.map.setTile(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                continue;
            }
            // Parses args[2] into a table split on '/' and ',' and stores it in register args[1];
            // only indices 0 to 9 exist in the ten-slot array.
            if (args[0].equals("caction")) {
                // 缓存当前动作
                // caction: 缓存动作脚本
                this.registers[Integer.parseInt(args[1])] = GameUtil.parseTable(args[2], '/', ',');
                continue;
            }
            // The sprite gets the table object held in the register itself, so one cached table
            // can be handed to several sprites.
            if (args[0].equals("saction")) {
                // 设置动作
                // saction: 应用动作脚本
                this.map.findSprite(Integer.parseInt(args[1])).actions = (Object[]) this.registers[Integer.parseInt(args[2])];
                return;
            }
            // The parsed table is wrapped in a new RingBuffer, which sserial and csprite read back
            // as that type.
            if (args[0].equals("cserial")) {
                // 缓存当前连续动画
                // cserial: 缓存串行动画
                this.registers[Integer.parseInt(args[1])] = new RingBuffer(
                        GameUtil.parseTable(args[2], '/', ','));
                continue;
            }
            // The sprite receives the stored RingBuffer object itself, not a fresh one.
            if (args[0].equals("sserial")) {
                // 设置连续动画
                // sserial: 应用串行动画
                this.map.findSprite(Integer.parseInt(args[1])).setQueue(
                        (RingBuffer) this.registers[Integer.parseInt(args[2])]);
                return;
            }
            if (args[0].equals("scenter")) {
                // 将聚焦精灵固定到指定精灵上
                // scenter: 聚焦指定精灵
                this.map.focusSprite = this.map.findSprite(Integer.parseInt(args[1])); continue;
            }
            // Tile coordinates become pixels by multiplying by 16 and adding 8 and 12: tile (3, 5)
            // scrolls to (56, 92), with args[3] passed as the third argument.
            if (args[0].equals("pcenter")) {
                // 滚到特定地图位置
                // pcenter: 滚动到地图位置
                this.map.startScroll((Integer.parseInt(args[1]) << 4) + 8, (Integer.parseInt(args[2]) << 4) + 12, Integer.parseInt(args[3])); return;
            }
            if (args[0].equals("csprite")) {
                // 生成新精灵
                // csprite: 创建精灵
                createSprite(args);
                continue;
            }
            if (args[0].equals("dsprite")) {
                // 销毁精灵
                // dsprite: 销毁精灵
                this.map.removeSprite(Integer.parseInt(args[1])); continue;
            }
            // Handlers are looked up by name; loadResources registers still, manual, auto and
            // serial.
            if (args[0].equals("control")) {
                // 设置精灵动作
                // control: 设置精灵行为模式
                this.map.findSprite(Integer.parseInt(args[1])).setHandler(
                        GameData.getHandler(args[2])); continue;
            }
            // The fourth argument is narrowed to a byte before moveTo.
            if (args[0].equals("msprite")) {
                // 精灵移动
                // msprite: 移动精灵
                this.map.findSprite(Integer.parseInt(args[1])).moveTo(
                        Integer.parseInt(args[2]),
                        Integer.parseInt(args[3]),
                        (byte) Integer.parseInt(args[4])); continue;
            }
            // A new Fighter is built only when the id is in neither list; party members get false
            // here, while startBattle builds enemies with true.
            if (args[0].equals("aplayer")) {
                // aplayer: 将玩家添加到活动编制
                int unitType;
                if (indexOfPlayer(
                        this.activePlayers,
                        unitType = Integer.parseInt(args[1])) < 0
                        && indexOfPlayer(
                                this.benchPlayers,
                                unitType) < 0) {
                    this.activePlayers.addElement(new Fighter(unitType, false));
                }
                continue;
            }
            // Removes the fighter from the active list only; the bench is untouched.
            if (args[0].equals("dplayer")) {
                // dplayer: 从编制中移除玩家
                final int unitType;
                final int ndx;
                if ((ndx = indexOfPlayer(
                        this.activePlayers,
                        unitType = Integer.parseInt(args[1]))) >= 0) {
                    this.activePlayers.removeElementAt(ndx);
                }
                continue;
            }
            // Moves the fighter from the active list to the end of the bench.
            if (args[0].equals("fplayer")) {
                // fplayer: 从活动编制踢到替补编制
                int unitType;
                int ndx;
                if ((ndx = indexOfPlayer(
                        this.activePlayers,
                        unitType = Integer.parseInt(args[1]))) >= 0) {
                    this.benchPlayers.addElement(this.activePlayers.elementAt(ndx));
                    this.activePlayers.removeElementAt(ndx);
                }
                continue;
            }
            // Moves the fighter from the bench to the end of the active list.
            if (args[0].equals("jplayer")) {
                // jplayer: 将编制中的玩家切换为活动
                int unitType;
                int j;
                if ((j = indexOfPlayer(this.benchPlayers, unitType = Integer.parseInt(args[1]))) >= 0) {
                    this.activePlayers.addElement(this.benchPlayers.elementAt(j));
                    this.benchPlayers.removeElementAt(j);
                }
                continue;
            }
            // An unknown pattern name leaves both the hero's animation and animationName
            // unchanged.
            if (args[0].equals("sanimation")) {
                // sanimation: 改变主角动画
                final PatternLoader animation;
                if ((animation = GameData.getAnimation(args[1])) != null) {
                    this.map.findSprite( 0).setAnimation(animation);
                    this.animationName = args[1];
                }
                continue;
            }
            if (args[0].equals("splayer")) {
                // 设置精灵图像
                // splayer: 设置玩家精灵图
                this.spriteName = "sprite_".concat(String.valueOf(args[1]));
                this.map.setSpriteImage(this.spriteName);
                continue;
            }
            if (args[0].equals("state")) {
                // 改变状态
                // state: 修改玩家状态
                this.applyPlayerState(
                        Integer.parseInt(args[1]),
                        Integer.parseInt(args[2]));
                continue;
            }
            // Returning after loading means any commands queued behind init wait for the next
            // update.
            if (args[0].equals("init")) {
                // 加载资源
                this.loadResources();
                return;
            }
            if (args[0].equals("stage")) {
                // 切换屏幕层
                this.showLayer(Integer.parseInt(args[1]), Integer.parseInt(args[2])); continue;
            }
            // loadScene pushes the new scene's rules ahead of what is left, so after continue the
            // scene's own script runs next in this same pass.
            if (args[0].equals("scene")) {
                // 加载地图
                this.loadScene(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4])); continue;
            }
            // Both counters rise once here and fall once when paint runs the timer out; until then
            // update neither runs the script nor lets sprites move.
            if (args[0].equals("black")) {
                // 打开黑屏
                this.blackFrames = Integer.parseInt(args[1]); this.blackText = args; this.blackScreens++; this.blackHolds++; return;
            }
            // The save result is ignored, so a refused save does not stop the script.
            if (args[0].equals("save")) {
                // save: 保存游戏
                this.saveGame(Integer.parseInt(args[1])); continue;
            }
            // A successful load replaces both party lists, money and names, then loads the saved
            // scene and shows the map layer.
            if (args[0].equals("load")) {
                // load: 加载游戏
                this.loadGame(Integer.parseInt(args[1])); continue;
            }
            if (args[0].equals("reset")) {
                // reset: 重置游戏
                this.game.releaseGame(); return;
            }
            if (args[0].equals("shop")) {
                // 打开商店
                this.openShop(args); return;
            }
            if (args[0].equals("magic")) {
                // magic: 写入玩家的第一个空槽
                this.addSlotValue(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                continue;
            } 
            // Only the first active fighter with the id is considered; the item is used only when
            // at least one is owned, and the loop stops at that fighter either way.
            if (args[0].equals("equip")) {
                // equip: 为玩家装备物品
                final int id = Integer.parseInt(args[1]);
                for (int ndx = 0; ndx < this.activePlayers.size(); ++ndx) {
                    final Fighter fighter;
                    if ((fighter = (Fighter) this.activePlayers.elementAt(ndx)).id != id) continue;
                    int unitType;
                    if (GameData.hasItemCount(unitType = Integer.parseInt(args[2]), 1)) {
                        fighter.useItem(GameData.getItem(unitType), true);
                        break;
                    }
                    break;
                }
                continue;
            } 
            if (args[0].equals("psound")) {
                // 播放音效
                // psound: 播放音频
                MusicPlayer.getInstance().play(args[1], Integer.parseInt(args[2]));
                continue;
            } 
            if (args[0].equals("ssound")) {
                // 停止背景音乐
                // ssound: 停止音频
                MusicPlayer.getInstance().stop();
                continue;
            }
            // The level is kept in the static savedLevel and scaled by 33, so level 3 sets volume
            // 99.
            if (args[0].equals("csound")) {
                // 调整增益
                // csound: 设置音量
                GameCanvas.savedLevel = Integer.parseInt(args[1]);
                MusicPlayer.getInstance().setVolume(GameCanvas.savedLevel * 33);
                continue;
            }
            // update decrements this once per frame and runs the script only at zero, so "delay 5"
            // resumes on the fifth following update.
            if (args[0].equals("delay")) {
                // 等待特定的循环
                // delay: 等待指定帧数
                this.delayFrames = Integer.parseInt(args[1]);
                return;
            }
            // Only the exact string "1" makes the sprite visible; anything else hides it.
            if (args[0].equals("show")) {
                // 显隐精灵
                // show: 显示或隐藏精灵
                this.map.findSprite(Integer.parseInt(args[1])).visible = args[2].equals("1"); continue;
            }

            // Only the exact string "1" turns film mode on; paint animates the bars toward the new
            // state.
            if (args[0].equals("film")) {
                // film: 开启/关闭电影模式（电影黑边）
                // 根据参数 "1" 开启电影模式，其他关闭
                this.filmMode = args[1].equals("1");
            }
        }
    }

    /**
     * Writes n, narrowed to short, into the first zero entry of itemCooldowns of the first active
     * fighter whose id is unitType. If no fighter matches or no entry is zero, nothing changes.
     */
    public final void addSlotValue(final int unitType, final int n) {
        for (int i = 0; i < this.activePlayers.size(); ++i) {
            final Fighter fighter;
            if ((fighter = (Fighter) this.activePlayers.elementAt(i)).id != unitType) {
                continue;
            }
            for (int slot = 0; slot < fighter.itemCooldowns.length; ++slot) {
                if (fighter.itemCooldowns[slot] == 0) {
                    fighter.itemCooldowns[slot] = (short) n;
                    break;
                }
            }
            break;
        }
    }

    /**
     * 开始战斗场景。
     * 解析战斗尺寸和背景图，加入所有活动玩家到战斗单位列表，
     * 加载敌人单位，重置延迟计数器至 14 帧，打开战斗层。
     */
    private void startBattle(String[] args) {
        // Argument layout is fight, width, height, background, enemy count, then enemy ids; with a
        // count of 2 the ids come from args[5] and args[6].
        this.battleWidth = Integer.parseInt(args[1]);
        this.battleHeight = Integer.parseInt(args[2]);
        this.effectLayer.background = "effect_".concat(String.valueOf(args[3]));
        // Party members are added before the enemies, so they take the first unit positions.
        for (int ndx = 0; ndx < this.activePlayers.size(); ++ndx) {
            this.effectLayer.addUnit(
                    ((Fighter) this.activePlayers.elementAt(
                        ndx)));
        }
        final int enemyCount = Integer.parseInt(args[4]);
        for (int ndx = 0; ndx < enemyCount; ++ndx) {
            this.effectLayer.addUnit(new Fighter(Integer.parseInt(args[ndx + 5]), true));
        }
        // The script stays idle for 14 updates while the battle layer takes over.
        this.delayFrames = 14;
        this.showLayer(3, 0);
    }

    /**
     * 打开商店界面。
     * 参数 1 为 0 时为购入模式，其后的参数为商品编号；否则为出售模式。
     */
    private void openShop(String[] args) {
        // "shop 0 3 7" opens buy mode with slotIndices [3, 7]; any other first argument opens sell
        // mode and leaves the previous slotIndices in place.
        if (Integer.parseInt(args[1]) == 0) {
            this.shopLayer.buyMode = true;
            final int[] indices = new int[args.length - 2];
            for (int ndx = 2; ndx < args.length; ++ndx) {
                indices[ndx - 2] = Integer.parseInt(args[ndx]);
            }
            this.shopLayer.slotIndices = indices;
        } else {
            this.shopLayer.buyMode = false;
        }
        this.showLayer(2, 0);
    }

    /**
     * 修改所有活动玩家的状态。
     * @param behavior   属性 3 的新值（-1 时恢复为属性 2 的值）
     * @param item   属性 5 的新值（-1 时恢复为属性 4 的值）
     */
    private void applyPlayerState(final int behavior, final int item) {
        // Values below -1 leave that property untouched; dead is cleared whenever behavior is 0 or
        // more, or exactly -1.
        for (int ndx = 0; ndx < this.activePlayers.size(); ++ndx) {
            final Fighter fighter = (Fighter) this.activePlayers.elementAt(ndx);
            if (behavior >= 0) {
                fighter.setSkillValue(3, 0, behavior, true);
                final Fighter target = fighter;
                final boolean dead;
                if (behavior >= 0) {
                    dead = false;
                }
                else {
                    dead = true;
                }
                target.dead = dead;
            }
            if (behavior == -1) {
                fighter.setSkillValue(3, 0, fighter.getSkillValue(2, 3), true);
                fighter.dead = false;
            }
            if (item >= 0) {
                fighter.setSkillValue(5, 0, item, true);
            }
            if (item == -1) {
                fighter.setSkillValue(5, 0, fighter.getSkillValue(4, 3), true);
            }
        }
    }

    /**
     * 加载地图场景。
     * 显示加载状态，从 scene.bin 加载场景到 MapView，
     * 若场景带有脚本则将其排在剩余脚本之前，释放按键状态并 GC。
     * @param sceneId   地图编号
     * @param startX    起始 X
     * @param startY    起始 Y
     * @param facing    朝向
     */
    private void loadScene(final int sceneId, final int startX, final int startY, final int facing) {
        this.setBusy(true, 0);
        GameUtil.openResource("/scene.bin", sceneId);
        this.map.load(GameUtil.dataStream, sceneId, startX, startY, facing);
        this.sceneHidden = false;
        // Pushed to the front with x true, so the scene's script runs before any commands that
        // were still queued.
        if (this.map.rules != null) {
            this.pushStack(this.map.rules, true);
        }
        GameUtil.dataStream = null;
        // Key state is cleared so keys held during the load are not read by the new scene.
        KeyState.releaseAll();
        System.gc();
        this.setBusy(false, 0);
    }

    /**
     * 显示指定的屏幕层。
     * 按目标层设置加载指示，停用当前活跃层，再以指定模式激活目标层。
     * 记录 currentLayer 为当前活跃层索引。
     * @param index 要显示的层索引（0=状态, 1=装备, 2=商店,
     *            3=战斗, 4=地图）
     * @param mode  转发给层的 activate(boolean, int) 的模式参数
     */
    public final void showLayer(final int index, final int mode) {
        // The loading indicator is shown only while switching to a layer whose visible flag is
        // set.
        this.setBusy(this.layers[index].visible, 0);
        if (this.currentLayer != -1) {
            // The outgoing layer is deactivated with the new mode value; when index equals
            // currentLayer the same layer is deactivated and then reactivated.
            this.layers[this.currentLayer].activate(false, mode);
        }
        // The mode is stored on the layer before activate, so the layer sees it during activation.
        this.layers[index].mode = mode;
        this.layers[index].activate(true, mode);
        this.currentLayer = index;
        KeyState.releaseAll();
        this.setBusy(false, 0);
    }

    /**
     * 创建新移动精灵。
     * 读取精灵 ID、名称、位置及各项参数、动画、图像名、行为脚本、
     * 寄存器中的串行动画和动作表，加载精灵图片，
     * 创建 Mover 并设置边界，加入地图。
     */
    private void createSprite(final String[] args) {
        // Arguments 1 to 16 are id, name, x, y, facing, width, height, frame, animation name,
        // image suffix, handler name, queue register, move value, action register, image width and
        // image height.
        final int id = Integer.parseInt(args[1]);
        final String name = args[2];
        final int x = Integer.parseInt(args[3]);
        final int y = Integer.parseInt(args[4]);
        final byte facing = (byte) Integer.parseInt(args[5]);
        final byte width = (byte) Integer.parseInt(args[6]);
        final byte height = (byte) Integer.parseInt(args[7]);
        final byte frame = (byte) Integer.parseInt(args[8]);
        final PatternLoader animation = GameData.getAnimation(args[9]);
        final String unitType = "sprite_".concat(String.valueOf(args[10]));
        final TileMover handler = GameData.getHandler(args[11]);
        // Register args[12] has to hold a RingBuffer from cserial and register args[14] a table
        // from caction, or the casts throw; an empty register yields null.
        final RingBuffer queue = (RingBuffer) this.registers[Integer.parseInt(args[12])];
        final byte move = (byte) Integer.parseInt(args[13]);
        final Object[] actions = (Object[]) this.registers[Integer.parseInt(args[14])];
        // The image name is recorded in the map's loadedNames before the image is cut from
        // /sprite.bin at the size in args[15] and args[16].
        this.map.loadedNames.addElement(unitType);
        GameData.loadScaledFont("/sprite.bin", unitType, Integer.parseInt(args[15]), Integer.parseInt(args[16]));
        final Mover mover;
        (mover = new Mover(id, name, x, y, facing, width, height, frame, animation, unitType, handler, queue, move, actions)).attach(this.map.width, this.map.height, this.map.flagLayer);
        this.map.addSprite(mover);
    }

    /**
     * 显示对话框。
     * @param index    说话精灵 ID（-1 为无说话者）
     * @param text     文本内容
     * @param options  选项定义（null 为无选项）
     * @param infoMode 是否为信息模式
     */
    public final void showMessage(final int index, final String text, final String options, final boolean infoMode) {
        String speaker;
        // A non-negative index names the speaker after that sprite's name field.
        if (index >= 0) {
            speaker = this.map.findSprite(index).name;
        }
        else {
            speaker = null;
        }
        this.messageBox.open(speaker, text, options, infoMode);
        this.dialogOpen = true;
    }

    /**
     * 保存游戏到指定槽位。
     * 若地图不允许存档或主角位于禁止存档的位置则保存失败。
     * 序列化所有玩家数据、触发器、活动单位、金钱、动画、精灵图、
     * 难度、地图 ID、主角 X/Y、朝向、冷却等字段，
     * 用 RleCodec 压缩后写入 RMS。
     * @param i 槽位编号
     * @return 是否保存成功
     */
    public final boolean saveGame(final int i) {
        final Mover hero = this.map.findSprite(0);
        // Saving is refused outright when the map has saving disabled.
        if (!this.map.enabled) {
            return false;
        }
        // spriteBounds holds (x, y) tile pairs where saving is refused; for example {4, 7, 10, 2}
        // forbids tiles (4, 7) and (10, 2).
        for (int ndx = 0; ndx < this.map.spriteBounds.length / 2; ++ndx) {
            if (hero.tileX == this.map.spriteBounds[ndx << 1] && hero.tileY == this.map.spriteBounds[(ndx << 1) + 1]) {
                return false;
            }
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        int n = 0;
        try {
            final RecordStore open = RecordStore.openRecordStore("record", true);
            final Vector[] array = {
                this.activePlayers,
                this.benchPlayers
            };
            // The field order here must match loadGame exactly: lists, triggers, items, money,
            // names, difficulty, scene, position, facing, cooldown.
            for (int ndx = 0; ndx < array.length; ++ndx) {
                // Each list is written as its count, then for each fighter its id followed by the
                // fighter's own data.
                dataOutputStream.writeInt(array[ndx].size());
                for (int ndx2 = 0; ndx2 < array[ndx].size(); ++ndx2) {
                    final Fighter fighter = (Fighter) array[ndx].elementAt(ndx2);
                    dataOutputStream.writeInt(fighter.id);
                    fighter.save(dataOutputStream);
                }
            }
            GameData.saveTriggers(dataOutputStream);
            GameData.saveOwnedItems(dataOutputStream);
            dataOutputStream.writeInt(this.money);
            dataOutputStream.writeUTF(this.animationName);
            dataOutputStream.writeUTF(this.spriteName);
            dataOutputStream.writeByte(this.difficulty);
            dataOutputStream.writeInt(this.map.level);
            dataOutputStream.writeInt(hero.tileX);
            dataOutputStream.writeInt(hero.tileY);
            dataOutputStream.writeInt(hero.facing);
            dataOutputStream.writeInt(this.map.cooldown);
            // The whole buffer is compressed as one block before it goes into the store.
            final byte[] compress = RleCodec.compress(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
            // With two or fewer records, three records are appended in order and only the one at
            // position i gets the data, the rest a 4-byte zero record; otherwise record id i is
            // overwritten in place.
            if (open.getNumRecords() <= 2) {
                for (int ndx = 1; ndx < 4; ndx++) {
                    if (ndx == i) {
                        open.addRecord(compress, 0, compress.length);
                    } else {
                        open.addRecord(new byte[4], 0, 4);
                    }
                }
            } else {
                open.setRecord(i, compress, 0, compress.length);
            }
            open.closeRecordStore();
            // n is set only after every write and the close succeed, so any exception on the way
            // makes the method return false.
            n = 1;
        }
        catch (Exception ex) {}
        return n != 0;
    }

    /**
     * 从指定槽位读取游戏存档。
     * 读取 RMS 中对应槽位数据，RleCodec 解压后解包所有数据字段。
     * 恢复玩家列表、触发器状态、活动单位、金钱、动画、精灵图、
     * 难度、地图 ID/X/Y/朝向、冷却等，加载场景并打开地图界面。
     * @param level 槽位编号
     * @return 是否加载成功
     */
    public final boolean loadGame(final int level) {
        boolean success = false;
        try {
            final RecordStore open = RecordStore.openRecordStore("record", false);
            // The record is read and decompressed whole before any field is parsed.
            final byte[] decompress = RleCodec.decompress(open.getRecord(level));
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decompress);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            final Vector[] array = {
                this.activePlayers,
                this.benchPlayers
            };
            for (int ndx = 0; ndx < array.length; ++ndx) {
                final int count = dataInputStream.readInt();
                // Each list is emptied before its fighters are read, so a failure later on leaves
                // the lists holding only what was read so far.
                array[ndx].removeAllElements();
                for (int ndx2 = 0; ndx2 < count; ++ndx2) {
                    final Fighter fighter;
                    (fighter = new Fighter(dataInputStream.readInt(), false)).load(dataInputStream);
                    array[ndx].addElement(fighter);
                }
            }
            // Fields are read back in exactly the order saveGame writes them.
            GameData.loadTriggerStates(dataInputStream);
            GameData.loadOwnedItems(dataInputStream);
            this.money = dataInputStream.readInt();
            this.animationName = dataInputStream.readUTF();
            this.spriteName = dataInputStream.readUTF();
            this.difficulty = dataInputStream.readByte();
            final int sceneId = dataInputStream.readInt();
            final int posX = dataInputStream.readInt();
            final int posY = dataInputStream.readInt();
            final int facing = dataInputStream.readInt();
            final int cooldown = dataInputStream.readInt();
            byteArrayInputStream.close();
            open.closeRecordStore();
            // The saved cooldown is assigned only after the scene is loaded and the map layer
            // shown.
            this.loadScene(sceneId, posX, posY, facing);
            this.showLayer(4, 0);
            this.map.cooldown = cooldown;
            success = true;
        }
        catch (Exception ex) {}
        return success;
    }

    /**
     * 触发精灵动作。
     * 每次脚本步进之间只触发一次；查找指定精灵，
     * 验证动作表非空后委托给精灵的动作调度器。
     * @param i   精灵 ID
     * @param ndx 动作索引
     */
    public final void triggerAction(final int i, final int ndx) {
        // actionDone is reset only in update right before runScript, so at most one action fires
        // between script runs; later calls are ignored until then.
        if (!this.actionDone) {
            this.actionDone = true;
            final Mover mu;
            // A sprite with a null or empty action table is skipped, though the lock is still
            // taken.
            if ((mu = this.map.findSprite(i)).actions != null && mu.actions.length > 0) {
                mu.runAction((byte) ndx);
            }
        }
    }

    /**
     * 委托给地图的 resetCooldown()。
     */
    public final void clearSprites() {
        this.map.resetCooldown();
    }

    /**
     * 推入地图中匹配的事件脚本并立即执行。
     * @param type  事件索引类型
     * @param id    事件 ID
     * @return 是否执行了脚本指令
     */
    public final boolean runEvent(final int type, final int id) {
        // Runs the script straight away, bypassing update's checks for black screens and delays.
        // stepped is cleared first, so the result is true only when some command got past the
        // if/end handling.
        this.pushStack(this.map.findRegion(type, id), false);
        this.stepped = false;
        this.runScript();
        if (this.stepped) {
            return true;
        }
        return false;
    }

    /**
     * 获取主精灵（主角）的状态编号。
     * @return 角色数据中的状态编号
     */
    public final int getMainState() {
        return this.map.findSprite(0).state;
    }

    /**
     * 委托给地图的 tickSpawn()。
     */
    public final void tickSprites() {
        this.map.tickSpawn();
    }

    /**
     * 引擎主更新方法，每帧由主循环驱动。
     * 控制流程：1) 根据黑幕计数设置阻塞标志
     *          2) 延迟帧递减
     *          3) 无阻塞时继续 runScript() 执行脚本
     *          4) 处理黑幕隐藏/恢复逻辑
     *          5) 更新所有活动屏幕层
     *          6) 更新对话框
     */
    public final void update() {
        // dialogOpen is recomputed every frame from blackScreens alone, overriding the value
        // showMessage set.
        this.dialogOpen = (this.blackScreens > 0);
        if (this.delayFrames > 0) {
            --this.delayFrames;
        }
        // The script runs only when no black screen is counted, the delay has reached zero and
        // commands are waiting.
        if (!this.dialogOpen && this.delayFrames == 0 && this.script.size > 0) {
            this.actionDone = false;
            this.runScript();
        }
        // Sprites are held still once on entering a hold and let go once when the last hold ends.
        // sceneHidden stops this from repeating every frame.
        if (this.blackHolds > 0 && !this.sceneHidden) {
            this.map.setAllSpritesFlag(false);
            this.sceneHidden = true;
        }
        if (this.blackHolds == 0 && this.sceneHidden) {
            this.map.setAllSpritesFlag(true);
            this.sceneHidden = false;
        }
        // Active layers update in index order, and the message box updates after all of them.
        for (int ndx = 0; ndx < this.layers.length; ++ndx) {
            if (this.layers[ndx] != null && this.layers[ndx].active) {
                this.layers[ndx].update();
            }
        }
        this.messageBox.update();
    }

    /**
     * 渲染所有活跃屏幕层的画面。
     * 先设置全屏裁剪，再遍历所有屏幕层渲染活跃层。
     * 然后绘制电影黑边和对话框。
     * 最后处理黑屏过渡：显示文字并逐帧递减计时，计时结束后消失。
     * 黑幕文字居中显示，每行 18 像素间距。
     */
    public final void paint(final Graphics g) {
        // The clip covers the whole 176 by 220 screen before any layer draws.
        g.setClip(0, 0, 176, 220);
        for (int i = 0; i < this.layers.length; ++i) {
            if (this.layers[i] != null && this.layers[i].active) {
                this.layers[i].render(g);
            }
        }

        // 电影模式逻辑：黑边逐帧渐入/渐出
        this.letterbox = (this.filmMode ? (this.letterbox + 1) : (this.letterbox - 1));
        this.letterbox = GameUtil.clamp(this.letterbox, 7);
        if (this.letterbox > 0) {
            // 绘制上下电影黑边
            int bar = this.letterbox * 3;
            g.setColor(0);
            g.fillRect(0, 0, 176, bar);
            g.fillRect(0, 220 - bar, 176, bar);
        }
        
        this.messageBox.render(g);
        // The black screen is drawn over everything, including the message box.
        if (this.blackFrames > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(16777215);
            // The block of text is centred vertically: with two lines, n is 38, so the lines start
            // at y 91 and 109.
            final int n = 19 * (this.blackText.length - 2);
            for (int i = 2; i < this.blackText.length; ++i) {
                GameUtil.drawWrappedText(g, this.blackText[i], (176 - GameUtil.stringWidth(this.blackText[i])) / 2, (220 - n) / 2 + (i - 2) * 18, 999);
            }
            // The timer counts painted frames; when it runs out, both counters drop, which lets
            // update run the script and release the sprites again.
            if (--this.blackFrames <= 0) {
                --this.blackScreens;
                --this.blackHolds;
                this.blackText = null;
            }
        }
    }
}
