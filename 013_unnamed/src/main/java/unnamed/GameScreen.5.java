package unnamed;

import code.GameProc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Screen and game loop in one class. run() schedules itself again through callSerially at the end
 * of each pass, so the loop keeps going only while each pass reaches that call.
 */
public final class GameScreen extends GameCanvas
   implements Runnable {

   // ═══ Fields ═══
   private static String[] textTable = TextLoader.loadLines(GameScreen.resourceFile);

   public static boolean active;
   public static short sceneY;
   public static Image frameImage;
   public static Image overlayImage;
   public static Image critIcon;
   public static Image cursorImage2;
   public static short gameState;
   public static short subState;
   public static boolean paused;
   public static boolean gameOver;
   public static boolean messageScrollEnabled = true;
   public static short cursorX;
   public static byte frameRate = 5;
   public static byte lineHeight = 30;
   public static short bottomY;
   public static short counter;
   public static Vector messageLines = new Vector(2, 2);
   /**
    * Up to five distinct colours in use by queued message lines. -1 marks a free slot. Each line
    * stores the index of its colour as one char in logBuffer.
    */
   public static int[] messageColors = {-1, -1, -1, -1, -1};
   /**
    * Holds one char per entry of messageLines, in the same order. advanceMessageQueue removes from
    * the front of both together, so the two must stay the same length.
    */
   public static StringBuffer logBuffer = new StringBuffer();
   public static String[] chatLines = new String[10];

   public static PlayerEntity player = null;
   public static short offsetX;
   public static byte animFrame;
   public static byte animCycle;
   public static short animTick;
   public static byte lastSentR;
   public static byte colCount;
   public static boolean fireHeld = false;
   public static short lastAction;

   public static long frameTime;
   public static long frameStartMs;
   public static long elapsed;
   public static Hashtable actors = new Hashtable(3);
   public static GameCharacter leftFrame;
   public static boolean animating;
   public static byte cursorCol;
   public static byte cursorRow;
   public static byte blinkPhase;
   public static long actionStartMs;
   public static long actionNowMs;
   public static boolean actionBusy;
   public static byte selectedSlot2;
   public static byte selectedSlot;
   public static int lastKey;
   public static long deadline;
   private byte bottomMode;
   public static boolean dealMode;
   public static String[][] labelRows;
   public static byte actionType;
   public static byte actionIndex;
   public static boolean[][] blockedCells;
   public static String hintText2;
   public static short hintTimer;
   public static byte hintTimer2;
   private Image imageThumb;
   private Image handImage;
   private Image bonusRightImage;
   private boolean sidePanelOpen;
   private int sidePanelWidth;
   public short scrollOffset;
   public boolean dimmed;
   /**
    * blinkCounter2 is set to 4 when the up arrow of the scrollbar is tapped and to 9 when the down
    * arrow is tapped.
    */
   public int blinkCounter2;
   public boolean isSelected;
   public boolean downArrowHeld;
   public static int lineChars;
   public static byte bannerMode = 1;
   public static byte maxLevel = 3;
   public short scrollPos2;
   public static byte infoType;
   public boolean awaitingInput;
   public static String inputBuffer = "";
   public static boolean isCharSelect;
   public byte faceIndex = 1;
   /**
    * Display duration for each queued line, indexed by line position. It is shifted left in step
    * with messageLines, so it can hold at most 30 lines. enqueueMessage stops adding once the
    * queue holds more than 25.
    */
   public static byte[] lineDurations = new byte[30];


   // ═══ GAME LOOP ═══

   public final void run() {
      try {

         // This timestamp starts the frame. The sleep further down pads the frame toward 110 ms
         // using frameTime, which is read there but never assigned in this method.
         frameStartMs = System.currentTimeMillis();
         if (gameState == 10) {
            if (paused) {
               bottomMode++;
               // After the pause flag has been set for 40 frames, the game shuts down. At about
               // 110 ms a frame this is roughly 4.4 seconds.
               if (bottomMode >= 40) {
                  GameProc.getInstance().shutdown();
               }
            }

            // ── Loading logic ──
            if (subState == 2) {
               sleepBriefly();
               // Loading finishes only once PacketHandler reports loaded and selectedSlot holds
               // the value 88. Until then every frame just sleeps for an extra 110 ms.
               if (PacketHandler.loaded && selectedSlot == 88) {
                  loadImages();
                  DialogManager.showState((short) 100);
                  subState = 1;
                  selectedSlot2 = 0;
                  selectedSlot = 0;
                  active = true;
                  // Resetting this timestamp starts the clock for the first position packet sent
                  // from updateGameState.
                  elapsed = System.currentTimeMillis();
                  if (cursorImage2 != null) {
                     cursorImage2 = null;
                  }
               }
            } else if (subState == 1) {
               updateActors();
               // The move queue is advanced only every tenth tick of offsetX. offsetX is
               // incremented in updateGameState, which runs after this check.
               if (offsetX % 10 == 0) {
                  processMoveQueue();
               }
               updateGameState();
            }
            // ── Action busy timeout logic ──
            if (actionBusy) {
               actionNowMs = System.currentTimeMillis();
               int elapsedMs = (int)(actionNowMs - actionStartMs);
               // If no reply has cleared actionBusy within 3 s, it is released here so that
               // quick-slot taps work again.
               if (elapsedMs > 3000) {
                  actionBusy = false;
               }
            }
         }
         // ── Settings form flag clears after four frames ──
         if (SettingsForm.formShown) {
            hintTimer2++;
            if (hintTimer2 == 4) {
               SettingsForm.formShown = false;
               hintTimer2 = 0;
            }
         }

         repaint();
         // With no remaining time, or more than 110 ms already used, the loop does not sleep
         // before requeueing.
         if (frameTime < 110L) {
            Thread.sleep(110L - frameTime);
         }
         // The next frame runs on the display thread after this one. If an exception is thrown
         // earlier in the method, this line is skipped and the loop stops.
         GameProc.display.callSerially(this);
      } catch (Exception err) {
         err.printStackTrace();
      }
   }

   private static void sleepBriefly() {
      try {

         Thread.sleep(110L);
      } catch (Exception err) {
         err.printStackTrace();
      }
   }

   /**
    * This runs once every lineHeight+1 ticks while messages are showing. It first grows the banner
    * one line at a time, up to maxLevel lines. Once the banner is at full height, it drops the
    * oldest line instead.
    */
   private static void advanceMessageQueue() {
      if (bannerMode < maxLevel && messageLines.size() > bannerMode) {
         bannerMode++;
         // bottomY is the top of the banner. With lineHeight 30 and a banner two lines tall, it is
         // screenHeight - 60 - 27.
         bottomY = (short)(GameScreen2.screenHeight - GameScreen2.lineHeight * bannerMode - 35 + 8);
      } else {

         messageLines.removeElementAt(0);


         // Shifts the durations left so index 0 again matches the new first line.
         for (byte index = 0; index < 29; index++) {
            lineDurations[index] = lineDurations[index + 1];
         }

         lineDurations[29] = 0;

         logBuffer.deleteCharAt(0);
         // When the queue is empty, the banner flag is cleared and the banner goes back to a
         // height of one line.
         if (messageLines.size() == 0) {
            gameOver = false;
            bannerMode = 1;
            bottomY = (short)(GameScreen2.screenHeight - GameScreen2.lineHeight * bannerMode - 35 + 8);
         }
      }
   }

   private void updateGameState() {
      try {
         if (gameOver && messageScrollEnabled) {
            cursorX++;
            // cursorX counts frames. Each line stays up for lineHeight+1 frames before the queue
            // advances.
            if (cursorX > lineHeight) {
               cursorX = 0;
               advanceMessageQueue();
            }
         }
         if (dealMode && (actionType == 1 || actionType == 3)) {
            int table = 0;
            if (actionType == 3) {
               table = 1;
            }
            if (blockedCells[table][actionIndex] && hintText2 != null) {

               // Scrolls the hint text to the left by frameRate pixels each frame. Once the whole
               // string has passed offsetX, it wraps back to the right edge at offsetX+172.
               hintTimer = (short)(hintTimer - frameRate);
               if (hintTimer < GameScreen2.offsetX - GameScreen2.smallFont.stringWidth(hintText2)) {
                  hintTimer = (short)(GameScreen2.offsetX + 172);
               }
            }
         }
         if (DialogManager.currentState == 100
            || DialogManager.currentState == 102
            || DialogManager.currentState == 103
            || DialogManager.currentState == 104) {
            Enumeration enumeration = actors.elements();


            while (enumeration.hasMoreElements()) {
               GameCharacter buddy;
               if ((buddy = (GameCharacter)enumeration.nextElement()).visible) {
                  buddy.update();
               }
            }

            if (fireHeld) {
               sendSoftKey(lastAction);
            }

         } else if (System.currentTimeMillis() - deadline > 300L) {
            deadline = System.currentTimeMillis();
            if (fireHeld) {
               short action = 0;
               // The three negative codes that translateKey can return are skipped, so those keys
               // are never mapped to a game action.
               if (lastKey != 0
                  && translateKey(lastKey) != 0xFFFFFFFB
                  && translateKey(lastKey) != 0xFFFFFFFA
                  && translateKey(lastKey) != 0xFFFFFFF9) {
                  action = (short)getGameAction(lastKey);
               }
               if (DialogManager.currentState >= 0
                  && DialogManager.currentState < 100
                  && (action == 1
                     || action == 6
                     || action == 2
                     || action == 5)) {
                  handleKey(lastKey);
               }
            }
         }

         if (System.currentTimeMillis() - elapsed > NetClient.timeoutMs) {

            elapsed = System.currentTimeMillis();
            // Position updates are skipped while three or more packets are waiting to be sent, so
            // the queue cannot grow from them.
            if (NetClient.queue.size() < 3) {

               // A packet is sent only when the cell has changed or an invincible flag is pending.
               // The flag is sent once and then cleared.
               if (player.row != lastSentR ||
                  player.column != colCount || player.invincible) {
                  lastSentR = player.row;
                  colCount = player.column;
                  try {
                     DataOutputStream stream;
                     (stream = NetClient.beginPacket((short)154)).writeByte(
                        player.row);
                     stream.writeByte(player.column);
                     if (player.invincible) {
                        stream.writeByte(1);
                        player.invincible = false;
                     } else {
                        stream.writeByte(0);
                     }
                     NetClient.enqueuePacket();
                  } catch (IOException ex) {
                     ex.printStackTrace();
                  }
               }
            }
         }

         offsetX++;

         if (offsetX % 8 == 0) {
            repeatHeldKeys();
         }

         // The animation advances on every second tick. animFrame alternates between 0 and 1.
         // After 20 such ticks animCycle goes 0→3, and animTick resets only when animCycle wraps.
         if (offsetX % 2 == 0) {
            animFrame++;
            animTick++;
            if (animFrame >= 2) {
               animFrame = 0;
            }

            if (animTick >= 20) {
               animCycle++;
               if (animCycle >= 4) {
                  animCycle = 0;
                  animTick = 0;
               }
            }

            if (DialogManager.currentState == 101) {

               // In state 101 blinkPhase alternates between 0 and 2 on every second tick.
               if (blinkPhase == 0) {

                  blinkPhase = 2;
               } else {
                  blinkPhase = 0;
               }
            }
         }
         counter++;
         if (counter % 4 == 0) {
            // Each counter in tempBuffer runs from 0 to byteBuffer[index] and then wraps. The step
            // happens every fourth frame.
            for (byte index = 0;
                  index < GameConstants.byteBuffer.length;
                  index++) {
               GameConstants.tempBuffer[index]++;
               if (GameConstants.tempBuffer[index]
                  >= GameConstants.byteBuffer[index] + 1) {
                  GameConstants.tempBuffer[index] = 0;
               }
            }
         }
      } catch (Exception err) {
         err.printStackTrace();
      }
   }

   /**
    * text must end in a two-digit duration suffix, and "00" means none. An input shorter than two
    * chars throws. lineChars must be nonzero before this is called.
    */
   public static void enqueueMessage(String text, int color) {
      if (DialogManager.currentState >= 199 && DialogManager.currentState < 204) {
         return;
      }

      if (messageLines.size() > 25) {
         return;
      }

      gameOver = true;
      // Example: with lineChars 10, a 23-char body plus "05" gives three lines of 10, 10 and 3
      // chars. Only the last line gets duration 5.
      String suffix = text.substring(text.length() - 2, text.length());
      String body;
      int length = (body = text.substring(0, text.length() - 2)).length();


      int chunks = length / lineChars;
      int index;
      for (index = 0; index < chunks; index++) {
         messageLines.addElement(body.substring(index * lineChars, (index + 1)
                                                * lineChars));
         byte slot;
         for (slot = 0; slot < 5
               && messageColors[slot] != color; slot++) {
            ;
         }

         // When the colour is new and all five slots are taken, slot stays at 5. That value is
         // then stored for the line.
         if (slot == 5) {
            for (slot = 0; slot < 5; slot++) {
               if (messageColors[slot] == -1) {
                  messageColors[slot] = color;
                  break;
               }
            }
         }

         logBuffer.append(slot);
      }

      if (index * lineChars < body.length()) {
         messageLines.addElement(body.substring(index * lineChars, body
                                                .length()));
         byte slot;
         for (slot = 0; slot < 5
               && messageColors[slot] != color; slot++) {
            ;
         }

         if (slot == 5) {
            for (slot = 0; slot < 5; slot++) {
               if (messageColors[slot] == -1) {
                  messageColors[slot] = color;
                  break;
               }
            }
         }

         logBuffer.append(slot);
      }

      if (!suffix.equals("00")) {
         try {
            lineDurations[messageLines.size() - 1] = (byte)Integer.parseInt(suffix);
         } catch (Exception ex) {
            ex.printStackTrace();
            lineDurations[messageLines.size() - 1] = 0;
         }
      }
   }

   public static void addRecentLine(String text) {
      int indexOf;
      // Lines with the full-width colon and '(' within the first seven chars go into the ten-line
      // chat history. Any other text is appended to inputBuffer without its two-char suffix.
      if ((indexOf = text.indexOf("\uff1a(")) >= 0 && indexOf <= 6) {
         // Once the history is full, every entry shifts up by one and the new line takes the last
         // slot. Otherwise the new line fills the first empty slot.
         if (chatLines[chatLines.length - 1] != null && !chatLines[chatLines.length - 1].equals("")) {

            byte index;
            for (index = 0; index < chatLines.length - 1; index++) {
               chatLines[index] = chatLines[index + 1];
            }
            chatLines[index] = text;
            infoType = index;
         } else {
            for (byte index = 0; index < chatLines.length; index++) {
               if (chatLines[index] == null || chatLines[index].equals("")) {
                  chatLines[index] = text;
                  infoType = index;
                  return;
               }
            }
         }
         return;
      }
      inputBuffer = new StringBuffer().append(inputBuffer).append("            ").append(text.substring(0, text.length() - 2)).toString();
   }

   public final void pointerPressed(int x, int y) {
      byte spinCount;
      if (GameProc.clientMode == 1) {
         short msgRow;
         if (gameState == 10 && subState == 1) {
            if (DialogManager.currentState >= 199) {

               // The chat list starts at y=12 with one row per lineHeight. A tap above 12 can give
               // a negative row, and the null check would then throw.
               msgRow = (short)((y - 12) / GameScreen2.lineHeight);

               if (msgRow < chatLines.length) {
                  if (chatLines[msgRow] != null) {
                     scrollPos2 = msgRow;
                  }
               }
            }
         }
         if (awaitingInput) {
            if (x > 0
               && x < GameScreen2.labelWidth * 2
               && y < GameScreen2.screenHeight
               && y > GameScreen2.screenHeight - GameScreen2.lineHeight) {
               keyPressed(GameProc.spareInt);

            } else {
               if (x > GameScreen2.screenWidth - GameScreen2.labelWidth * 2
                  && x < GameScreen2.screenWidth
                  && y < GameScreen2.screenHeight
                  && y > GameScreen2.screenHeight - GameScreen2.lineHeight) {
                  keyPressed(GameProc.spareValue);
               }

            }
            return;
         } else if (isCharSelect) {
            // Face grid: 4×4 cells of 14 px, starting at offset (60,76). faceIndex runs from 1 to
            // 16 in row-major order.
            int gridX = GameScreen2.offsetX + 60;
            int gridY = GameScreen2.offsetY + 76;

            int col = (x - gridX) / 14;
            int row = (y - gridY) / 14;
            if (col >= 0 && col < 4 && row >= 0 && row < 4) {
               faceIndex = (byte)(row * 4 + col + 1);
            }

            if (x > 0
               && x < GameScreen2.labelWidth * 2
               && y < GameScreen2.screenHeight
               && y > GameScreen2.screenHeight - GameScreen2.lineHeight) {
               keyPressed(GameProc.spareInt);
               keyReleased(GameProc.spareInt);
            } else if (x > GameScreen2.screenWidth - GameScreen2.labelWidth * 2
                       && x < GameScreen2.screenWidth && y < GameScreen2.screenHeight
                       && y > GameScreen2.screenHeight - GameScreen2.lineHeight) {
               keyPressed(GameProc.spareValue);
               keyReleased(GameProc.spareValue);
            }
            return;
         } else if (DialogManager.ignoreNextTap) {
            DialogManager.ignoreNextTap = false;
            return;
         } else {
            int mapTap = 1;
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;

            if (y >= 50 && y <= 70) {


               // These single-pass loops act only as a breakable block. The overlapping x ranges
               // rely on the order of the tests: 20–40 is slot 1, 41–60 is slot 2, 61–80 is slot
               // 3.
               SPIN_TAG:
               do {
                  int leftSlot;
                  if (x >= 20 && x <= 40) {
                     leftSlot = 1;
                  } else if (x >= 20 && x <= 60) {
                     leftSlot = 2;
                  } else if (x >= 20 && x <= 80) {
                     leftSlot = 3;
                  } else {
                     spinCount = -1;
                     break;
                  }
                  mapTap = 0;
                  spinCount = (byte)leftSlot;
                  break;
               } while (true);

               if (spinCount > -1
                  && DialogManager.currentState != 32
                  && DialogManager.slotItemIds[spinCount] != -1
                  && !actionBusy) {
                  mapTap = 0;
                  // Slots with flag 0 act on the current target, or on the player when there is no
                  // target. Other slots need the target to be within Manhattan distance slotStates
                  // of the player.
                  if (player.active && !player.visible) {

                     if (DialogManager.slotFlags[spinCount] == 0) {

                        SkillData.count = DialogManager.slotItemIds[spinCount];
                        actionBusy = true;
                        actionStartMs = System.currentTimeMillis();
                        if (leftFrame == null) {
                           resolveMove(player, player);
                        } else {
                           resolveMove(player, leftFrame);
                        }
                        DialogManager.resumeState();
                     } else
                     if (animating) {
                        enqueueMessage(textTable[10], 16711680);
                     } else if (leftFrame != null &&
                                Math.abs(player.row - leftFrame.row) + Math.abs(player.column - leftFrame.column) <=
                                DialogManager.slotStates[spinCount]) {

                        SkillData.count = DialogManager.slotItemIds[spinCount];
                        actionBusy = true;
                        actionStartMs = System.currentTimeMillis();

                        resolveMove(player, leftFrame);
                        DialogManager.showState((short) 104);
                     }

                  } else {

                     if (!actionBusy) {
                        actionBusy = true;
                        actionStartMs = System.currentTimeMillis();
                        player.mode = DialogManager.slotStates[spinCount];


                        player.phase = DialogManager.slotLevels[spinCount];
                        SkillData.count = DialogManager.slotItemIds[spinCount];
                     }

                  }
               }
            }

            // ── Right-side quick slots: send the slot's id to the server ──
            int rightBase = GameScreen2.screenWidth - bonusRightImage.getWidth();

            if (y >= 50 && y <= 70) {
               int rightSlot;
               SPIN_TAG2:
               do {
                  // The right slots are laid out from the edge of bonusRightImage in the same way
                  // as the left ones. A sent packet returns at once, so the tap is not handled any
                  // further.
                  if (x >= rightBase && x <= rightBase + 20) {
                     rightSlot = 1;

                  } else if (x >= rightBase && x <= rightBase + 40) {
                     rightSlot = 2;

                  } else if (x >= rightBase && x <= rightBase + 60) {
                     rightSlot = 3;

                  } else {
                     spinCount = -1;
                     break;
                  }
                  mapTap = 0;
                  spinCount = (byte)rightSlot;
                  break;
               } while (true);


               if (spinCount > -1
                  && DialogManager.currentState != 32 && DialogManager.slotTargetIds[spinCount] != -1) {

                  if (!actionBusy) {
                     actionBusy = true;
                     actionStartMs = System.currentTimeMillis();
                     try {
                        DataOutputStream stream;


                        (stream = NetClient.beginPacket((short)145)).writeInt(DialogManager.slotTargetIds[spinCount]);
                        NetClient.enqueuePacket();
                        return;

                     } catch (IOException ex) {
                        ex.printStackTrace();
                     }

                  }
               }
            }

            if (sidePanelOpen) {
               if (DialogManager.currentState != 32) {

                  // Calculate number key grid position
                  int toggleX = GameScreen2.screenWidth - imageThumb.getWidth() - handImage.getWidth();
                  short offset = scrollOffset;


                  if (y >= offset) {
                     if (y <= offset + 20) {

                        // Keys 7, 9, 1, 3, #, *, 0
                        if (x >= toggleX && x <= toggleX + 20) {
                           keyReleased(55); // 7
                           return;
                        } else if (x >= toggleX && x <= toggleX + 40) {
                           keyReleased(57); // 9
                           return;
                        } else if (x >= toggleX && x <= toggleX + 60) {
                           keyReleased(49); // 1
                           return;
                        } else if (x >= toggleX && x <= toggleX + 80) {
                           keyReleased(51); // 3
                           return;
                        } else if (x >= toggleX && x <= toggleX + 100) {
                           keyReleased(35); // #
                           return;
                        } else if (x >= toggleX && x <= toggleX + 120) {
                           keyReleased(42); // *
                           return;
                        } else if (x >= toggleX && x <= toggleX + 140) {
                           keyReleased(48); // 0
                           return;
                        }
                     }
                  }
               }
            }

            int sideX = GameScreen2.screenWidth - handImage.getWidth();
            int sideY = scrollOffset - 7;

            // The hand image toggles the side panel. A tap on it is not also treated as a tap on
            // the map.
            if (y >= sideY && y <= sideY + imageThumb.getHeight()) {
               if (x >= sideX && x <= sideX + handImage.getWidth()) {

                  dimmed = true;
                  sidePanelOpen = !sidePanelOpen;

                  if (sidePanelOpen) {
                     sidePanelWidth = imageThumb.getWidth();
                  } else {

                     sidePanelWidth = 0;
                  }
                  mapTap = 0;
               }
            }

            if (x > GameScreen2.leftBtnX
               && x < GameScreen2.leftBtnWidth
               && y > GameScreen2.leftBtnY
               && y < GameScreen2.leftBtnHeight) {
               keyPressed(GameProc.spareInt);

            } else {
               if (x > GameScreen2.rightBtnX
                  && x < GameScreen2.rightBtnWidth
                  && y > GameScreen2.rightBtnY
                  && y < GameScreen2.rightBtnHeight) {
                  keyPressed(GameProc.spareValue);

               } else {
                  if (DialogManager.currentState == 33) {

                     if (y > GameScreen2.offsetY + 27 &&
                         y < GameScreen2.offsetY + 27 + 18) {
                        if (x > GameScreen2.offsetX + 4 + 15 &&
                            x < GameScreen2.offsetX + 4 + 15 + 130) {
                           actionType = 0;
                           actionIndex = 0;
                        }
                     } else if (y > GameScreen2.offsetY + 45 &&
                                y < GameScreen2.offsetY + 45 + 22) {
                        byte index = 0;



                        while (index < 4) {
                           if (x > GameScreen2.offsetX + 4 + 39 + index * 28 &&
                               x < GameScreen2.offsetX + 4 + 39 + index * 28 + 22) {
                              actionType = 1;
                              actionIndex = index;
                              if (actionType == 1 || actionType == 3) {
                                 int tableIdx = 0;
                                 if (actionType == 3) {
                                    tableIdx = 1;
                                 }
                                 hintText2 = labelRows[tableIdx][actionIndex];
                                 hintTimer = (short)(GameScreen2.offsetX + 172);
                              }
                              break;
                           }
                           index++;
                        }
                     } else if (y > GameScreen2.offsetY + 126 &&
                                y < GameScreen2.offsetY + 126 + 18) {
                        if (x > GameScreen2.offsetX + 4 + 15 &&
                            x < GameScreen2.offsetX + 4 + 15 + 130) {
                           actionType = 2;
                           actionIndex = 0;

                        }
                     } else if (y > GameScreen2.offsetY + 144 &&
                                y < GameScreen2.offsetY + 144 + 22) {
                        byte index = 0;


                        while (index < 4) {
                           if (x > GameScreen2.offsetX + 4 + 39 + index * 28 &&
                               x < GameScreen2.offsetX + 4 + 39 + index * 28 + 22) {
                              actionType = 3;
                              actionIndex = index;
                              if (actionType == 1 || actionType == 3) {
                                 int tableIdx = 0;
                                 if (actionType == 3) {
                                    tableIdx = 1;
                                 }
                                 hintText2 = labelRows[tableIdx][actionIndex];

                                 hintTimer = (short)(GameScreen2.offsetX + 172);
                              }
                              break;
                           }
                           index++;
                        }
                     } else if (y > GameScreen2.offsetY + 177 &&
                                y < GameScreen2.offsetY + 177 + 19 &&
                                x > GameScreen2.offsetX + 4 + 60 &&
                                x < GameScreen2.offsetX + 4 + 60 + 48) {
                        actionType = 4;
                        actionIndex = 0;

                     }
                  } else if (DialogManager.currentState == 32) {
                     int spare4 = 0;
                     int spare5 = 0;

                     for (byte slot = 0; slot < 12; slot++) {
                        if (x > DialogManager.slotX[slot] &&
                            x < DialogManager.slotX[slot] + 50 &&
                            y > DialogManager.slotY[slot] &&
                            y < DialogManager.slotY[slot] + 36) {
                           switch (slot) {
                              case 0:
                                 handleKey(49);
                                 break;
                              case 1:
                                 handleKey(50);
                                 break;
                              case 2:
                                 handleKey(51);
                                 break;
                              case 3:
                                 handleKey(52);
                                 break;
                              case 4:
                                 handleKey(53);
                                 break;
                              case 5:
                                 handleKey(54);
                                 break;
                              case 6:
                                 handleKey(55);
                                 break;
                              case 7:
                                 handleKey(56);
                                 break;
                              case 8:
                                 handleKey(57);
                                 break;
                              case 9:
                                 handleKey(42);
                                 break;
                              case 10:
                                 handleKey(48);
                                 break;
                              case 11:
                                 handleKey(35);
                           }



                           break;
                        }


                     }


                  } else if (DialogManager.currentState == 100
                             || DialogManager.currentState == 102
                             || DialogManager.currentState == 103
                             || DialogManager.currentState == 104) {
                     if (mapTap != 0) {

                        // Map taps cancel the current path and route toward the tapped 16-px cell.
                        // Taps that land on a quick slot or a panel clear mapTap and are skipped
                        // here.
                        player.resetTimer = 110;

                        player.clearBuffer();

                        // Convert tap coords to map cell (each cell is 16px)
                        short tileX = (short)((x - GameConstants.cameraX) / 16);
                        short tileY = (short)((y - GameConstants.cameraY) / 16);

                        // Ignore tap on same tile
                        if (tileX != player.row || tileY != player.column) {
                           computeRoute(player, (short)player.row,
                                        (short)player.column, tileX, tileY);
                        }
                     }
                  } else if (DialogManager.currentState == 101) {

                     cursorCol = (byte)((x - GameConstants.cameraX) / 16);
                     cursorRow = (byte)((y - GameConstants.cameraY) / 16);
                  }
               }
            }
         }

         // At most one scrollbar is used. Index 1 is for flag 2 and takes priority. Index 0 is
         // used when only flag 1 is set.
         byte scrollIdx = -1;


         if (DialogManager.stateFlags[2] && DialogManager.scrollable[1]) {
            scrollIdx = 1;
         }

         if (!DialogManager.stateFlags[2] && DialogManager.stateFlags[1] &&
             DialogManager.scrollable[0]) {
            scrollIdx = 0;
         }

         if (scrollIdx != -1) {
            if (x > DialogManager.scrollbarX[scrollIdx] + 2 &&
                x < DialogManager.scrollbarX[scrollIdx] + 2 + 15 &&
                y > GameScreen2.screenHeight / 2 - 18 &&
                y < GameScreen2.screenHeight / 2) {
               isSelected = true;

               blinkCounter2 = 4;
               keyReleased( -1);

            } else if (x > DialogManager.scrollbarX[scrollIdx] + 2 &&
                       x < DialogManager.scrollbarX[scrollIdx] + 2 + 15 &&
                       y > GameScreen2.screenHeight / 2 &&
                       y < GameScreen2.screenHeight / 2 + 18) {
               downArrowHeld = true;
               blinkCounter2 = 9;
               keyReleased( -2);

            }
         }
      }

      // Every tap ends up here, in any client mode, unless one of the earlier branches returned
      // first.
      handleTap(x, y);
   }

}
