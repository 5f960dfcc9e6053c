/*
 * Keeps a bounded list of recent messages and echoes each new one to the console, but only while
 * enabled is true.
 */
package unnamed;

import java.util.Vector;

public final class DebugLog {
	public static boolean enabled = false;
	public static Vector messages = new Vector(2, 2);

	public static void log(String message) {
		if (enabled) {
			addMessage(message);
			printLast();
		}
	}

	// 最多保留一屏可显示的行数
	private static void addMessage(String msg) {
		// Capacity is screen height divided by line height, e.g. 320 / 16 keeps 20 lines, and the
		// oldest is dropped first.
		int maxLines = GameScreen2.screenHeight / GameScreen2.lineHeight;
		if (messages.size() >= maxLines) {
			messages.removeElementAt(0);
		}
		messages.addElement(msg);
	}

	private static void printLast() {
		if (messages.size() != 0) {
			System.out.println((String) messages.elementAt(messages.size() - 1));
		}
	}
}
