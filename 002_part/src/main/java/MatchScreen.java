/*
 * Simulates a football match one move at a time and draws it: a score box, a five-column pitch
 * with each side's players as dots, a commentary log with the newest entry first, and a banner
 * after each shot. start resets the state; after that the caller keeps calling update, which plays
 * at most one move per call, and paint, which draws the current state. Possession and position are
 * held in attackSide, defendSide and phase, and setPhase and setAttacker derive the rating slots
 * and the selected player from them. When move 90 is played, update records the result on both
 * teams and pays the bonus; randomizeScores records a result without playing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MatchScreen
{
	/**
	 * Counts the moves played; each log entry carries it, and the value 90 ends the match for
	 * update and paint.
	 */
	public int moveCount=0;
	/**
	 * When set, update ignores the clock and dismisses a banner at once, and paint draws nothing.
	 */
	public boolean paused=false;
	
	/**
	 * Static, so only the first screen constructed loads it; bannerKind picks one of its three
	 * tiles.
	 */
	public static Image[]eventIcons;
	
	private Vector log;//Match commentary.
	
	private Team home,away;//The home's and away's team.
	/**
	 * homeSide and awaySide fix which direction counts as forward and where each side's dots are
	 * drawn; attackSide and defendSide swap whenever possession changes.
	 */
	private Team homeSide,awaySide,attackSide,defendSide;
	/**
	 * Index into the attacking side's player list at attackIndex, drawn as the pulsing dot.
	 */
	private int selectedPlayer;
	
	private boolean bannerShown;
	private static String bannerText;
	private static String[]actionTexts={"定位","丢球","漏踢","越位","抢断"};
	private static String[]saveTexts={"救球","捡球"};
	private static String[]shotTexts={"射偏","射高","偏离"};
	/**
	 * 0 after a goal, 1 after a lucky miss, 2 after a save.
	 */
	private int bannerKind;
	private static int whiteColor=0xffffff,blackColor=0;

	private int homeScore,awayScore;
	private Team leadingSide,trailingSide;//Not necessarily home or away.
	
	private int phase;//One of the aGK-aATT constants below.
	/**
	 * Slots into the teams' abilityByPos and playersByPos arrays, recomputed by setPhase from
	 * phase and the attacking side.
	 */
	private int attackIndex,defendIndex;
	private int attackSlot,defendSlot;
	private boolean offsideCheck;//Set once the attackers have beaten the last line of defence.
	
	static final int aGK=0;
	static final int aDEF=1;
	static final int aDM=2;
	static final int aAM=3;
	static final int aATT=4;
	
	private static Font smallFont,largeFont;
	
	//Times
	private long lastTickTime;
	//Animation frame of the selected player's marker.
	private static int pointFrame=0;
	public MatchScreen()
	{
		//If the images have not been loaded (i.e. the static array is null) then
		//do this
		if(eventIcons==null)
			loadResources();
	}

	private void loadResources()
	{
		eventIcons=GameUtils.splitImage(GameUtils.loadImage("/events.png",0,0),0,0,3,1,40,40);

		smallFont=Font.getFont(0,0,0);
		largeFont=Font.getFont(Font.FACE_PROPORTIONAL,0,0);
	}

	/**
	 * Must run before update or paint. The phase is set before setAttacker because setAttacker
	 * recomputes the slots from the current phase; on a first start attackSide is still null, so
	 * only the second computation counts.
	 */
	public void start(Team home,Team away)
	{
		paused=false;moveCount=0;

		this.home=home;
		this.away=away;
		homeSide=this.home;
		awaySide=this.away;
		
		offsideCheck=false;
		bannerShown=false;

		// Zero makes the first elapsed time huge, so the kick-off move plays on the first update.
		lastTickTime=0L;
		
		homeScore=awayScore=0;
		
		if(log==null)
			log=new Vector();
		else
			log.removeAllElements();
		setPhase(aDM,false);
		setAttacker(home,false);
		addLog("开球！");
	}

	/**
	 * paint reads the one-letter prefix to choose a kit and strips it before drawing, so it must
	 * stay one character; for example, away attacking at move 12 logs "B12' " followed by the
	 * text.
	 */
	private void addLog(String text)
	{
		String prefix="A";
		if(attackSide==away)
			prefix="B";
		
		log.addElement(prefix+moveCount+"' "+text);
	}

	public void update(long et)throws Exception
	{
		if(!paused)
		{
			//Only move if time has passed.
			long diff=System.currentTimeMillis()-lastTickTime;
				
			if(bannerShown)//If showing a score banner, show for at least 2000ms
			{
				if(diff>=2000)
				{
					bannerShown=false;
					// The side that defended the shot, whether it conceded or saved, restarts from
					// midfield, and a move is still played in this same call.
					setAttacker(defendSide,false);
					setPhase(aDM,false);offsideCheck=false;
				}
				else
				//Don't process another move
				return;
			}
			else
			{
				if(diff<400)
				{
					//Don't process another move
					return;
				}
			}
			
			// Taken only after the waits pass, so moves are at least 400 ms apart and banners stay
			// for 2000 ms.
			lastTickTime=System.currentTimeMillis();
		}
		else
		{
			if(bannerShown)//Dismiss the banner at once.
			{
				bannerShown=false;
				setAttacker(defendSide,false);
				setPhase(aDM,false);offsideCheck=false;
			}			
		}
		
		// Move 90 ends the match: no further moves are played, results are recorded and the bonus
		// paid when the count reaches it, and paint stops drawing at this count.
		if(moveCount==90)
			return;
		
		Ratings attackPos=attackSide.abilityByPos[attackIndex];
		Ratings defendPos=defendSide.abilityByPos[defendIndex];
		// Midfield duel: each side draws a random value between an eighth of its rating and the
		// full rating; for example, with M=80 and D=64 the attacker draws from 10..80 and the
		// defender from 8..64, and the attacker passes only if its draw is higher.
		if((phase==aDEF||phase==aDM||phase==aAM)&&(!offsideCheck))
		{
			int M=GameUtils.percent(attackPos.foul+attackPos.tactics/2,attackPos.average());//Attack rating
			int D=GameUtils.percent(defendPos.positioning+defendPos.tactics/3,defendPos.average());//Defence rating
			if(GameUtils.randomInt(M/8,M)>GameUtils.randomInt(D/8,D))//Pass
			{
				// Home moves toward aATT by raising phase and away moves toward aGK by lowering
				// it, so aAM and aDEF are each side's last line before a shot.
				if((attackSide==homeSide&&phase==aAM)||(attackSide==awaySide&&phase==aDEF))
				{
					offsideCheck=true;
					addLog("过防守");
				}
				else//Advance a phase
				{
					if(attackSide==homeSide)
						setPhase(phase+1,true);
					else
						setPhase(phase-1,true);
					addLog("过"+phaseName(phase));
				}
			}
			else//Interception
			{
				// Possession flips but the phase stays, and the selected index is kept wherever
				// the new list is long enough.
				setAttacker(defendSide,true);
				addLog(GameUtils.randomChoice(actionTexts));
			}
		}
		else
		if(((attackSide==homeSide&&phase==aAM)||(attackSide==awaySide&&phase==aDEF))&&offsideCheck)
		{
			if(phase==aAM)//shoot
				setPhase(aATT,false);
			else//shoot at the other goal
				setPhase(aGK,false);
			Vector attackers=attackSide.playersByPos[aATT];
			// The move is not counted here; phase is already aATT or aGK, so the next update takes
			// the restart branch and hands the ball to the other side.
			if(attackers.size()==0)
				return;
			Hero striker=(Hero)attackers.elementAt(GameUtils.randomInt(0,attackers.size()-1));
			Ratings gkPos=defendSide.abilityByPos[1];
			int M=GameUtils.randomInt(0,GameUtils.percent(striker.stats.shooting,striker.stats.morale));//Shooting-performance
			int D=GameUtils.randomInt(0,GameUtils.percent(gkPos.goalkeeping,gkPos.morale));//Goalkeeper-fitness
			// Tested before the M-against-D contest, so a lucky miss overrides a goal: with
			// shooting 60, any draw below 20 is a miss.
			if(GameUtils.randomInt(0,striker.stats.shooting)<striker.stats.shooting/3)//Miss by luck.
			{
				addLog("射门!"+GameUtils.randomChoice(shotTexts));
				addLog("踢球");
				//Banner
				bannerShown=true;
				bannerText="丢球";bannerKind=1;
			}
			else
			if(M>D)//scored
			{
				if(!paused)
					GameUtils.init();

				// Compares with home rather than homeSide so that goals stay with the real team.
				if(attackSide==home)
					homeScore++;
				else
					awayScore++;
				addLog("得分!");
				bannerShown=true;
				bannerText="比分"+homeScore+"-"+awayScore;bannerKind=0;
			}
			else//missed
			{
				addLog("射门"+GameUtils.randomChoice(saveTexts));
				//Banner
				bannerShown=true;
				bannerText="救球!";bannerKind=2;
			}
		}
		else
		if(phase==aGK||phase==aATT)
		{
			addLog("传球");
			setAttacker(defendSide,false);
			setPhase(aDM,false); 
			offsideCheck=false;
		}
		moveCount++;
		// Reached only after a counted move, so results and the bonus are handled once per played
		// match.
		if(moveCount==90)
		{
			refreshSides();
			GameCanvas.instance.payoutBonus();
		}
	}
	/**
	 * The stronger team, or home when the two are equal, draws its score from a range that starts
	 * at the weaker side's score, which is drawn between 0 and 3.
	 */
	public void randomizeScores()
	{
		if(home.getOverall()>=away.getOverall())
		{		
			awayScore=GameUtils.randomInt(0,3);
			homeScore=GameUtils.randomInt(awayScore,awayScore+3);
		}
		else
		{
			homeScore=GameUtils.randomInt(0,3);
			awayScore=GameUtils.randomInt(homeScore,homeScore+3);
		}

		//Do this _after_ setting scores!
		refreshSides();
	}

	/**
	 * Each call records a win, loss or draw and adds goals again, so it must run only once per
	 * match.
	 */
	private void refreshSides()
	{
			if(homeScore>awayScore)
			{
				leadingSide=home;
				trailingSide=away;
			}
			if(awayScore>homeScore)
			{
				leadingSide=away;
				trailingSide=home;
			}
			if(homeScore==awayScore)
			{
				leadingSide=null;
				trailingSide=null;
			}
			if(leadingSide==null)
			{
				home.recordDraw();
				away.recordDraw();
			}
			else
			{
				leadingSide.recordWin();
				trailingSide.recordLoss();
			}
			home.addGoals(homeScore,awayScore);
			away.addGoals(awayScore,homeScore);
	}
	public int getHomeScore()
	{
		return homeScore;
	}
	public int getAwayScore()
	{
		return awayScore;
	}
	/**
	 * mapSlot's attack flag gives away's layout, so the slots are swapped when home attacks: at
	 * aDEF with home attacking, attackIndex is 2 and defendIndex is 4, and with away attacking
	 * they are 4 and 2.
	 */
	private void setPhase(int newPhase,boolean tryKeepPlayer)
	{
		this.phase = newPhase;
		
		attackSlot=mapSlot(newPhase,true);//Simulate attack side;
		defendSlot=mapSlot(newPhase,false);//Simulate defend side;
		
		if(attackSide==homeSide)
		{
			attackIndex=defendSlot;
			defendIndex=attackSlot;
		}
		else
		{
			attackIndex=attackSlot;
			defendIndex=defendSlot;
		}
		// With an empty list selectedPlayer is left unchanged; with tryKeepPlayer, an index past
		// the end is clamped to the last player.
		if(attackSide!=null&&attackSide.playersByPos[attackIndex].size()>0)
		{
			if(tryKeepPlayer)
			{
				int old=selectedPlayer;
				int max=attackSide.playersByPos[attackIndex].size()-1;
				if(max<old)
					selectedPlayer=max;
			}
			else
				selectedPlayer = GameUtils.randomInt(0, attackSide.playersByPos[attackIndex].size());
		}
	}

	/**
	 * Maps a phase to the position slot used for it.
	 * @param newPhase
	 * @param attack
	 */
	private int mapSlot(int newPhase,boolean attack)
	{
		// Home's slot for column v is mapSlot(v,false) and away's is mapSlot(v,true); slot 0 is
		// never drawn by paint, and unknown phases also give 0.
		switch(newPhase)
		{
			case aGK://Goalkeeper
			{
				if(attack)
					return 0;
				else
					return 1;
			}
			case aDEF://Defense
			{
				if(attack)
					return 4;
				else
					return 2;
			}
			case aDM://Defensive Midfield
			{
				if(attack)
					return 3;
				else
					return 3;
			}
			case aAM://Attacking Midfield
			{
				if(attack)
					return 2;
				else
					return 4;
			}
			case aATT://Attackers
			{
				if(attack)
					return 1;
				else
					return 0;
			}
		}
		return 0;
		
	}
	/**
	 * defendSide is always the other of home and away, and setPhase then recomputes the slots for
	 * the unchanged phase.
	 */
	private void setAttacker(Team newAttacker,boolean tryKeepPlayer)
	{
		attackSide=newAttacker;
		
		if(attackSide==home)
			defendSide=away;
		else
			defendSide=home;

		setPhase(phase,tryKeepPlayer);
	}
	public static String phaseName(int value)
	{
		switch(value)
		{
			case aGK:
				return "球门";
			case aDEF:
				return "后场";
			case aDM:
				return "中场";
			case aAM:
				return "后场";
			case aATT:
				return "球门";
		}
		return "无";
	}

	public void paint(Graphics g, int width, int height)
	{
		if(paused)
			return;
		if( moveCount==90 )
			return;
		
		g.setFont(largeFont);

		// The score box holds two text rows, with the home row at the top and the away row below
		// it.
		int logTop=1,logLeft=2,logBoxWidth=width-4,logBoxHeight=GameCanvas.fontHeight*2+5;
		
		ListMenu.drawFrame(g,logLeft,logTop,logBoxWidth,logBoxHeight);
		logLeft+=2;
		logTop+=3;
		
		g.drawImage(home.getSmallKitImage(),logLeft,logTop-2,Graphics.LEFT|Graphics.TOP);
		g.drawString(home.name,logLeft+home.getSmallKitImage().getWidth()+3,logTop-2,Graphics.LEFT|Graphics.TOP);
		g.drawString(Integer.toString(getHomeScore()),width-12,logTop-2,Graphics.LEFT|Graphics.TOP);
		g.drawImage(away.getSmallKitImage(),logLeft,logTop+9+5+6,Graphics.LEFT|Graphics.TOP);
		g.drawString(away.name,logLeft+home.getSmallKitImage().getWidth()+2,logTop+14+6,Graphics.LEFT|Graphics.TOP);
		g.drawString(Integer.toString(getAwayScore()),width-12,logTop+14+6,Graphics.LEFT|Graphics.TOP);
		
		// 112/5+1 gives 23 px per phase column; drawField highlights the column for the current
		// phase.
		int pitchWidth=112,unitWidth=pitchWidth/5+1;
		int pitchHeight=62;
		int pitchX=(width-pitchWidth)/2,pitchY=GameCanvas.fontHeight*2+7;
		drawField(g,pitchX,pitchY,pitchWidth,pitchHeight,unitWidth,phase);
		// Moves the dots inside the pitch border; away dots shift a further 7 px so the two sides
		// can share a column.
		pitchX+=4;

			int units,unitHeight;
			int h;//Top of the first row.
			for(int v=0;v<=4;v++)
			{
				//Use the specific sides for locations, use default for players.
				if(mapSlot(v,false)!=0)
				{
					units=homeSide.playersByPos[mapSlot(v,false)].size();
					// Spreads the players evenly down the column: three players give 62/4=15, so
					// the dots sit 15, 30 and 45 px below the pitch top.
					unitHeight=(pitchHeight)/(units+1);
					if(units>1)
					{
						unitHeight=pitchHeight/(units+1);
					}
					if(homeSide==home)
						g.setColor(whiteColor);
					else
						//paint the ellipses black
						g.setColor(blackColor);
					h=pitchY+unitHeight;
					for(int i=0;i<units;i++)
					{
						// The selected attacker is drawn with diameter pointFrame, centred where
						// its normal 5 px dot would be.
						if(attackSide==homeSide&&selectedPlayer==i&&attackIndex==mapSlot(v,false))
							g.fillArc(pitchX+(v)*unitWidth+2-pointFrame/2,h+i*unitHeight+2-pointFrame/2,pointFrame,pointFrame,0,360);
						else
							g.fillArc(pitchX+(v)*unitWidth,h+i*unitHeight,5,5,0,360);
					}
				}
				if(mapSlot(v,true)!=0)
				{
					units=awaySide.playersByPos[mapSlot(v,true)].size();
					unitHeight=(pitchHeight)/(units+1);
					if(units>1)
					{
						unitHeight=pitchHeight/(units+1);
					}
					if(awaySide==home)
						g.setColor(whiteColor);
					else
						//paint the ellipses black
						g.setColor(blackColor);
					h=pitchY+unitHeight;
					for(int i=0;i<units;i++)
					{
						if(attackSide==awaySide&&selectedPlayer==i&&attackIndex==mapSlot(v,true))
							g.fillArc(pitchX+7+(v)*unitWidth+2-pointFrame/2,h+i*unitHeight+2-pointFrame/2,pointFrame,pointFrame,0,360);
						else
							g.fillArc(pitchX+7+(v)*unitWidth,h+i*unitHeight,5,5,0,360);
					}
				}
			}
			// The post-increment makes pointFrame cycle through 0..6 before it resets.
			if(pointFrame++>5)
				pointFrame=0;
			

		g.setColor(0xffffff);
		// Counts the text rows that fit below the pitch; the loop fills at most rows-1 of them.
		int rows=(height-(pitchY+pitchHeight+2))/GameCanvas.fontHeight;
		if(log.size()>0)
		{
			for(int i=1;i<rows;i++)
			{
				if(log.size()-i>=0)
				{
					// log.size()-i reads from the newest entry backwards.
					String logEntry=(String)log.elementAt(log.size()-i);
					int y=pitchY+pitchHeight+3+(i-1)*(3+GameCanvas.fontHeight);
					if(logEntry.charAt(0)=='A')
						g.drawImage(home.getSmallKitImage(),2,y,Graphics.LEFT|Graphics.TOP);
					else
						g.drawImage(away.getSmallKitImage(),2,y+4,Graphics.LEFT|Graphics.TOP);

					g.drawString(logEntry.substring(1),16,y+1,Graphics.LEFT|Graphics.TOP);
				}
			}
		}
		if(bannerShown)
		{
			int ICON_SIZE=40;
			int halfWidth=ICON_SIZE/2,halfHeight=ICON_SIZE/2;
			// Centres the 40 px icon and raises it 38 px, framed white then black, with the banner
			// text centred under it.
			int y=height/2-halfHeight-15,x=width/2-halfWidth;
			g.setColor(0xffffff);
			g.drawRect(x-1,y-1-38,ICON_SIZE+1,ICON_SIZE+1);
			g.setColor(0x000000);
			g.drawRect(x-2,y-2-38,ICON_SIZE+2,ICON_SIZE+2);

			if(eventIcons!=null)
				if(bannerKind<=2&&bannerKind>=0)
					g.drawImage(eventIcons[bannerKind],x,y-38,Graphics.LEFT|Graphics.TOP);

			g.setFont(smallFont);
			GameUtils.drawOutlinedString(g,0x333333,0xbbbbbb,bannerText,x+halfWidth,y+ICON_SIZE+4-38,Graphics.HCENTER|Graphics.TOP);
		}
	}
	private void drawField(Graphics g,int x,int y,int width,int height,int unitWidth,int phase)
	{
		// The translation must be undone at the end, because paint draws everything after this in
		// screen coordinates.
		g.translate(x,y);
		g.setColor(0x118811);
		g.fillRect(0,0,width,height);
		g.setColor(0x44aa44);
		g.fillRect(phase*unitWidth,0,unitWidth,height);
		g.setColor(0xaaaaaa);
		g.drawLine(width/2,0,width/2,height);
		// Placed for a 62 px pitch height: the goal areas span 21..41, centred on the mid line at
		// 31.
		g.drawRect(0,21,9,20);//Goal areas.
		g.drawRect(width-9,21,9,20);
		g.drawRect(0,9,19,42);//Penalty areas.
		g.drawRect(width-19,9,19,42);
		g.drawArc(13,25,12,12,270,180);//Penalty arcs.
		g.drawArc(width-25,25,12,12,90,180);
		g.drawRect(15,height/2,1,1);//Penalty marks.
		g.drawRect(width-15,height/2,1,1);
		int W=20;
		g.drawArc(width/2-W/2,height/2-W/2,W,W,0,360);
		g.setColor(0xffffff);
		g.drawRect(0,0,width,height);
		g.translate(-x,-y);
	}
}
