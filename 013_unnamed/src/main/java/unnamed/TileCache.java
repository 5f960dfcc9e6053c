/*
 * Keeps up to five animation sets and eighteen tile images with their frame records in static
 * tables shared across the game, indexed by slot position and by tile entry. loadSlot reads an
 * animation set, loadTile and ensureTile put an image into the first free tile entry, and
 * loadTileInfo then reads that image's records. buildFrames combines all of these into a
 * character's frames, resolving placeholder codes and chaining anchor points to place each frame.
 * The constructor must run first because it allocates every table, and an image must be loaded
 * before its records or any frame that uses it, since each lookup goes through tileIds. freeTile
 * and clearAll return entries to the -100 and -1 free markers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TileCache {
	public static boolean active = true;
	public static byte noValue = -1;
	public static TileCache instance;
	public static byte flags = 0;
	public static short counter = 0;
	public static byte pendingCount = 0;

	/**
	 * Per-slot header values from loadSlot; index k of these arrays and of slotKeys describes the
	 * same animation set.
	 */
	public static byte[] slotWidths;
	public static byte[] slotHeights;
	public static byte[] slotLayers;
	/**
	 * -100 marks a free slot; otherwise this holds the slotId that loadSlot stored there, which
	 * buildFrames searches for.
	 */
	public static byte[] slotKeys;
	public static boolean[] slotFlags;

	/**
	 * Indexed [slot][group]: the number of sub-groups stored for that group; zero means the group
	 * is absent and buildFrames skips it.
	 */
	public static byte[][] slotGroupCounts;

	/**
	 * Indexed [slot][group][subGroup]: how many frames loadSlot read for that sub-group.
	 */
	public static byte[][][] frameCounts;

	/**
	 * Indexed [slot][group][subGroup][frame][part]: part 0 is the tile code, part 1 the tile's
	 * slot number, and parts 2 and 3 an x and y position set only on frame 0.
	 */
	public static byte[][][][][] frameData;


	public static Image[] images;


	/**
	 * Number of records that loadTileInfo read for the tile at this index.
	 */
	public static byte[] tileFrameCount;
	/**
	 * Indexed [tile][record]: six values per record; value 5 is how many tileSubInfo anchors
	 * follow.
	 */
	public static byte[][][] tileFrameInfo;
	/**
	 * Up to four anchors per record, each an id followed by an x and a y offset, used by
	 * computeXOffset and computeYOffset.
	 */
	public static byte[][][][] tileSubInfo;


	/**
	 * Tile ids held in each of the 18 entries, -100 when free; images, tileFrameInfo and the other
	 * per-tile arrays share this index.
	 */
	public static byte[] tileIds;
	/**
	 * Per tile entry, the slot numbers of its records in read order, -1 when unused; position j
	 * here pairs with tileFrameInfo record j.
	 */
	public static byte[][] tileSlots;
	public static byte[] imageIds;
	/**
	 * Set once the tile's .cfg data has been read, so that buildFrames does not read it again.
	 */
	public static boolean[] imageUsed;
	/**
	 * Index most recently claimed by loadTile or released by freeTile; loadTile writes the image
	 * into this entry right after setting it.
	 */
	public static byte lastIndex;

	public static boolean dirty = false;


	/**
	 * Must run before any static method, since it allocates every table with fixed sizes of five
	 * slots and 18 tile entries and sets the -100 and -1 free markers.
	 */
	public TileCache() {
		try {
			instance = this;
			slotWidths = new byte[5];
			slotHeights = new byte[5];
			slotLayers = new byte[5];
			slotGroupCounts = new byte[5][8];
			frameCounts = new byte[5][8][8];
			frameData = new byte[5][8][8][7][4];
			images = new Image[18];
			tileFrameCount = new byte[18];
			tileFrameInfo = new byte[18][57][6];
			tileSubInfo = new byte[18][57][4][3];
			slotKeys = new byte[5];
			for (short i = 0; i < 5; i++) {
				slotKeys[i] = -100;
			}
			slotFlags = new boolean[5];

			tileIds = new byte[18];
			for (short i = 0; i < 18; i++) {
				tileIds[i] = -100;
			}

			tileSlots = new byte[18][57];
			for (short i = 0; i < 18; i++) {
				for (short j = 0; j < 57; j++) {
					tileSlots[i][j] = -1;
				}
			}

			imageIds = new byte[18];
			imageUsed = new boolean[18];
			for (short i = 0; i < 18; i++) {
				imageIds[i] = -100;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearAll() {
		// Does nothing unless dirty is set; the flag is not reset here.
		if (dirty) {
			GameScreen.leftFrame = null;

			GameScreen.bubbleList.removeAllElements();

			// Slot 0 is kept and only slots 1 to 4 are emptied and their keys freed.
			for (byte slot = 1; slot < 5; slot++) {
				slotWidths[slot] = 0;
				slotHeights[slot] = 0;
				slotLayers[slot] = 0;
				slotKeys[slot] = -100;
				slotFlags[slot] = false;
				for (byte group = 0; group < 8; group++) {
					slotGroupCounts[slot][group] = 0;
					for (byte subGroup = 0; subGroup < 8; subGroup++) {
						frameCounts[slot][group][subGroup] = 0;
						for (byte frame = 0; frame < 7; frame++)

							for (byte part = 0; part < 4; part++) {
								frameData[slot][group][subGroup][frame][part] = 0;
							}
					}
				}
			}

			// Tile entries below PacketHandler.sequence are kept, as is any entry whose id equals
			// the player's attackTimer, which buildFrames set from the requested sub-frame.
			byte sequence = PacketHandler.sequence;
			for (byte tile = 0; tile < 18; tile++)

				if (tile >= sequence) {

					// the player's own tile stays loaded
					if (tileIds[tile] != GameScreen.player.attackTimer) {

						images[tile] = null;
						tileFrameCount[tile] = 0;
						tileIds[tile] = -100;
						imageIds[tile] = -100;
						imageUsed[tile] = false;
						for (byte info = 0; info < 57; info++) {
							tileSlots[tile][info] = -1;
							for (byte part = 0; part < 6; part++) {
								tileFrameInfo[tile][info][part] = 0;
							}
							for (byte sub = 0; sub < 4; sub++) {

								for (byte subField = 0; subField < 3; subField++) {
									tileSubInfo[tile][info][sub][subField] = 0;
								}
							}
						}

					}
				}

			// With sequence 4, lastIndex becomes 3, the last kept entry.
			lastIndex = (byte) (sequence - 1);
			counter = 0;
			System.gc();
		}
	}

	private static TileCache getInstance() {
		return instance;
	}


	/**
	 * Reads an animation set from a resource path, or from data when src is null, into the first
	 * free of the five slots. Only IOException is caught, so a group or sub-group index from the
	 * stream above 7 throws out of the method.
	 */
	public static void loadSlot(String src, byte slotId, byte data[]) {
		try {
			byte slot = 0;
			boolean isNew = true;

			for (byte i = 0; i < 5; i++)
				if (slotKeys[i] == slotId) {
					isNew = false;
					break;
				}

			// A slotId already present is not reloaded. When all five keys are taken, nothing is
			// loaded.
			if (isNew == true) {
				// The key is claimed before reading, so a read failure leaves the slot marked as
				// loaded with partly filled tables.
				boolean hasFree = false;
				for (byte i = 0; i < 5; i++)
					if (slotKeys[i] == -100) {
						slot = i;
						slotKeys[i] = slotId;
						hasFree = true;
						break;
					}
				if (!hasFree) {
					return;
				}
				DataInputStream input;

				if (src != null) {
					InputStream inputStream = getInstance().getClass()
							.getResourceAsStream(src);
					input = new DataInputStream(inputStream);
				} else {
					input = new DataInputStream(
							new ByteArrayInputStream(data));
				}

				// Header: width, height and layer count as shorts, then two shorts that are read
				// and discarded; each value is narrowed to a byte.
				slotWidths[slot] = (byte) input.readShort();
				slotHeights[slot] = (byte) input.readShort();
				slotLayers[slot] = (byte) input.readShort();
				input.readShort();
				input.readShort();

				// Each layer names its group index from the stream rather than taking the loop
				// counter.
				for (short layer = 0; layer < slotLayers[slot]; layer++) {
					short group = input.readShort();

					slotGroupCounts[slot][group] = (byte) input
							.readShort();
					for (short subGroup = 0; subGroup < slotGroupCounts[slot][group]; subGroup++) {

						// The sub-group index for frameData comes from the stream and is kept in
						// the shared groupIndex field, while frameCounts is filled by loop
						// position.
						groupIndex = (byte) input.readShort();

						frameCounts[slot][group][subGroup] = (byte) input
								.readShort();

						for (short frame = 0; frame < frameCounts[slot][group][subGroup]; frame++) {

							short tileId = input.readShort();

							// values from 128 up encode negative ids
							if (tileId >= 128) {
								// For example 130 becomes -3 and 128 becomes -1.
								tileId = (short) (-1 * (tileId - 127));
							}

							frameData[slot][group][groupIndex][frame][0] = (byte) tileId;

							// Only a tile code of 0 causes an image load here; loadTile returns at
							// once if that id is already held.
							if (frameData[slot][group][groupIndex][frame][0] == 0) {

								loadTile(
										frameData[slot][group][groupIndex][frame][0],
										null);
							}

							frameData[slot][group][groupIndex][frame][1] = (byte) (input
									.readShort());



							// Only frame 0 carries an absolute x and y; later frames get theirs
							// from the anchor chain in buildFrames.
							if (frame == 0) {
								frameData[slot][group][groupIndex][frame][2] = (byte) input
										.readShort();
								frameData[slot][group][groupIndex][frame][3] = (byte) input
										.readShort();
							}
						}
					}
				}
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static byte groupIndex;

	private static short requestedGroup = -99;
	private static short requestedFrame = -99;
	private static short requestedSubFrame = -99;

	/** Placeholder codes are replaced by the ids that the last buildFrames asked for, unless -99 was passed. */
	private static byte resolveCode(byte code) {
		// The three ranges do not overlap, and codes 50, 90 and above, and 0 or below pass through
		// unchanged. With requestedFrame 4, code 60 becomes 4.
		if (code >= 1 && code <= 10) {
			if (requestedGroup != -99) {
				code = (byte) requestedGroup;
			}
		} else if (code >= 51 && code < 90) {
			if (requestedFrame != -99) {
				code = (byte) requestedFrame;
			}
		} else if (code >= 11 && code < 50) {
			if (requestedSubFrame != -99) {
				code = (byte) requestedSubFrame;
			}
		}
		return code;
	}

	/**
	 * Returns without change when the id is absent from imageIds or tileIds; otherwise clears
	 * every per-tile table at the entry found in tileIds and points lastIndex at it.
	 */
	public static void freeTile(byte tileId) {
		byte slot = 0;
		for (slot = 0; slot < imageIds.length; slot++) {
			if (imageIds[slot] == -100) {
				continue;
			}
			if (imageIds[slot] == tileId) {
				imageIds[slot] = -100;
				break;
			}
		}
		if (slot == imageIds.length)
			return;
		byte tile = 0;

		for (tile = 0; tile < 18; tile++) {
			if (tileIds[tile] == tileId)
				break;
		}
		if (tile == 18)
			return;

		boolean isFound = false;
		for (byte i = 0; i < 18; i++) {
			if (tileIds[i] == tileId) {
				tileIds[i] = -100;
				lastIndex = i;
				isFound = true;
				break;
			}
		}
		if (!isFound) {
			System.out.println("error:无法free:" + tileId);
		}

		// Resetting tileSlots to -1 keeps the positional pairing with tileFrameInfo valid for the
		// next loadTileInfo into this entry.
		for (byte info = 0; info < 57; info++) {
			tileSlots[lastIndex][info] = -1;
			for (byte part = 0; part < 6; part++) {
				tileFrameInfo[lastIndex][info][part] = 0;
			}
			for (byte sub = 0; sub < 4; sub++) {

				for (byte subField = 0; subField < 3; subField++) {
					tileSubInfo[lastIndex][info][sub][subField] = 0;
				}
			}
		}

		imageIds[lastIndex] = -100;
		images[lastIndex] = null;
		tileFrameCount[lastIndex] = 0;
		tileIds[lastIndex] = -100;
		imageUsed[lastIndex] = false;
	}

	/**
	 * Checks imageIds rather than tileIds; loadTile then repeats the check against tileIds.
	 */
	public static void ensureTile(byte tileId, byte[] data) {
		for (short i = 0; i < imageIds.length; i++) {
			if (imageIds[i] == -100) {
				continue;
			}
			if (imageIds[i] == tileId) {
				return;
			}
		}

		loadTile(tileId, data);
	}

	/**
	 * Loading is skipped if the id is already in tileIds. When all 18 entries are taken, nothing
	 * is loaded.
	 */
	private static void loadTile(byte tileId, byte data[]) {

		for (short i = 0; i < 18; i++) {
			if (tileIds[i] == tileId) {
				return;
			}
		}

		// Claims the lowest free entry; tileIds and imageIds get the same index.
		boolean isFound = false;
		for (byte i = 0; i < 18; i++) {
			if (tileIds[i] == -100) {
				tileIds[i] = tileId;
				lastIndex = i;
				isFound = true;
				break;
			}
		}
		if (!isFound) {
			System.out.println("error:载入图片数量超过 MAX_TILE_NUM, 无法载入:" + tileId);
			return;
		}

		imageIds[lastIndex] = tileId;

		try {
			// From the /ingame.pkg package the name is the id plus .png, so id -3 reads -3.png. On
			// IOException the entry stays claimed with a null image, which getImage then returns.
			if (data == null) {
				images[lastIndex] = ResourceLoader.getInstance()
						.loadImage(tileId + ".png", "/ingame.pkg");
			} else {
				images[lastIndex] = Image.createImage(data, 0, data.length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends slot at the first unused position of the tile's tileSlots row. An id not found in
	 * tileIds falls back to entry 0, and a full row of 57 drops the value.
	 */
	private static void addTileSlot(short tile, byte slot) {
		short index = 0;
		for (short t = 0; t < 18; t++) {
			if (tileIds[t] == tile) {
				index = t;
				break;
			}
		}

		for (short i = 0; i < 57; i++) {
			if (tileSlots[index][i] == -1) {
				tileSlots[index][i] = slot;
				return;
			}
		}
	}

	/**
	 * Reads the frame records of a tile already held in tileIds from /<id>.cfg, or from data when
	 * given, and stores them at that tile's entry.
	 */
	public final void loadTileInfo(short tileId, byte[] data) {
		for (short k = 0; k < imageIds.length; k++) {
			if (imageIds[k] == tileId) {
				imageUsed[k] = true;
			}
		}

		DataInputStream input;
		try {
			if (data == null) {
				InputStream inputStream = getClass().getResourceAsStream(
						"/" + tileId + ".cfg");
				input = new DataInputStream(inputStream);
			} else {
				input = new DataInputStream(
						new ByteArrayInputStream(data));
			}

			short i = 0;

			boolean isFound = false;
			for (short k = 0; k < 18; k++) {
				if (tileIds[k] == tileId) {
					i = k;
					isFound = true;
					break;
				}
			}
			// An id that is not held leaves i at 0, so after the message the records are written
			// over entry 0.
			if (!isFound) {
				System.out.println("error:为在贮存中发现该图片");
			}

			// At most 57 records, and four anchors per record, fit; larger counts in the stream
			// overflow the arrays.
			tileFrameCount[i] = (byte) input.readShort();

			for (byte j = 0; j < tileFrameCount[i]; j++) {

				// The first short of each record is its slot number; because addTileSlot appends,
				// it lands at position j only if the row was empty, as it is after loadTile or
				// freeTile.
				addTileSlot(tileId, (byte) input.readShort());

				tileFrameInfo[i][j][0] = (byte) input.readShort();
				tileFrameInfo[i][j][1] = (byte) input.readShort();
				tileFrameInfo[i][j][2] = (byte) input.readShort();
				tileFrameInfo[i][j][3] = (byte) input.readShort();
				tileFrameInfo[i][j][4] = (byte) input.readShort();
				tileFrameInfo[i][j][5] = (byte) input.readShort();

				for (short k = 0; k < tileFrameInfo[i][j][5]; k++) {
					tileSubInfo[i][j][k][0] = (byte) input.readShort();
					tileSubInfo[i][j][k][1] = (byte) input.readShort();
					tileSubInfo[i][j][k][2] = (byte) input.readShort();
				}
			}
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills character.frames for one animation set, with placeholder codes replaced by group,
	 * frame and subFrame, or shares the frame tables of another actor with the same level and the
	 * same three values.
	 */
	public final void buildFrames(GameCharacter character, byte slotId,
			short group, short frame, short subFrame) {
		// Tile entries with id 0 have their .cfg read once, tracked through imageUsed.
		for (short i = 0; i < imageIds.length; i++) {
			if (imageIds[i] == -100) {
				continue;
			}
			if (imageIds[i] == 0) {
				if (!imageUsed[i]) {
					loadTileInfo((short) imageIds[i], null);
					imageUsed[i] = true;
				}
			}
		}

		byte slot = 0;
		// An unknown slotId falls back to slot 0.
		for (byte k = 0; k < 5; k++) {
			if (slotKeys[k] == slotId) {
				slot = k;
				break;
			}
		}

		// These three character fields are also the keys compared against other actors below.
		character.jumpState = (byte) group;
		character.hurtTimer = (byte) frame;
		character.attackTimer = (byte) subFrame;
		requestedGroup = group;
		requestedFrame = frame;
		requestedSubFrame = subFrame;
		boolean framesOwned = false;

		for (short s1 = 0; s1 < 8; s1++) {
			if (slotGroupCounts[slot][s1] == 0) {
				continue;
			}

			for (short s2 = 0; s2 < slotGroupCounts[slot][s1]; s2++) {
				for (short f = 0; f < frameCounts[slot][s1][s2]; f++) {
					byte code = frameData[slot][s1][s2][f][0];
					if (code == -100) {
						continue;
					}
					code = resolveCode(code);

					short tileSlotNo = (short) frameData[slot][s1][s2][f][1];

					short tileId = 0;
					// An unresolved code or slot number falls back to index 0.
					for (short t = 0; t < 18; t++) {
						if (tileIds[t] == code) {
							tileId = t;
							break;
						}
					}
					short tileSlot = 0;
					for (short ts = 0; ts < 57; ts++) {
						if (tileSlots[tileId][ts] == tileSlotNo) {
							tileSlot = ts;
							break;
						}
					}

					// share frame tables with an actor of the same look
					boolean isFound2 = false;
					java.util.Hashtable actorsTemp = GameScreen.actors;
					for (Enumeration e = actorsTemp.elements(); e
							.hasMoreElements();) {

						GameCharacter other = (GameCharacter) e.nextElement();
						// The test is on character, not other, so the player never takes another
						// actor's tables and always builds its own.
						if (character.level != other.level
								|| character.jumpState != other.jumpState
								|| character.hurtTimer != other.hurtTimer
								|| character.attackTimer != other.attackTimer
								|| character.equals(GameScreen.player)) {
							continue;
						}

						// The arrays are shared by reference, so later writes through either actor
						// show in both.
						character.bounds = other.bounds;
						character.frameSet = other.frameSet;
						character.frames = other.frames;

						isFound2 = true;
						break;
					}

					if (!isFound2) {
						// framesOwned makes a fresh array once per call before the first write, so
						// arrays shared with another actor are not written into; later frames in
						// the same call keep filling it.
						if (character.frames == null || !framesOwned) {
							character.frames = new byte[8][8][7][8];
							framesOwned = true;
						}

						if (character.frameSet == null) {
							character.frameSet = new byte[8][8];
						}

						if (character.bounds == null) {
							character.bounds = new byte[8];
						}

						// These point straight into the cache rows, so clearAll's in-place zeroing
						// of slots 1 to 4 empties them as well.
						character.bounds = slotGroupCounts[slot];
						character.frameSet = frameCounts[slot];

						character.frames[s1][s2][f][0] = code;
						if (f == 0) {
							character.frames[s1][s2][f][1] = frameData[slot][s1][s2][f][2];
							character.frames[s1][s2][f][2] = frameData[slot][s1][s2][f][3];
						} else {
							// Later frames get their position from the anchor chain that leads
							// back to frame 0.
							character.frames[s1][s2][f][1] = computeXOffset(
									slot, (short) tileId, (short) tileSlot,
									f, s1, s2);
							character.frames[s1][s2][f][2] = computeYOffset(
									slot, (short) tileId, (short) tileSlot,
									f, s1, s2);
						}
						// Record values 1 to 4 go to parts 3 to 6, and value 0 goes to part 7.
						character.frames[s1][s2][f][3] = tileFrameInfo[tileId][tileSlot][1];
						character.frames[s1][s2][f][4] = tileFrameInfo[tileId][tileSlot][2];
						character.frames[s1][s2][f][5] = tileFrameInfo[tileId][tileSlot][3];
						character.frames[s1][s2][f][6] = tileFrameInfo[tileId][tileSlot][4];
						character.frames[s1][s2][f][7] = tileFrameInfo[tileId][tileSlot][0];
					}
				}
			}
		}
	}

	// walks back through earlier frames until a shared anchor point links to frame 0
	private static byte computeXOffset(short slotIndex, short tileId,
			short slotId, short curFrame, short direction, short targetFrame) {
		// deltaX sums the offset differences of each hop that stops before frame 0.
		int deltaX = 0;

		short anchorCount = 0;

		search: while (true) {
			short[] anchorIds = new short[anchorCount = (short) tileFrameInfo[tileId][slotId][5]];

			// Anchors are tried in order, and for each anchor the earlier frames nearest first, so
			// anchor 0 matching anywhere wins over anchor 1.
			for (short i = 0; i < anchorCount; i++) {

				anchorIds[i] = (short) tileSubInfo[tileId][slotId][i][0];

				for (short frameIndex = (short) (curFrame - 1); frameIndex >= 0; frameIndex--) {

					short comparedTileId = (short) resolveCode(frameData[slotIndex][direction][targetFrame][frameIndex][0]);
					short comparedSlotId = (short) frameData[slotIndex][direction][targetFrame][frameIndex][1];

					short tile = 0;
					for (short t = 0; t < 18; t++) {
						if (tileIds[t] == comparedTileId) {
							tile = t;
							break;
						}
					}

					short slot = 0;
					for (short s = 0; s < 57; s++) {
						if (tileSlots[tile][s] == comparedSlotId) {
							slot = s;
							break;
						}

					}

					short comparedCount;
					short[] comparedIds = new short[comparedCount = (short) tileFrameInfo[tile][slot][5]];

					for (short x = 0; x < comparedCount; x++) {
						comparedIds[x] = (short) tileSubInfo[tile][slot][x][0];

						if (anchorIds[i] == comparedIds[x]) {

							// Worked example: frame 2's anchor 7 sits at x 3 and frame 1's at x
							// 10, giving deltaX 7; frame 1's anchor 4 sits at 2 and frame 0's at
							// 5, and with frame 0 at x 20 the result is 20 + 5 - 2 + 7 = 30.
							if (frameIndex != 0) {
								short comparedOffset = (short) tileSubInfo[tile][slot][x][1];
								short ownOffset = (short) tileSubInfo[tileId][slotId][i][1];
								deltaX += comparedOffset - ownOffset;
								// Every hop lowers curFrame, so the search always ends.
								curFrame = frameIndex;
								tileId = tile;
								slotId = slot;

								continue search;
							} else {
								short comparedOffset = (short) tileSubInfo[tile][slot][x][1];
								short ownOffset = (short) tileSubInfo[tileId][slotId][i][1];
								// The sum is narrowed to a byte, so values past 127 wrap.
								byte result = (byte) (frameData[slotIndex][direction][targetFrame][0][2]
										+ comparedOffset - ownOffset);
								return (byte) (result + deltaX);
							}
						}
					}
				}

			}
			// No anchor links to any earlier frame, so the offset is 0.
			return 0;
		}
	}

	// same as computeXOffset for the vertical axis
	private static byte computeYOffset(short slotIndex, short tileId,
			short slotId, short curFrame, short direction, short targetFrame) {
		// Uses anchor field 2 and frame 0's part 3 in place of field 1 and part 2; deltaY
		// accumulates hop by hop as deltaX does.
		int deltaY = 0;

		short anchorCount = 0;

		search: while (true) {
			short[] anchorIds = new short[anchorCount = (short) tileFrameInfo[tileId][slotId][5]];

			for (short i = 0; i < anchorCount; i++) {

				anchorIds[i] = (short) tileSubInfo[tileId][slotId][i][0];

				for (short frameIndex = (short) (curFrame - 1); frameIndex >= 0; frameIndex--) {
					short comparedTileId = (short) resolveCode(frameData[slotIndex][direction][targetFrame][frameIndex][0]);
					short comparedSlotId = (short) frameData[slotIndex][direction][targetFrame][frameIndex][1];

					short tile = 0;
					for (short t = 0; t < 18; t++) {
						if (tileIds[t] == comparedTileId) {
							tile = t;
							break;
						}
					}

					short slot = 0;
					for (short s = 0; s < 57; s++) {
						if (tileSlots[tile][s] == comparedSlotId) {
							slot = s;
							break;
						}
					}

					short comparedCount;
					short[] comparedIds = new short[comparedCount = (short) tileFrameInfo[tile][slot][5]];

					for (short x = 0; x < comparedCount; x++) {
						comparedIds[x] = (short) tileSubInfo[tile][slot][x][0];

						if (anchorIds[i] == comparedIds[x]) {

							if (frameIndex != 0) {
								short comparedOffset = (short) tileSubInfo[tile][slot][x][2];
								short ownOffset = (short) tileSubInfo[tileId][slotId][i][2];
								deltaY += comparedOffset - ownOffset;
								curFrame = frameIndex;
								tileId = tile;
								slotId = slot;

								continue search;
							} else {
								short comparedOffset = (short) tileSubInfo[tile][slot][x][2];
								short ownOffset = (short) tileSubInfo[tileId][slotId][i][2];
								byte result = (byte) (frameData[slotIndex][direction][targetFrame][0][3]
										+ comparedOffset - ownOffset);
								return (byte) (result + deltaY);
							}

						}
					}
				}
			}

			// No link to an earlier frame was found, so the offset is 0.
			return 0;
		}
	}


	/**
	 * Linear search over the 18 entries; returns null when the id is not held or its image failed
	 * to load.
	 */
	public static Image getImage(short tileId) {
		for (short i = 0; i < 18; i++) {
			if (tileIds[i] == tileId) {
				return images[i];
			}
		}

		return null;
	}
}
