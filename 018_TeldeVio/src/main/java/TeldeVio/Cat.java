/*
 * Runs one tile-based enemy as an integer state machine. update() is called once per tick:
 * maybeTurn may first start a walk, then the branch for m_State moves the sprite MOVE_SPEED pixels
 * at a time, counting progress in m_Acount until a 24-pixel cell is crossed, and then picks the
 * next state from GameWorld tile queries. updateWait applies a snow hit, which leads through
 * STUNNED and SLEEP. startJump switches to ROLL, where updateMove carries the creature across
 * cells and reports each position to GameWorld until too many wall bounces finish it. paint
 * chooses a row of m_pMember from state, type, facing and m_FrameOffset, and draws it shifted by
 * the world offset. A new instance starts INACTIVE, which update and paint ignore, so reset must
 * run first.
 */
package TeldeVio;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cat
{
	/**
	 * Field initialisers run before this body, so m_MonsterType is still 0 here and sPos reads row
	 * hurtEnd[0] = 25. Width and height come from columns 2 and 3 of row 1.
	 */
	public Cat(Image image, GameWorld gw) 
        throws Exception
	{
		m_pImg      = image;
		m_pGameWorld = gw;
                m_nWidth   = m_pMember[1][2];
                m_nHeight = m_pMember[1][3];
                sPos = m_pMember[hurtEnd[m_MonsterType]][3];
	}
	/**
	 * Adds half a cell to x, so a cell's left edge becomes its centre: x = 48 gives 60.
	 */
	void setCenterX(int x)
	{
		m_p = x + CELL_WIDTH/2;
	}
	/**
	 * m_q holds the vertical centre of the sprite, so a bottom edge y is converted by subtracting
	 * half the height: y = 96 with height 26 gives 83.
	 */
	void setBottomY(int y)
	{
		m_q = y - m_nHeight/2;
	}
	/**
	 * Rounds x down to its cell and recentres it, so each step ends exactly on a cell centre: m_p
	 * = 70 gives 48 + 12 = 60.
	 */
	void snapToTile()
	{
		m_p = (m_p/CELL_WIDTH)*CELL_WIDTH + CELL_WIDTH/2;
	}
	/**
	 * Stands the creature in cell column cellX, with its bottom edge on the top of row cellY.
	 * Example: cellX 2, cellY 4, height 26 gives m_p = 60 and m_q = 96 - 13 = 83.
	 */
	void reset(int cellX, int cellY, int type, int enemyDir)
	{
		m_p = cellX * CELL_WIDTH + CELL_WIDTH   /2;
		m_q = cellY * CELL_WIDTH - m_nHeight / 2;
		m_MonsterType = type;
		m_State   = STATE_IDLE;
		m_EnemyDir = enemyDir;
		m_Action = DIR_LEFT;
		m_Acount = 0;
		m_BigCnt = 0;
		m_BigCntDelay = 0;
	}
	void setState(int s)
	{
		m_State = s;
	}
	int getState()
	{
		return m_State;
	}
	/**
	 * updateMove reads dir from m_Action, and in its default branch that value must be 0 or 1.
	 */
	void startJump(int dir)
	{
		m_Action = dir;
		m_State   = STATE_ROLL;
	}
	/**
	 * dir2 is used only if it is 0 or 1. The m_Sdelay countdown armed here is what the EXIT branch
	 * of update runs down before removing the creature.
	 */
	void startTurn(int dir2, int dir3)
	{
		m_State       = STATE_EXIT;
		if(dir2 <= DIR_RIGHT)
		   m_Action = dir2;
		else
		   m_Action = dir3;
		m_delay = m_Sdelay;
	}
	/**
	 * In STUNNED, m_BigCntDelay counts hits, adding 2 when nThrownSnow is non-zero, up to hurtEnd
	 * - hurt, which is 5 for both types. Below 5 the recovery delay restarts. Reaching 5 clamps
	 * the counter and sends the creature to SLEEP with a triple delay. Example: a count of 4 plus
	 * 2 gives 6, which is clamped to 5, so paint's frame index hurt + m_BigCntDelay never passes
	 * hurtEnd. FALL and RISE ignore hits.
	 */
	void updateWait(int nThrownSnow)
	{
		switch (m_State)
		{
		case STATE_FALL:
		case STATE_RISE:
			break;
		case STATE_STUNNED:
			if (m_BigCntDelay < hurtEnd[m_MonsterType] - hurt[m_MonsterType])
			{
				if(nThrownSnow == 0)
				   m_BigCntDelay++;
				else
				   m_BigCntDelay += 2;
				if(m_BigCntDelay < 5)
				{
				  m_delay = m_Sdelay;
				  break;
				}
				m_delay = m_Sdelay * 3;
				m_State       = STATE_SLEEP;
				m_BigCntDelay = 5;
			}
			break;
		case STATE_SLEEP:
			m_delay = m_Sdelay * 3;
			break;
		default:
			// a hit while between tiles is applied when the step ends
			if(m_Acount == 0)
			{
				m_State   = STATE_STUNNED;
				break;
			}
			m_bHit  = true;
			break;
		}
	}
	int getX()
	{
		return m_p;
	}
	int getY()
	{
		// m_q is the vertical centre, so this returns the top edge.
		return m_q - m_nHeight/2;
	}
	int getFrameWidth()
	{
		return m_nWidth;
	}
	int getFrameHeight()
	{
		return m_nHeight;
	}
	/**
	 * Probes the bottom-edge point of a sprite centred at (px, py).
	 */
	boolean onGround(int px, int py)
	{
		return m_pGameWorld.isGround(px, py + m_nHeight/2);
	}
	boolean hitWall(int px, int py)
	{
		return m_pGameWorld.isWall(px, py);
	}
	boolean canJumpUp(int px, int py)
	{
		// Probes the top-edge point of a sprite centred at (px, py).
		return m_pGameWorld.isPassableAbove(px, py - m_nHeight/2);
	}
	boolean isHole(int px, int py)
	{
		return m_pGameWorld.isEmpty(px, py);
	}
	boolean isStep(int px, int py)
	{
		return m_pGameWorld.isStair(px, py);
	}
	boolean landed(int px, int py)
	{
		return m_pGameWorld.isFloor(px, py + m_nHeight/2);
	}
	/**
	 * Drops NudgeDY (4) pixels per tick and returns true once the bottom edge meets a floor.
	 * m_Acount is not changed here, so the frame toggles on every tick while it sits on a multiple
	 * of 8.
	 */
	boolean fallStep()
	{
		m_q += NudgeDY;
		if(m_Acount%8 == 0) m_FrameOffset = 1 - m_FrameOffset;
		if(landed(m_p, m_q))
		   return true;
		else return false;
	}
	void updateMove()
	{
		// Every tick first reports the ball's top-edge position to GameWorld, before the branch
		// for the current sub-move runs.
		m_pGameWorld.rollHit(m_p, m_q - m_nHeight/2, m_Action, m_nDirbase, m_EnemyDir);
		switch (m_Action)
		{
		// Here MOVE_UP indexes ddxPos[3] = 0 and ddyPos[3] = +4, so the ball drops 12 px per tick
		// until landed, then resumes rolling in m_nDirbase.
		case MOVE_UP:
			{
			if(landed(m_p, m_q))
			   m_Action = m_nDirbase;
			else
			{
			   m_p += ddxPos[m_Action]*3;
			   m_q += ddyPos[m_Action]*3;
			   m_pGameWorld.checkRollAt(m_p, m_q);
			}
			}
			break;
		// Moves 4 px per tick in m_nDirbase until m_Acount reaches CELL_WIDTH/2 + 8 = 20, which
		// takes five ticks, and then starts the diagonal MOVE_JUMP.
		case MOVE_DOWN:
			{
			if(m_Acount < CELL_WIDTH/2 + 8)
			{
				m_Acount += MOVE_SPEED;
				m_p += ddxPos[m_nDirbase];
				m_pGameWorld.checkRollAt(m_p, m_q);
				if(m_Acount%8 == 0) m_FrameOffset = 1 - m_FrameOffset;
			}
			else
			{
				m_Acount = 0;
				m_Action = MOVE_JUMP;
			}
			}
			break;
		// Moves diagonally by ddyPos[jumpdir], which is +4 for MOVE_UP, over six ticks. If there
		// is still no ground at the end, m_Acount restarts and another diagonal cell follows.
		case MOVE_JUMP:
			{
			if(m_Acount < CELL_WIDTH)
			{
				m_Acount += MOVE_SPEED;
				m_p += ddxPos[m_nDirbase];
				m_q += ddyPos[jumpdir];
				m_pGameWorld.checkRollAt(m_p, m_q);
				if(m_Acount%8 == 0) m_FrameOffset = 1 - m_FrameOffset;
			}
			else
			{
				m_Acount = 0;
				if(onGround(m_p, m_q))
				{
				   m_Action = m_nDirbase;
				   m_FrameOffset = 0;
				}
			}
			}
			break;
		// Rolls 16 px per tick. Example: from m_p = 60 two ticks reach 92 and m_Acount 32, and the
		// next tick snaps to 84, exactly one cell on.
		default:
			{
			if(m_Acount < CELL_WIDTH)
			{
				m_Acount += MOVE_SPEED * 4;
				if(m_Acount%8 == 0) m_FrameOffset = 1 - m_FrameOffset;
				m_p += ddxPos[m_Action]*4;
				m_q += ddyPos[m_Action]*4;
				m_pGameWorld.checkRollAt(m_p, m_q);
			}
			else
			{
				m_Acount = 0;
				snapToTile();
				// Probes one full cell ahead in the rolling direction, at the current height.
				if(hitWall(m_Action == DIR_LEFT ? m_p - CELL_WIDTH : m_p + CELL_WIDTH, m_q))
				{
					m_BigCnt++;
					// bounced off walls too often: the rolled monster is finished
					if(m_BigCnt > m_BigMax)
					{
						m_State   = STATE_DEAD;
						m_pGameWorld.addScore(100);
						m_BigCnt  = 0;
						m_delay = m_Sdelay;
						m_FrameOffset = 0;
						break;
					}
					// 1 - m_Action swaps 0 and 1, reversing the roll.
					m_Action = 1 - m_Action;
				}
				// The probe is the cell ahead and one sprite height down. m_nDirbase keeps the
				// direction while m_Action holds the sub-move.
				if(isStep(m_p + XDelt[m_Action], m_q + m_nHeight))
				{
					m_nDirbase     = m_Action;
					m_Action = MOVE_DOWN;
					jumpdir = MOVE_UP;
					break;
				}
				else
				{
					if(isHole(m_p, m_q + m_nHeight))
					{
						m_nDirbase     = m_Action;
						m_Action = MOVE_UP;
					}
				}
			}
			}
			break;
		}
	}
	/**
	 * Used for STAIRS. Each tick moves 4 px sideways and 4 px vertically, up when jumpdir is 2 and
	 * down when it is 3, so six ticks cover one diagonal cell. The next call resets m_Acount and
	 * returns true. m_Action must be 0 or 1 here.
	 */
	boolean walkStep()
	{
		if (m_Acount < CELL_WIDTH )
		{
			m_Acount += MOVE_SPEED ;
			m_p += ddxPos[m_Action] ;
			m_q += ddyPos[jumpdir] ;
			if(m_Acount%8 == 0) m_FrameOffset = 1 - m_FrameOffset;
                        return false;
		}
		m_Acount = 0;
                return true;
	}
	/**
	 * STEP_DOWN walks flat for five ticks, until m_Acount reaches 20. It then hands over to STAIRS
	 * without resetting m_Acount, so walkStep adds one 4 px diagonal tick before completing the
	 * cell.
	 */
	void climbStep()
	{
		if (m_Acount < CELL_WIDTH/2 + 8 )
		{
			m_Acount += MOVE_SPEED ;
			m_p += ddxPos[m_Action] ;
			if(m_Acount%8 == 0) m_FrameOffset = 1 - m_FrameOffset;
		}
                else
                {
                        m_State = STATE_STAIRS;
                }
	}
	/**
	 * Drives WALK. It moves for six ticks, and on the tick after that it picks the next state. A
	 * pending hit wins, then a stair ahead at the same height (climb), then a stair one height
	 * down (descend). The return value is ignored by update.
	 */
	boolean idleStep()
	{
		if (m_Acount < CELL_WIDTH)
		{
			m_Acount += MOVE_SPEED;
			m_p += ddxPos[m_Action];
			if(m_Acount%8 == 0) m_FrameOffset = 1 - m_FrameOffset;
			return false;
		}
		else
		{
			m_Acount      = 0;
			m_FrameOffset = 0;
			snapToTile();
			if (m_bHit)
			{
				m_State   = STATE_STUNNED;
				m_bHit  = false;
				return true;
			}
			if (isStep(m_p + XDelt[m_Action], m_q))
			{
				m_State            = STATE_STAIRS;
				jumpdir = 2;
				return true;
			}
			if (isStep(m_p + XDelt[m_Action], m_q + m_nHeight))
			{
				m_State            = STATE_STEP_DOWN;
				jumpdir = MOVE_UP;
				return true;
			}
			if (isStep(m_p + XDelt[m_Action], m_q + m_nHeight))
			{
				m_State            = STATE_WALK;
				jumpdir = MOVE_UP;
				return true;
			}
			// These checks are not chained with else, so a hole below overrides IDLE, and RISE
			// overrides both. faceTarget still runs after IDLE or FALL was chosen.
			if (!onGround(m_p + XDelt[m_Action], m_q))
			{
				m_State = STATE_IDLE;
			}
			if (isHole(m_p, m_q + m_nHeight))
			{
				m_State = STATE_FALL;
			}
			if (canDropBelow())
			{
				m_State    = STATE_RISE;
			}
			else
			{
				faceTarget();
			}
		}
		return false;
	}
	/**
	 * Rises 4 px per tick while m_Acount is at most 48, which is 13 ticks or 52 px, then returns
	 * true. update then switches to FALL until landing.
	 */
	boolean riseStep()
	{
		if (m_Acount <= CELL_WIDTH *2 )
		{
			m_Acount += NudgeDY;
			m_q += -NudgeDY;
			if(m_Acount%8 == 0) m_FrameOffset = 1 - m_FrameOffset;
                        return false;
		}
		m_Acount = 0;
                return true;
	}
	/**
	 * True only when the hero's row is above the row of the creature's top edge, the space above
	 * is passable, and the hero's state is not 3. Example: top edge y = 59 is row 2, and a hero in
	 * row 1 qualifies.
	 */
	boolean canDropBelow()                   
	{
		int lx = m_pGameWorld.getHeroRow();
		if (lx < (m_q - m_nHeight/2)/CELL_WIDTH)
		{
			if (canJumpUp(m_p, m_q))
			{
				if (m_pGameWorld.getHeroState() != 3)
					return true;
			}
		}
		return false;
	}	 
	/**
	 * Turns left only when the hero is in the same row, but turns right for a greater column in
	 * any row. Otherwise facing is unchanged.
	 */
	void faceTarget()
	{
		int targetCol = m_pGameWorld.getHeroCol();
		int targetRow = m_pGameWorld.getHeroRow();
		int myCol = m_p / CELL_WIDTH;
		int myRow = m_q / CELL_WIDTH;
		if (targetCol < myCol && targetRow == myRow)
		{
			m_Action = DIR_LEFT;
		}
		else if (targetCol > myCol)
		{
			m_Action = DIR_RIGHT;
		} 
	}
	/**
	 * Compares columns only, so the hero's row has no effect. Equal columns keep the current
	 * facing.
	 */
	void faceHero()
	{
		int lx = m_pGameWorld.getHeroCol();
		int cx = m_p/CELL_WIDTH;
		if (lx < cx)
		{
			m_Action = DIR_LEFT;
		}
		else if (lx > cx)
		{
			m_Action = DIR_RIGHT;
		}
	}
	void maybeTurn()
	{
		switch (m_State)
		{
		    case STATE_IDLE:
				// random.nextInt can be negative, so abs of the remainder gives a one-in-sixteen
				// chance per tick.
				if (Math.abs(random.nextInt() % 16) == 0)
				{
					m_State = STATE_WALK;
					// Reverses when the cell ahead has no ground, so the walk starts toward
					// ground.
					if (!onGround(m_p + XDelt[m_Action], m_q))
					{
						m_Action = 1 - m_Action;
					}
				}
			    break;

			default:
		}
	}
    /**
     * maybeTurn runs before the switch, so an IDLE creature can start walking on the same tick.
     */
    void update()
    {
    	maybeTurn();
		switch (m_State)
		{
			case STATE_IDLE:
				{
				// IDLE animates every m_IdleDelay + 1 = 7 ticks. Type 0 toggles its frame, and
				// other types flip their facing.
				if(m_IdleCnt > 0)
				{
					m_IdleCnt--;
					break;
				}
				m_IdleCnt = m_IdleDelay;
				if(m_MonsterType == 0)
				{
					m_FrameOffset = 1 - m_FrameOffset;
				}
				else
				{
				   m_Action = 1 - m_Action;
				}
				}
				break;
			case STATE_WALK:
			   {
			   idleStep();
			   break;
			   }
			case STATE_STAIRS:
			   {
                           // The if/else below is the body of this if, so the stair follow-up runs
                           // only on the tick walkStep completes a cell. The else at the end pairs
                           // with jumpdir == 2, so a descent without ground underneath continues
                           // with another diagonal cell.
                           if(walkStep())
			   if(jumpdir == 2)
				{
				if (isStep(m_p + XDelt[m_Action], m_q))
				{
					m_State               = STATE_STAIRS;
					m_FrameOffset = 0;
					jumpdir = 2;
					snapToTile();
					break;
				}
				if (isStep(m_p + XDelt[m_Action], m_q + m_nHeight))
				{
					m_State            = STATE_STAIRS;
					m_FrameOffset = 0;
					jumpdir = MOVE_UP;
					snapToTile();
					break;
				}
				else
				{
					snapToTile();
					m_State               = STATE_WALK ;
				}
				}
				else
				{
					if (onGround(m_p, m_q))
					{
						m_State                  = STATE_WALK ;
						m_FrameOffset    = 0;
					}
				}
				break;
			   }
			case STATE_FALL :
			{
				if (fallStep())
				{
					m_State = STATE_IDLE;
					// Type 1 has an even chance, on landing, of throwing a snowball half a cell
					// ahead in its facing direction.
					if(m_MonsterType == 1)
					if(Math.abs(random.nextInt() % 2) == 0)
					   m_pGameWorld.throwSnowball(m_p + XDelt[m_Action]/2, m_q, m_Action, 2);
				}
				break;
			}
			case STATE_RISE :
				if (riseStep())
				{
					m_State = STATE_FALL ;
				}
				break;

			// Each full countdown of 16 ticks plus one reload tick lowers the stun level by one,
			// so recovery from level 5 takes 6 × 17 = 102 ticks.
			case STATE_STUNNED :
				{
				if(m_delay > 0)
				{
				   m_delay--;
				   break;
				}
				m_delay = m_Sdelay;
				if(m_BigCntDelay > 0)
				{
					m_BigCntDelay --;
					break;
				}
				m_State = STATE_IDLE;
				}
				break;
			// Waits out the triple delay set by updateWait, then returns to STUNNED one level
			// lower.
			case STATE_SLEEP :
				{
				if(m_delay > 0)
				{
				   m_delay--;
				   break;
				}
				m_delay = m_Sdelay;
				m_BigCntDelay --;
				m_State = STATE_STUNNED;
				}
				break;
			case STATE_ROLL :
				updateMove();
				break;
			// Halfway through the countdown, at m_delay 8, the frame flips and a bonus spawns in
			// the row below the one holding the centre.
			case STATE_DEAD:
				{
				if(m_delay > 0)
				{
				   m_delay--;
				   if(m_delay == m_Sdelay/2)
				   {
				      m_FrameOffset = 1 - m_FrameOffset;
				      m_pGameWorld.spawnBonus(m_p/CELL_WIDTH, 1 + m_q/CELL_WIDTH);
				   }
				   break;
				}
				m_delay = m_Sdelay;
				m_State = STATE_INACTIVE;
				// Going to STATE_INACTIVE stops update and paint from acting, so the object can be
				// reused by reset.
				m_pGameWorld.removeMonster();
				m_pGameWorld.updateKills();
				m_pGameWorld.setCombo(0);
				break;
				}
			case STATE_STEP_DOWN :
			{
				climbStep();
				break;
			}
			// Moves 12 px sideways and 4 px up per tick (ddyPos[2] = -4) for m_Sdelay ticks, then
			// scores and removes the creature.
			case STATE_EXIT :
				{
				if(m_delay > 0)
				{
				   m_delay--;
				   m_p += ddxPos[m_Action]*3;
				   m_q += ddyPos[2];
				   break;
				}
				m_delay = m_Sdelay;
				m_State = STATE_INACTIVE;
				m_pGameWorld.addScore(100);
				m_pGameWorld.removeMonster();
				m_pGameWorld.updateKills();
				break;
				}
			default:
				break;
		}
	}
	/**
	 * Right-facing frames sit 2 rows after the idle base and 3 after the run base. STUNNED draws a
	 * second, hurt frame over the idle frame, chosen by the stun level.
	 */
	void paint(Graphics g)
	{
	    switch (m_State)
		{
			case STATE_IDLE:
				if (m_Action == DIR_LEFT)
				{
				    Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[idle[m_MonsterType] + m_FrameOffset]);
				}		
				else
				{
					Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[idle[m_MonsterType] + m_FrameOffset + 2]);
				}
				break;
			case STATE_WALK:
				if (m_Action == DIR_LEFT)
				{
				    Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[run[m_MonsterType] + m_FrameOffset]);
				}		
				else
				{
					Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[run[m_MonsterType] + m_FrameOffset + 3]);
				}
				break;
			case STATE_STAIRS:
			case STATE_STEP_DOWN:
				if (m_Action == DIR_LEFT)
				{
				    Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[run[m_MonsterType] + m_FrameOffset]);
				}		
				else
				{
					Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[run[m_MonsterType] + m_FrameOffset + 3]);
				}
				break;
			case STATE_FALL :
			case STATE_RISE :
				if (m_Action == DIR_LEFT)
				{
				    Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[idle[m_MonsterType]]);
				}		
				else
				{
					Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[idle[m_MonsterType] + 2]);
				}
				break;
				case STATE_STUNNED:
				if (m_Action == DIR_LEFT)
				{
				    Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[idle[m_MonsterType]]);
				    Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[hurt[m_MonsterType] + m_BigCntDelay]);
				}		
				else
				{
				    Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[idle[m_MonsterType]]);
				    Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[hurt[m_MonsterType] + m_BigCntDelay]);
				}
				break;
			case STATE_SLEEP:
			case STATE_ROLL:
				// SLEEP and ROLL use row Hurt (32) for every monster type.
				Creature.drawFrame(g, m_pImg, m_p  + m_pGameWorld.getOffsetX(), m_q  + m_pGameWorld.getOffsetY(), -1, m_pMember[Hurt + m_FrameOffset]);
				break;
			case STATE_DEAD:
				Creature.drawFrame(g, m_pImg, m_p  + m_pGameWorld.getOffsetX(), m_q  + m_pGameWorld.getOffsetY(), -1, m_pMember[Score + m_FrameOffset]);
				// The label rises one pixel per tick as m_delay counts down.
				g.drawString("100", m_p  + m_pGameWorld.getOffsetX(), m_q  + m_pGameWorld.getOffsetY() - (m_Sdelay - m_delay), Graphics.TOP | Graphics.LEFT);
				break;
			case STATE_EXIT:
			    if (m_Action == DIR_LEFT)
				{
				    Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[run[m_MonsterType] + m_FrameOffset]);
				}		
				else
				{
					Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), m_q + m_pGameWorld.getOffsetY(), -1, m_pMember[run[m_MonsterType] + m_FrameOffset + 3]);
				}
				g.drawString("100", m_p  + m_pGameWorld.getOffsetX(), m_q  + m_pGameWorld.getOffsetY(), Graphics.TOP | Graphics.LEFT);
				break;
			default:
			   break;
		}
	}

	/**
	 * Drives the one-in-sixteen walk start and the throw chance after a fall.
	 */
	private    Random        random = new Random();
//Direction
public static final int DIR_LEFT			= 0x0000;
public static final int DIR_RIGHT			= 0x0001;
//State
public static final int STATE_IDLE			= 0;
public static final int STATE_WALK			= 1;
public static final int STATE_STAIRS			= 2;
public static final int STATE_FALL			= 3;
public static final int STATE_RISE			= 4;
public static final int STATE_INACTIVE			= 5;
public static final int STATE_STUNNED			= 6;
public static final int STATE_SLEEP			= 7;
public static final int STATE_ROLL		= 8;
public static final int STATE_DEAD			= 9;
public static final int STATE_STEP_DOWN			= 10;
public static final int STATE_EXIT			= 11;

/**
 * Set by updateWait during a step and consumed by idleStep at the next cell boundary.
 */
private boolean m_bHit = false;
private int     m_State      = STATE_INACTIVE;
//Move
public static final int MOVE_NONE      = 0;
public static final int MOVE_RIGHT      = 1;
public static final int MOVE_LEFT      = 2;		
public static final int MOVE_UP        = 3;
public static final int MOVE_DOWN      = 4;
public static final int MOVE_JUMP      = 5;

/**
 * Facing (0 or 1) in most states. In ROLL it can also hold MOVE_UP, MOVE_DOWN or MOVE_JUMP, with
 * the facing kept in m_nDirbase.
 */
private int     m_Action    = 0;
private int     m_nDirbase        = 0;

private Image m_pImg     = null;
private GameWorld m_pGameWorld = null;
/**
 * x of the sprite centre, normally a cell centre.
 */
private     int m_p;
/**
 * y of the sprite centre, so the bottom edge is m_q + m_nHeight/2.
 */
private     int m_q;
private     int m_nWidth;
private     int m_nHeight;
private     int sPos    = 0;
private     int m_IdleDelay    = 6;
private     int m_IdleCnt     = m_IdleDelay;
private     int m_FrameOffset  = 0;
/**
 * Pixels moved in the current step. Reset to 0 at each cell boundary, and used modulo 8 to time
 * animation toggles.
 */
private     int m_Acount     = 0;
private     int MOVE_SPEED   = 4;
private     int NudgeDY   = 4;
private     int[] NudgePY   = {-NudgeDY, NudgeDY};
/**
 * Indexed 0 to 3 as left, right, up, down, giving a per-tick offset of 4 px in the matching axis.
 */
private     int[] ddxPos = {-MOVE_SPEED, MOVE_SPEED, 0, 0};
private     int[] ddyPos = {0, 0, -MOVE_SPEED, MOVE_SPEED};
/**
 * One tile is 24 px on both axes, for column and row arithmetic alike.
 */
private     int CELL_WIDTH   = 24;
private     int[] XDelt     = {-CELL_WIDTH, CELL_WIDTH};
private     int[] jmpos     = {4, 2};
/**
 * Stun level from 0 to 5, also the offset from hurt[type] to the overlay frame.
 */
private     int m_BigCntDelay   = 0;
private     int Score     = 32;

/**
 * Base tick count for stun recovery, sleep (times 3), death and exit.
 */
private     int m_Sdelay      = 16;
private     int m_delay    = m_Sdelay;
private     int m_BigCnt      = 0;
private     int m_BigMax     = 1;

/**
 * Index into ddyPos for the vertical part of a diagonal move: 2 moves up, 3 moves down.
 */
private     int jumpdir = 2;
private     int m_EnemyDir        = 0;
private     int m_MonsterType         = 0;
private     int Hurt         = 32;
/**
 * The first m_pMember row for each monster type, indexed by m_MonsterType (0 or 1).
 */
private     int[]   idle    = {0, 10};
private     int[]   run     = {4, 14};
private     int[]   hurt    = {20, 27};
private     int[]   hurtEnd    = {25,32};
private     int[][] m_pMember = {{226, 26, 17, 29}, {206, 27, 19, 26}, {98, 26, 17, 29}, {114, 27, 19, 26},
            {208, 27, 19, 26}, {189, 27, 19, 26}, {170, 26, 19, 27}, {115, 27, 18, 26}, {133, 27, 19, 26},
            {152, 27, 19, 26}, {162, 2, 24, 24}, {162, 2, 24, 24}, {50, 2, 23, 24}, {50, 2, 23, 24}, {162, 2, 24, 24},
            {140, 1, 23, 25}, {118, 0, 22, 25}, {50, 2, 23, 24}, {73, 1, 22, 25}, {95, 0, 23, 25}, {257, 56, 19, 20},
            {238, 55, 19, 21}, {217, 55, 21, 21}, {195, 55, 22, 23}, {172, 53, 23, 26}, {58, 27, 26, 26},
            {211, 0, 26, 26}, {276, 56, 19, 20}, {295, 45, 19, 20}, {293, 0, 21, 21}, {292, 21, 22, 23},
            {149, 53, 23, 26}, {58, 27, 26, 26}, {211, 0, 26, 26}, {238, 3, 31, 23}, {260, 29, 26, 23}};
}
