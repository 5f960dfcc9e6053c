/*
 * Runs a turn-based battle over a roster of units that addUnit fills before the screen becomes
 * active. onActiveChanged(true) loads sprites, places monsters and seeds each unit's turn gauge,
 * skill value (8,4), and update then drives the fight frame by frame. Each turn the live unit with
 * the highest gauge acts: monsters choose in performTurn, while a hero becomes activeUnit and is
 * driven through the MenuCursor by executeAction, which refills the shared target Vectors level by
 * level. When one side's count reaches zero, finishBattle pushes stage commands and awards exp,
 * money and drops, and onActiveChanged(false) clears everything and restores the music.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {
	public String background;
	/**
	 * Passed to GameData.collectOwnedItems when the item command opens its list.
	 */
	public final short[] indexes = new short[]{0, 1, 2, 3, 4, 5};
	/**
	 * Roster in add order; each unit's team is its index here, which is what pickRandomTarget
	 * returns and selectTargets receives.
	 */
	private RingBuffer units = new RingBuffer(10);
	/**
	 * Counts of active units per side: addUnit raises them, update resyncs them before each turn,
	 * and a successful flight sets heroCount to 0.
	 */
	private int heroCount;
	private int monsterCount;
	/**
	 * Menu list 0, holding the four command rows that the constructor fills.
	 */
	private Vector attackTargets = new Vector();
	private Vector magicTargets = new Vector();
	private Vector itemTargets = new Vector();
	/**
	 * Menu list 3, the target list that collectTargets refills for the attack, magic and item
	 * commands.
	 */
	private Vector fleeTargets = new Vector();
	/**
	 * The four Vectors become menu lists 0 to 3 in this order, and each short row holds the layout
	 * values MenuCursor reads for the list at the same index.
	 */
	private MenuCursor menu = new MenuCursor(new Vector[]{this.attackTargets, this.magicTargets, this.itemTargets, this.fleeTargets}, new short[][]{{34, 4, 0, 1, 1, 4, 140}, {127, 4, 0, 1, 0, 45, 140}, {127, 4, 0, 1, 0, 45, 140}, {127, 4, 0, 1, 0, 45, 140}});
	/**
	 * X,y pairs for monster home slots, read two at a time from the index computed in
	 * onActiveChanged.
	 */
	private short[] positions = new short[]{88, 139, 58, 139, 117, 139, 44, 139, 88, 139, 132, 139};
	/**
	 * Hero waiting for menu input; while it is non-null, update runs executeAction and render
	 * paints the menu, and it is cleared once a command is committed or a flight is tried.
	 */
	private Fighter activeUnit;
	/**
	 * True while a monster action or any busy unit is still playing out; it holds back the choice
	 * of the next turn.
	 */
	private boolean pending;
	private boolean fled;
	/**
	 * Set when finishBattle runs; after that, update no longer runs turns and instead lowers
	 * engine.blackScreens whenever the log is empty.
	 */
	private boolean ended;
	/**
	 * Short notices, dequeued one at a time into tip and shown for 11 updates each.
	 */
	public RingBuffer messages;
	/**
	 * Battle narration shown four lines per page; while it holds anything, turns pause until key 4
	 * pages it away.
	 */
	public RingBuffer log = new RingBuffer(20);
	private String tip;
	private int tipTimer;
	public boolean fadeOut;
	public int offsetX;
	public int offsetY;
	private String savedMusic;
	/**
	 * Last cursor position per party slot (row, from indexOfUnit) and per menu list (column); it
	 * is recreated empty at each battle start.
	 */
	private int[][] commandMemory;
	/**
	 * Counts render calls; the log arrow bobs by frame % 4, and update resets it at each new turn.
	 */
	private int frame;
	/**
	 * X of each party member's HUD column, indexed by the member's position in activePlayers.
	 */
	private short[] slotX;
	/**
	 * Row offsets within a column: [0] sprite, [1] name, [2] and [4] the two numbers, [3] and [5]
	 * the two bars.
	 */
	private short[] slotY;
	/**
	 * X offsets inside a column for the glyph drawn at [1] and the maximum value drawn at [2].
	 */
	private short[] iconOffsets;

	public BattleScreen(ScriptEngine engine) {
		super(engine);
		this.messages = new RingBuffer(30);
		this.slotX = new short[]{2, 46, 89, 133};
		this.slotY = new short[]{2, 27, 46, 52, 56, 62};
		this.iconOffsets = new short[]{0, 15, 18};
		// Each row is given an int from the last array; executeAction later reads a row's tempo as
		// the list to open next.
		GameUtil.fillUnitList(this.attackTargets, new String[]{"攻击", "魔法", "物品", "逃跑"}, null, new int[]{3, 1, 2, -1});
		this.menu.padding = 2;
	}

	public final void onActiveChanged(boolean active) {
		if (active) {
			// The track is saved before stopping so that deactivation can resume it.
			this.savedMusic = MusicPlayer.getInstance().trackName;
			MusicPlayer.getInstance().stop();
		}

		Fighter unit;
		for (int i = 0; i < this.units.size; ++i) {
			unit = (Fighter) this.units.getAt(i);
			if (unit.isMonster) {
				if (active) {
					GameData.loadFont("/fighter.bin", unit.spriteName);
				} else {
					GameData.removeFont(unit.spriteName);
				}
			}
		}

		if (active) {
			GameData.loadFont("/effect.bin", this.background);
		} else {
			GameData.removeFont(this.background);
		}

		if (active) {
			// update lowers this count again once the battle has ended and the log is empty.
			++this.engine.blackScreens;
			int placed = 0;

			for (int i = 0; i < this.units.size; ++i) {
				unit = (Fighter) this.units.getAt(i);
				if (unit.isMonster) {
					// Monster home slots depend on the monster count: with n monsters the first pair
					// index is n*n-n, so 1 monster starts at 0, 2 monsters at 2, 3 monsters at 6, and
					// each further monster adds 2. This only stays inside positions (12 entries) for
					// up to 3 monsters.
					int slot = this.monsterCount * this.monsterCount - this.monsterCount + 2 * placed++;
					unit.setHome(this.positions[slot], this.positions[slot + 1]);
					this.log.enqueue((new StringBuffer(String.valueOf(unit.name))).append("出现了").toString());
				}

				// Seeding the gauge from getSpeed makes the first round's order follow each unit's
				// speed.
				unit.tickStatuses(true);
				unit.setSkillValue(8, 4, getSpeed(unit), true);
			}

			this.log.enqueue("进入战斗");
			this.commandMemory = new int[4][4];
			// The static layer is painted once here into the offscreen graphics, and render blits
			// it every frame.
			this.drawHud();
		} else {
			// Counts are zeroed so that the next battle's addUnit calls start from nothing.
			this.units.clear();
			this.monsterCount = 0;
			this.heroCount = 0;
			this.fled = false;
			this.ended = false;
		}

		if (active) {
			// battleWidth 1 also enables flight and monsters running away elsewhere in this class.
			if (this.engine.battleWidth == 1) {
				MusicPlayer.getInstance().play("2.mid", -1);
				return;
			}

			MusicPlayer.getInstance().play("1.mid", -1);
		} else if (this.savedMusic != null) {
			MusicPlayer.getInstance().play(this.savedMusic, -1);
		} else {
			MusicPlayer.getInstance().stop();
		}

	}

	/**
	 * Adds status 40's value while that status still has turns, so a base of 12 with a bonus of 3
	 * gives 15.
	 */
	private static int getSpeed(Fighter unit) {
		int speed = unit.getSkillValue(8, 3);
		if (unit.statusTurns[40] != 0) {
			speed += unit.statusValues[40];
		}

		return speed;
	}

	/**
	 * team is taken before enqueue, so it equals the unit's index in units; the third unit added
	 * gets team 2. This must run before activation, because monster placement reads monsterCount.
	 */
	public final void addUnit(Fighter unit) {
		unit.active = true;
		unit.team = this.units.size;
		if (unit.isMonster) {
			++this.monsterCount;
		} else {
			++this.heroCount;
		}

		unit.active = true;
		unit.skipTurn = false;
		this.units.enqueue(unit);
	}

	/**
	 * Rebuilds the list from units of one side and one dead state that have not run away. tempo is
	 * zeroed so that choosing a target leads executeAction back to list 0.
	 */
	private void collectTargets(Vector targets, boolean monsters, boolean dead) {
		targets.removeAllElements();

		for (int i = 0; i < this.units.size; ++i) {
			Fighter unit;
			if ((unit = (Fighter) this.units.getAt(i)).isMonster == monsters && unit.dead == dead && !unit.skipTurn) {
				unit.tempo = 0;
				targets.addElement(unit);
			}
		}

	}

	private int pickRandomTarget(boolean monsters) {
		// The draw range is the requested side's count (monsterCount counts the isMonster side), and
		// the loop returns the i-th living unit of that side.
		int i = GameUtil.randomInt(monsters ? this.monsterCount : this.heroCount);

		for (int j = 0; j < this.units.size; ++j) {
			Fighter unit;
			if ((unit = (Fighter) this.units.getAt(j)).isMonster == monsters && !unit.dead && !unit.skipTurn && i-- <= 0) {
				return unit.team;
			}
		}

		// No unit of that side is alive and present.
		return -1;
	}

	private void finishBattle() {
		// Stage 4 is pushed on flight, when heroes remain, or when battleHeight is 0. Stage 0 is
		// pushed only on a defeat with no flight, so a battleHeight of 0 defeat pushes both.
		if (this.fled || this.heroCount > 0 || this.engine.battleHeight == 0) {
			this.engine.pushStack(new String[]{"stage", String.valueOf(4), "0"}, true);
		}

		if (!this.fled && this.heroCount == 0) {
			this.engine.pushStack(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
		}

		// Rewards and level-ups are only granted in the heroCount > 0 branch. A flight has
		// already set heroCount to 0, so it never reaches that branch.
		if (this.fled) {
			this.engine.frameCounter = 0;
			this.log.enqueue("逃离战斗");
		} else if (this.heroCount > 0) {
			// The sums cover every monster still present at the end, whether or not it died.
			int expGained = 0;
			int moneyGained = 0;
			this.engine.frameCounter = 1;
			this.log.enqueue("敌人全灭，战斗胜利");
			MusicPlayer.getInstance().play("3.mid", 1);
			DropList drops = new DropList(17);
			int i;
			// Sum up exp, money and item drops of the monsters that did not run away
			for (i = 0; i < this.units.size; ++i) {
				Fighter unit;
				if ((unit = (Fighter) this.units.getAt(i)).isMonster && !unit.skipTurn) {
					expGained += unit.getSkillValue(1, 0);
					moneyGained += unit.getSkillValue(11, 0);

					// actionOrder is read as (item id, percent) pairs: {5, 30} drops item 5 when
					// the roll of 0 to 99 is below 30.
					for (int j = 0; unit.actionOrder != null && j < unit.actionOrder.length; j += 2) {
						if (GameUtil.randomInt(100) < unit.actionOrder[j + 1]) {
							drops.add(unit.actionOrder[j]);
						}
					}
				}
			}

			this.log.enqueue((new StringBuffer("获得经验值 \\b")).append(expGained).append("\\c 点").toString());

			// Hand out the exp to the other units and check for level up
			for (i = 0; i < this.units.size; ++i) {
				Fighter unit;
				if (!(unit = (Fighter) this.units.getAt(i)).isMonster) {
					// Add EXP earned
					unit.setSkillValue(1, 4, expGained, false);

					// An if, not a loop, so at most one level per battle, and only while the level
					// is below 28. With a cost of 100 and 130 exp, the level rises by one, 30 exp
					// carries over and the cost is recomputed for the new level. The false flag
					// adds, as with the exp above, while true sets.
					if (unit.getSkillValue(1, 4) >= unit.getSkillValue(1, 0) && unit.getSkillValue(0, 0) < 28) {
						unit.setSkillValue(0, 0, 1, false);
						unit.setSkillValue(1, 4, unit.getSkillValue(1, 4) - unit.getSkillValue(1, 0), true);
						unit.setSkillValue(1, 0, GameUtil.computeLevelCost(unit.getSkillValue(0, 0)), true);

						// Apply stat growth for the unit's type
						switch (unit.speed) {
							case 1:
								unit.setSkillValue(2, 0, (unit.getSkillValue(2, 0) + 3) * 11 / 10, true);
								unit.setSkillValue(4, 0, unit.getSkillValue(2, 0) * 3 / 10 + 2, true);
								unit.setSkillValue(6, 0, (unit.getSkillValue(6, 0) + 3) * 104 / 100, true);
								unit.setSkillValue(7, 0, unit.getSkillValue(6, 0) * 6 / 10 + 3, true);
								unit.setSkillValue(8, 0, unit.getSkillValue(6, 0) * 55 / 100 + 1, true);
								break;
							case 2:
								unit.setSkillValue(2, 0, (unit.getSkillValue(2, 0) + 3) * 108 / 100, true);
								unit.setSkillValue(4, 0, unit.getSkillValue(2, 0) * 110 / 100 + 2, true);
								unit.setSkillValue(6, 0, (unit.getSkillValue(6, 0) + 2) * 104 / 100, true);
								unit.setSkillValue(7, 0, unit.getSkillValue(6, 0) * 65 / 100 + 3, true);
								unit.setSkillValue(8, 0, unit.getSkillValue(6, 0) * 90 / 100 + 1, true);
								break;
							case 3:
								unit.setSkillValue(2, 0, (unit.getSkillValue(2, 0) + 3) * 11 / 10, true);
								unit.setSkillValue(6, 0, (unit.getSkillValue(6, 0) + 3) * 104 / 100, true);
								unit.setSkillValue(7, 0, unit.getSkillValue(6, 0) * 6 / 10 + 3, true);
								unit.setSkillValue(8, 0, unit.getSkillValue(6, 0) * 40 / 100 + 1, true);
								break;
							case 4:
								unit.setSkillValue(2, 0, (unit.getSkillValue(2, 0) + 3) * 11 / 10, true);
								unit.setSkillValue(4, 0, unit.getSkillValue(2, 0) * 5 / 10 + 2, true);
								unit.setSkillValue(6, 0, (unit.getSkillValue(6, 0) + 3) * 104 / 100, true);
								unit.setSkillValue(7, 0, unit.getSkillValue(6, 0) * 6 / 10 + 3, true);
								unit.setSkillValue(8, 0, unit.getSkillValue(6, 0) * 55 / 100 + 1, true);
								break;
							default:
								break;
						}

						// Every slot from 2 on gets [3] = ([0]+[1])*[2]/100; for example, 58 and 0
						// at 100 give 58.
						for (int slot = 2; slot < unit.skillSlots.length; ++slot) {
							short[] stat = (short[]) unit.skillSlots[slot];
							stat[3] = (short) ((stat[0] + stat[1]) * stat[2] / 100);
						}

						// Current values are refilled to the newly derived ones, and dead is
						// cleared, so a fallen hero who levels up comes back.
						unit.setSkillValue(3, 0, unit.getSkillValue(2, 3), true);
						unit.setSkillValue(5, 0, unit.getSkillValue(4, 3), true);
						unit.dead = false;
						this.log.enqueue((new StringBuffer(String.valueOf(unit.name))).append(" 升级了").toString());

						// Check for new learnable skills on level up
						short[] skillTable = GameTables.entryTable[unit.speed];
						short currentLevel = unit.getSkillValue(0, 0);
						for (int j = 0; j < skillTable.length; j += 2) {
							if (skillTable[j] == currentLevel) {
								Item skill = GameData.getItem(skillTable[j + 1]);
								this.engine.addSlotValue(unit.id, skill.id);
								this.log.enqueue((new StringBuffer(String.valueOf(unit.name))).append(" 学会 \\b").append(skill.name).toString());
							}
						}
					}
				}
			}

			// Award money
			this.engine.money += moneyGained;
			this.log.enqueue((new StringBuffer("获得银币 \\b")).append(moneyGained).append("\\c 枚").toString());

			// Award item drops
			for (i = 0; i < drops.size; ++i) {
				Item dropItem;
				GameData.adjustItemCount((dropItem = GameData.getItem(drops.get(i))).id, 1);
				this.log.enqueue((new StringBuffer("获得物品 \\b")).append(dropItem.name).toString());
			}

			// Redrawn so that the HUD's static maximum values show the new stats.
			this.drawHud();
		} else {
			this.engine.frameCounter = 0;
			this.log.enqueue("队伍全灭，战斗失败");
		}
	}

	/**
	 * Position in engine.activePlayers, which is both the HUD column and the commandMemory row; -1
	 * when the unit is not in the party.
	 */
	private int indexOfUnit(Fighter unit) {
		int count = this.engine.activePlayers.size();

		for (int i = 0; i < count; ++i) {
			if (this.engine.activePlayers.elementAt(i) == unit) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Waits for the message box to close. A result of 2 from menu.update acts on the current row
	 * and moves to the next list, and a result of 3 only records the cursor.
	 */
	private void executeAction() {
		if (this.engine.messageBox.isClosed()) {
			int result = this.menu.update();
			int depth = this.menu.depth;
			int list = this.menu.getLevelList(depth);
			int cursor = this.menu.getLevelCursor(depth);
			Object selected = this.menu.getLevelItem(depth);
			Fighter actor = this.activeUnit;
			switch (list) {
				case 0:
					if (result == 2) {
						switch (cursor) {
							case 0:
								this.collectTargets(this.fleeTargets, true, false);
								break;
							case 1:
								if (this.activeUnit.itemCooldowns.length < 1) {
									// With no magic entries, the menu is told to take one pending
									// move.
									this.menu.pendingMoves = 1;
								} else {
									GameData.collectItems(this.activeUnit.itemCooldowns, this.magicTargets, 3);
									int i = 0;

									// removeElementAt(i--) followed by ++i keeps i on the element
									// that shifted into the gap; a cost of 8 against a value of 5
									// at (5,0) is removed.
									while (i < this.magicTargets.size()) {
										if (((Item) this.magicTargets.elementAt(i)).params[2] > this.activeUnit.getSkillValue(5, 0)) {
											this.magicTargets.removeElementAt(i--);
										}

										++i;
									}
								}
								break;
							case 2:
								GameData.collectOwnedItems(this.indexes, this.itemTargets, 3);
								break;
							case 3:
								if (this.engine.battleWidth == 1) {
									// Clearing activeUnit spends the turn whether or not the 50%
									// flight roll succeeds; on success, heroCount 0 ends the
									// battle on the next update.
									this.activeUnit = null;
									if (GameUtil.randomInt(100) < 50) {
										this.fled = true;
										this.heroCount = 0;
									} else {
										this.messages.enqueue("逃跑失败");
									}
								}
						}
					}
					break;
				case 1:
				case 2:
					if (result == 2) {
						Item item = (Item) selected;
						// Magic kinds are stored 20 higher than item kinds, so both menus share
						// one kind scale. Kind 2 or 3 lists dead targets, kind > 3 lists the
						// monster side, and an odd kind highlights every row.
						int kind = list == 1 ? item.code - 20 : item.code;
						this.collectTargets(this.fleeTargets, kind > 3, kind == 2 || kind == 3);
						this.menu.setHighlighted(this.menu.depth + 1, item.code % 2 > 0);
					}
					break;
				case 3:
					if (result == 2) {
						// The level-0 cursor says which command led here: 0 attacks the chosen
						// unit, and larger values use the item chosen one level up, with action
						// command+1.
						int command = this.menu.getLevelCursor(0);
						if (command == 0) {
							this.activeUnit.selectTargets(1, this.units, ((Fighter) selected).team, false, 0);
						}

						if (command > 0) {
							Item item = (Item) this.menu.getLevelItem(depth - 1);
							int kind = command == 1 ? item.code - 20 : item.code;
							int targetTeam = ((Fighter) selected).team;
							// Odd kinds use a group code: kind 1 gives -1 and kind 3 gives -2 with
							// the dead flag set, as for a magic code of 23.
							if (kind % 2 == 1) {
								targetTeam = kind > 1 ? -2 : -1;
							}

							this.activeUnit.selectTargets(command + 1, this.units, targetTeam, kind == 2 || kind == 3, item.id);
						}
						this.activeUnit = null;
					}
					break;
			}

			// If the cursor differs from the memory for this list, it is stored and the next list
			// opens at row 0; if it is the same, the next list reopens where it was last left.
			if (result > 0) {
				int slot = this.indexOfUnit(actor);
				if (result == 2) {
					int nextList;
					if (selected instanceof Item) {
						nextList = ((Item) selected).targetIndex;
					} else {
						nextList = ((Fighter) selected).tempo;
					}

					// A negative next list, as the level-0 row with -1 may give, falls back to
					// list 0.
					if (nextList < 0) {
						nextList = 0;
					}

					int remembered;
					if (this.commandMemory[slot][list] != cursor) {
						this.commandMemory[slot][list] = cursor;
						remembered = 0;
					} else {
						remembered = this.commandMemory[slot][nextList];
					}

					this.menu.setCursor(nextList, remembered);
				}

				if (result == 3) {
					this.commandMemory[slot][list] = cursor;
				}
			}
		}

	}

	/**
	 * Monsters cycle through itemCooldowns as an action list, where an entry of 0 means action 1,
	 * a plain attack on a random hero, and any other entry is an item id tried as action 2.
	 */
	private void performTurn(Fighter unit) {
		// 7% chance that the unit runs away
		if (this.engine.battleWidth == 1 && GameUtil.randomInt(100) < 7) {
			unit.skipTurn = true;
			this.messages.enqueue((new StringBuffer(String.valueOf(unit.name))).append("逃走了").toString());
		} else {
			short itemId;
			int action = (itemId = unit.itemCooldowns[unit.targetIndex]) == 0 ? 1 : 2;
			int target = this.pickRandomTarget(false);
			if (action == 2) {
				Item item;
				// Magic is only used if MP suffices, otherwise it downgrades to normal attack
				if ((item = GameData.getItem(itemId)).params[2] <= unit.getSkillValue(5, 0)) {
					if (item.code < 22) {
						// Kinds below 22 pick a target on the monster side or -1, and the rest pick
						// one on the other side or -2. An even kind picks a single random target
						// and an odd kind uses a group code.
						target = item.code % 2 == 0 ? this.pickRandomTarget(true) : -1;
					} else {
						target = item.code % 2 == 0 ? this.pickRandomTarget(false) : -2;
					}
				} else {
					action = 1;
				}
			}
			// Advance to the next entry of the action list
			unit.targetIndex = ++unit.targetIndex % unit.itemCooldowns.length;
			unit.selectTargets(action, this.units, target, false, itemId);
		}
		// Set on both branches so that update waits for the action to play out before choosing
		// again.
		this.pending = true;
	}

	/**
	 * Order each frame: the tip timer first, then the log, and only when both are idle the battle
	 * itself.
	 */
	public final void update() {
		if (this.messages.size > 0 && this.tipTimer == 0) {
			this.tipTimer = 11;
			this.tip = (String) this.messages.dequeue();
		}

		if (this.tipTimer > 0) {
			if (--this.tipTimer == 0) {
				this.tip = null;
			}

		} else if (this.log.size <= 0) {
			if (this.ended && this.log.size == 0) {
				--this.engine.blackScreens;
			} else {
				Fighter unit = null;
				if (this.activeUnit == null && !this.pending) {
					// Before each turn, counts are resynced: units that died or ran away leave,
					// and revived units rejoin. This keeps monsterCount and heroCount matching the
					// win and loss checks.
					for (int i = 0; i < this.units.size; ++i) {
						if ((unit = (Fighter) this.units.getAt(i)).active && (unit.dead || unit.skipTurn)) {
							unit.active = false;
							if (unit.isMonster) {
								unit.visible = false;
								--this.monsterCount;
							} else {
								--this.heroCount;
							}
						}

						if (!unit.dead && !unit.active && !unit.skipTurn) {
							unit.active = true;
							if (unit.isMonster) {
								unit.visible = true;
								++this.monsterCount;
							} else {
								++this.heroCount;
							}
						}
					}

					if (this.heroCount > 0 && this.monsterCount > 0) {
						boolean searching = true;

						while (searching) {
							// Find the fastest unit (speed value) to act next
							unit = (Fighter) this.units.getAt(0);

							for (int i = 1; i < this.units.size; ++i) {
								Fighter other;
								// A dead or fled current pick is replaced by any live unit; on
								// equal gauges the earlier unit keeps the turn.
								if (!(other = (Fighter) this.units.getAt(i)).dead && !other.skipTurn && (other.getSkillValue(8, 4) > unit.getSkillValue(8, 4) || unit.dead || unit.skipTurn)) {
									unit = other;
								}
							}
							// Nobody has speed left: refill it for every unit
							if (unit.getSkillValue(8, 4) == 0) {
								for (int i = 0; i < this.units.size; ++i) {
									Fighter each;
									(each = (Fighter) this.units.getAt(i)).setSkillValue(8, 4, getSpeed(each), true);
									each.tickStatuses(false);
								}
							} else {
								searching = false;
							}
						}

						// Zeroing the gauge makes this unit wait for the next refill.
						unit.setSkillValue(8, 4, 0, true);
						if (unit.isMonster) {
							this.performTurn(unit);
						} else {
							this.activeUnit = unit;
							this.menu.reset();
							// The command cursor reopens where this hero last left it.
							this.menu.setCursor(0, this.commandMemory[this.indexOfUnit(this.activeUnit)][0]);
						}
						// Restart the arrow animation for the new turn
						this.frame = 0;
						return;
					}

					// The ended flag keeps finishBattle to a single call.
					if (!this.ended) {
						this.ended = true;
						this.finishBattle();
					}
					return;
				}

				if (this.activeUnit != null) {
					this.executeAction();
				}

				// The active hero is left out while it waits for input.
				for (int i = 0; i < this.units.size; ++i) {
					if ((unit = (Fighter) this.units.getAt(i)) != this.activeUnit) {
						unit.update(this);
					}
				}

				// pending is recomputed from isBusy on every frame, so it clears once all units
				// are idle.
				this.pending = false;

				for (int i = 0; i < this.units.size; ++i) {
					if (((unit = (Fighter) this.units.getAt(i)).isBusy())) {
						this.pending = true;
					}
				}

			}
		} else {
			if (KeyState.isPressed(4)) {
				KeyState.releaseAll();

				// Four entries are one page, the same number that render shows.
				for (int i = 0; i < 4; ++i) {
					this.log.dequeue();
				}
			}

		}
	}

	/**
	 * Paints the layer that does not change per frame into screenGraphics[0]: backdrop bands, the
	 * panel, each member's sprite, bar backgrounds, glyph 10 with the maximum values, and the
	 * background at y 180.
	 */
	private void drawHud() {
		Graphics g;
		// Set clip dimensions
		(g = GameUtil.screenGraphics[0]).setClip(0, 0, 176, 220);
		// Set color to black
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(524444);
		g.fillRect(0, 0, 176, 74);
		g.setColor(393342);
		g.fillRect(0, 74, 176, 10);
		g.setColor(327775);
		g.fillRect(0, 84, 176, 10);
		g.setColor(196674);
		g.fillRect(0, 94, 176, 10);
		g.setColor(131106);
		g.fillRect(0, 104, 176, 10);
		GameUtil.drawPanel(g, 2, 2, 172, 65, 0);

		// Draw HUD status for each active party member
		for (int i = 0; i < this.engine.activePlayers.size(); ++i) {
			Fighter member = (Fighter) this.engine.activePlayers.elementAt(i);
			int x = this.slotX[i];
			GameData.getFont(member.spriteName).draw(g, x, this.slotY[0]);
			x += 2;
			g.setColor(11534336);
			g.fillRect(x, this.slotY[3], 37, 3);
			g.setColor(12434877);
			g.fillRect(x, this.slotY[5], 37, 3);
			GameData.getFont("smallnum").draw(g, 10, x + this.iconOffsets[1], this.slotY[2]);
			GameUtil.drawFontNumber(g, "smallnum", x + this.iconOffsets[2], this.slotY[2], member.getSkillValue(2, 3), false, 0);
			GameData.getFont("smallnum").draw(g, 10, x + this.iconOffsets[1], this.slotY[4]);
			GameUtil.drawFontNumber(g, "smallnum", x + this.iconOffsets[2], this.slotY[4], member.getSkillValue(4, 3), false, 0);
		}

		GameData.getFont(this.background).draw(g, 0, 180);
	}

	/**
	 * Blits the static layer at the shake offset, then overlays the current bars and numbers, the
	 * monsters, the tip, the log page, the menu and, last of all, a full white fill while fadeOut
	 * is set.
	 */
	public final void render(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.drawImage(GameUtil.screenImages[0], this.offsetX, this.offsetY, 0);

		for (int i = 0; i < this.engine.activePlayers.size(); ++i) {
			Fighter member = (Fighter) this.engine.activePlayers.elementAt(i);
			int x = this.slotX[i] + this.offsetX;
			if (member == this.activeUnit) {
				g.setColor(16776192);
				g.drawRect(x - 1, this.offsetY + 1, 42, 66);
				GameUtil.drawFrame(g, x - 2, this.offsetY, 44, 68);
			}

			x += 2;
			int hpWidth;
			// Width is current*37/max, with at least 1 pixel while the value is non-zero: 5 of 200
			// gives 0, raised to 1.
			if ((hpWidth = member.getSkillValue(3, 0) * 37 / member.getSkillValue(2, 3)) < 1 && member.getSkillValue(3, 0) != 0) {
				hpWidth = 1;
			}

			g.setColor(14605824);
			g.fillRect(x, this.offsetY + this.slotY[3], hpWidth, 3);
			int mpWidth;
			// A maximum of 0 gives width 0 instead of dividing.
			if ((mpWidth = member.getSkillValue(4, 3) == 0 ? 0 : member.getSkillValue(5, 0) * 37 / member.getSkillValue(4, 3)) < 1 && member.getSkillValue(5, 0) != 0) {
				mpWidth = 1;
			}

			g.setColor(5398527);
			g.fillRect(x, this.offsetY + this.slotY[5], mpWidth, 3);
			int nameColor;
			// The colour is chosen by bar fill: empty, under 30% (a width of 10 gives 27%), or
			// otherwise.
			if (hpWidth == 0) {
				nameColor = 12434877;
			} else if (hpWidth * 100 / 37 < 30) {
				nameColor = 11534336;
			} else {
				nameColor = 16767757;
			}

			g.setColor(nameColor);
			g.drawString(member.name, x, this.offsetY + this.slotY[1] - 2 + 2, 0);
			GameUtil.drawFontNumber(g, "smallnum", x, this.offsetY + this.slotY[2], member.getSkillValue(3, 0), false, 0);
			GameUtil.drawFontNumber(g, "smallnum", x, this.offsetY + this.slotY[4], member.getSkillValue(5, 0), false, 0);
			g.setClip(0, 0, 176, 220);
		}

		for (int i = 0; i < this.units.size; ++i) {
			Fighter unit;
			if ((unit = (Fighter) this.units.getAt(i)).isMonster) {
				unit.render(g);
			}
		}

		g.setClip(0, 0, 176, 220);
		if (this.tip != null) {
			GameUtil.drawPanel(g, 4, 158, 168, 18, 2);
			g.setColor(16777215);
			g.drawString(this.tip, (176 - GameUtil.stringWidth(this.tip)) / 2, 157, 0);
		}

		if (this.log.size > 0) {
			GameUtil.drawPanel(g, 4, 140, 168, 76, 2);
			g.setColor(16777215);

			for (int i = 0; i < 4 && i < this.log.size; ++i) {
				GameUtil.drawWrappedText(g, (String) this.log.getAt(i), 4, 141 + i * 19, 168);
			}

			GameData.getFont("varrow").draw(g, 164, 208 + this.frame % 4);
		}

		if (this.activeUnit != null) {
			this.menu.paint(this, g);
		}

		if (this.fadeOut) {
			g.setColor(16777215);
			g.setClip(0, 0, 176, 220);
			g.fillRect(0, 0, 176, 220);
		}

		++this.frame;
	}

	/**
	 * Right-aligns a number on each row: the cost in params[2] for list 1, and the count capped at
	 * 99 with a times sign for list 2.
	 */
	public final boolean drawRow(Graphics g, int level, Object item, int index, int x, int y) {
		int list = this.menu.getLevelList(level);
		int offset = this.menu.itemWidth - this.menu.scrollbarWidth - 6;
		if (list == 1) {
			GameUtil.drawNumber(g, x + offset, y, ((Item) item).params[2], 2, false);
		}

		if (list == 2) {
			Item entry = (Item) item;
			GameUtil.drawNumber(g, x + offset, y, entry.count > 99 ? 99 : entry.count, 2, false);
			g.drawString("×", x + offset - 16 - 16 + 4, y, 0);
		}

		return false;
	}

	/**
	 * Level 0 always takes keys, and any other level takes them only when it is the menu's current
	 * depth.
	 */
	public final boolean acceptsKey(int level) {
		if (level > 0 && this.menu.depth != level) {
			return false;
		} else {
			return true;
		}
	}
}
