/*
 * Runs a turn-based fight between enemy units (state true) and player units (state false), drawn
 * over a tile map. load reads the map grid and paints its tiles into the first back buffer.
 * addUnit registers units before init, which loads assets, lays units out in two rows and draws
 * the status panel. update alternates between two modes: when idle it takes the next able unit
 * from the ring, letting enemies act through performAction or handing players to the command menu
 * read by handleMenu; otherwise it ticks animations. When one side is empty, reportStage grants
 * rewards once, and leave releases assets and resets state for the next fight.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScreen extends Screen {
	/**
	 * The sign selects the map source in load(): a negative id loads the /mappic_ image and is
	 * flipped positive, otherwise mapName names the asset. leave() unloads the /mappic_ asset
	 * whenever this is nonzero.
	 */
	public int mapPicId = 0;

	/**
	 * Passed to Assets.fillInventoryList when the item command fills the inventory page.
	 */
	public final short slotOrder[] = { 0, 1, 2, 3, 4, 5 };

	/**
	 * Combatants in the order addUnit received them; each unit's slot equals its index, because
	 * addUnit sets slot to size before put. next() on this ring sets the turn order in update().
	 */
	private RingBuffer units = new RingBuffer(10);

	/**
	 * Live enemy and player counts, raised by addUnit and kept in step with the absent and dead
	 * flags by update().
	 */
	private int enemyCount;

	private int playerCount;
	/**
	 * Menu pages 1 to 4: commands, skills, inventory and targets, in that order. They are null
	 * outside init()/leave().
	 */
	private Vector frontRow = null;
	private Vector backRow = null;
	private Vector reserveRow = null;
	private Vector itemRow = null;
	/**
	 * One portrait id per player unit in ring order, read by drawUnits and leave when soundOn is
	 * set.
	 */
	private int[] portraitIds = null;

	private PageNavigator menu = null;

	/**
	 * The player whose command is being chosen; while it is non-null, update() routes to
	 * handleMenu instead of starting a new turn.
	 */
	private Label selectedUnit;

	/**
	 * Set after an enemy acts or while any unit is still moving; it holds back the next turn until
	 * animations finish.
	 */
	private boolean needsRedraw;

	/**
	 * Set by a successful escape; it also makes drawUnits repaint the whole panel.
	 */
	private boolean stageCleared;

	/**
	 * True only while leave() runs, so paint shows a black screen while the rows and menu are
	 * null.
	 */
	private boolean inputLocked;

	/**
	 * Makes reportStage run only once per fight.
	 */
	private boolean resultsShown;

	private int frameCount;

	/**
	 * Loop mode of the music that init() interrupted, restored by leave(); -1 when nothing was
	 * playing.
	 */
	public int savedY = -1;
	public String mapName;

	/**
	 * Reverses init(): it restores saved music, unloads the shared, unit and portrait images, and
	 * zeroes the counters so addUnit can fill a new fight.
	 */
	public final void leave() {
		animTick = 0;
		inputLocked = true;
		frontRow = null;

		backRow = null;
		reserveRow = null;
		itemRow = null;
		menu = null;
		canvas.fullRepaint = true;
		canvas.sound.stop();
		// Replays the track and loop mode saved in init; both are -1 when nothing was playing
		// then.
		canvas.sound.play(savedX, savedY);
		tileData = null;

		savedX = -1;

		savedY = -1;
		Assets.unload("system_2");

		Assets.unload("system_4");

		Assets.unload("system_1");

		Assets.unload("system_8");

		Assets.unload("system_0");

		Assets.unload("system_6");

		Assets.unload("system_7");

		Label unit2;

		for (int i = 0; i < units.size; ++i) {
			// A dirty unit was reset by reportStage; stat 2/column 3 is copied into stat 3 and
			// stat 4/column 3 into stat 5 before the flag is cleared.
			if ((unit2 = (Label) units.peekAt(i)).dirty) {
				unit2.setStat(3, 0, unit2.getStat(2, 3), true);

				unit2.setStat(5, 0, unit2.getStat(4, 3), true);

				unit2.dirty = false;
			}
			Assets.unload(unit2.sprite);
			Assets.unload(unit2.iconKey);
		}

		if (GameUtils.soundOn) {
			// Entries still at -1 never had a portrait loaded and are skipped.
			for (int i = 0; i < GameUtils.stageLevel; ++i) {
				if (portraitIds[i] != -1) {
					Assets.unload(
							new StringBuffer().append("system_4_")
									.append(portraitIds[i]).toString());
				}
			}
		}
		if (mapPicId != 0) {
			Assets.unload(new StringBuffer().append("/mappic_")
					.append(mapPicId).toString());
		}
		portraitIds = null;

		units.clear();
		enemyCount = 0;
		playerCount = 0;
		stageCleared = false;
		resultsShown = false;
		inputLocked = false;
	}

	/**
	 * Must follow addUnit calls. portraitIds gets one entry per player unit out of stageLevel
	 * slots, so the player count must not exceed stageLevel.
	 */
	public final void init() {
		portraitIds = new int[GameUtils.stageLevel];

		frontRow = new Vector(4);
		backRow = new Vector();
		reserveRow = new Vector();
		itemRow = new Vector(6);
		// Page index follows array position, so page 1 is the command list and page 4 the target
		// list; page 0 is null.
		menu = new PageNavigator(new Vector[] { null, frontRow, backRow,
				reserveRow, itemRow });
		// The order of the four command labels is the menu.selected value (0 to 3) that handleMenu
		// acts on.
		GameUtils.fillMenuItems((Vector) frontRow, new String[] { "攻击",
				GameUtils.magicName, "物品", "逃跑" }, null,
				new int[] { 4, 2, 3, 0 });

		// Saves the interrupted track so leave() can resume it.
		if (canvas.sound.isPlaying()) {
			savedX = canvas.sound.currentTrack;

			savedY = canvas.sound.loopMode;
			canvas.sound.stop();
		}
		Assets.load("system_2", -4);
		Assets.loadStatic("system_0");
		Assets.loadStatic("system_1");
		Assets.load("system_5", 11);
		Assets.load("system_6", 12);
		Assets.load("system_7", 12);
		Assets.loadStatic("system_8");
		Assets.loadStatic("system_9");

		int portraitIndex = 0;
		if (GameUtils.soundOn) {
			for (int i = 0; i < GameUtils.stageLevel; ++i) {
				// Pre-marking every slot -1 lets leave() skip the slots that received no portrait.
				portraitIds[i] = -1;
			}
		}
		for (int i = 0; i < units.size; ++i) {
			Label unit;
			// Enemies load only a static sprite. Players load their sprite with argument 7 and,
			// when soundOn is set, a portrait keyed system_4_<first image id>.
			if ((unit = (Label) units.peekAt(i)).state) {
				Assets.loadStatic(unit.sprite);
			} else {
				Assets.load(unit.sprite, 7);
				StageInfo info = Assets.getStageInfo(unit.id);
				portraitIds[portraitIndex++] = info.imageIds[0];
				if (GameUtils.soundOn) {
					String key = new StringBuffer().append("system_4_")
							.append(info.imageIds[0]).toString();
					Assets.put(GameUtils.loadImage(new StringBuffer()
							.append("/system/4_").append(info.imageIds[0])
							.append(".png").toString()), key);
				}
			}
		}

		// Undone by reportStage, which decrements mode.
		++canvas.world.mode;

		int leftCount = 0;
		int rightCount = 0;

		for (int i = 0; i < units.size; ++i) {
			Label unit;

			int charWidth = Assets.get(
					(unit = (Label) units.peekAt(i)).sprite).measure();
			int x;
			int y;
			if (unit.state) {
				y = 36;
				// When there are exactly three enemies, the middle one is shifted down by
				// pendingFlag.
				if (enemyCount == 3 && rightCount == 1) {
					y = 36 + GameUtils.pendingFlag;
				}
				// The 181-pixel row is split into equal columns and the sprite is centred in its
				// column, or offset by the negative slack if it is wider. x is then charWidth past
				// that left edge. Example: 2 enemies, width 40: column 90, so x is 32+0+25+40=97
				// for the first and 187 for the second.
				x = 32
						+ (181)
						/ enemyCount
						* rightCount
						+ ((((181) / enemyCount > charWidth) ? (((181)
								/ enemyCount - charWidth)) / 2
								: (((181) / enemyCount - charWidth))))
						+ charWidth;
				++rightCount;

			} else {
				// Players use the same layout on the lower row; with three players the middle one
				// moves up by pendingFlag.
				y = 190;
				if (playerCount == 3 && leftCount == 1) {
					y = 190 - GameUtils.pendingFlag;
				}
				x = 32
						+ (181)
						/ playerCount
						* leftCount
						+ ((((181) / playerCount > charWidth) ? (((181)
								/ playerCount - charWidth)) / 2
								: (((181) / playerCount - charWidth))))
						+ charWidth;
				++leftCount;
			}
			unit.x = x;
			unit.y = y;
		}

		// Draws the full panel once into back buffer 0, which paint copies every frame.
		drawUnits(canvas.bufferGraphics[0], false);
		canvas.sound.play(1, -1);

		System.gc();
		Thread.yield();
	}

	public final void onKeyDown(int keyAction) {
		if (!canvas.world.messageBox.isClosed())
			;
		else if (selectedUnit == null)
			;
		else if ((menu.pageIndex == 1) || (menu.pageIndex == 4)) {
			// Only mapped code 2 (cursor -1) and code 5 (cursor +1) move the cursor, and only on
			// the command or target page.
			int nav = mapKey(keyAction);
			if (nav == 2) {
				menu.move(-1);
			} else if (nav == 5) {
				menu.move(1);
			}
		}
	}

	/**
	 * Counts the unit on its side and appends it to the ring, clearing its dead flag.
	 */
	public final void addUnit(Label unit) {
		unit.active = true;

		unit.slot = units.size;
		if (unit.state) {
			++enemyCount;
		} else {
			++playerCount;
		}
		unit.refresh(true);

		unit.active = true;

		unit.dead = false;
		units.put(unit);
	}

	/**
	 * The parameter units shadows the field, hence this.units. It refills the vector with living
	 * units of side team whose absent flag equals key, zeroes their hitCount, and returns whether
	 * any matched.
	 */
	private boolean collectUnits(Vector units, boolean team, boolean key) {
		Label unit;
		units.removeAllElements();
		for (int i = 0; i < this.units.size; ++i) {
			if (((unit = (Label) this.units.peekAt(i)).state == team)
					&& (unit.absent == key)
					&& (!unit.dead)) {
				unit.hitCount = 0;
				units.addElement(unit);
			}
		}
		if (units.size() > 0) {
			return true;
		}
		return false;
	}

	private int findUnitSlot(boolean team) {
		// Draws n below playerCount and returns the slot of the (n+1)th present unit on side team.
		// For example, n=1 skips the first match. It returns -1 when there are fewer matches.
		int count = GameUtils.randomBelow(playerCount);
		Label unit;
		for (int i = 0; i < units.size; ++i) {
			if ((unit = (Label) units.peekAt(i)).state == team) {
				if (!unit.absent) {
					if (count-- <= 0) {
						return unit.slot;
					}
				}
			}
		}
		return -1;
	}

	private void markTargets(int i, boolean all) {
		Label unit;
		for (int j = 0; j < units.size; ++j) {
			unit = (Label) units.peekAt(j);
			// i of -1 matches all players, -2 all enemies, and i of 0 or more the unit in that
			// slot. -3 matches nothing, which clears every highlight.
			if ((((i == -1) && (!unit.state)) || ((i == -2) && (unit.state)))
					|| (i == unit.slot)) {
				// A matched unit is highlighted only if its absent flag equals all; otherwise it
				// keeps its previous highlight.
				if (unit.absent == all) {
					unit.highlighted = true;
				}
			} else {
				unit.highlighted = false;
			}
		}
	}

	private void reportStage() {
		try {
			// Undoes the increment made in init().
			--canvas.world.mode;

			// A loss (no escape, no players, nonzero map) stops the music and runs reset. Every
			// other case runs the stage command with arguments 4 and 0.
			if ((!stageCleared)
					&& (playerCount <= 0) && (canvas.world.mapId != 0)) {

				if ((!stageCleared) && (playerCount == 0)) {
					canvas.sound.stop();
					canvas.world
							.runCommands(
									new String[] { "reset" },
									true);
				}
			} else {
				canvas.world.runCommands(
						new String[] { "stage",
								String.valueOf(4), "0" }, true);
			}

			if (stageCleared) {
				canvas.world.mapY = 0;
				canvas.world.runCommands(
						new String[] { "info", GameUtils.pendingLines[1] },
						true);
			} else if (playerCount > 0) {
				canvas.world.mapY = 1;
				IndexList items;
				items = new IndexList(20);

				int gold = 0;

				int exp = 0;

				int defeated = 0;

				int equipCount = 0;

				int goldBonus = 1;
				int expBonus = 1;
				Label unit2;

				for (int i = 0; i < units.size; ++i) {
					if (((unit2 = (Label) units.peekAt(i)).state)
							&& (!unit2.dead)) {
						++defeated;

						equipCount += unit2.getStat(0, 0);
						gold += unit2.getStat(1, 0);
						exp += unit2.getStat(11, 0);
						// drops holds (item id, percent) pairs. A pair {7, 30} adds item 7 when
						// the 0 to 99 roll is below 30.
						for (int j = 0; (unit2.drops != null)
								&& (j < unit2.drops.length); j += 2) {
							if (GameUtils.randomBelow(100) < unit2.drops[j + 1]) {
								items.add(unit2.drops[j]);
							}
						}
					}
					// Any present player with stats[50] or stats[51] above zero doubles gold or
					// exp, respectively, for the whole party.
					if ((!unit2.state) && (!unit2.absent)) {
						if (unit2.stats[50] > 0) {
							goldBonus = 2;

						}
						if (unit2.stats[51] > 0) {
							expBonus = 2;
						}
					}
				}
				Item item;
				for (int i = 0; i < items.size; ++i) {
					// Each rolled item is granted once and announced.
					Assets.grant((item = Assets.getItem(items.get(i))).id, 1);

					canvas.world
							.runCommands(
									new String[] {
											"info",
											new StringBuffer()
													.append(GameUtils.pendingLines[2])
													.append(item.description)
													.toString() },
									true);
				}

				exp *= expBonus;
				// The doubled exp total is added to canvas.world.money.
				canvas.world.money += exp;

				canvas.world.runCommands(new String[] {
						"info",
						new StringBuffer().append(GameUtils.pendingLines[3])
								.append(exp).append("\\d").toString() }, true);

				gold *= goldBonus;
				for (int i = 0; i < units.size; ++i) {
					if (((unit2 = (Label) units.peekAt(i)).state)
							|| (gold <= 0) || (unit2.absent)) {
						continue;
					}
					int points = gold;
					// When selectedIndex is above 0, a player whose stat 0 differs from the
					// enemies' integer average by more than selectedIndex gets 1 point. Example:
					// average 10, player 15, selectedIndex 3 gives a difference of 5, which is
					// more than 3, so points is 1.
					if ((GameUtils.selectedIndex > 0)
							&& (Math.abs(unit2.getStat(0, 0) - equipCount
									/ defeated) > GameUtils.selectedIndex))
						points = 1;

					unit2.setStat(1, 0, points, false);

					int score;
					// A zero or negative computeScore sets stat 0 to 1 and stat 1 to the score's
					// magnitude. It fills stats 2 and 4 from cellOffsets[kind], and stats 6 to 9
					// from the four tileFlags entries at (kind-1)*4; kind 1 reads entries 0 to 3.
					if ((score = GameUtils.computeScore(unit2)) <= 0) {
						unit2.setStat(0, 0, 1, false);

						unit2.setStat(1, 0, Math.abs(score), true);

						unit2.setStat(2, 3,
								GameUtils.cellOffsets[unit2.kind][0], false);

						unit2.setStat(4, 3,
								GameUtils.cellOffsets[unit2.kind][1], false);

						unit2.setStat(6, 0,
								GameUtils.tileFlags[(unit2.kind - 1) * 4 + 0],
								false);

						unit2.setStat(7, 0,
								GameUtils.tileFlags[(unit2.kind - 1) * 4 + 1],
								false);

						unit2.setStat(8, 0,
								GameUtils.tileFlags[(unit2.kind - 1) * 4 + 2],
								false);

						unit2.setStat(9, 0,
								GameUtils.tileFlags[(unit2.kind - 1) * 4 + 3],
								false);

						int[] msg;

						for (int j = 0; j < GameUtils.messageQueue.size(); ++j) {
							// Queue entries are {item id, type, stat 0 value, unit id}. A match on
							// the new stat 0 and the unit id either sets an actor value (type 0)
							// or grants the item (type 1).
							if ((((msg = (int[]) GameUtils.messageQueue
									.elementAt(j)) != null)
									&& (unit2.getStat(0, 0) == msg[2]) && (unit2.id == msg[3])))
							{
								String msgId = Assets
										.getItem(msg[0]).description;
								switch (msg[1]) {
								case 0:
									canvas.world
											.runCommands(
													new String[] {
															"info",
															new StringBuffer()
																	.append(unit2.name)
																	.append(GameUtils.pendingLines[4])
																	.append("\\n")
																	.append(msgId)
																	.toString() },
													true);
									canvas.world.setActorValue(unit2.id, msg[0]);

									break;
								case 1:
									canvas.world
											.runCommands(
													new String[] {
															"info",
															new StringBuffer()
																	.append(unit2.name)
																	.append(GameUtils.pendingLines[5])
																	.append("\\n")
																	.append(msgId)
																	.toString() },
													true);
									Assets.grant(msg[0], 1);
								}
							}
						}
						// Marks the unit so leave() copies its stats 2 and 4 into stats 3 and 5.
						unit2.dirty = true;
						canvas.world
								.runCommands(
										new String[] {
												"info",
												new StringBuffer()
														.append(unit2.name)
														.append(GameUtils.pendingLines[6])
														.toString() },
										true);
					}
					canvas.world
							.runCommands(
									new String[] {
											"info",
											new StringBuffer()
													.append(unit2.name)
													.append(GameUtils.pendingLines[7])
													.append(points)
													.toString() },
									true);
				}

			} else {
				// No players remain: mapY is 0 and the defeat line is shown.
				canvas.world.mapY = 0;
				canvas.world.runCommands(new String[] {
						"info", GameUtils.pendingLines[8] }, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one menu input while a player is selected and no message is open. Action 2 commits the
	 * current page; on the target page, lower values refresh the highlight and 3 clears it.
	 */
	private void handleMenu() {
		if (!canvas.world.messageBox.isClosed())
			return;
		int action;
		action = menu.pollInput();

		if (menu.pageIndex == 1 && action == 2) {
			if (menu.selected == 0) {
				// Attack lists living, present enemies as targets.
				collectUnits((Vector) itemRow, true, false);
			}
			if ((menu.selected == 1) || (menu.selected == 2)) {
				if (menu.selected == 1) {
					// A negative stats[12] or an empty skill list shows a message, and
					// pendingAction is reset to 0.
					if (selectedUnit.stats[12] < 0) {
						canvas.world.showMessage(-1,
								GameUtils.pendingLines[9], null, true);
						menu.pendingAction = 0;

					} else if (selectedUnit.skills.length < 1) {
						canvas.world.showMessage(-1, new StringBuffer()
								.append(GameUtils.pendingLines[10])
								.append(GameUtils.magicName).toString(), null,
								true);
						menu.pendingAction = 0;

					} else {
						Assets.fillList(selectedUnit.skills, backRow, 4);
						// Drops skills whose cost stats[2] exceeds current stat 5; the i-- keeps
						// the next element from being skipped after a removal.
						for (int i = 0; i < backRow.size(); ++i) {
							if (((Item) backRow.elementAt(i)).stats[2] > selectedUnit
									.getStat(5, 0)) {
								backRow.removeElementAt(i--);
							}
						}
						if (backRow.size() < 1) {
							canvas.world.showMessage(-1,
									GameUtils.pendingLines[11], null, true);
							menu.pendingAction = 0;
						}
					}
				} else
					Assets.fillInventoryList(slotOrder, reserveRow, 4);
			}
			if (menu.selected == 3) {
				// Escape succeeds only in battleType 1, with chance escapeChance in 100. Success
				// sets stageCleared and resets every present player.
				if ((canvas.world.battleType == 1)
						&& (GameUtils.randomBelow(100) <= GameUtils.escapeChance))
				{
					selectedUnit.selected = false;

					selectedUnit = null;
					stageCleared = true;
					Label unit;
					for (int i = 0; i < units.size; ++i) {
						if ((!(unit = (Label) units.peekAt(i)).state)
								&& (!unit.absent)) {
							unit.setStat(9, 0, 0, false);

							unit.reset();
						}
					}

				} else {
					selectedUnit.selected = false;

					selectedUnit = null;
					canvas.world.showMessage(-1,
							GameUtils.pendingLines[12], null, true);
				}
			}
		}
		if (((menu.pageIndex != 2) && (menu.pageIndex != 3)) || (action != 2))
			;
		else {
			Item entry = (Item) menu.selectedEntry;
			// Skill ids are offset by 20. type > 3 targets enemies and type % 4 > 1 targets absent
			// units. For example, type 2 lists absent players and type 5 lists present enemies.
			int type = menu.pageIndex == 2 ? entry.id - 20 : (int) entry.id;
			if (!collectUnits(itemRow, type > 3, type % 4 > 1)) {
				canvas.world.showMessage(-1, GameUtils.pendingLines[11], null,
						true);
				menu.pendingAction = 0;
			}
		}
		if (menu.pageIndex == 4) {
			// Level-1 cursor: 0 means attack, and above 0 means a skill or item whose id sets the
			// highlight scope.
			int actions = menu.getPageIndex(1);
			if (action < 2) {
				if (actions == 0) {
					markTargets(((Label) menu.selectedEntry).slot, false);
				}
				if (actions > 0) {
					Item entry = (Item) menu.getItem(1);
					int it = menu.pageIndex == 2 ? entry.id - 20 : (int) entry.id;
					int target = ((Label) menu.selectedEntry).slot;
					// Ids 1, 3, 21 and 23 cover all players, 5 and 25 all enemies, and any other
					// id covers the chosen slot only.
					if ((it == 1) || (it == 3) || (it == 21) || (it == 23)) {
						target = -1;
					} else if ((it == 5) || (it == 25)) {
						target = -2;
					}

					markTargets(target, it % 4 > 1);
				}
			}
			if (action == 2) {
				markTargets(-3, false);
				int cursor;
				if ((cursor = menu.getCursor(2)) == 0) {
					selectedUnit
							.act(
									1,
									units,
									((Label) menu.selectedEntry).slot,
									false, 0);

				}
				if (cursor > 0) {
					Item entry = (Item) menu.getItem(1);
					// Cursor 1 is the skill page, whose ids are offset by 20. act receives 2 for a
					// skill and 3 for an item; ids 2 and 3 also pass leave as true.
					int it = cursor == 1 ? entry.id - 20 : (int) entry.id;
					int target = ((Label) menu.selectedEntry).slot;
					boolean leave = false;
					if ((it == 1) || (it == 3)) {
						target = -1;
					} else if (it == 5) {
						target = -2;
					}

					if ((it == 2) || (it == 3)) {
						leave = true;
					}
					selectedUnit.act(cursor + 1, units, target, leave,
							entry.id);
				}

				// Clearing the selection lets update() start the next turn.
				selectedUnit.selected = false;

				selectedUnit = null;
			}
			if (action == 3) {
				markTargets(-3, false);
			}
		}
	}

	/**
	 * The enemy's turn. In battleType 1 it flees with a fleeChance-in-100 chance; otherwise it
	 * uses its next skill, where skill id 0 is a plain attack on a random player.
	 */
	private void performAction(Label unit) {
		if ((canvas.world.battleType == 1)
				&& (GameUtils.randomBelow(100) < GameUtils.fleeChance))
		{
			unit.setStat(9, 0, 0, false);

			unit.reset();
		} else {
			short skillId;
			int act = (skillId = unit.skills[unit.skillIndex]) == 0 ? 1 : 2;
			int target = findUnitSlot(false);

			if (act == 2) {
				Item skill;
				// The skill is used only if it exists, its cost stats[2] is below current stat 5
				// and stats[12] is not negative; otherwise it falls back to attack.
				if (((skill = Assets.getItem(skillId)) != null)
						&& (skill.stats[2] < unit.getStat(5, 0))
						&& (unit.stats[12] >= 0)) {
					// Ids above 21: even ids hit a random player and odd ids hit all players.
					// Lower ids: even ids target the unit itself and odd ids target all enemies.
					if (skill.id > 21) {
						target = ((skill.id % 2 == 0) ? findUnitSlot(false) : -1);
					} else {
						target = ((skill.id % 2 == 0) ? unit.slot : -2);
					}
				} else {
					act = 1;
				}
			}
			// Pre-increment then modulo cycles the skills: with 3 skills, index 2 wraps to 0.
			unit.skillIndex = ++unit.skillIndex % unit.skills.length;
			unit.act(act, units, target, false, skillId);
		}
		// Makes update() tick animations before the next turn.
		needsRedraw = true;
	}

	public final void update() {
		if (!inputLocked && selectedUnit == null && !needsRedraw) {
			Label unit;

			for (int i = 0; i < units.size; ++i) {
				// Units that became absent or dead leave their side count, and present, living,
				// inactive units rejoin it, so the counts track the flags.
				if (((unit = (Label) units.peekAt(i)).active)
						&& ((unit.absent) || (unit.dead))) {
					unit.active = false;
					unit.refresh(true);

					if (unit.state) {
						unit.counted = false;

						--enemyCount;
					} else {
						unit.state2 = 6;
						--playerCount;
					}
				}
				if ((!unit.absent) && (!unit.active) && (!unit.dead)) {
					unit.active = true;
					if (unit.state) {
						unit.counted = true;

						++enemyCount;
					} else {
						++playerCount;
					}
				}
			}
			if ((playerCount > 0) && (enemyCount > 0)) {
				// take the next unit that can act; a full round restarts the turn state
				do {
					// Whenever the ring returns to its first unit, every unit gets refresh(false).
					// The loop skips units that are absent, dead or have a negative stats[11].
					if ((unit = (Label) units.next()) == units.peekAt(0)) {
						for (int i = 0; i < units.size; ++i) {
							((Label) units.peekAt(i)).refresh(false);
						}
					}
				} while ((unit.absent) || (unit.dead) || (unit.stats[11] < 0));

				if (unit.state) {
					performAction(unit);
				} else {
					menu.reset2();
					selectedUnit = unit;

					selectedUnit.selected = true;
				}
				frameCount = 0;
			} else if (!resultsShown) {
				resultsShown = true;
				reportStage();
			}
		} else {
			if (selectedUnit != null) {
				handleMenu();
			}
			// Recomputed every busy tick; it stays true while any unit's tick leaves it moving.
			needsRedraw = false;
			for (int i = 0; i < units.size; ++i) {
				Label unit = (Label) units.peekAt(i);
				unit.tick();
				if (unit.moving) {
					needsRedraw = true;

				}
			}
		}
	}

	public final void paint(Graphics g) {
		try {
			// animTick runs 1, 2, 3, 0, shifting the cursor arrow by up to 3 pixels.
			++animTick;
			if ((animTick % 4) == 0) {
				animTick = 0;
			}

			g.setColor(0, 0, 0);
			g.setClip(0, 0, 240, 299);

			if (inputLocked) {
				g.fillRect(0, 0, 240, 299);

			} else {
				// Back buffer 0 already holds the map tiles and the full panel drawn by init().
				g.drawImage(canvas.bufferImages[0], 0, 0, 20);

				Label unit;

				for (int i = 0; i < units.size; ++i) {
					unit = (Label) units.peekAt(i);
					unit.paint(g);
				}
				drawUnits(g, true);

				// The deepest menu cursor marks one of the four command icons. They are stacked 20
				// pixels apart from (hoverSlot, lastSlot), which default to 195 and groundY.
				int act = menu.getCursor(menu.depth - 1);
				int x = GameUtils.hoverSlot;
				int y = GameUtils.lastSlot;
				if (x == -1) {
					x = 195;

				}
				if (y == -1) {
					y = groundY;
				}
				for (int i = 0; i < 4; ++i) {
					Assets.get("system_2").draw(g, i, x, y + 3 + i * 20);

					if (i == act) {
						Assets.get("system_9").draw(g,
								x - 18 + animTick, y + 8 + i * 20);

					}
				}
				g.setClip(0, 0, 240, 299);
				if (selectedUnit != null) {
					if (menu.pageIndex == 4) {
						Item mode;
						// On the target page, an odd command id (the 20 offset removed first)
						// forces highlighting of the whole group.
						int itemId = (mode = (Item) menu.getItem(1)).id > 20 ? mode.id - 20
								: (int) mode.id;
						if (itemId % 2 == 1) {
							menu.forceHighlight = true;
						}
					}
					if ((menu.pageIndex == 2) || (menu.pageIndex == 3))
						menu.paint(this, g, 5, 180);
					else {
						menu.paint(this, g, 3, -1);
					}
				}
				GameUtils.drawBottomBar(g, false);
				++frameCount;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Draws the title bar only while paused; true tells the caller that the title was drawn.
	 */
	public final boolean drawTitle(Graphics g, String title) {
		if (GameUtils.paused) {
			GameUtils.drawFramedBox(g, 0, 0, 240, 25,
					GameUtils.borderColors);
			g.setColor(GameUtils.colorTitle);
			GameUtils.drawShadowedString(g, title, 4, 4);

			return true;
		}

		return false;
	}

	/**
	 * Returns true (no menu layout) while a message is open, while comboCount is 0 on the target
	 * page, or at depth 1. Otherwise it centres the menu above the panel: with a 100-pixel panel
	 * and 3 pages, (299-100-10-57)/2 = 66.
	 */
	public final boolean prepareMenu(Graphics g) {
		if (!canvas.world.messageBox.isClosed())
			return true;
		if ((GameUtils.comboCount == 0) && (menu.pageIndex == 4)) {
			return true;
		}
		if (menu.depth == 1) {
			return true;
		}
		menu.originY = (299 - Assets.get("system_0").measure() - 10 - menu.getPageCount()
				* 19) / 2;

		return false;
	}

	public final boolean drawItem(Graphics g, int rowIndex, Object entry, int x,
			int y) {
		// Returns false on pages other than skills and items, leaving those rows to the caller.
		if ((GameUtils.comboCount == 0) && (menu.pageIndex == 4)) {
			return true;
		}
		if ((menu.pageIndex != 2) && (menu.pageIndex != 3))
			return false;
		if (!(entry instanceof Item)) {
			return true;
		}
		Item item;
		item = (Item) entry;
		int curY = y;

		int[] w;
		int curX = (w = GameUtils.drawItemLabel(g, x, y, item))[0];

		int iconW = w[2];
		// Centres the description in the 154-pixel field after the label: start = curX + w[2] +
		// (154 - w[2] - 12 - text width) / 2.
		iconW += curX
				+ (154 - iconW - 12 - GameUtils.measureText(item.description)) / 2;

		GameUtils.drawShadowedString(g, item.description, iconW, curY);

		// Skill rows show their cost stats[2]; item rows show count, with 1 as the lowest value
		// shown.
		if (menu.pageIndex == 2) {
			GameUtils.drawNumber(g, "system_11",
					x + 154, y + 4, item.stats[2], false, false);

			Assets.get("system_12").draw(g, 1, x + 180 - 25, y + 4);
		}
		if (menu.pageIndex == 3) {
			byte equipLevel;

			GameUtils.drawNumber(g, "system_11",
					x + 165, y + 4, (equipLevel = (byte) item.count) <= 0 ? 1
							: equipLevel, false, false);
		}
		return true;
	}

	/**
	 * With onlyPlayers false, or after an escape, it draws the whole panel; otherwise it draws
	 * only current stats 3 and 5 over the buffered panel. Each player column is 66 pixels wide.
	 */
	private void drawUnits(Graphics g, boolean onlyPlayers) {
		if (!onlyPlayers || stageCleared) {
			Sprite sprite = Assets.get("system_0");

			groundY = sprite.measure();
			// groundY is the panel's top; with an 80-pixel panel it is 219.
			groundY = 299 - groundY;
			sprite.draw(g, 0, groundY);
		}

		int x = 0;
		int imgIndex = 0;
		for (int i = 0; i < units.size; ++i) {
			Label unit;
			if ((unit = (Label) units.peekAt(i)).state)
				;

			else {
				if (!onlyPlayers || stageCleared) {
					if (GameUtils.soundOn) {
						Sprite sprite = Assets.get(new StringBuffer().append("system_4_")
								.append(portraitIds[imgIndex]).toString());

						sprite.draw(g, x + (66 - sprite.width()) / 2, groundY + 12);
					} else {
						g.setColor(110, 50, 24);

						g.setClip(0, 0, 240, 299);
						Sprite sprite = Assets.get(unit.sprite);

						sprite.draw(g, 0, x + (66 - sprite.width()) / 2, groundY + 45
								- sprite.measure());
					}
					Assets.get("system_1").draw(g, x + 12, groundY + 45);

					// Column-3 values of stats 2 and 4 sit at +41, and separator frame 10 sits at
					// +22.
					GameUtils.drawNumber(g, "system_5",
							x + 12 + 41, groundY + 46, unit.getStat(2, 3), false,
							false);

					Assets.get("system_5").draw(g, 10,
							x + 12 + 23 - 1, groundY + 46);

					GameUtils.drawNumber(g, "system_5",
							x + 12 + 41, groundY + 56, unit.getStat(4, 3), false,
							false);

					Assets.get("system_5").draw(g, 10,
							x + 12 + 23 - 1, groundY + 56);
				}

				if (stageCleared || onlyPlayers) {
					GameUtils.drawNumber(g, "system_5",
							x + 12 + 23, groundY + 46, unit.getStat(3, 0), false,
							false);

					GameUtils.drawNumber(g, "system_5",
							x + 12 + 23, groundY + 56, unit.getStat(5, 0), false,
							false);
				}
				// Next column start: 67 for the second player, 133 for the third.
				x = ++imgIndex * 66 + 1;
			}
		}
	}

	/**
	 * Map size in cells; tileData holds one byte per cell, row-major.
	 */
	private int mapWidth;
	private int mapHeight;
	private Sprite mapImage;
	private byte[] tileData = null;
	private int groundY;
	public int savedX = -1;
	private int animTick;

	/**
	 * Reads width and height ints, skips one byte, then reads width*height tile bytes. It paints
	 * the visible cells (at most 240 by 299) into back buffer 0, fontPadding pixels apart,
	 * skipping tiles of zero or less.
	 */
	public final void load(DataInputStream idx) {
		try {
				mapWidth = idx.readInt();

				mapHeight = idx.readInt();
				idx.readByte();
				int drawWidth = mapWidth;
				int drawHeight = mapHeight;

				if (mapWidth > 240) {
					drawWidth = 240;
				}
				if (mapHeight > 299) {
					drawHeight = 299;
				}

				int tileCount = mapHeight * mapWidth;
				tileData = null;
				tileData = new byte[tileCount];

				idx.read(tileData, 0, mapWidth * mapHeight);
				mapImage = null;
				if (mapPicId < 0) {
					mapPicId = -mapPicId;
					Assets.load(new StringBuffer().append("/mappic_")
							.append(mapPicId).toString(), GameUtils.fontPadding,
							GameUtils.fontPadding);
					mapImage = Assets.get(new StringBuffer().append("/mappic_")
							.append(mapPicId).toString());
				} else {
					mapImage = Assets.get(mapName);
				}
				int px = 0;
				int py = 0;

				for (int j = 0; j < drawHeight; ++j) {
					px = 0;
					// Row j starts at j*mapWidth; in a 20-wide map, row 2 starts at 40.
					int offset = j * mapWidth;
					for (int i = 0; i < drawWidth; ++i) {
						byte tile;
						if ((tile = tileData[offset + i]) > 0) {
							mapImage.drawTile(canvas.bufferGraphics[0],
									tile, px, py);
						}
						px += GameUtils.fontPadding;
					}
					py += GameUtils.fontPadding;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
