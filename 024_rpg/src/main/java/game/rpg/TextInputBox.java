/*
 * Lets the player edit their name in a system TextBox of at most 5 characters, prefilled from
 * owner.playerData.playerName; OK saves the text there, Cancel restores the saved name, and either
 * one makes the GameCanvas current again.
 */
package game.rpg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextInputBox extends TextBox implements CommandListener {

    Command okCommand;

    Command cancelCommand;

    GameCanvas owner;

    public TextInputBox(GameCanvas midlet, String nameStr) {
        // Constraint 0 is TextField.ANY; setString below throws IllegalArgumentException if the
        // saved name exceeds 5 characters.
        super(nameStr, "", 5, 0);
        this.owner = midlet;
        setString(this.owner.playerData.playerName);
        this.okCommand = new Command("确认", Command.OK, 1);
        addCommand(this.okCommand);
        this.cancelCommand = new Command("取消", Command.BACK, 2);
        addCommand(this.cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if(c == this.okCommand) {
            this.owner.playerData.playerName = getString();
            Display.getDisplay(this.owner.midlet).setCurrent(this.owner);
        } else if(c == this.cancelCommand) {
            setString(this.owner.playerData.playerName);
            Display.getDisplay(this.owner.midlet).setCurrent(this.owner);
        }
    }
}
