/*
 * Advances the game screen by one timer step, and acts only while screen.ready is set. It
 * increments spareCounter and zeroes it on reaching 4, so blocks gated on that count run every
 * fourth tick. The first set flag picks the mode: titleScreen, showCursor, showMessage, showShop
 * (a fight resolved against ItemTable rows at pendingEvent - 50), showDialog, selecting, then
 * gameOver. Every fourth tick then flips screen.frame and repaints, unless a mode already did or
 * an overlay is up.
 */
package LanroFen;

public class GameTicker {
	public GameScreen screen;
	public DemonTower DemonTower;

	public GameTicker(DemonTower DemonTower, GameScreen screen) {
		this.DemonTower = DemonTower;
		this.screen = screen;
	}

	public void tick() {
		try {
			if (this.screen.ready) {
				this.screen.spareCounter++;

				if (this.screen.titleScreen) {
					// short pause after switching floors before redrawing
					if (System.currentTimeMillis() - this.screen.startTime > 500L) {
						this.screen.titleScreen = false;
						((BaseCanvas) this.screen).mode = 2;
						((BaseCanvas) this.screen).refresh();
					}
				} else {
					boolean handled = false;
					String[][] lines;
					int[] kinds;
					// After the fourth tick the cursor is hidden and its map cell at spareX,
					// spareY is set to 1; on floor 15 a three-page dialog with target 80 is queued
					// first.
					if (this.screen.showCursor) {
						++this.screen.animStep;
						if (this.screen.animStep > 3) {
							if (this.screen.floor == 15) {
								this.screen.showDialog = true;
								lines = new String[3][2];
								lines[0][0] = "停止！愚蠢的人类！";
								lines[0][1] = null;
								lines[1][0] = "你停止！歹毒的恶魔。";
								lines[1][1] = "快把公主交出来！";
								lines[2][0] = "打赢我再说。哈哈！";
								lines[2][1] = null;
								// One entry per page of dialogText; target 80 is one that the
								// showDialog branch advances while a key is held.
								kinds = new int[]{2, 1, 2};
								this.screen.dialogText = lines;
								this.screen.dialogKinds = kinds;
								this.screen.dialogIndex = 0;
								this.screen.dialogTarget = 80;
								this.screen.markRow = this.screen.cursorRow;
								this.screen.markCol = this.screen.cursorCol;
								this.screen.showDialog = true;
							}

							this.screen.showCursor = false;
							this.screen.mapData[this.screen.floor][this.screen.spareX][this.screen.spareY] = 1;
						}

						((BaseCanvas) this.screen).refresh();
						handled = true;
					} else if (this.screen.showMessage) {
						++this.screen.animStep;
						// Hides the message after its fourth tick and sets mode 2 for the repaint.
						if (this.screen.animStep > 3 && this.screen.showMessage) {
							this.screen.showMessage = false;
							((BaseCanvas) this.screen).mode = 2;
						}

						((BaseCanvas) this.screen).refresh();
						handled = true;
					} else if (this.screen.showShop) {
						// one exchange of blows per full animation cycle
						if (this.screen.spareCounter >= 4) {
							++this.screen.animStep;
							if (this.screen.messageCount > 0) {
								// Each cycle lowers messageCount by attack minus the row's
								// attackRequirement: with attack 20 and an entry of 5, a count of
								// 30 drops to 15, then to 0, and is clamped.
								this.screen.messageCount -= GameScreen.attack - ItemTable.attackRequirement[this.screen.pendingEvent - 50];
								if (this.screen.messageCount <= 0) {
									this.screen.messageCount = 0;
									if (this.screen.pendingEvent == 64) {
										// Multiplies before the integer divide: gold 100 becomes
										// 80 here, 66 for event 67, 75 for 68 and 50 for 76.
										GameScreen.gold = 4 * GameScreen.gold / 5;
									} else if (this.screen.pendingEvent == 67) {
										GameScreen.gold = 2 * GameScreen.gold / 3;
									} else if (this.screen.pendingEvent == 68) {
										GameScreen.gold = 3 * GameScreen.gold / 4;
									} else if (this.screen.pendingEvent == 76) {
										GameScreen.gold = 1 * GameScreen.gold / 2;
									}
								} else if (ItemTable.attackValue[this.screen.pendingEvent - 50] > GameScreen.defense) {
									GameScreen.gold -= ItemTable.attackValue[this.screen.pendingEvent - 50] - GameScreen.defense;
								}

								((BaseCanvas) this.screen).refresh();
								handled = true;
							} else if (this.screen.animStep > 1) {
								// Two ticks close the fight: the first only sets winShown and
								// repaints, the next grants the row's rewards.
								if (!this.screen.winShown) {
									this.screen.winShown = true;
									((BaseCanvas) this.screen).refresh();
									handled = true;
								} else {
									this.screen.animStep = 0;
									this.screen.message = "得到金币" + ItemTable.levelRequirement[this.screen.pendingEvent - 50] + "，经验" + ItemTable.sellPrice[this.screen.pendingEvent - 50] + "！";
									// levelRequirement is added to hp and sellPrice to exp,
									// matching the two numbers in the message.
									this.screen.hp += ItemTable.levelRequirement[this.screen.pendingEvent - 50];
									this.screen.exp += ItemTable.sellPrice[this.screen.pendingEvent - 50];
									this.screen.showShop = false;
									// Sets the fight's map cell at spareB, spareC to 1 before the
									// repaint, then shows the message after 50 ms.
									this.screen.mapData[this.screen.floor][this.screen.spareB][this.screen.spareC] = 1;
									((BaseCanvas) this.screen).mode = 2;
									((BaseCanvas) this.screen).refresh();

									try {
										Thread.sleep(50L);
									} catch (Exception e) {
									}

									this.screen.showMessage = true;
									((BaseCanvas) this.screen).refresh();
									handled = true;
									// Floor 17 with event 81 and floor 19 with event 83 each chain
									// into a dialog whose target repeats the event.
									if (this.screen.floor == 17 && this.screen.pendingEvent == 81) {
										lines = new String[2][2];
										lines[0][0] = "看不出来你还真有两下";
										lines[0][1] = "子，有本领的话就来20";
										lines[1][0] = "楼，在那里，你就可以";
										lines[1][1] = "见识我真正的实力！";
										this.DemonTower.sleepMillis(500L);
										kinds = new int[]{2, 2};
										this.screen.dialogText = lines;
										this.screen.dialogKinds = kinds;
										this.screen.dialogIndex = 0;
										this.screen.dialogTarget = 81;
										this.screen.markRow = this.screen.cursorRow;
										this.screen.markCol = this.screen.cursorCol;
										this.screen.showDialog = true;
										((BaseCanvas) this.screen).refresh();
									} else if (this.screen.floor == 19 && this.screen.pendingEvent == 83) {
										lines = new String[2][2];
										lines[0][0] = "啊...，怎么可能呢？";
										lines[0][1] = "我怎么可能会被你打败";
										lines[1][0] = "呢？不，不要这样...";
										lines[1][1] = null;
										kinds = new int[]{2, 2};
										this.screen.dialogText = lines;
										this.screen.dialogKinds = kinds;
										this.screen.dialogIndex = 0;
										this.screen.dialogTarget = 83;
										this.screen.markRow = this.screen.cursorRow;
										this.screen.markCol = this.screen.cursorCol;
										this.screen.showDialog = true;
										((BaseCanvas) this.screen).refresh();
									}
								}
							}
						}
					} else if (this.screen.showDialog) {
						// Held-key auto-advance applies only to targets 80, 81, 83 and 100 or
						// more, and starts once animStep reaches 3.
						if ((this.screen.upHeld > 1 || this.screen.downHeld > 1 || this.screen.leftHeld > 1 || this.screen.rightHeld > 1 || this.screen.fireHeld > 1) && (this.screen.dialogTarget >= 100 || this.screen.dialogTarget == 80 || this.screen.dialogTarget == 81 || this.screen.dialogTarget == 83)) {
							++this.screen.animStep;
							if (this.screen.animStep >= 3) {
								this.screen.keyHandler.advance();
							}
						}
					} else if (this.screen.selecting) {
						// Flips selectFrame on every second tick while the counter cycles.
						if (this.screen.spareCounter % 2 == 0) {
							this.screen.selectFrame = (this.screen.selectFrame + 1) % 2;
						}

						++this.screen.animStep;
						if (this.screen.animStep >= 3) {
							this.screen.tick();
						}
					} else if (this.screen.gameOver) {
						// ending text scrolls up until it has left the screen
						if (this.screen.spareCounter % 2 == 0) {
							this.screen.animStep += 2;
							// The ending lines are built only once, while spareLabels is still
							// null.
							if (this.screen.animStep >= 11 && this.screen.spareLabels == null) {
								this.screen.spareLabels = new String[15];
								this.screen.spareLabels[0] = "当公主和勇士走出魔塔";
								this.screen.spareLabels[1] = "的时候，王国正率领军";
								this.screen.spareLabels[2] = "队来到了海边。";
								this.screen.spareLabels[3] = "回国后，勇士受到了民";
								this.screen.spareLabels[4] = "族英雄般的欢迎。";
								this.screen.spareLabels[5] = "随后，国王为公主和勇";
								this.screen.spareLabels[6] = "士举行了隆重的婚礼。";
								this.screen.spareLabels[7] = "并且，国王兑现了自己";
								this.screen.spareLabels[8] = "的诺言，将王位传给了";
								this.screen.spareLabels[9] = "勇士。";
								this.screen.spareLabels[10] = "从此，勇士和公主幸福";
								this.screen.spareLabels[11] = "地生活在一起......";
								this.screen.spareLabels[12] = "                   ";
								this.screen.spareLabels[13] = "                   ";
								this.screen.spareLabels[14] = "------全剧终-------";
							}

							// Ends once the text block has scrolled past the top. With lineHeight
							// 16 this needs 2 × (animStep - 12) above 304, so animStep above 164;
							// then ready is cleared and the main menu is shown.
							if (this.screen.animStep >= 12 && 4 * ((BaseCanvas) this.screen).lineHeight - 2 * (this.screen.animStep - 12) + 15 * ((BaseCanvas) this.screen).lineHeight < 0) {
								this.screen.gameOver = false;
								this.screen.ready = false;
								this.DemonTower.showMainMenu();
							}

							((BaseCanvas) this.screen).mode = 2;
							((BaseCanvas) this.screen).refresh();
						}
					}

					if (this.screen.spareCounter >= 4) {
						this.screen.frame = (this.screen.frame + 1) % 2;
						// Skips the repaint when a mode has already refreshed or when a menu, a
						// dialog or the busy state owns the screen.
						if (!this.screen.menuOpen && !handled && !this.screen.showMenuBox && !this.screen.showDialog && !this.screen.busy) {
							((BaseCanvas) this.screen).refresh();
						}
					}
				}

				// Also runs during the titleScreen pause, so the count keeps cycling.
				if (this.screen.spareCounter >= 4) {
					this.screen.spareCounter = 0;
				}
			}
		} catch (Exception e) {
			// Errors are printed and swallowed so the next tick still runs.
			e.printStackTrace();
		}

	}
}
