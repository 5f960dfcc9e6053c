package unnamed;

import code.GameProc;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static String[] textTable = StringCodec.readStrings(GameScreen.resourceFile);

	public static boolean active;

	public static Image frameImage;

	public static Image cursorImage;

	public static Image crestImage;

	public static Image cursorImage2;

	public static Image arrowImage;

	public Image imageSlot;

	public Image backgroundImage;

	public static short gameState;

	public static short subState;

	public static PlayerEntity player = null;

	public static short animTick;

	public static boolean fireHeld = false;

	public static short lastAction;

	public static GameCharacter leftFrame;

	public static GameCharacter anchorUnit;

	public static boolean cardsShown;

	public static GameCharacter centerPanel;

	public static String caption;

	public static int currentRoomId = -1;

	public static int lastKey;

	public static long deadline;

	public static byte hotkeyIndex;

	public static byte dialogType, defaultLevel = 1;

	public static boolean confirmRequired, dealMode;

	public static byte[][] tileData;

	public static String[][] labelRows;

	public static byte actionType;

	private Image imageThumb;

	public short scrollOffset;

	public boolean dimmed, isSelected;

	public int blinkCounter2;

	public boolean downArrowHeld;

	public short cursorPos;

	public boolean awaitingInput;

	public static String inputBuffer = "";

	public int infoIndex;

	public static boolean isCharSelect;

	public static byte charSelectStage;

	public byte faceIndex = 1;

	private void drawSprite(final Graphics g, final Image img, final int sx, final int sy, final int frame)
	{
		// Images of the three shared sheets go through drawImage; all others go through
		// drawImageAt.
		if (img == ScreenInfo.uiImage || img == imageSlot || img == backgroundImage)
		{
			drawImage(g, img, sx, sy, frame);
		}
		else
		{
			drawImageAt(g, img, sx, sy, frame);
		}
	}

	/**
	 * Re-sends a release of -1 or -2 for held on-screen arrows, with blinkCounter2 set the same
	 * way a real UP (4) or DOWN (9) press sets it.
	 */
	private void repeatHeldKeys() {
		if (isSelected) {
			blinkCounter2 = 4;
			keyReleased(-1);
		}
		if (downArrowHeld) {
			blinkCounter2 = 9;
			keyReleased(-2);
		}
	}

	public final void pointerDragged(final int x, final int y)
	{
		// Drags only count inside the list band. The bottom limit leaves 30 pixels plus two thumb
		// heights clear.
		if (GameProc.clientMode == 1 && dimmed && y > 0 && y < ScreenInfo.screenHeight - 30 - imageThumb.getHeight() * 2)
		{
			scrollOffset = (short) y;
		}
	}

	public final void pointerReleased(final int x, final int y)
	{
		if (GameProc.clientMode == 1)
		{
			dimmed = false;
			isSelected = false;
			downArrowHeld = false;

		}
	}

	/**
	 * The bounds are strict, so a point on the edge does not count as inside.
	 */
	private static boolean isInside(final int x, final int y, final int left, final int top, final int width, final int height)
	{
		if (x > left && x < left + width && y > top && y < top + height)
		{
			return true;
		}
		return false;
	}

	private void handleTap(final int x, final int y) {
		if (GameProc.clientMode == 1) {
			final short lineHeight = ScreenInfo.lineHeight;

			// The two 34x22 corners at the bottom stand in for the left and right soft keys.
			if (isInside(x, y, 0, ScreenInfo.screenHeight - 22, 34, 22)) {
				keyReleased(GameProc.spareInt);
				return;
			}
			if (isInside(x, y, ScreenInfo.screenWidth - 34, ScreenInfo.screenHeight - 22, 34, 22)) {
				keyReleased(GameProc.spareValue);
				return;
			}

			if (MenuState.stateFlags[2]) {
				if (MenuState.options[1] != null) {
					// Hit-testing uses i * lineHeight, but the clip position adds linePadding.
					// With padding > 0, rows lower down get hit a little above where they are
					// drawn.
					for (int i = MenuState.scrollStart[1]; i < MenuState.scrollTo[1]; ++i) {
						if (x > MenuState.optionX[1] && x < MenuState.optionX[1] + MenuState.optionClipWidth[1] && y > MenuState.optionsY[1] + i * lineHeight && y < MenuState.optionsY[1] + i * lineHeight + lineHeight) {
							MenuState.selectedIndex[1] = (byte) i;
							MenuState.optionClipY[1] = (short) (MenuState.optionsY[1] + (MenuState.selectedIndex[1] - MenuState.scrollFrom[1]) * (ScreenInfo.lineHeight + MenuState.linePadding));
							return;
						}
					}
				}
			} else if (MenuState.stateFlags[1] && !MenuState.stateFlags[2]) {
				if (MenuState.options[0] != null) {
					for (int i = MenuState.scrollStart[0]; i < MenuState.scrollTo[0]; ++i) {
						if (x > MenuState.optionX[0] && x < MenuState.optionX[0] + MenuState.optionClipWidth[0] && y > MenuState.optionsY[0] + i * lineHeight && y < MenuState.optionsY[0] + i * lineHeight + lineHeight) {
							MenuState.selectedIndex[0] = (byte) (i + MenuState.scrollFrom[0]);
							MenuState.lineIndexCounter = MenuState.findLineAt((short) MenuState.selectedIndex[0]);
							MenuState.selectedIndex[0] = (byte)MenuState.getLineIndex(MenuState.lineIndexCounter);
							// -1 from either lookup means the tap landed on a row with no line, so
							// the selection is left as found.
							if (MenuState.lineIndexCounter == -1 || MenuState.selectedIndex[0] == -1) {
								return;
							}
							MenuState.optionClipY[0] = (short) (MenuState.optionsY[0] + (MenuState.selectedIndex[0] - MenuState.scrollFrom[0]) * (ScreenInfo.lineHeight + MenuState.linePadding));
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Key 6 sends faceIndex as a two-digit string, for example 7 gives "07" and 12 gives "12". Key
	 * 7 sends "00" to cancel.
	 */
	public final void keyPressed(final int keyCode) {
		if (isCharSelect) {
			if (charSelectStage == 1) {
				if (translateKey(keyCode) == -6) {
					if (faceIndex > 9) {
						FormUi.sendMessage(String.valueOf(faceIndex));
					} else {
						FormUi.sendMessage("0" + String.valueOf(faceIndex));
					}
					return;
				}
				if (translateKey(keyCode) == -7) {
					FormUi.sendMessage("00");
					return;
				}

				// faceIndex walks a 4-wide grid numbered 1 to 16. UP and DOWN move by 4 and undo
				// the step if it would leave 1..16; for example, 3 going UP would give -1, so it
				// stays 3.
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					faceIndex -= 4;
					if (faceIndex <= 0) {
						faceIndex += 4;
						return;
					}
					break;
				case Canvas.RIGHT:
					if (faceIndex < 16) {
						faceIndex++;
					}
					break;
				case Canvas.DOWN:
					faceIndex += 4;
					if (faceIndex > 16) {
						faceIndex -= 4;
						return;
					}
					break;
				case Canvas.LEFT:
					if (faceIndex > 1) {
						faceIndex--;
					} else {
						return;
					}
					break;
				}
			}
		} else {
			// While a confirmation is pending, every key is swallowed. Key 6 sends the packet for
			// infoIndex 121 or 142, and key 6 or 7 clears the flag.
			if (awaitingInput) {
				if (translateKey(keyCode) == -6) {
					try {
						if (infoIndex == 121) {
							DataOutputStream msgOut = NetClient.beginPacket((short) 121);
							msgOut.writeByte(3);
							msgOut.writeInt(currentRoomId);
							if (hotkeyIndex == 8) {
								// selectedIndex[1] - 1 suggests row 0 of the second list is not a
								// real choice, so the sent index starts one lower.
								msgOut.writeUTF(MenuState.lastMessage + "#" + MenuState.lineIndexCounter + "#" + (MenuState.selectedIndex[1] - 1));
							} else {
								msgOut.writeUTF("" + MenuState.lineIndexCounter + "#" + (MenuState.selectedIndex[1] - 1));
							}
							NetClient.enqueuePacket();
						} else if (infoIndex == 142) {
							DataOutputStream msgOut = NetClient.beginPacket((short) 142);
							msgOut.writeByte(MenuState.dialogKind);
							msgOut.writeByte(MenuState.defaultKind);
							msgOut.writeByte(MenuState.lineIndexCounter);
							msgOut.writeByte(MenuState.selectedIndex[1] - 1);
							NetClient.enqueuePacket();
							MenuState.resumeState();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					awaitingInput = false;
				} else if (translateKey(keyCode) == -7) {
					awaitingInput = false;
				}
				return;
			}
			short action = 0;
			// Soft and fire keys count as action 0, so they never trigger the UP/DOWN repeat
			// counters.
			if (translateKey(keyCode) == -5 || translateKey(keyCode) == -6 || translateKey(keyCode) == -7) {
				action = 0;
			} else {
				action = (short) getGameAction(keyCode);
			}
			switch (action) {
			case Canvas.UP:
				blinkCounter2 = 4;
				break;
			case Canvas.DOWN:
				blinkCounter2 = 9;
				break;
			}
			try {
				if (gameState == 10) {
					if (subState == 1) {
						fireHeld = true;
						switch (translateKey(keyCode)) {
						case -7:
							MenuState.inputLocked = true;
							break;
						case -6:
						case -5:
							MenuState.redrawPending = true;
							break;
						}
						GameScreen.lastKey = keyCode;
						// Clearing deadline and storing lastKey lets keyReleased know which key
						// was held.
						deadline = 0;
						lastAction = action;
					}
				}
				repaint();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The release, not the press, performs the action in state 10/1. The press only records
	 * lastKey and sets hold flags, which are cleared here.
	 */
	public final void keyReleased(final int keyCode) {
		if (!awaitingInput && !isCharSelect) {
			if (gameState == 10) {
				if (subState == 1) {
					switch (translateKey(keyCode)) {
					case -7:
						MenuState.inputLocked = false;
						break;
					case -6:
					case -5:
						MenuState.redrawPending = false;
						break;
					case '*':
						if (MenuState.currentState == 100 || MenuState.currentState == 102 || MenuState.currentState == 103) {
							MenuState.showState((short) 199);
							cursorPos = 0;
							inputBuffer = "";
							return;
						}
						break;
					case '0':
						if (MenuState.currentState == 100 || MenuState.currentState == 102 || MenuState.currentState == 103) {
							MenuState.showState((short) 23);
							if (leftFrame != null) {
								leftFrame.focused = false;
								leftFrame = null;
							}
						}
						break;
					case '#':
						if (MenuState.currentState != 32) {
							MenuState.pendingRefresh = !MenuState.pendingRefresh;
						}
						break;
					case '7':
						if (MenuState.currentState != 32) {
							// dialogType cycles 0,1,2 and defaultLevel cycles 0..3, both skipped
							// in menu state 32.
							dialogType++;
							if (dialogType == 3) {
								dialogType = 0;
							}
						}
						break;
					case '9':
						if (MenuState.currentState != 32) {
							defaultLevel++;
							if (defaultLevel == 4) {
								defaultLevel = 0;
							}
						}
						break;
					}
					fireHeld = false;
					if (MenuState.currentState != 100) {
						lastAction = 0;
					}
					short action = 0;
					if (lastKey == 0) {
						// nothing
					} else if (translateKey(lastKey) == -5 || translateKey(lastKey) == -6 || translateKey(lastKey) == -7) {
						action = 0;
					} else {
						action = (short) getGameAction(lastKey);
					}
					// In states 0..99, a released arrow key does nothing more, since those states
					// handle arrows elsewhere. pendingRefresh also blocks handleKey.
					if ((MenuState.currentState >= 0 && MenuState.currentState < 100)
							&& (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT)) {
					} else if (!MenuState.pendingRefresh) {
						handleKey(keyCode);
					}
					// Clearing lastKey keeps a later release from reusing the key from this press.
					lastKey = 0;
				}
			}
		} else if (isCharSelect &&
				(translateKey(keyCode) == -6
				|| translateKey(keyCode) == -7)) {
			isCharSelect = false;
		}
	}

	/**
	 * Picks the packet and facing for a move from "from" toward "to". Rows grow downward: to.row
	 * >= from.row takes the frame-3/state-14 branch, a smaller row the frame-2/state-13. A column
	 * change overrides that only when moveDir allows it: rightward needs moveDir <= 0 (frame
	 * 1/state 12), leftward needs moveDir > 0 (frame 0/state 11). The packet is sent before the
	 * frame check, so it goes out even when the facing is already right and setState is skipped.
	 */
	public static void resolveMove(final GameCharacter from, final GameCharacter to)
	{
		centerPanel = to;
		// In mode 2, a kind-1 target is refused outright. In mode 1, it is refused unless its
		// description equals the player's. In both cases the selection is released and nothing is
		// sent.
		if (MapBounds.mode == 2 && centerPanel.kind == 1)
		{
			enqueueMessage(textTable[11], 0xff0000);
			releaseSelection();
			return;
		}
		if (MapBounds.mode == 1 && centerPanel.kind == 1 && !centerPanel.description.equals(player.description))
		{
			enqueueMessage(textTable[12], 0xff0000);
			releaseSelection();
			return;
		}
		if (from.row <= to.row)
		{
			if (from.column == to.column)
			{
				sendMoveCommand(from);
				if (from.frame == 3)
				{
					return;
				}
				from.setState((byte) 14);
			}
			else if (from.column < to.column)
			{
				if (from.moveDir <= 0)
				{
					sendMoveCommand(from);
					if (from.frame == 1)
					{
						return;
					}
					from.setState((byte) 12);
				}
				else
				{
					sendMoveCommand(from);
					if (from.frame == 3)
					{
						return;
					}
					from.setState((byte) 14);
				}
			}
			else if (from.column > to.column)
			{
				if (from.moveDir > 0)
				{
					sendMoveCommand(from);
					if (from.frame == 0)
					{
						return;
					}
					from.setState((byte) 11);
				}
				else
				{
					sendMoveCommand(from);
					if (from.frame == 3)
					{
						return;
					}
					from.setState((byte) 14);
				}
			}
		}
		else if (from.row > to.row)
		{
			if (from.column == to.column)
			{
				sendMoveCommand(from);
				if (from.frame == 2)
				{
					return;
				}
				from.setState((byte) 13);
			}
			else if (from.column < to.column)
			{
				if (from.moveDir <= 0)
				{
					sendMoveCommand(from);
					if (from.frame == 1)
					{
						return;
					}
					from.setState((byte) 12);
				}
				else
				{
					sendMoveCommand(from);
					if (from.frame == 2)
					{
						return;
					}
					from.setState((byte) 13);
				}
			}
			else if (from.column > to.column)
			{
				if (from.moveDir > 0)
				{
					sendMoveCommand(from);
					if (from.frame == 0)
					{
						return;
					}
					from.setState((byte) 11);
				}
				else
				{
					sendMoveCommand(from);
					if (from.frame == 2)
					{
						return;
					}
					from.setState((byte) 13);
				}
			}
		}
	}

	/**
	 * Only the player's own moves reach the server, and only when a target is set. Moves of any
	 * other character just change their local state.
	 */
	private static void sendMoveCommand(final GameCharacter from)
	{
		if (from.equals(player) && centerPanel != null)
		{
			try
			{
				int command = 123;
				// Command 127 replaces 123 when cards are shown and the anchor unit shares the
				// target's id. This reads anchorUnit, so it must be non-null whenever cardsShown
				// is true.
				if (cardsShown && anchorUnit.targetId == centerPanel.targetId)
				{
					command = 127;
				}
				DataOutputStream msgOut = NetClient.beginPacket((short) command);
				msgOut.writeByte(centerPanel.kind);
				msgOut.writeInt(centerPanel.targetId);
				msgOut.writeShort(InputState.pendingValue);
				msgOut.writeByte(player.row);
				msgOut.writeByte(player.column);
				NetClient.enqueuePacket();
				// The player turns invincible only when the target is some other id, not when
				// moving onto itself.
				if (centerPanel.targetId != player.targetId)
				{
					player.invincible = true;
				}
				// pendingValue is consumed by one packet and reset here. It is not reset if
				// writing throws.
				InputState.pendingValue = 0;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
