/*
 * Moves one snowball: spawn places it in MOVING, update advances it 6 px per tick, and paint draws
 * it until it reaches EXPLODING, which update and paint both ignore. Types below HaveBall drop
 * faster the farther they fly and test blocks and GameWorld.snowballHits. HaveBall flies level and
 * tests only monsters.
 */
package TeldeVio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Snowball
{
	public Snowball(Image image, GameWorld level)
	   throws Exception
	{
		m_pImg    = image;
		m_pGameWorld = level;
	}
	/**
	 * A direction above 1 counts as left, and a left throw starts 8 px back. Vi is reset so the
	 * range count restarts.
	 */
	void spawn(int ox, int oy, int direction, int type)
	{
	    m_State    = STATE_MOVING;
            Orient    = direction;
            BigCnt  = type;
            Vi    = 0;
            if(direction>1)Orient  = ORIENT_LEFT;
            m_p = (Orient == ORIENT_LEFT) ? ox - 8 : ox;
            m_q = oy + 4;
	}
	int getState()
	{
	    return m_State;
	}
	boolean hitBlock(int x, int y)
	{
		return m_pGameWorld.isSolid(x, y);
	}
	void update()
	{
		switch (m_State)
		{
			case STATE_MOVING:
				// Vi is the distance flown, so the ball expires once it has travelled more than
				// THROW_RANGE.
				if(Vi > GameCanvas.THROW_RANGE)
				{
					m_State   = STATE_EXPLODING;
					Vi  = 0;
					break;
				}
				loopCnt++;
				Vi += speed;
				m_p += ddxPos[Orient];
				// thrown balls fall in an arc, the big ball flies straight
				if(BigCnt < HaveBall)
				{
					// The drop per tick grows in step with the distance flown, which bends the
					// path into a curve.
					m_q += (Vi / (GameCanvas.THROW_RANGE/ 6) );
					if(hitBlock(m_p, m_q))
					{
						// Hitting a block switches to SPLITTING and the BigBall frame. The
						// snowballHits test below still runs on the same tick.
						m_State   = STATE_SPLITTING;
						BigCnt = BigBall;
					}
					if(m_pGameWorld.snowballHits(m_p, m_q, BigCnt))
					{
						m_State   = STATE_EXPLODING;
						Vi  = 0;
					}
				}
				if(BigCnt == HaveBall)
				{
					// A right-moving ball tests half its frame width ahead, reading the width from
					// column 2 of its frame row.
					int   ofs = (Orient == ORIENT_LEFT) ? 0 : m_pFrame[BigCnt][2]/2;
					if(m_pGameWorld.hitMonster(m_p + ofs  , m_q))
					{
						m_State   = STATE_EXPLODING;
						Vi  = 0;
					}
				}
				break;
			// Slides down 1 px per tick for cntSt (8) ticks, then reloads the counter and expires.
			case STATE_SPLITTING:
				if (m_cntSt > 0)
				{
					m_q ++;
					m_cntSt--;
					return;
				}
				else
				{
					m_cntSt = cntSt;
					m_State   = STATE_EXPLODING;
					Vi  = 0;
				}
				break;
			default:
				break;
		}
	}
	void paint(Graphics g)
	{
	   if(m_State != STATE_EXPLODING)
	      Creature.drawFrame(g, m_pImg, m_p + m_pGameWorld.getOffsetX(), 
	      m_q + m_pGameWorld.getOffsetY(), -1, m_pFrame[BigCnt]);
	}

private	int		m_p;
private	int		m_q;
//Direction
public final static int ORIENT_LEFT		= 0x0000;
public final static int ORIENT_RIGHT		= 0x0001;
//Snowball Type 
public final static int Fly			= 0;
public final static int SimballBall		= 1;
public final static int HaveBall		= 2;
public final static int BigBall		= 3;
private	int		Orient			= ORIENT_LEFT;
//State
public final static int STATE_MOVING		= 0;
public final static int STATE_SPLITTING		= 1;
public final static int STATE_EXPLODING		= 2;
/**
 * New balls start in EXPLODING, so they are neither moved nor drawn until spawn is called.
 */
private	int     m_State = STATE_EXPLODING;
private	int	speed	= 6;
private	int		ddxPos[]		      = {-speed, speed};
private int     Vi    = 0;
private int     moveCnt   = 10;

private Image m_pImg     = null;
private GameWorld m_pGameWorld = null;
private int     BigCnt			= Fly;
private int     cntSt      = 8;
private int     m_cntSt    = cntSt;
private	int 	loopCnt		= 0;
private int   m_pFrame[][   ] =  {{247, 29, 9, 9} ,
			        {243, 39, 16, 16} ,
			        {   70, 54, 30, 18},
			        {   260, 29, 26, 23}};
}
