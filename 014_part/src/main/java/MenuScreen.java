/*
 * Main menu as an implicit list, plus the sub-screens it opens, all using this object as their
 * command listener. commandAction runs on the UI thread: choosing the first entry sets doneFlag,
 * which waitForChoice polls on another thread to hand control back to its caller. Other entries
 * switch the display to the ranking, help or service form, or end the MIDlet, and each form's back
 * command returns to the list. Leaving the sound list calls RecordStorage.saveAll.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class MenuScreen extends List implements CommandListener {    
    public Form rankForm = null,helpForm = null,serviceForm = null;
    public List soundList = null;
    /**
     * Volatile because commandAction writes it on the UI thread while the polling loop in
     * waitForChoice reads it.
     */
    private volatile boolean doneFlag = false;
    
    public Command c3 = new Command("选择", Command.OK, 1);
    
    public void commandAction(Command c, Displayable s) {
        String label = c.getLabel();
        
        if (s == this) {
            // The index follows the append order in the constructor: 0 new game, 1 ranking, 2
            // help, 3 service, 4 exit.
            int idx = this.getSelectedIndex();
            // ----------------------------------------------------------------
            // 选新游戏
            // ----------------------------------------------------------------
            if (idx == 0) {
                System.gc();
                doneFlag = true;
            }

            // ----------------------------------------------------------------
            // 显示高分榜
            // ----------------------------------------------------------------
            if (idx == 1) {
                // rankForm stays null until showRanking runs, so showRanking must be called before
                // this list is shown.
                Display.getDisplay(GameData.midlet).setCurrent(rankForm);
            } 
            // ----------------------------------------------------------------
            // 显示帮助
            // ----------------------------------------------------------------
                else if (idx == 2) {
                Display.getDisplay(GameData.midlet).setCurrent(helpForm);
            }

            // ----------------------------------------------------------------
            // 显示客服
            // ----------------------------------------------------------------
            else if (idx == 3) {
                Display.getDisplay(GameData.midlet).setCurrent(serviceForm);
            }

            // ----------------------------------------------------------------
            // 退出
            // ----------------------------------------------------------------
            else if (idx == 4) {
                GameData.midlet.destroyApp(true);
            }
        }
        else if (s == rankForm) {
            // Forms are matched by the command's label, not by the command object.
            if (label.equals("返回")) {
                Display.getDisplay(GameData.midlet).setCurrent(this);
            }
        }
        else if (s== helpForm) {
            if (label.equals("返回")) {
                Display.getDisplay(GameData.midlet).setCurrent(this);
            }
        }
        else if (s == serviceForm) {
            if (label.equals("返回")) {
                Display.getDisplay(GameData.midlet).setCurrent(this);
            }
        }
        else if (s == soundList) {
            // OK-type commands and the list's implicit select flip both the check flag and the
            // setting, then stay on this list; any other command falls through to save and return
            // to the menu.
            if ((c.getCommandType() == Command.OK) || (c == List.SELECT_COMMAND)) {
                // One element, sized for a one-entry list, because setSelectedFlags takes one flag
                // per entry.
                boolean []flags = new boolean[1];
                
                flags[0] = !GameData.soundOn;
                soundList.setSelectedFlags(flags);
                GameData.soundOn = !GameData.soundOn;
                
                Display.getDisplay(GameData.midlet).setCurrent(soundList);

                return;
            }
                        
            RecordStorage.saveAll();
            Display.getDisplay(GameData.midlet).setCurrent(this);
        }
    }
    
    /**
     * Blocks the calling thread until the new-game entry is chosen, checking every 50 ms; clearing
     * the flag first stops a choice from an earlier round from counting.
     */
    public void waitForChoice() {
        doneFlag = false;
        // 等待菜单选择事件
        while (doneFlag == false) {
            try {
            Thread.sleep(50);
            } catch (Exception ex) {
                System.out.println("menu c " + ex);
            }
        }
    }
    
    public MenuScreen() {
        super("法老密匙", List.IMPLICIT);
        this.append("新游戏", null);
        this.append("高分榜", null);
        this.append("帮助", null);
        this.append("客服", null);
        this.append("退出", null);
        
        serviceForm = new Form("客服");
        serviceForm.append("客服电话:12345678\n客服信箱:help@service.example");
        serviceForm.addCommand(new Command("返回", Command.BACK, 1));
        serviceForm.setCommandListener(this);
        
        helpForm = buildHelpForm();
        
        this.addCommand(c3);
        this.setCommandListener(this);
    }
    
    public void showRanking() {
        // Rebuilt on every call so it shows the current GameData values; a high score of zero or
        // less shows the empty message instead of the name and score.
        rankForm = new Form("高分榜");
        
        // 显示高分榜
        if (GameData.highScore <= 0) {
            rankForm.append("无高分记录");
        }else {
            rankForm.append(GameData.playerName+"");
            rankForm.append("\n");
            rankForm.append(GameData.highScore+"");
        }
                
        rankForm.addCommand(new Command("返回", Command.BACK, 1));
        rankForm.setCommandListener(this);
    }
      
    private Form buildHelpForm() {
        Form form = new Form("帮助");
        form.append("古老的金字塔充满无穷无尽的神秘感。穿过形形色色的房间和走廊，小心躲开恐怖木乃伊的追捕。当心别被滚落下来的石头砸中。使用方向键或手机的上/下方向键和左侧上/下方向键控制方向,左功能键可暂停游戏到主菜单。");

        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        
        return form;
    }
}
