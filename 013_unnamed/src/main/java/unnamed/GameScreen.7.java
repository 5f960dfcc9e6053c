package unnamed;

import code.GameProc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	private static String[] textTable = StringCodec.decodeTable(GameScreen.resourceFile);
	public static boolean active;
	public static short sceneY;
	public static Image frameImage;
	public static Image bgImage;
	public static Image panelImage;
	public static Image dealOkImage;
	public static Image buttonImage;
	public static Image cursorImage2;
	public static boolean paused;
	public static int[] cacheIndices;
	public static String[] chatLines = new String[10];
	public static Avatar player = null;
	public static Hashtable actors = new Hashtable(3);
	public static byte nearbyCount;
	public static int[] animFrames = new int[5];
	public static Buddy leftFrame;
	public static Buddy anchorUnit;
	public static boolean anchorActive;
	public static String lastMessage;
	public static String caption;
	public static boolean animating;
	public static byte cursorCol;
	public static byte cursorRow;
	public static long actionStartMs;
	public static boolean actionBusy;
	public static String pendingCommand;
	public static int currentRoomId = -1;
	public static byte hotkeyIndex;
	public static byte lastKey2 = -1;
	public static int extraId = -1;
	public static boolean navigating;
	public static String[] descriptions;
	public static boolean confirmRequired;
	public static boolean dealMode;
	public static byte pageState;
	public static int mapId;
	public static byte[][] tileData;
	public static String[][] labelRows;
	public static byte actionType;
	public static byte actionIndex;
	public static boolean[][] blockedCells;
	public static String hintText2;
	public static short hintTimer;
	public static byte soundChoice;
	public static int chatScroll;
	public short chatScrollX;
	public short scrollPos2;
	public short cursorPos;
	public static byte infoType;
	public boolean awaitingInput;
	public String promptText;
	public static String inputBuffer = "";
	public int infoIndex;

	// Handles a key press for the current menu state.
	private void handleKey(int keyCode) {
		// Soft keys (-5, -6, -7 after mapKeyCode) are forced to action 0 so they never also count
		// as a direction. Other keys go through the MIDP game-action mapping: 1 up, 2 left, 5
		// right, 6 down.
		int k;
		if (mapKeyCode(keyCode) == -5 || mapKeyCode(keyCode) == -6
				|| mapKeyCode(keyCode) == -7) {
			k = 0;
		} else {
			k = getGameAction(keyCode);
		}
		// List navigation applies to states 0–99 and 199–203. State 101 is left out because its
		// arrows move the map cursor instead. The state-specific chain below is a separate if, so
		// states 199 and 200 get both list scrolling and their own key handling.
		if ((Menu.state >= 0 && Menu.state < 100)
				|| (Menu.state >= 199 && Menu.state < 204)) {
			switch (k) {
			case 6:
				if (!Menu.flags[2]) {
					navigating = true;
					if (Menu.texts[0] != null) {
						Menu.selectedRow++;
						if (Menu.selectedRow < Menu.rowCount) {
							// Rows can span several lines. The cursor moves by the height of the
							// row just left, and the view scrolls by the height of the row just
							// entered. Example: heights {2,3}; going from row 0 to row 1 moves the
							// cursor from line 0 to line 2.
							Menu.cursor[0] += Menu.rowHeights[Menu.selectedRow - 1];
							if (Menu.cursor[0] >= Menu.viewEnd[0]) {
								Menu.viewStart[0] += Menu.rowHeights[Menu.selectedRow];
								Menu.viewEnd[0] += Menu.rowHeights[Menu.selectedRow];
							} else if (Menu.cursor[0] + Menu.rowHeights[Menu.selectedRow] >= Menu.viewEnd[0]) {
								// Partial overlap: shift the view only by the overflow. Example:
								// cursor 4, row height 3, viewEnd 6 gives a shift of 1. The byte
								// cast assumes line counts fit in a byte.
								byte difference = (byte) (Menu.cursor[0]
										+ Menu.rowHeights[Menu.selectedRow] - Menu.viewEnd[0]);
								Menu.viewStart[0] += difference;
								Menu.viewEnd[0] += difference;
							}
						} else {
							// Past the last row, wrap to the top and keep the same visible height.
							// Example: view 5..9 becomes 0..4.
							Menu.selectedRow = 0;
							int display_rows = Menu.viewEnd[0] - Menu.viewStart[0];
							Menu.viewEnd[0] = (byte) display_rows;
							Menu.viewStart[0] = 0;
							Menu.cursor[0] = 0;
						}
						if (Menu.autoScroll[0]) {
							Menu.updateScroll((byte) 0);
						}
						// Pixel y of the cursor is originY plus its offset inside the view times
						// the line pitch. Example: originY 20, cursor 3, viewStart 1, lineHeight
						// 12, lineGap 2 gives 20 + 2*14 = 48.
						Menu.cursorY[0] = (short) (Menu.originY[0]
								+ (Menu.cursor[0] - Menu.viewStart[0]) * (Menu.lineHeight + Menu.lineGap));
					} else if (Menu.scrollOnly[0]) {
						Menu.scrollBottom[0]++;
						// scrollOnly lists have no rows. The window moves one line only while its
						// bottom stays within lineLimit; otherwise the increment is undone.
						if (Menu.scrollBottom[0] <= Menu.lineLimit[0]) {
							Menu.scrollTop[0]++;
							Menu.updateScroll((byte) 0);
						} else {
							Menu.scrollBottom[0]--;
						}
					}
					if (dealMode) {
						// In deal mode, actionType cycles 0..4 together with the list. Only types
						// 1 and 3 have labels, taken from labelRows row 0 and row 1 respectively.
						actionType++;
						if (actionType > 4) {
							actionType = 0;
						}
						if (actionType == 1 || actionType == 3) {
							int labelRow = 0;
							if (actionType == 3) {
								labelRow = 1;
							}
							hintText2 = labelRows[labelRow][actionIndex];
						}
					}
					navigating = false;
				} else {
					if (Menu.texts[1] != null) {
						Menu.cursor[1]++;
						if (Menu.cursor[1] >= Menu.viewEnd[1]) {
							if (Menu.viewEnd[1] < Menu.lineLimit[1]) {
								Menu.viewStart[1]++;
								Menu.viewEnd[1]++;
							} else {
								// At the last line the list wraps: viewEnd keeps the window height
								// and the view returns to the top.
								Menu.viewEnd[1] -= Menu.viewStart[1];
								Menu.viewStart[1] = 0;
								Menu.cursor[1] = 0;
							}
						}
						if (Menu.autoScroll[1]) {
							Menu.updateScroll((byte) 1);
						}
						Menu.cursorY[1] = (short) (Menu.originY[1]
								+ (Menu.cursor[1] - Menu.viewStart[1]) * (Menu.lineHeight + Menu.lineGap));
						break;
					}
					if (Menu.scrollOnly[1]) {
						Menu.scrollBottom[1]++;
						if (Menu.scrollBottom[1] <= Menu.lineLimit[1]) {
							Menu.scrollTop[1]++;
							Menu.updateScroll((byte) 1);
						} else {
							Menu.scrollBottom[1]--;
						}
					}
				}
				break;
			case 2:
				if (dealMode) {
					if (actionType == 1 || actionType == 3) {
						// actionIndex cycles 0..3, so each labelRows row must hold at least 4
						// entries.
						actionIndex--;
						if (actionIndex < 0) {
							actionIndex = 3;
						}
						byte k2 = 0;
						if (actionType == 3) {
							k2 = 1;
						}
						hintText2 = labelRows[k2][actionIndex];
						// Sets the hint display deadline 172 ticks ahead. The short cast wraps if
						// tick is near the short range limit.
						hintTimer = (short) (ScreenMetrics.tick + 172);
					}
				}
				break;
			case 1:
				if (!Menu.flags[2]) {
					navigating = true;
					if (Menu.texts[0] != null) {
						Menu.selectedRow--;
						if (Menu.selectedRow >= 0) {
							Menu.cursor[0] -= Menu.rowHeights[Menu.selectedRow];
							if (Menu.cursor[0] < Menu.viewStart[0]) {
								byte k2;
								// The view can scroll up only if a full row height still fits
								// above line 0. Otherwise it snaps to the top and keeps its
								// height.
								if ((k2 = (byte) (Menu.viewStart[0]
										- Menu.rowHeights[Menu.selectedRow])) >= 0) {
									Menu.viewStart[0] -= Menu.rowHeights[Menu.selectedRow];
									Menu.viewEnd[0] -= Menu.rowHeights[Menu.selectedRow];
								} else {
									Menu.cursor[0] = 0;
									k2 = (byte) (Menu.viewEnd[0] - Menu.viewStart[0]);
									Menu.viewStart[0] = 0;
									Menu.viewEnd[0] = k2;
								}
							}
						} else {
							// Before the first row, wrap to the last row: align viewEnd to
							// lastLine, keep the window height, and put the cursor at the start of
							// the last row.
							Menu.selectedRow = (byte) (Menu.rowCount - 1);
							int difference = Menu.viewEnd[0] - Menu.viewStart[0];
							Menu.viewEnd[0] = Menu.lastLine[0];
							Menu.viewStart[0] = (byte) (Menu.viewEnd[0] - difference);
							Menu.cursor[0] = (byte) (Menu.viewEnd[0] - Menu.rowHeights[Menu.selectedRow]);
						}
						if (Menu.autoScroll[0]) {
							Menu.updateScroll((byte) 0);
						}
						Menu.cursorY[0] = (short) (Menu.originY[0]
								+ (Menu.cursor[0] - Menu.viewStart[0]) * (Menu.lineHeight + Menu.lineGap));
					} else if (Menu.scrollOnly[0]) {
						// Mirrors the scroll-down case. The top may not go below 0, and a failed
						// step is undone.
						Menu.scrollTop[0]--;
						if (Menu.scrollTop[0] >= 0) {
							Menu.scrollBottom[0]--;
							Menu.updateScroll((byte) 0);
						} else {
							Menu.scrollTop[0]++;
						}
					}
					if (dealMode) {
						actionType--;
						if (actionType < 0) {
							actionType = 4;
						}
						if (actionType == 1 || actionType == 3) {
							int labelRow = 0;
							if (actionType == 3) {
								labelRow = 1;
							}
							hintText2 = labelRows[labelRow][actionIndex];
						}
					}
					navigating = false;
				} else {
					if (Menu.texts[1] != null) {
						Menu.cursor[1]--;
						if (Menu.cursor[1] < Menu.viewStart[1]) {
							if (Menu.viewStart[1] > 0) {
								Menu.viewStart[1]--;
								Menu.viewEnd[1]--;
							} else {
								int difference = Menu.viewEnd[1] - Menu.viewStart[1];
								Menu.viewEnd[1] = Menu.lastLine[1];
								Menu.viewStart[1] = (byte) (Menu.viewEnd[1] - difference);
								Menu.cursor[1] = (byte) (Menu.viewEnd[1] - 1);
							}
						}
						if (Menu.autoScroll[1]) {
							Menu.updateScroll((byte) 1);
						}
						Menu.cursorY[1] = (short) (Menu.originY[1]
								+ (Menu.cursor[1] - Menu.viewStart[1]) * (Menu.lineHeight + Menu.lineGap));
						break;
					}
					if (Menu.scrollOnly[1]) {
						Menu.scrollTop[1]--;
						if (Menu.scrollTop[1] >= 0) {
							Menu.scrollBottom[1]--;
							Menu.updateScroll((byte) 1);
						} else {
							Menu.scrollTop[1]++;
						}
					}
				}
				break;
			case 5:
				if (dealMode) {
					if (actionType == 1 || actionType == 3) {
						actionIndex++;
						if (actionIndex > 3) {
							actionIndex = 0;
						}
						byte k2 = 0;
						if (actionType == 3) {
							k2 = 1;
						}
						hintText2 = labelRows[k2][actionIndex];
						hintTimer = (short) (ScreenMetrics.tick + 172);
					}
				}
				break;
			default:
				break;
			}
		} else if (Menu.state == 101) {
			if (k == 2) {
				cursorCol--;
				// The map cursor is clamped to the visible tile range. x/y are inclusive, while
				// endX/endY are exclusive bounds.
				if (cursorCol < MapView.x) {
					cursorCol = (byte) MapView.x;
				}
			} else if (k == 5) {
				cursorCol++;
				if (cursorCol == MapView.endX) {
					cursorCol--;
				}
			} else if (k == 1) {
				cursorRow--;
				if (cursorRow < MapView.y) {
					cursorRow = (byte) MapView.y;
				}
			} else if (k == 6) {
				cursorRow++;
				if (cursorRow == MapView.endY) {
					cursorRow--;
				}
			}
		}
		if (Menu.state == 199) {
			// Key code 42 is '*', which closes the chat view directly.
			if (keyCode == 42) {
				Menu.resumeState();
				return;
			}
			if (k == 6) {
				// infoType serves as the highest selectable chat line index. chatScrollX resets so
				// the new line's horizontal scroll starts from its beginning.
				if (scrollPos2 < infoType) {
					scrollPos2++;
					chatScrollX = 0;
				}
			} else if (k == 1) {
				if (scrollPos2 > 0) {
					scrollPos2--;
					chatScrollX = 0;
				}
			} else {
				switch (mapKeyCode(keyCode)) {
				case -6:
					Menu.showState((short) 200);
					break;
				case -7:
					Menu.resumeState();
					break;
				}
			}
		} else if (Menu.state == 200) {
			if (keyCode == 42) {
				Menu.showState((short) 199);
				Menu.resumeState();
				return;
			}
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				if (Menu.cursor[1] == 0) {
					Menu.showState((short) 199);
					GameProc.startScreen.openForm((short) 8);
					return;
				}
				// Options 1 and 2 need a sender name. A line without the separator string does
				// nothing.
				if (chatLines[scrollPos2] == null)
					break;
				int k2;
				if ((k2 = chatLines[scrollPos2].indexOf("：(")) < 0)
					break;
				String name = chatLines[scrollPos2].substring(0, k2);
				if (Menu.cursor[1] == 1) {
					Menu.showState((short) 199);
					GameProc.startScreen.openForm((short) 8);
					Forms.channelChoice.setSelectedIndex(1, true);
					Forms.targetField.setString(name);
				} else if (Menu.cursor[1] == 2) {
					try {
						Menu.showState((short) 199);
						DataOutputStream dos = NetClient
								.beginPacket((short) 155);
						dos.writeUTF(name);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
				}
				break;
			case -7:
				Menu.showState((short) 199);
				break;
			}
		} else if (Menu.state == 91) {
			switch (mapKeyCode(keyCode)) {
			case -7:
				// Cancelling the wait clears the network waiting flag and resets the client before
				// returning.
				NetClient.waiting = false;
				NetClient.reset();
				Menu.resumeState();
				break;
			}
		} else if (Menu.state == 100) {
			switch (mapKeyCode(keyCode)) {
			case -7:
				Menu.showState((short) 8);
				break;
			case 51:
				Menu.setSelectionMode((short) 32,
						(byte) 1);
				break;
			case -5:
			case -6:
				Menu.showState((short) 101);
				// Places the map cursor on the tile under the screen centre. Example: offsetX -64,
				// width 176, tileSize 16 gives (64 + 88) / 16 = 10.
				cursorCol = (byte) ((-MapView.offsetX + ScreenMetrics.width / 2) / MapView.tileSize);
				cursorRow = (byte) ((-MapView.offsetY + ScreenMetrics.height / 2) / MapView.tileSize);
				break;
			case 49:
				Menu.setSelectionMode((short) 32,
						(byte) 0);
				break;
			}
		} else if (Menu.state == 101) {
			switch (mapKeyCode(keyCode)) {
			case -6:
			case -5:
				// The previous selection is released before the tile is scanned again. animFrames
				// is refilled from slot 0, and the player's own avatar is skipped.
				releaseSelection();
				Enumeration actorsEnum = actors.elements();
				byte i = 0;
				nearbyCount = 0;
				while (actorsEnum.hasMoreElements()) {
					Buddy buddy;
					if (!(buddy = (Buddy) actorsEnum.nextElement())
							.equals(player)) {
						if ((buddy.tileX == cursorCol)
								&& (buddy.tileY == cursorRow)) {
							// animFrames holds at most 5 ids. Once five matches are stored, i is
							// held at 4, so each further match overwrites the last slot while
							// nearbyCount keeps counting. The caption loop below therefore stops
							// at animFrames.length.
							animFrames[i] = buddy.id;
							i++;
							nearbyCount++;
							if (i == 5) {
								i--;
							}
						}
					}
				}
				if (nearbyCount == 0) {
					// A lone "\n" caption marks "nobody here". State 80 checks for this exact
					// string before using animFrames.
					caption = "\n";
					return;
				}
				caption = "";
				for (short j = 0; j < nearbyCount && j < animFrames.length; j++) {
					Buddy buddy = (Buddy) actors.get(new Integer(animFrames[j]));
					// Each name in the picker is cut to its first two characters, one per line.
					if (buddy.name.length() <= 2) {
						caption = new StringBuffer()
								.append(caption)
								.append(buddy.name)
								.toString();
					} else {
						caption = new StringBuffer()
								.append(caption)
								.append(buddy.name.substring(0, 2)).toString();
					}
					caption = new StringBuffer().append(caption)
							.append("\n").toString();
				}
				Menu.showMessageState((short) 80, caption);
				break;
			case -7:
				Menu.showState((short) 100);
				break;
			}
		} else if (Menu.state == 102) {
			switch (mapKeyCode(keyCode)) {
			case -6:
			case -5:
				if (leftFrame == null) {
					Menu.showState((short) 100);
					return;
				}
				// Kind 0 sends packet 121 with sub-code 2 and the target id. Kind 1 of the
				// player's own team gets a four-line option box. Every other case opens state 103.
				if (leftFrame.kind == 0) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 121);
						dos.writeByte((int) (byte) 2);
						dos.writeInt(leftFrame.id);
						NetClient.send();
					} catch (IOException error) {
						error.printStackTrace();
					}
				} else if ((leftFrame.kind == 1)
						&& (leftFrame.team.equals(player.team))) {
					Menu.showMessageState(
							(short) 80,
							new StringBuffer().append(textTable[13])
									.append("\n").append(textTable[14])
									.append("\n").append(textTable[15])
									.append("\n").append(textTable[16])
									.append("\n").toString());
				} else if (leftFrame.kind == 2
						|| !(leftFrame.kind == 1 && leftFrame.team.equals(player.team))) {
					Menu.showState((short) 103);
				}
				break;
			case -7:
				releaseSelection();
				Menu.showState((short) 100);
				break;
			case 51:
				Menu.setSelectionMode((short) 32,
						(byte) 1);
				break;
			case 49:
				Menu.setSelectionMode((short) 32,
						(byte) 0);
				break;
			}
		} else if (Menu.state == 103) {
			switch (mapKeyCode(keyCode)) {
			case -6:
			case -5:
				if (leftFrame == null) {
					resetState();
					return;
				}
				// An action starts only if the player is ready and the target is within
				// player.range by Manhattan tile distance. Example: dx 2, dy 1 needs a range of at
				// least 3.
				if ((player.active) && (!player.busy)
						&& (leftFrame != null)
						&& (Math.abs(player.tileX - leftFrame.tileX)
								+ Math.abs(player.tileY - leftFrame.tileY) <= player.range)) {
					resolveMove(player, leftFrame);
					Menu.showState((short) 104);
				}
				break;
			case -7:
				releaseSelection();
				Menu.showState((short) 100);
				break;
			case 51:
				Menu.setSelectionMode((short) 32,
						(byte) 1);
				break;
			case 49:
				Menu.setSelectionMode((short) 32,
						(byte) 0);
				break;
			}
		} else if (Menu.state == 104) {
			switch (mapKeyCode(keyCode)) {
			case -7:
				releaseSelection();
				Menu.showState((short) 100);
				break;
			case 51:
				Menu.setSelectionMode((short) 32,
						(byte) 1);
				break;
			case 49:
				Menu.setSelectionMode((short) 32,
						(byte) 0);
			}
		} else if (Menu.state == 33) {
			switch (mapKeyCode(keyCode)) {
			case -7:
				try {
					DataOutputStream dos = NetClient.beginPacket((short) 144);
					dos.writeInt(mapId);
					dos.writeByte((int) (byte) 4);
					NetClient.send();
				} catch (Exception error) {
					error.printStackTrace();
				}
				// Cancelling a deal drops all deal resources and resets the deal cursor, so the
				// next deal starts from actionType 0, index 0 and page 0.
				bgImage = null;
				panelImage = null;
				dealOkImage = null;
				buttonImage = null;
				tileData = null;
				labelRows = null;
				hintText2 = null;
				blockedCells = null;

				actionType = 0;
				actionIndex = 0;
				pageState = 0;

				if (leftFrame == null) {
					Menu.showState((short) 100);
				} else {
					Menu.showState((short) 102);
				}
				break;
			case -5:
			case -6:
				// On page 0, type 2 sends sub-code 1. Type 3 sends sub-code 2 only if the chosen
				// slot is not blocked in blockedCells row 1. Type 4 always sends sub-code 3.
				if (pageState == 0) {
					if (actionType == 2) {
						try {
							DataOutputStream dos = NetClient.beginPacket((short) 144);
							dos.writeInt(mapId);
							dos.writeByte((int) (byte) 1);
							NetClient.send();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ((actionType == 3) && (!blockedCells[1][actionIndex])) {
						try {
							DataOutputStream dos = NetClient.beginPacket((short) 144);
							dos.writeInt(mapId);
							dos.writeByte((int) (byte) 2);
							NetClient.send();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (actionType != 4)
					break;
				try {
					DataOutputStream dos = NetClient.beginPacket((short) 144);
					dos.writeInt(mapId);
					dos.writeByte((int) (byte) 3);
					NetClient.send();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		} else if (Menu.state == 70) {
			switch (mapKeyCode(keyCode)) {
			case -6:
			case -5:
				try {
					// lastKey2 of -1 means no pending choice, so the generic command (packet 121,
					// sub-code 3) is sent instead. extraId is appended only when set, and both
					// values are reset after use so they do not leak into the next choice.
					if (lastKey2 != -1) {
						DataOutputStream dos = NetClient.beginPacket((short) 130);
						dos.writeByte((int) (byte) lastKey2);
						dos.writeByte(Menu.selectedRow);
						if (extraId != -1) {
							dos.writeInt(extraId);
							extraId = -1;
						}

						NetClient.send();
						lastKey2 = -1;
					} else {
						DataOutputStream dos = NetClient.beginPacket((short) 121);
						dos.writeByte((int) (byte) 3);
						// The room id takes priority over the targeted unit's id when both are
						// available.
						if (currentRoomId != -1)
							dos.writeInt(currentRoomId);
						else {
							dos.writeInt(leftFrame.id);
						}
						dos.writeUTF(String.valueOf(Menu.selectedRow));
						NetClient.send();
						// For this named target, row 0 also opens form 6 after the command is
						// sent.
						if ((leftFrame != null)
								&& (leftFrame.name.equals("信箱"))
								&& (Menu.selectedRow == 0)) {
							GameProc.startScreen
									.openForm((short) 6);
						}
					}
					if (leftFrame != null) {
						Menu.showState((short) 102);
					} else
						Menu.showState((short) 100);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case -7:
				// hotkeyIndex 8 marks the room flow that must be told "quit" on cancel.
				if (hotkeyIndex == 8)
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 121);
						dos.writeByte((int) (byte) 3);
						dos.writeInt(currentRoomId);
						dos.writeUTF("quit");
						NetClient.send();
					} catch (Exception e) {
						e.printStackTrace();
					}
				if (leftFrame != null) {
					Menu.showState((short) 102);
				} else
					Menu.showState((short) 100);
				break;
			}
		} else if (Menu.state == 71) {
			switch (mapKeyCode(keyCode)) {
			case -6:
			case -5:
				if (pendingCommand != null) {
					Menu.showMessageState((short) 80, pendingCommand);
					break;
				}
				try {
					DataOutputStream dos = NetClient.beginPacket((short) 121);
					dos.writeByte((int) (byte) 3);
					if (currentRoomId != -1)
						dos.writeInt(currentRoomId);
					dos.writeUTF(String.valueOf(Menu.selectedRow));
					NetClient.send();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Menu.resumeState();
				break;
			case -7:
				if (Menu.state == 71) {
					if (hotkeyIndex == 8)
						try {
							DataOutputStream dos = NetClient
									.beginPacket((short) 121);
							dos.writeByte((int) (byte) 3);
							dos.writeInt(currentRoomId);
							dos.writeUTF("quit");
							NetClient.send();
						} catch (Exception e) {
							e.printStackTrace();
						}
					else if (hotkeyIndex == 9) {
						// confirmRequired is cleared before sending, so the cancel packet (144,
						// sub-code 4) goes out at most once per confirmation.
						if (confirmRequired) {
							confirmRequired = false;
							try {
								DataOutputStream dos = NetClient.beginPacket((short) 144);
								dos.writeInt(mapId);
								dos.writeByte((int) (byte) 4);
								NetClient.send();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				if (leftFrame != null) {
					Menu.showState((short) 102);
				} else
					Menu.showState((short) 100);
				break;
			}
		} else if (Menu.state == 72) {
			switch (mapKeyCode(keyCode)) {
			case -6:
			case -5:
				if (leftFrame != null)
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 121);
						dos.writeByte((int) (byte) 3);
						dos.writeInt(leftFrame.id);
						// cacheIndices maps the visible row to the id the server expects.
						dos.writeUTF(String.valueOf(cacheIndices[Menu.selectedRow]));
						NetClient.send();
					} catch (Exception e) {
						e.printStackTrace();
					}
				else {
					Menu.showMessageState((short) 81,
							new StringBuffer().append(textTable[17])
									.append("\n").toString());
				}
				Menu.resumeState();
				break;
			case -7:
				Menu.showState((short) 102);
			}
		} else if (Menu.state == 77) {
			switch (mapKeyCode(keyCode)) {
			case -6:
			case -5:
				if ((ServiceList.entries == null)
						|| (ServiceList.entries.length == 0)) {
					break;
				}
				Menu.showMessageState(
						(short) 80,
						new StringBuffer().append(textTable[29])
								.append("\n").append(textTable[30])
								.append("\n").append(textTable[31])
								.append("\n").toString());
				break;
			case -7:
				Menu.showState((short) 100);
				break;
			}
		} else if (Menu.state == 32) {
			// Keys 0–9, '*' and '#' map to slots 0–11. Any other key returns before index is used.
			int index;
			switch (mapKeyCode(keyCode)) {
			case -7:
				Menu.resumeState();
				return;
			case 48:
				index = 0;
				break;
			case 49:
				index = 1;
				break;
			case 50:
				index = 2;
				break;
			case 51:
				index = 3;
				break;
			case 52:
				index = 4;
				break;
			case 53:
				index = 5;
				break;
			case 54:
				index = 6;
				break;
			case 55:
				index = 7;
				break;
			case 56:
				index = 8;
				break;
			case 57:
				index = 9;
				break;
			case 42:
				index = 10;
				break;
			case 35:
				index = 11;
				break;
			default:
				return;
			}
			// With flags[1] clear, a key press uses the slot. With it set, the key assigns the
			// selected list row to that slot.
			if (!Menu.flags[1]) {
				if (Menu.hotkeyMode == 0) {
					if ((Menu.hotkeySkills[index] != -1)
							&& (!actionBusy)) {
						if ((player.active) && (!player.busy)) {
							// Target type 0 fires at once, on the selected unit or on the player
							// when nothing is selected. Other types need a selected unit within
							// that slot's range, and are refused while animating.
							if (Menu.hotkeyTargetTypes[index] == 0) {
								Combat.pendingSkill = Menu.hotkeySkills[index];
								// actionBusy plus actionStartMs block further hotkey use until
								// they are cleared elsewhere.
								actionBusy = true;
								actionStartMs = System.currentTimeMillis();
								if (leftFrame == null) {
									resolveMove(player, player);
								} else {
									resolveMove(player, leftFrame);
								}
								Menu.resumeState();
								return;
							}
							if (animating) {
								enqueueMessage(
										textTable[18],
										16711680);
								return;
							}
							if ((leftFrame != null)
									&& (Math.abs(player.tileX - leftFrame.tileX)
											+ Math.abs(player.tileY - leftFrame.tileY) <= Menu.hotkeyRanges[index])) {
								Combat.pendingSkill = Menu.hotkeySkills[index];
								actionBusy = true;
								actionStartMs = System.currentTimeMillis();
								resolveMove(player, leftFrame);
								Menu.showState((short) 104);
								return;
							}
						} else if (!actionBusy) {
							actionBusy = true;
							actionStartMs = System.currentTimeMillis();
							player.selectedState = Menu.hotkeyRanges[index];
							player.selectedLevel = Menu.hotkeyLevels[index];
							Combat.pendingSkill = Menu.hotkeySkills[index];
							Menu.resumeState();
							return;
						}
					}
				} else if ((Menu.hotkeyItems[index] != -1)
						&& (!actionBusy)) {
					actionBusy = true;
					actionStartMs = System.currentTimeMillis();
					try {
						DataOutputStream dos = NetClient
								.beginPacket((short) 145);
						dos.writeInt(Menu.hotkeyItems[index]);
						NetClient.send();
					} catch (IOException error) {
						error.printStackTrace();
					}
					Menu.resumeState();
				}
				return;
			}
			// index is always 0..11 here, since other keys returned above.
			if (index != -1) {
				if (Menu.hotkeyMode == 0)
					Menu.hotkeyLabels[index] = "";
				else if (Menu.hotkeyMode == 1)
					Menu.hotkeyLabels[index] = "";
				// Assignment packet 143 carries mode, slot and the chosen list row.
				try {
					DataOutputStream dos = NetClient
							.beginPacket((short) 143);
					dos.writeByte((int) (byte) Menu.hotkeyMode);
					dos.writeByte((int) (byte) index);
					if (Menu.hotkeyMode == 0)
						dos.writeByte((int) (byte) Menu.selectedRow);
					else if (Menu.hotkeyMode == 1) {
						dos.writeByte((int) (byte) Menu.selectedRow);
					}
					NetClient.send();
				} catch (IOException ioError) {
					ioError.printStackTrace();
				}
			}
			Menu.resumeState();
		} else if (Menu.state == 80) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				// The message box acts according to the state that opened it (Menu.previousState).
				if (Menu.previousState == 101) {
					if (!caption.equals("\n")) {
						// Picker rows correspond one to one with animFrames slots.
						int selectedId = animFrames[Menu.cursor[1]];
						Enumeration actorsEnum = actors.elements();
						while (actorsEnum.hasMoreElements()) {
							Buddy buddy = (Buddy) actorsEnum.nextElement();
							if (buddy.id != selectedId) {
								continue;
							}
							// The old target is flagged for redraw before being replaced, so its
							// highlight is cleared.
							if (leftFrame != null) {
								leftFrame.needsRedraw = true;
								leftFrame = null;
							}
							leftFrame = buddy;
							buddy.needsRedraw = true;
							break;
						}
						// && binds tighter than ||, so this reads as "anchored on this unit" OR
						// "kind 2 and (not kind 1 or a different team)". For kind 2 the inner
						// clause is always true, so in practice the test is anchor match or kind
						// 2.
						if (anchorActive && anchorUnit != null && anchorUnit.id == leftFrame.id
								|| leftFrame.kind == 2
										&& (leftFrame.kind != 1 || !leftFrame.team.equals(player.team))) {
							Menu.showState((short) 103);
						} else {
							Menu.showState((short) 102);
						}
					}
				} else if (Menu.previousState == 102) {
					if (leftFrame.kind == 0) {
						try {
							DataOutputStream dos = NetClient
									.beginPacket((short) 121);
							dos.writeByte((int) (byte) 3);
							dos.writeInt(leftFrame.id);
							dos.writeUTF(String
									.valueOf(Menu.cursor[1]));
							NetClient.send();
						} catch (IOException e) {
							e.printStackTrace();
						}
						Menu.showState((short) 102);
					} else if (leftFrame.kind == 1) {
						// Options for a same-team unit: 0 opens an input form, 1 sends packet 144
						// sub-code 0, 2 sends 165, 3 sends 125 and anchors on the unit.
						if (Menu.cursor[1] == 0) {
							Forms.inputField.setLabel(textTable[19]);
							GameProc.startScreen
									.openForm((short) 5);
						} else if (Menu.cursor[1] == 1) {
							try {
								if (leftFrame != null) {
									DataOutputStream dos = NetClient
											.beginPacket((short) 144);
									dos.writeInt(leftFrame.id);
									dos.writeByte((int) (byte) 0);
									NetClient.send();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							Menu.resumeState();
						} else if (Menu.cursor[1] == 2) {
							try {
								if (leftFrame != null) {
									DataOutputStream dos = NetClient
											.beginPacket((short) 165);
									dos.writeInt(leftFrame.id);
									NetClient.send();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							Menu.resumeState();
						} else if (Menu.cursor[1] == 3) {
							try {
								if (leftFrame != null) {
									DataOutputStream dos = NetClient
											.beginPacket((short) 125);
									dos.writeInt(leftFrame.id);
									NetClient.send();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							enqueueMessage(
									textTable[20],
									16711680);
							anchorUnit = leftFrame;
						}
					}
				} else if (Menu.previousState == 18) {
					if ((Menu.messageText
							.equals(new StringBuffer()
									.append(textTable[21])
									.append("\n").toString()))
							&& (Menu.cursor[1] == 1)) {
						Menu.setSelectionMode(
								(short) 32, (byte) 0);
					} else if ((Menu.messageText
							.equals(new StringBuffer()
									.append(textTable[22])
									.append("\n").toString()))
							&& (Menu.cursor[1] == 3)) {
						Menu.setSelectionMode(
								(short) 32, (byte) 1);
					} else if (Menu.cursor[1] == 0) {
						String description = null;
						// Missing descriptions show as an empty line instead of failing.
						if (descriptions == null)
							description = "\n";
						else if ((descriptions != null)
								&& (descriptions[Menu.selectedRow] == null))
							description = "\n";
						else {
							description = new StringBuffer()
									.append(descriptions[Menu.selectedRow])
									.append("\n").toString();
						}
						Menu.showMessageState((short) 81,
								description);
					} else {
						try {
							String new_gold;
							// The chosen option text is cut out of texts[1] using its span (start,
							// length). If it equals the prompt label, the action waits for
							// confirmation rather than sending now.
							if ((new_gold = 
							(Menu.texts[1]).substring(
							Menu.optionSpans[Menu.cursor[1]][0],
							Menu.optionSpans[Menu.cursor[1]][0]
									+ Menu.optionSpans[Menu.cursor[1]][1]))
									.equals(textTable[23])) {
								infoIndex = 142;
								awaitingInput = true;
								String product_name;
								// The product name is the row text up to its first space.
								if ((product_name = 
								(Menu.texts[0]).substring(
								Menu.rowSpans[Menu.selectedRow][0],
								Menu.rowSpans[Menu.selectedRow][0]
										+ Menu.rowSpans[Menu.selectedRow][1]))
										.indexOf(" ") > 0) {
									product_name = product_name
											.substring(
													0,
													product_name
															.indexOf(" "));
								}
								promptText = new StringBuffer()
										.append(textTable[23]).append(" ")
										.append(product_name)
										.append(" ?").toString();
							} else {
								DataOutputStream dos = NetClient
										.beginPacket((short) 142);
								dos.writeByte((int) (byte) Menu.shopType);
								dos.writeByte((int) (byte) Menu.shopPage);
								dos.writeByte((int) (byte) Menu.selectedRow);
								// Option 0 is "describe", so shop actions are numbered from option
								// 1.
								dos.writeByte((int) (byte) (Menu.cursor[1] - 1));
								NetClient.send();
								// The two resumeState calls pop two levels. Presumably this leaves
								// both the message box and the shop list, which the code does not
								// show.
								Menu.resumeState();
								Menu.resumeState();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (Menu.previousState == 16) {
					if (Menu.cursor[1] == 0) {
						if ((chatLines[0] != null)
								&& (!chatLines[0].equals(""))) {
							String old_gold = Menu
									.getSelectedOption();
							short index = (short) old_gold
									.indexOf("：");
							// A name is accepted only if the separator lies within the first five
							// characters.
							if ((index != -1) && (index <= 4)) {
								String name = old_gold.substring(0,
										index);
								Forms.channelChoice.setSelectedIndex(1, true);
								Forms.targetField.setString(name);
								GameProc.startScreen
										.openForm(
												(short) 8);
							}
						}
					} else if ((Menu.cursor[1] == 1) && (chatLines[0] != null)
							&& (!chatLines[0].equals(""))) {
						String old_gold = Menu
								.getSelectedOption();
						short index = (short) old_gold
								.indexOf("：");
						if ((index != -1) && (index <= 4)) {
							String name = old_gold.substring(0,
									index);
							try {
								DataOutputStream dos = NetClient
										.beginPacket((short) 155);
								dos.writeUTF(name);
								NetClient.send();
								Menu.resumeState();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else if (Menu.previousState == 71) {
					// hotkeyIndex 100 has a two-way choice sent as packet 170, sub-code 1 or 2,
					// with the selected row.
					if (hotkeyIndex == 100) {
						if ((Menu.cursor[1]) == 0) {
							try {
								DataOutputStream dos = NetClient
										.beginPacket((short) 170);
								dos.writeByte((int) (byte) 1);
								dos.writeByte(Menu.selectedRow);
								NetClient.send();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								DataOutputStream dos = NetClient
										.beginPacket((short) 170);
								dos.writeByte((int) (byte) 2);
								dos.writeByte(Menu.selectedRow);
								NetClient.send();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if ((Menu.cursor[1]) == 0) {
						String description = null;
						if (descriptions == null)
							description = "\n";
						else if ((descriptions != null)
								&& (descriptions[Menu.selectedRow] == null))
							description = "\n";
						else {
							description = new StringBuffer()
									.append(descriptions[Menu.selectedRow])
									.append("\n").toString();
						}
						Menu.showMessageState((short) 81,
								description);
					} else {
						if (hotkeyIndex == 102) {
							try {
								DataOutputStream dos = NetClient
										.beginPacket((short) 170);
								dos.writeByte((int) (byte) 3);
								dos.writeByte(Menu.selectedRow);
								NetClient.send();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								String new_gold;
								if ((new_gold = 
								(Menu.texts[1]).substring(
								Menu.optionSpans[Menu.cursor[1]][0],
								Menu.optionSpans[Menu.cursor[1]][0]
										+ Menu.optionSpans[Menu.cursor[1]][1]))
										.equals(textTable[24])) {
									infoIndex = 121;
									awaitingInput = true;

									String product_name;
									if ((product_name = 
									(Menu.texts[0]).substring(
									Menu.rowSpans[Menu.selectedRow][0],
									Menu.rowSpans[Menu.selectedRow][0]
											+ Menu.rowSpans[Menu.selectedRow][1]))
											.indexOf(" ") > 0) {
										product_name = product_name
												.substring(
														0,
														product_name
																.indexOf(" "));
									}
									promptText = new StringBuffer()
											.append(textTable[24]).append(" ")
											.append(product_name)
											.append(" ?").toString();
								} else {
									DataOutputStream dos = NetClient
											.beginPacket((short) 121);
									dos.writeByte((int) (byte) 3);
									dos.writeInt(currentRoomId);
									// Room flow 8 adds the group index in front of the
									// "row#option" command string.
									if (hotkeyIndex == 8)
										dos.writeUTF(new StringBuffer()
												.append(Menu.groupIndex).append("#")
												.append(Menu.selectedRow).append("#")
												.append(Menu.cursor[1] - 1)
												.toString());
									else {
										dos.writeUTF(new StringBuffer()
												.append("").append(Menu.selectedRow)
												.append("#")
												.append(Menu.cursor[1] - 1)
												.toString());
									}
									NetClient.send();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// While a confirmation prompt is pending, the list stays open.
						if (!awaitingInput) {
							Menu.resumeState();
						}
					}
				} else if (Menu.previousState == 23) {
					byte selected = Menu.cursor[0];
					byte line = 0;
					int lineEnd = Menu.texts[0].indexOf("\n");
					int lineStart = 0;
					String gold = null;

					// lineStart holds the index of the previous newline, not the first character
					// of the line. That is why rows after the first skip one char (lineStart + 1),
					// while row 0 starts at 0. If the selected row has no trailing newline, gold
					// stays null and no actor matches.
					for (; lineEnd != -1; lineEnd = Menu.texts[0].indexOf("\n", lineStart + 1)) {
						if ((line == selected) && (selected != 0)) {
							gold = Menu.texts[0].substring(lineStart + 1, lineEnd);
							break;
						}
						if ((line == selected) && (selected == 0)) {
							gold = Menu.texts[0].substring(0, lineEnd);
							break;
						}
						line++;
						lineStart = lineEnd;
					}
					Buddy buddy = null;
					Enumeration actorsEnum = actors.elements();
					while (actorsEnum.hasMoreElements()) {
						Buddy buddy2 = (Buddy) actorsEnum.nextElement();
						// If several actors share the name, the last match is used.
						if (buddy2.name.equals(gold)) {
							buddy = buddy2;
						}
					}
					if (Menu.cursor[1] == 0) {
						if ((buddy != null)
								&& (!buddy.name.equals(player.name))) {
							GameProc.startScreen
									.openForm((short) 8);
							Forms.channelChoice.setSelectedIndex(1, true);
							Forms.targetField.setString(gold);
						}
					} else if (Menu.cursor[1] == 1) {
						if ((buddy != null)
								&& (!buddy.name.equals(player.name))) {
							try {
								DataOutputStream dos = NetClient
										.beginPacket((short) 155);
								dos.writeUTF(gold);
								NetClient.send();
								Menu.resumeState();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if ((Menu.cursor[1] == 2) && (buddy != null)
							&& (!buddy.name.equals(player.name))) {
						try {
							DataOutputStream dos = NetClient
									.beginPacket((short) 165);
							dos.writeInt(buddy.id);
							NetClient.send();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (Menu.previousState == 77) {
					byte index = Menu.cursor[0];
					if (Menu.cursor[1] == 0) {
						// Service kind 1 sends an SMS from params[1] and params[0]. Kinds 2 and 3
						// dispatch through the primary or secondary mode.
						switch (ServiceList.entries[index].kind) {
						case 1:
							SmsDispatcher.sendSms(
									ServiceList.entries[index].params[1],
									ServiceList.entries[index].params[0], (byte) 0);
							Menu.resumeState();
							break;
						case 2:
							SmsDispatcher.dispatch(GameProc.getInstance(),
									SmsDispatcher.primaryMode, ServiceList.entries[index].params);
							Menu.resumeState();
							break;
						case 3:
							SmsDispatcher.dispatch(GameProc.getInstance(),
									SmsDispatcher.secondaryMode, ServiceList.entries[index].params);
							Menu.resumeState();
						}

					} else if (Menu.cursor[1] == 1) {
						Menu.showMessageState((short) 81,
								new StringBuffer()
										.append(ServiceList.entries[index].description)
										.append("\n").toString());
					} else if (Menu.cursor[1] == 2) {
						Menu.showMessageState((short) 81,
								new StringBuffer()
										.append(ServiceList.entries[index].detail)
										.append("\n").toString());
					}
				} else {
					Menu.resumeState();
				}
				break;
			case -7:
				Menu.resumeState();
			}

		} else if (Menu.state == 23) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				Menu.showMessageState(
						(short) 80,
						new StringBuffer()
								.append(textTable[13])
								.append("\n")
								.append(textTable[25])
								.append("\n")
								.append(textTable[15])
								.append("\n")
								.toString());
				break;
			case -7:
				if (leftFrame != null) {
					Menu.showState((short) 102);
				} else
					Menu.showState((short) 100);
				break;
			}
		} else if (Menu.state == 27) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				if (leftFrame != null)
					try {
						DataOutputStream dos = NetClient
								.beginPacket((short) 121);
						dos.writeByte((int) (byte) 3);
						dos.writeInt(leftFrame.id);
						dos.writeUTF("0");
						NetClient.send();

					} catch (Exception e) {
						e.printStackTrace();
					}
				else {
					Menu.showState((short) 100);
					break;
				}
				Menu.showState((short) 102);
				break;
			case -7:
				if (leftFrame != null) {
					Menu.showState((short) 102);
				} else
					Menu.showState((short) 100);
				break;
			}
		} else if (Menu.state == 74) {
			switch (mapKeyCode(keyCode)) {
			case -7:
				Menu.resumeState();
				break;
			}
		} else if (Menu.state == 81) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				break;
			case -7:
				Menu.resumeState();
				break;
			}
		} else if (Menu.state == 84) {
			switch (mapKeyCode(keyCode)) {
			case -6:
			case -5:
				Forms.channelChoice.setSelectedIndex(1, true);
				Forms.targetField.setString(lastMessage);
				// Falls through to -7 so the menu closes after the reply form opens.
				GameProc.startScreen.openForm((short) 8);
			case -7:
				Menu.resumeState();
				break;
			}
		} else if (Menu.state == 83) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				if (Menu.previousState == 100) {
					Notice.visible = false;
					try {
						DataOutputStream dos = NetClient
								.beginPacket((short) 120);
						// chatScroll is written as a short, so only its low 16 bits are sent.
						dos.writeShort(chatScroll);
						NetClient.send();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Menu.showMessageState((short) 91,
							new StringBuffer()
									.append(textTable[26])
									.append("\n").toString());
				} else if (Menu.flags[1]) {
					Menu.showState((short) 8);
				}
				break;
			case -7:
				Menu.resumeState();
				break;
			}
		} else if (Menu.state == 8) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				if (Menu.cursor[1] == 0) {
					Menu.showState((short) 60);
				} else if (Menu.cursor[1] == 1) {
					Menu.showState((short) 26);
				} else if (Menu.cursor[1] == 2) {
					Menu.showState((short) 9);
				} else if (Menu.cursor[1] == 3) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 121);
						dos.writeByte((int) (byte) 2);
						dos.writeInt(101);
						NetClient.send();
					} catch (IOException error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				} else if (Menu.cursor[1] == 4) {
					Menu.showState((short) 10);
				} else if (Menu.cursor[1] == 5) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte((int) (byte) 7);
						dos.writeByte((int) (byte) 0);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				} else if (Menu.cursor[1] == 6) {
					Menu.showState((short) 12);
				} else if (Menu.cursor[1] == 7) {
					Menu.showState((short) 13);
				}
				break;
			case -7:
				Menu.showState((short) 100);
				break;
			}
		} else if (Menu.state == 60) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				try {
					DataOutputStream dos = NetClient.beginPacket((short) 180);
					dos.writeByte((int) (byte) Menu.cursor[1]);
					NetClient.send();
				} catch (IOException error) {
					error.printStackTrace();
				}
				Menu.showState((short) 100);

				break;
			case -7:
				Menu.showState((short) 8);
				break;
			}
		} else if (Menu.state == 26) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				if (Menu.cursor[1] == 0) {
					GameProc.startScreen.openForm((short) 8);
				} else if (Menu.cursor[1] == 1) {
					Menu.showState((short) 199);
					cursorPos = 0;
					inputBuffer = "";
				} else if (Menu.cursor[1] == 2) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 168);
						dos.writeByte((int) (byte) 1);
						NetClient.send();
					} catch (IOException error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				}
				break;
			case -7:
				Menu.showState((short) 8);
				break;
			}
		} else if (Menu.state == 16) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				Menu.showMessageState(
						(short) 80,
						new StringBuffer()
								.append(textTable[13])
								.append("\n").append(textTable[25])
								.append("\n").toString());
				break;
			case -7:
				Menu.showState((short) 26);
				break;
			}
		} else if (Menu.state == 9) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				if (Menu.cursor[1] == 0) {
					try {
						NetClient.beginPacket((short) 140);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				} else if (Menu.cursor[1] == 1) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte((int) (byte) 2);
						dos.writeByte((int) (byte) 0);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				} else if (Menu.cursor[1] == 2) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte((int) (byte) 0);
						dos.writeByte((int) (byte) 0);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				} else if (Menu.cursor[1] == 3) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte((int) (byte) 1);
						dos.writeByte((int) (byte) 0);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				} else if (Menu.cursor[1] == 4) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte((int) (byte) 3);
						dos.writeByte((int) (byte) 0);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				} else if (Menu.cursor[1] == 5) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte((int) (byte) 4);
						dos.writeByte((int) (byte) 0);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				} else if (Menu.cursor[1] == 6) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte((int) (byte) 5);
						dos.writeByte((int) (byte) 0);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				} else if (Menu.cursor[1] == 7) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 170);
						dos.writeByte((int) (byte) 0);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
				} else if (Menu.cursor[1] == 8) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte((int) (byte) 11);
						dos.writeByte((int) (byte) 0);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				}
				break;
			case -7:
				Menu.showState((short) 8);
				break;
			}
		} else if (Menu.state == 10) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				if (Menu.cursor[1] == 0) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte((int) (byte) 6);
						dos.writeByte((int) (byte) 0);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				} else if (Menu.cursor[1] == 1) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte((int) (byte) 10);
						dos.writeByte((int) (byte) 1);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showState((short) 100);
				} else if (Menu.cursor[1] == 2) {
					try {
						NetClient.beginPacket((short) 128);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
				} else if (Menu.cursor[1] == 3) {
					Menu.showState((short) 23);
				} else if (Menu.cursor[1] == 4) {
					try {
						NetClient.beginPacket((short) 132);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
				}
				break;
			case -7:
				Menu.showState((short) 8);
				break;
			}
		} else if (Menu.state == 12) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				if (Menu.cursor[1] == 0) {
					GameProc.startScreen.openForm((short) 14);
				} else if (Menu.cursor[1] == 1) {
					GameProc.startScreen.openForm((short) 12);
				} else if (Menu.cursor[1] == 2) {
					Menu.showState((short) 19);
					// soundChoice is the inverse of the stored setting: stored 1 gives choice 0.
					soundChoice = (byte) (SoundSetting.load() == 1 ? 0 : 1);
				} else if (Menu.cursor[1] == 3) {
					GameProc.startScreen.openForm((short) 9);
				} else if (Menu.cursor[1] == 4) {
					resetState();
				} else if (Menu.cursor[1] == 5) {
					try {
						NetClient.beginPacket((short) 200);
						NetClient.send();
					} catch (Exception error) {
						error.printStackTrace();
					}
					Menu.showMessageState((short) 81,
							new StringBuffer()
									.append(textTable[27])
									.append("\n").toString());
					paused = true;
				}
				break;
			case -7:
				Menu.showState((short) 8);
				break;
			}
		} else if (Menu.state == 19) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				if (Menu.cursor[1] == 0) {
					SoundSetting.save("1");
					Music.play((byte) 1);
				} else if (Menu.cursor[1] == 1) {
					SoundSetting.save("0");
					Music.stop();
				} else if (Menu.cursor[1] == 2) {
					byte j = SoundSetting.load();
					if (j == 1)
						Menu.showState((short) 20);
				}
				// Every confirm here ends in state 12, including the path that shows state 20
				// first.
				Menu.showState((short) 12);
				break;
			case -7:
				Menu.showState((short) 12);
			}
		} else if (Menu.state == 13) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				Menu.showState((short) 15);
				break;
			case -7:
				Menu.showState((short) 8);
			}
		} else if (Menu.state == 15) {
			switch (mapKeyCode(keyCode)) {
			case -7:
				Menu.showState((short) 13);
			}
		} else if (Menu.state == 14) {
			switch (mapKeyCode(keyCode)) {
			case -7:
				Menu.showState((short) 9);
			}
		} else if (Menu.state == 18) {
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				if (pendingCommand != null) {
					Menu.showMessageState((short) 80, pendingCommand);
					return;
				}
				break;
			case -7:
				// Cancel returns to the list that opened the shop. shopType 10 also resets the
				// page to 1.
				if ((Menu.shopType == 6) || (Menu.messageText.equals(new StringBuffer().append(textTable[28]).append("\n").toString()))) {
					Menu.showState((short) 10);
				} else if (Menu.shopType == 7) {
					Menu.showState((short) 8);
				} else if (Menu.shopType == 10) {
					Menu.shopPage = 1;
					Menu.showState((short) 10);
				} else {
					Menu.showState((short) 9);
				}
			}
		} else if (Menu.state == 25)
			switch (mapKeyCode(keyCode)) {
			case -5:
			case -6:
				break;
			case -7:
				Menu.showState((short) 10);
			}
	}
}
