/*
 * Models one patrolling enemy sprite: the main constructor places it at a random height inside the
 * level's band from StageTable.itemSlots, advance moves it and reflects it at the band or range
 * limits, and draw picks a frame from the direction bits and a frame counter. The stage supplies
 * the lazily loaded sprite sheet, the camera offset and the graphics.
 */
package game.rpg;

import java.util.Random;

public class Actor {
	byte animPhase;
	byte moveMode;
	int tickCount;
	/**
	 * Only row 0 exists, so index must be 0 for draw to find its frame size.
	 */
	static final int[][] FRAME_SIZES = { { 23, 35 } };
	int direction;
	int slotIndex;
	int idleTicks;
	int actionTicks;
	int pendingAction = 0;
	MoveState startPos;
	int range;
	byte moveKind;
	int speed;
	int stepSize;
	GameMenu stage;
	int index;
	int originX;
	int originY;
	MoveState position;

	public Actor(GameMenu stage, int index, int id, int kind, int originX, int range) {
		tickCount = 0;
		idleTicks = 0;
		actionTicks = 0;
		direction = 1;
		this.originX = 0;
		originY = 0;
		speed = 3;
		stepSize = 2;
		startPos = new MoveState();
		position = new MoveState();
		moveMode = 1;
		animPhase = 0;
		this.stage = stage;
		this.index = index;
		slotIndex = id;
		if (this.stage.enemyImages[this.index] == null)
			this.stage.loadEnemyImage(this.index);
		moveKind = (byte) kind;
		this.originX = originX;
		position.x = this.originX;
		// The offset lands in [low, high - 11], where high and low are the level's first and
		// second itemSlots values; e.g. 60 and 20 give 20 + r % 30, so 20 to 49.
		int startOffset = Math
				.abs(new Random(System.currentTimeMillis() + this.originX * 2).nextInt())
				% (StageTable.itemSlots[this.stage.levelIndex][0] - StageTable.itemSlots[this.stage.levelIndex][1] - 10)
				+ StageTable.itemSlots[this.stage.levelIndex][1];
		position.y = GameConfig.floorY - startOffset - 5;
		this.range = range;
		// Only actor 0 gets a starting vertical direction, from the offset's parity: even moves
		// up, odd moves down.
		if (index == 0)
			direction = startOffset % 2 == 0 ? 0 : 2;
		position.width = 19;
		position.height = 9;
	}

	public Actor(GameMenu stage) {
		tickCount = 0;
		idleTicks = 0;
		actionTicks = 0;
		direction = 1;
		originX = 0;
		originY = 0;
		speed = 3;
		stepSize = 2;
		startPos = new MoveState();
		position = new MoveState();
		moveMode = 1;
		animPhase = 0;
		this.stage = stage;
	}

	public void advance() {
		// bit 2 of direction: vertical, bit 1: horizontal
		if (moveKind == 0 || moveKind == 2) {
			position.y += ((direction & 2) == 2 ? 1 : -1) * stepSize;
			// Clamping before flipping keeps y inside the band, so an actor that overshoots in one
			// step is pulled back to the edge and then turns.
			if (position.y < GameConfig.floorY - StageTable.itemSlots[stage.levelIndex][0]) {
				position.y = GameConfig.floorY - StageTable.itemSlots[stage.levelIndex][0];
				direction ^= 2;
			} else if (position.y > (GameConfig.floorY - StageTable.itemSlots[stage.levelIndex][1]) - position.height) {
				position.y = (GameConfig.floorY - StageTable.itemSlots[stage.levelIndex][1]) - position.height;
				direction ^= 2;
			}
		}
		if (moveKind == 1 || moveKind == 2) {
			position.x += ((direction & 1) == 1 ? 1 : -1) * speed;
			if (position.x < originX) {
				position.x = originX;
				direction ^= 1;
			} else if (position.x > originX + range) {
				position.x = originX + range;
				direction ^= 1;
			}
		}
	}

	public void draw() {
		actionTicks++;
		int i = 0, k = 0;
		if (moveKind == 1 || moveKind == 2) {
			if ((direction & 1) == 1)
				k = FRAME_SIZES[index][1];
			else
				k = 0;
		} else if (moveKind == 0)
			if ((direction & 2) == 2)
				k = 3 * FRAME_SIZES[index][1];
			else
				k = 2 * FRAME_SIZES[index][1];
		// Columns 1 to 4 cycle, each held for four draws; e.g. actionTicks 9 gives 9 / 4 = 2, then
		// 3, so x = 3 * 23 = 69.
		i = ((actionTicks / 4) % 4 + 1) * FRAME_SIZES[index][0];
		if (this.stage.enemyImages[index] == null)
			this.stage.loadEnemyImage(index);
		// The shadow goes first so the sprite covers it; anchor 20 is TOP | LEFT in MIDP Graphics.
		stage.game.graphics.drawImage(stage.shadeImage, (position.x - stage.cameraX)
				+ (GameMenu.PLAYER_SIZE[0] - GameMenu.PLAYER_OFFSET[0]) / 2, position.y + 2, 20);
		// The frame's bottom sits at position.y + height, so the 35-pixel frame rises above the
		// 9-pixel footprint.
		GfxUtil.drawImageClipped(stage.game.graphics, this.stage.enemyImages[index], i, k, position.x
				- stage.cameraX, position.y + position.height - FRAME_SIZES[index][1], FRAME_SIZES[index][0],
				FRAME_SIZES[index][1]);
	}
}
