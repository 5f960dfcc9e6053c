/*
 * Keeps which unlock slots the player owns and runs the purchase flow. reset() reads the saved
 * flags into a new instance placed in GameCanvas.progress; buyPlane and buyLevel store the slot
 * and show a form; commandAction answers it. Choosing buy sends a text message through the
 * Wireless Messaging API, and only when sending succeeds is the slot marked and the eight flags
 * saved as one 8-byte RMS record. Slots 0 and 3 always count as unlocked, whatever is stored.
 */
package game;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * What the player owns: unlock slots 0-2 are the planes, 3-7 the battlefields. Plane 0 and the
 * first battlefield are free; the others are bought by SMS on their buy screen and the purchase
 * is kept in RMS.
 */
final class Progress implements CommandListener
{
    /**
     * A store of its own, apart from the score store "game023".
     */
    static final String STORE_NAME = "game023buy";
    static final String SMS_ADDRESS = "sms://10660023";

    public static String priceLabel = "(2元)";

    /**
     * One flag per slot; index i matches byte i of the saved record.
     */
    boolean unlocked[] = new boolean[8];
    /**
     * Slot of the buy form on screen; commandAction reads it, so one purchase is in progress at a
     * time.
     */
    int buying;
    Command buyCommand = new Command("购买", Command.OK, 1);
    Command backCommand = new Command("返回", Command.BACK, 1);

    /**
     * Loads the purchases into a fresh GameCanvas.progress.
     */
    public static void reset()
    {
        Progress p = new Progress();
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(STORE_NAME, true);
            // A missing or empty store leaves every flag false. A shorter record leaves the flags
            // it lacks false, and bytes past 8 are ignored.
            if (rs.getNumRecords() > 0) {
                byte data[] = rs.getRecord(1);
                for (int i = 0; i < data.length && i < 8; i++)
                    p.unlocked[i] = data[i] != 0;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        // Set even when reading fails, so the game always has a Progress, with defaults at worst.
        GameCanvas.progress = p;
    }

    public boolean isUnlocked(int i)
    {
        // Slots 0 and 3 are free.
        return i == 0 || i == 3 || unlocked[i];
    }

    public void buyPlane(int i)
    {
        showBuyScreen(i, "购买此机型" + priceLabel);
    }

    public void buyLevel(int i)
    {
        showBuyScreen(i, "购买此战场" + priceLabel);
    }

    private void showBuyScreen(int i, String text)
    {
        buying = i;
        Form form = new Form("购买");
        form.append(text);
        form.addCommand(buyCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        // The form replaces the canvas until the back command or the result alert returns to it.
        Display.getDisplay(GameMIDlet.instance).setCurrent(form);
    }

    public void commandAction(Command c, Displayable d)
    {
        Display display = Display.getDisplay(GameMIDlet.instance);
        if (c == backCommand) {
            display.setCurrent(GameMIDlet.instance.canvas);
            return;
        }
        Alert alert;
        // Any command other than back counts as buying.
        if (pay(buying)) {
            unlocked[buying] = true;
            save();
            alert = new Alert("购买", "购买成功", null, AlertType.CONFIRMATION);
        } else {
            alert = new Alert("购买", "购买失败，请稍后再试", null, AlertType.ERROR);
        }
        // The alert stays 2 s, then the canvas returns.
        alert.setTimeout(2000);
        display.setCurrent(alert, GameMIDlet.instance.canvas);
    }

    /**
     * Sends the purchase SMS; true only when it went out.
     */
    boolean pay(int i)
    {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open(SMS_ADDRESS);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            // The message carries the slot index being bought.
            msg.setPayloadText("BUY023 " + i);
            conn.send(msg);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The connection is closed on success and on failure; an error while closing is
            // ignored so the result already chosen stands.
            try {
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
            }
        }
    }

    void save()
    {
        try {
            byte data[] = new byte[8];
            for (int i = 0; i < 8; i++)
                data[i] = (byte) (unlocked[i] ? 1 : 0);
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds the record, which gets id 1, the id reset() reads; later saves
            // overwrite it.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, 8);
            else
                rs.setRecord(1, data, 0, 8);
            // Errors are swallowed, so a bought slot stays unlocked in memory even if saving
            // failed.
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
