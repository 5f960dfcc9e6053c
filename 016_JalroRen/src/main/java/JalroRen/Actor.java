/*
 * Actor is one level object, either the player (kind 0) or a pickup, spring, platform or hazard.
 * spawn or readState sets it up, update advances it each frame, and draw paints its current frame.
 * tryHit, bounceOff and takeHit handle contact from other objects. Each frame array holds the
 * width at [2] and the height at [3], with optional anchor offsets at [4] and [5] that getLeft,
 * getTop and draw read. A null frame array marks a free slot, and writeState and readState share
 * one fixed field order.
 */
package JalroRen;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor
{
	/**
	 * Values for state. Hit routines ignore MODE_DEAD and MODE_SPAWNING, and pickUp stores 7
	 * (MODE_STUNNED), which updateBounce treats as its rising phase.
	 */
	final static int MODE_STOPPED    = 0;
	final static int MODE_MOVING     = 2;
	final static int MODE_TURNING    = 3;
	final static int MODE_CHASING    = 4;
	final static int MODE_ATTACKING  = 5;
	final static int MODE_FLEEING    = 6;
	final static int MODE_STUNNED    = 7;
	final static int MODE_DEAD       = 8;
	final static int MODE_SPAWNING   = 9;
	
	final static int DIR_NONE  = 0;
	final static int DIR_UP    = 1;
	final static int DIR_DOWN  = 2;
	final static int DIR_SIDE  = 3;
	
	/**
	 * targetX/targetY and startX/startY are the two ends that lerpPosition blends between after
	 * moveTo sets them.
	 */
	protected int targetX;
	protected int targetY;
	protected int startX;
	protected int startY;
	/**
	 * phase counts animation or movement steps, and its meaning depends on kind; delay is a pause
	 * in frames used by updateFloat.
	 */
	protected int phase;
	protected int delay;
	protected int x;
	protected int y;
	protected int[] frames;
	protected int kind;
	protected int hp;
	/**
	 * While above zero, draw hides the sprite on alternate pairs of frames: 6/2=3 is odd so it is
	 * hidden, and 4/2=2 is even so it is drawn.
	 */
	protected int hitTimer;
	protected int state;
	protected int period;
	protected int velocity;
	protected int direction;
	protected Image image;
	protected boolean flipped;
	protected boolean movingBack;
	protected GameLevel world;
	protected Cat player;
	
	/**
	 * Low byte and remaining bits of the spawn parameter; springs read paramLow as a fixed power,
	 * and floating platforms travel paramHigh-paramLow tiles.
	 */
	private int paramLow;
	private int paramHigh;
	
	/**
	 * Kinds start at 101, so kind - KIND_COIN indexes periods and Cat.frameTable[4]; the player is
	 * kind 0, outside this range.
	 */
	final static int KIND_NONE     = 100;
	final static int KIND_COIN     = 101;
	final static int KIND_BOUNCER  = 102;
	final static int KIND_SHOOTER  = 103;
	final static int KIND_ROLLER   = 104;
	final static int KIND_SPRING   = 105;
	final static int KIND_FLOATER  = 106;
	final static int KIND_POWERUP  = 107;
	
	/**
	 * Indexed by kind - KIND_COIN, so coin, bouncer and shooter get 2, roller, spring and floater
	 * get 1, and powerup gets 8.
	 */
	static int[] periods = new int[]{2, 2, 2, 1, 1, 1, 8};		
	/**
	 * Springs subtract 24 from these entries to get a bob height of 0 to 2 pixels; the spawning
	 * animation uses the same entries as frameTable indices.
	 */
	static int[] bounceOffsets = new int[] {24, 24, 25, 25, 25, 26, 26, 26, 26, 25, 25, 24};
	
	public Actor(GameLevel world, Image image, Cat player)
	{
		this.image = image;
		this.world = world;
		this.player = player;
	}
	
	void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
		// Only the player drags the camera with it.
		if (this.kind == 0)
			world.moveCamera(this.x, this.y, this.flipped);
	}
	
	private void loadKind(int kind)
	{
		// Chooses frames and image from kind; a kind not listed leaves both unchanged, so the
		// caller must pass a listed kind.
		switch (kind)
		{
		case KIND_COIN:
		case KIND_BOUNCER:
		case KIND_SHOOTER:
			this.frames = Cat.frameTable[4][kind - KIND_COIN];
			this.image = this.world.tileImage;
			break;
		case KIND_ROLLER:
			this.frames = GameCanvas.frameTable[10];
			this.image = GameCanvas.spriteSheet;
			break;
		case KIND_SPRING:
			this.frames = Cat.frameTable[4][5];
			this.image = this.world.tileImage;
			break;
		case KIND_FLOATER:
			this.frames = Cat.frameTable[4][6];
			this.image = this.world.tileImage;
			break;
		case KIND_POWERUP:
			this.frames = GameCanvas.frameTable[28];
			this.image = GameCanvas.spriteSheet;		
			break;
		}
	}
	
	/**
	 * loadKind runs first because the anchor adjustment below reads the new frames; param >> 8 is
	 * an arithmetic shift, so a negative param gives a negative paramHigh.
	 */
	void spawn(int x, int y, int kind, int param)
	{
		//load the data for the respective actor (inited later)
		loadKind(kind);
		
		this.state = 0;
		this.phase = 0;
		this.delay = 0;
		this.direction = 0;
		this.velocity = 0;
		this.movingBack = false;
		
		//decode parameters
		this.paramLow = param & 0xFF;
		this.paramHigh = param >> 8;

		if ((kind - KIND_COIN) < periods.length)
			this.period = periods[kind - KIND_COIN];
		else
			this.period = 1;
		
		//reset hitpoints
		if (kind == KIND_POWERUP)
			this.hp = 200;
		
		//reset orientation
		this.flipped = false;

		//initialize the other fields
		this.kind = kind;
		// After this, y is lifted so the sprite rests on the given point: by half the height when
		// there are fewer than six entries (height 16 lifts it 8), otherwise by
		// frames[5]-frames[3].
		this.x = x;
		this.y = y;
		
		//adjust position
		if (this.frames.length < 6)
			this.y -= this.frames[3] >> 1;
		else
			this.y -= this.frames[5] - this.frames[3];
		// The adjusted position becomes the base for bounce, fall and float offsets.
		this.startX = this.x;
		this.startY = this.y;
	}

	/**
	 * Reads fields in exactly writeState's order. hitTimer is not part of the record, and frames
	 * and image are rebuilt from kind by loadKind rather than stored.
	 */
	void readState(DataInputStream f) throws Exception
	{
		this.kind = f.readInt();
		if (this.kind < 0)
		{
			reset();
		}
		else
		{
			loadKind(this.kind);
			this.state = f.readInt();
			this.phase = f.readInt();
			this.delay = f.readInt();
			this.movingBack = f.readBoolean();
			this.paramLow = f.readInt();
			this.paramHigh = f.readInt();
			this.period = f.readInt();
			this.hp = f.readInt();
			this.flipped = f.readBoolean();
			this.x = f.readInt();
			this.y = f.readInt();
			this.startX = f.readInt();
			this.startY = f.readInt();
			this.direction = f.readInt();
			this.velocity = f.readInt();
			this.targetX = f.readInt();
			this.targetY = f.readInt();
		}
	}
	
	/**
	 * An inactive slot is stored as a single -1, which readState turns back into reset.
	 */
	void writeState(DataOutputStream f) throws Exception
	{
		if (this.isInactive())
		{
			f.writeInt(-1);
		}
		else
		{
			f.writeInt(this.kind); 
			f.writeInt(this.state); 
			f.writeInt(this.phase); 
			f.writeInt(this.delay); 
			f.writeBoolean(this.movingBack); 
			f.writeInt(this.paramLow); 
			f.writeInt(this.paramHigh); 
			f.writeInt(this.period);
			f.writeInt(this.hp);
			f.writeBoolean(this.flipped);
			f.writeInt(this.x);
			f.writeInt(this.y);
			f.writeInt(this.startX);
			f.writeInt(this.startY);
			f.writeInt(this.direction);
			f.writeInt(this.velocity);
			f.writeInt(this.targetX);
			f.writeInt(this.targetY);
		}
	}
	
	/**
	 * Only frames, flip, hit timer and state are cleared; the other fields keep their values until
	 * the next spawn or readState.
	 */
	void reset()
	{
		this.frames = null;
		this.flipped = false;
		this.hitTimer = 0;
		this.state = 0;
	}
	
	boolean isInactive()
	{
		return (this.frames == null);
	}
	
	/**
	 * With an x anchor at frames[4], flipping mirrors it: width 20 and anchor 6 give x-6 normally
	 * and x-14 flipped. Without an anchor the sprite is centred.
	 */
	int getLeft()
	{
		if (this.frames.length > 4)
		{
			if (!this.flipped)
				return this.x - this.frames[4];
			else
				return this.x - (this.frames[2] - this.frames[4]); 
		}
		else
		{
			return this.x - (this.frames[2] >> 1);
		}
	}
	
	/**
	 * frames[5], when present, is the distance from the top edge down to y; otherwise y is the
	 * vertical centre.
	 */
	int getTop()
	{
		if (this.frames.length > 5)
			return this.y - this.frames[5];
		else
			return this.y - (this.frames[3] >> 1);
	}
	
	int getWidth()
	{
		return this.frames[2];
	}
	
	int getHeight()
	{
		return this.frames[3];
	}
	
	/**
	 * Asks the level whether the current bounding box is on screen; an inactive actor reports
	 * false.
	 */
	boolean hitsWorld()
	{
		if (this.frames == null)
			return false;
		int w = this.frames[2];
		int h = this.frames[3];
		int x = this.getLeft();
		int y = this.getTop();
		return this.world.isOnScreen(x, y, w, h);
	}
	
	/**
	 * x and y are view offsets added to the actor position before drawing.
	 */
	void draw(Graphics g, int x, int y)
	{
		if (this.frames == null)
			return;
		if (this.hitTimer > 0)
			if ((this.hitTimer / 2) % 2 == 1)
				return;
		x += this.x;
		y += this.y; 
		int anchorY = this.frames[3] >> 1;
		if (this.frames.length > 5)
			anchorY = this.frames[5];
		// h is the space from the sprite's top edge to the bottom of the view; a smaller value
		// clips the frame to that height. Only kinds below 3 are drawn mirrored.
		int h = GameLevel.marginTop + GameLevel.viewHeight - (y - anchorY);
		if (h >= this.frames[3])
			GameCanvas.drawImageFrame(this.image, g, x, y, -1, -1, this.frames, (this.kind < 3) ? this.flipped : false);
		else
			GameCanvas.drawImageFrame(this.image, g, x, y, -1, h, this.frames, (this.kind < 3) ? this.flipped : false);
	}
	
	/**
	 * Works once from state 0. It lifts the item tileSize+4 pixels and sets state 7, so
	 * updateBounce raises it 8 more pixels and then frees the slot.
	 */
	private void pickUp()
	{
		if (this.state != 0)
			return;
		this.state = 7;
		this.y = this.startY - (GameLevel.tileSize + 4);
		this.startY = this.y;
		this.phase = 0;
		int power = this.paramLow;
		if (power == 0)
		{
			// The roll runs from 1 to 20: 20 gives power 4, 10 to 19 give 3, 7 to 9 give 2, and 1
			// to 6 give 1. Power 5 comes only from paramLow.
			int roll = Math.abs(this.world.nextRandom()) % 20 + 1;
			if (roll > 19)
				power = 4;
			else if (roll > 9)
				power = 3;
			else if (roll > 6)
				power = 2;
			else
				power = 1;
		}
		this.image = GameCanvas.spriteSheet;
		// Each power has its own frame, GameCanvas.frameTable[9..13].
		this.frames = GameCanvas.frameTable[power + 8];
		switch (power)
		{
		case 1:
			this.world.gold += 10;
			break;
		case 2:
			this.world.budget += 3;
			break;
		case 3:
			this.world.energy += 5;
			if (this.world.energy > 20)
				this.world.energy = 20;
			break;
		case 4:
			if (this.world.lives < 9)
				this.world.lives++;
			break;
		case 5:
			if (this.world.bombs < 9)
				this.world.bombs++;
			break;
		}
		this.world.requestRedraw(true, true);
	}
	
	/**
	 * A nonzero attackPosition gives the side of the contact: bounceOff passes the mover's step,
	 * tryHit passes 0, and shooters respond only to values of 1000 or more.
	 */
	void takeHit(int amount, int attackPosition)
	{
		if ((this.isInactive()) || (this.state == Actor.MODE_DEAD) || (this.state == Actor.MODE_SPAWNING))
			return;
		if (this.kind == 0)
		{
			this.world.energy -= amount;
			this.world.requestRedraw(false, true);
			if (this.world.energy <= 0)
			{
				this.world.energy = 0;
				this.state = Actor.MODE_DEAD;
				this.hitTimer = 8;
			}
			else
			{
				if (amount > 1)
					this.hitTimer = 6;
			}
		}
		else
		{
			// For the player, energy below zero is clamped and starts an 8-frame death; a hit
			// larger than 1 that leaves it alive only starts a 6-frame blink.
			switch (this.kind)
			{
			case KIND_COIN:
				this.startDying();
				break;
			case KIND_FLOATER:
				this.startDying();
				break;
			case KIND_SPRING:
				if (attackPosition != 0)
				{
					this.pickUp();
				}
				else if (this.paramLow == 0)
				{
					this.state = Actor.MODE_DEAD;
					this.hitTimer = 6;
				}
				break;
			case KIND_BOUNCER:
				if (amount > 100)
					break;
				if (amount > 5)
				{
					this.state = Actor.MODE_DEAD;
					this.hitTimer = 8;
					break;
				}
				// A side push is accepted only while the bouncer is idle; the direction of ±1
				// makes updateFall step it one tile that way.
				if ((attackPosition != 0) && (this.phase == 0))
				{
					if (attackPosition > 0)
						this.direction = 1;
					else
						this.direction = -1;
					this.phase = 0;
					this.startX = this.x;
					this.startY = this.y;
				}
				break;
			case KIND_SHOOTER:
				if ((attackPosition >= 1000) && (this.delay <= 0) && (this.phase <= 0))
				{
					this.phase = 1;
					this.delay = 0;
				}
				break;
			default:
				// Generic kinds lose hp, and at zero they enter MODE_DEAD for 8 frames before
				// reset.
				if ((this.kind > 2) && (amount > 2))
					this.hitTimer = 6;
				this.hp -= amount;
				if (this.hp <= 0)
				{
					this.hp = 0;
					this.state = Actor.MODE_DEAD;
					this.hitTimer = 8;
				}
				break;
			}
		}
	}

	/**
	 * The current hitTimer selects the first frame through bounceOffsets, so it must be below 12;
	 * update then steps phase through the same table.
	 */
	private void startDying()
	{
		this.state = Actor.MODE_SPAWNING;
		this.phase = 0;
		this.frames = GameCanvas.frameTable[bounceOffsets[this.hitTimer]];
		this.image = GameCanvas.spriteSheet;
	}
	
	/**
	 * Passes attackPosition 0, so a spring hit this way dies only when paramLow is 0, and a
	 * bouncer is never pushed.
	 */
	boolean tryHit(int attackX, int attackY, int attackW, int attackH, int attackPower)
	{
		if ((this.isInactive()) || (this.state == Actor.MODE_DEAD) || (this.state == Actor.MODE_SPAWNING))
			return false;
		if (!this.overlapsRect(attackX, attackY, attackW, attackH))
			return false;
		this.takeHit(attackPower, 0);
		return true;
	}
	
	/**
	 * Returns the x where the mover must stop, or 0 when there is no contact. Moving right, the
	 * point must lie left of this.x and reach the left edge: left 40, x 37 and dir 4 give 41 ≥ 40,
	 * so it returns 42.
	 */
	int bounceOff(int x, int y, int dir)
	{
		if ((this.isInactive()) || (this.state == Actor.MODE_DEAD))
			return 0;
		int top = this.getTop() + 0;
		if (this.kind < 3)
			top += 4;
		if ((y < top) || (y > top + this.frames[3]))
			return 0;
		int left = this.getLeft();
		if (dir > 0)
		{
			if ((x >= this.x) || (x + dir < left))
				return 0;
			this.takeHit(1, dir);
			return left + 2;
		}
		else
		{
			int right = left + this.frames[2];
			if ((x <= this.x) || (x + dir > right))
				return 0;
			this.takeHit(1, dir);
			return right - 2;
		}
	}	
	
	/**
	 * Inclusive on every edge except the strict left < x + w test.
	 */
	boolean overlapsRect(int x, int y, int w, int h)
	{
		if (this.isInactive())
			return false;
		int left = this.getLeft();
		int width = this.getWidth();
		if ((left < x + w) && (left + width >= x))
		{
			int top = this.getTop();
			int height = this.getHeight();
			if ((top <= y + h) && (top + height >= y))
				return true;
		}
		return false;
	}
	
	/**
	 * Multiplies before dividing to keep integer precision: start 0, target 24, c 3 and d 6 give
	 * 12.
	 */
	protected void lerpPosition(int c, int d)
	{
		this.x = this.startX + (this.targetX - this.startX) * c / d;
		this.y = this.startY + (this.targetY - this.startY) * c / d;
	}
	
	protected void moveTo(int x, int y)
	{
		// the player snaps to the tile grid when moving down
		if ((this.kind == 0) && (y > 0))
		{
			int t = GameLevel.tileSize;
			y = (t) * ((y - (t >> 1)) / t) + t;
		}
		this.targetX = x;
		this.targetY = y;
		this.startX = this.x;
		this.startY = this.y;
		this.phase = 1;
	}

	/**
	 * A phase outside 1 to 6 means idle. An idle actor falls through consecutive flag-1 cells
	 * below it with speed 2, 4, 6 and so on; otherwise it steps one tile sideways if that cell has
	 * flag 1. A sideways step takes 6 lerp frames. It returns true while moving.
	 */
	private boolean updateFall()
	{
		if ((this.phase <= 0) || (this.phase > 6))
		{
			this.phase = 0;
			int t = this.world.cellTypeAt(this.startX, this.startY + GameLevel.tileSize);
			if (Cat.hasFlag(t, 1))
			{
				this.direction = 0;
				this.velocity = 2;
				int row = this.startY;
				while (Cat.hasFlag(t, 1))
				{
					row += GameLevel.tileSize;
					t = this.world.cellTypeAt(this.startX, row + GameLevel.tileSize);
				}
				this.moveTo(this.startX, row);
				this.phase = 1;
			}
			else
			{
				if (this.direction == 0)
					return false;
				int newX = this.startX + GameLevel.tileSize * this.direction;
				t = this.world.cellTypeAt(newX, this.startY);
				if (Cat.hasFlag(t, 1))
				{
					this.moveTo(newX, this.startY);
					this.phase = 1;
				}
			}
		}
		if (this.phase != 0)
		{
			int len = GameLevel.tileSize >> 1;
			if (this.direction != 0)
			{
				this.lerpPosition(this.phase, 6);
				++this.phase;
				if (this.phase > 6)
				{
					this.startX = this.targetX;
					this.startY = this.targetY;
					this.phase = 0;
				}
			}
			else if (this.velocity != 0)
			{
				this.y += this.velocity;
				this.velocity += 2;
				if (this.y >= this.targetY)
				{
					this.y = this.targetY;
					this.startX = this.targetX;
					this.startY = this.targetY;
					this.phase = 0;
				}
			}
			int size = GameLevel.tileSize >> 1;
			// The level is notified with the value 1000 for a square half a tile wide at the
			// actor's position.
			this.world.scrollAll(this.x - (size >> 1), this.y, size, size, 1000);
			return true;
		}
		return false;
	}
	
	/**
	 * Idle springs loop through the bob offsets. After pickUp, the item rises 1 pixel per frame
	 * for 8 frames and then frees its slot.
	 */
	private boolean updateBounce()
	{
		if (this.state == 0)
		{
			int[] offsets = bounceOffsets;
			if (this.phase + 1 >= offsets.length)
				this.phase = 0;
			else
				++this.phase;
			this.y = this.startY - (offsets[this.phase] - 24);
		}
		else
		{
			if (this.phase < 8)
			{
				++this.phase;
				--this.y;
			}
			else
				reset();
		}
		return true;
	}
	
	boolean update()
	{
		// Visibility is checked before and after the step, and the result is true only if the
		// actor moved and was or is on screen.
		boolean result = this.hitsWorld();
		boolean isMoving = false;
		switch (this.state)
		{
		case Actor.MODE_SPAWNING:
			int[] offsets = bounceOffsets;
			if (this.phase + 1 < offsets.length)
			{
				++this.phase;
				this.frames = GameCanvas.frameTable[offsets[this.phase]];
				// Halfway through the animation, the level is notified with the value 10 for a
				// 40-pixel square around the actor.
				if (this.phase == offsets.length / 2)
					this.world.scrollAll(this.x - 20, this.y - 20, 40, 40, 10);
			}
			else
			{
				reset();
			}
			isMoving = true;
			break;
		case Actor.MODE_DEAD:
			if (this.hitTimer > 0)
				--this.hitTimer;
			else
				reset();
			isMoving = true;
			break;
		default:
			switch (this.kind)
			{
			case KIND_COIN:
				break;
			case KIND_BOUNCER:
				isMoving = this.updateFall();
				break;
			case KIND_SHOOTER:
				isMoving = this.updateFloat();
				break;
			case KIND_ROLLER:
				// Velocity grows by 1 each frame like gravity; once it exceeds 5, landing on a
				// cell without flag 1 starts the dying animation.
				this.x += this.direction;
				this.y += this.velocity;
				if (this.velocity > 5)
				{
					int t = this.world.cellTypeAt(x, y);
					if (!Cat.hasFlag(t, 1))
						startDying();
				}
				++this.velocity;
				isMoving = true;
				break;
			case KIND_SPRING:
				isMoving = this.updateBounce();
				break;
			case KIND_FLOATER:
				// Swaps between two frames every third update.
				if (this.phase < 2)
				{
					++this.phase;
					break;
				}
				this.phase = 0;
				if (this.frames == Cat.frameTable[4][6])
					this.frames = Cat.frameTable[4][7];
				else
					this.frames = Cat.frameTable[4][6];
				isMoving = true;
				break;
			}
			if (this.hitTimer > 0)
			{
				--this.hitTimer;
				isMoving = true;
			}
			break;
		}
		return (result |= this.hitsWorld()) & isMoving;
	}
	
	/**
	 * A new platform first counts velocity up to 200 before it moves. Each trip takes 4 steps per
	 * tile, so paramLow 2, paramHigh 5 and tile 16 give 12 steps of 4 pixels. A player within 2
	 * pixels, standing 12 pixels above, is carried along. After each trip the direction reverses,
	 * then come 40 frames of delay and another 200-count wait.
	 */
	private boolean updateFloat()
	{
		if (this.delay > 0)
		{
			--this.delay;
			return false;
		}
		if (this.phase <= 0)
		{
			if (this.velocity < 200)
				++this.velocity;
			else
			{
				this.velocity = 0;
				this.phase = 1;
			}
			return false;
		}
		int t = GameLevel.tileSize;
		int distance = this.paramHigh - this.paramLow;
		int length = Math.abs(distance * 4);
		distance *= t;
		boolean hasPlayer = (Math.abs(this.player.x - this.x) < 2) && (Math.abs(this.player.y - (this.y - 12)) < 2);  
		if (!this.movingBack)
		{
			this.y = this.startY + this.phase * distance / length;
		}
		else
		{
			this.y = this.startY + (length - this.phase) * distance / length;
		}
		if (hasPlayer)
		{
			this.player.setPosition(this.player.x, this.y - (t >> 1));
		}
		++this.phase;
		if (this.phase > length)
		{
			this.phase = 0;
			this.movingBack = !this.movingBack;
			this.delay = 40;
		}
		return true;
	}
}
