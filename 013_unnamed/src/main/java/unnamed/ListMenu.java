/*
 * Shows an implicit list of the strings in the static items vector, with command labels read from
 * a properties resource. Each command answers by sending a packet of type 168 through NetClient:
 * paging sends sub-type 5 with the wanted page, selecting sends sub-type 3 with the chosen entry,
 * and back returns to start screen 10 and empties items. state and page are static and shared with
 * the rest of the program, and commandAction reacts only after show has set state to 11.
 */
package unnamed;

import code.GameProc;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ListMenu extends List implements CommandListener {
	private static java.lang.String RESOURCE_PATH = "/itnal_listdes.properties";

	private java.lang.String[] labels;

	public static byte state;

	public static java.util.Vector items;

	public static byte page;

	public static Command backCommand, nextPageCommand, prevPageCommand, selectCommand;

	public ListMenu() {
		super("", javax.microedition.lcdui.Choice.IMPLICIT);
		if (labels == null) {
			labels = PropertyLoader.readPropertyArray(RESOURCE_PATH);
		}
		// The resource must yield at least five labels, indices 0 to 3 here and 4 in show, or an
		// ArrayIndexOutOfBoundsException is thrown.
		nextPageCommand = new Command(labels[0], Command.ITEM, 2);
		prevPageCommand = new Command(labels[1], Command.ITEM, 2);
		backCommand = new Command(labels[2], Command.BACK, 1);
		selectCommand = new Command(labels[3], Command.OK, 1);
		// items is static, so building another ListMenu replaces the shared vector and drops
		// entries filled for an earlier one.
		items = new Vector(2, 2);
		this.setCommandListener(this);
	}

	public final void show(byte screen) {
		this.clearItems();
		GameScreen.enabled = false;
		GameProc.display.setCurrent(this);
		state = screen;
		if (screen == 11) {
			setTitle(labels[4]);
			for (byte i = 0; i < items.size(); i++)
				this.append((java.lang.String) items.elementAt(i), null);
			// Previous-page appears only past page 1, so on page 2 it requests page 1 and never
			// asks below 1 from this screen.
			if (page > 1)
				addCommand(prevPageCommand);
			else
				removeCommand(prevPageCommand);
			addCommand(selectCommand);
			addCommand(nextPageCommand);
			addCommand(backCommand);
		}
	}

	private void clearItems() {
		try {
			// Deleting from the last index down keeps the remaining indices valid while the list
			// shrinks.
			for (int i = this.size() - 1; i >= 0; i--)
				this.delete(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void commandAction(Command command, Displayable screen) {
		if (state == 11) {
			if ((command == backCommand)) {
				GameProc.startScreen.showScreen((short) 10);
				items.removeAllElements();
			} else if (command == nextPageCommand) {
				try {
					DataOutputStream os = NetClient.beginPacket((short) 168);
					os.writeByte((byte) 5);
					// page is not changed here; on page 3 the request carries 4, and the low 8
					// bits of the sum are written.
					os.writeByte(page + 1);
					NetClient.enqueuePacket();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			} else if (command == prevPageCommand) {
				try {
					DataOutputStream os = NetClient.beginPacket((short) 168);
					os.writeByte((byte) 5);
					os.writeByte(page - 1);
					NetClient.enqueuePacket();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			} else if (command == selectCommand && getSelectedIndex() >= 0) {
				try {
					DataOutputStream os = NetClient.beginPacket((short) 168);
					// Sub-type 3 sends the selected entry trimmed; an empty page has nothing
					// selected, and then nothing is sent.
					os.writeByte(3);
					os.writeUTF(((java.lang.String) items.elementAt(getSelectedIndex())).trim());
					NetClient.enqueuePacket();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
