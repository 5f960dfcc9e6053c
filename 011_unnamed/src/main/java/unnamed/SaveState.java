/*
 * Shows the title list and acts on the chosen entry. init() builds the five-entry list that
 * update() and paint() read, so it must run first; leave() drops it. update() acts only when no
 * message is open and pollInput returns 2, then branches on the selected index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The title (world state 0): new game runs event 0, continue loads slot 1, help and about open the
 * two texts of help.bin, exit quits.
 */
public final class SaveState extends Screen {
    private ListMenu menu;

    public final void init() {
        Vector entries = new Vector();
        GameUtils.fillMenuItems(entries, new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"}, null, null);
        this.menu = new ListMenu();
        this.menu.setEntries(entries);
    }

    public final void leave() {
        this.menu = null;
    }

    public final void update() {
        ScriptEngine world = this.canvas.world;
        if (!world.messageBox.isClosed() || this.menu.pollInput() != 2) {
            return;
        }
        switch (this.menu.selected) {
            case 0:
                world.runCommands(new String[]{"trigger", "0"}, false);
                break;
            case 1:
                // A failed load of slot 1 shows a message with speaker -1, so it has no face.
                if (!world.loadGame(1)) {
                    world.showMessage(-1, "\u65e0\u6548\u5b58\u6863", null, true);
                }
                break;
            case 2:
            case 3:
                HelpScreen help = new HelpScreen();
                help.canvas = this.canvas;
                // Entry 2 opens the first help text and entry 3 the second.
                help.useFirstText = this.menu.selected == 2;
                this.canvas.setScreen(help);
                break;
            // Entry 4, and any other index, quits.
            default:
                world.quit();
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(GameUtils.borderColors[1]);
        g.fillRect(0, 0, 240, 320);
        this.menu.paintMenu(this, g, 0, -1, -1, 120, -1);
        GameUtils.drawBottomBar(g, false);
    }
}
