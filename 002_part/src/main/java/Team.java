/*
 * Models one club: a squad of Hero players grouped by position, a league record and jersey images.
 * The constructor builds a fixed eleven-player squad from a level value. sortPlayers regroups the
 * players by position, and refreshAbility recomputes totals and caches totalAbility; the morale
 * methods applyWear and changeMorale call it again. Match results go through addGoals and the
 * record methods, which set the points and goal difference that League ranks by. save and load
 * handle one team in a fixed field order and store players only for the user team.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Team 
{
	/**
	 * Shared by all teams and filled by loadKits or by the first image getter. The constructor
	 * reads bigKits.length, so one of these must run before the first Team is created.
	 */
	private static Image[] bigKits, smallKits;
	
	public String name;
	public Vector players;
	public Vector[] playersByPos;
	public Ratings[] abilityByPos;	
	
	// Results
	public int wins, losses, draws;
	public int points;
	public int goalsFor, goalsAgainst;		
	public int lastResult;
	public int lastGoalsFor;
	public int lastGoalsAgainst;
	
	// Squad
	public int trainingPoints;
	public Ratings totalAbility;	
	
	// Status
	public int kitIndex;	
	/**
	 * The next kit to hand out; each new team takes it, and the counter wraps to 0 once it passes
	 * bigKits.length - 1.
	 */
	public static int kitCounter = 3;	
	
	// Flags
	public boolean isUser;
	/**
	 * For a computer team, level is the power League passes in; baseRating becomes every generated
	 * player's starting morale.
	 */
	public int level, baseRating;
	

	public Team(String name, int level, boolean isUser) 
	{
		this.isUser = isUser;
		this.level = level;
		this.name = name;
		this.players = new Vector();		
		this.baseRating = 50;
		if(isUser) baseRating = 20;	
		buildSquad();
				
		// Set kit
		kitIndex = kitCounter++;
		if(kitCounter > bigKits.length - 1) kitCounter = 0;		
	}
	

	public void buildSquad()
	{
		// Both branches build two players at position 4, four at 3, four at 2 and one at 1.
		// Computer players get null names.
		if(isUser)
		{
			// Players in one group share a single Ratings object: the two position-4 players share
			// a1, and the eight players at positions 2 and 3 share a2. adjustPlayerMorale(5)
			// therefore raises a2's morale by 40.
			Ratings a1 = new Ratings(level * 2, level, level, level, 0, baseRating);
			Ratings a2 = new Ratings(0, level * 2, level * 2, level, 0, baseRating);
			Ratings a3 = new Ratings(0, level, level, level, (level * 2), baseRating);
			Ratings a4 = new Ratings(level, level, level, level, level, baseRating);			
			
			addPlayer(new Hero("法瓦蒂", 4, a1), false);
			addPlayer(new Hero("罗多斯", 4, a1), false);
			addPlayer(new Hero("吉布森", 3, a2), false);
			addPlayer(new Hero("德尔萨", 3, a2), false);
			addPlayer(new Hero("摩根", 3, a2), false);
			addPlayer(new Hero("希尔", 3, a2), false);
			addPlayer(new Hero("拉多", 2, a2), false);
			addPlayer(new Hero("伽纳特", 2, a2), false);
			addPlayer(new Hero("格博迪", 2, a2), false);
			addPlayer(new Hero("凯培兹", 2, a2), false);
			addPlayer(new Hero("切德纳", 1, a3), false);
		}
		else
		{
			Ratings a1 = new Ratings(level * 2, level, level, level, 0, baseRating);
			Ratings a2 = new Ratings(0, level * 2, level * 2, level, 0, baseRating);
			Ratings a3 = new Ratings(0, level, level, level, (level * 2), baseRating);			
			
			addPlayer(new Hero(null, 4, a1), false);
			addPlayer(new Hero(null, 4, a1), false);
			addPlayer(new Hero(null, 3, a2), false);
			addPlayer(new Hero(null, 3, a2), false);
			addPlayer(new Hero(null, 3, a2), false);
			addPlayer(new Hero(null, 3, a2), false);
			addPlayer(new Hero(null, 2, a2), false);
			addPlayer(new Hero(null, 2, a2), false);
			addPlayer(new Hero(null, 2, a2), false);
			addPlayer(new Hero(null, 2, a2), false);
			addPlayer(new Hero(null, 1, a3), false);
		}
		
		// buildSquad only appends, so players must be empty beforehand, as it is in the
		// constructor and after the clear in load.
		sortPlayers();
		refreshAbility();
	}
	
	
	public Image getKitImage()
	{
		if(bigKits == null)
		{
			Image kits = GameUtils.loadImage("/jerseys.png", 0, 0);
			bigKits = GameUtils.splitImage(kits, 0, 0, 5, 2, 24, 20);
		}
		
		// A kitIndex outside the loaded images falls back to the last image.
		if(kitIndex >= bigKits.length || kitIndex < 0) 
		{
			kitIndex = bigKits.length - 2;
			return bigKits[bigKits.length - 1];
		}
		
		return bigKits[kitIndex];
	}
	
	
	public Image getSmallKitImage()
	{
		if(smallKits == null)
		{
			Image kits = GameUtils.loadImage("/jerseys-tiny.png", 0, 0);
			smallKits = GameUtils.splitImage(kits, 0, 0, 5, 2, 12, 10);
		}
		
		if(kitIndex >= smallKits.length || kitIndex < 0) 
		{
			kitIndex = smallKits.length - 2;
			return smallKits[smallKits.length - 1];
		}
		
		return smallKits[kitIndex];
	}	
	
	
	public static void loadKits()
	{
		Image kits = GameUtils.loadImage("/jerseys.png", 0, 0);
		bigKits = GameUtils.splitImage(kits, 0, 0, 5, 2, 24, 20);
		
		kits = GameUtils.loadImage("/jerseys-tiny.png", 0, 0);
		smallKits = GameUtils.splitImage(kits, 0, 0, 5, 2, 12, 10);
	}
	
	
	public int getGoalDiff()
	{
		return goalsFor - goalsAgainst;
	}
	
	
	public void sortPlayers()
	{
		// Players are bucketed by position 0 to 4, then players is rebuilt from position 4 down to
		// 0. A player with any other position lands in no bucket and drops out of players.
		playersByPos = new Vector[5];
		abilityByPos = new Ratings[5];
		
		for(int p = 0; p < 5; p++)
		{
			playersByPos[p] = new Vector();
			// An empty Ratings starts with count 0, so after the loop its average is the mean
			// morale of that position.
			abilityByPos[p] = new Ratings();
			
			for(int pp = 0; pp < players.size(); pp++)
			{
				Hero player = (Hero)players.elementAt(pp);
				
				if(player.position != p) continue;
				
				playersByPos[p].addElement(player);
				abilityByPos[p].add(player.stats);
			}
		}
		
		players.removeAllElements();
		
		for(int p = 4; p >= 0; p--)
		{
			for(int pp = 0; pp < playersByPos[p].size(); pp++)
			{
				Hero player = (Hero)playersByPos[p].elementAt(pp);
				players.addElement(player);
			}
		}
	}
	
	
	public void addPlayer(Hero player, boolean sort)
	{
		players.addElement(player);
		if(sort) sortPlayers();
	}
	
	
	public void resetStats()
	{
		points = 0;
		wins = 0;
		losses = 0;
		draws = 0;
		goalsFor = 0;
		goalsAgainst = 0;	
		
		lastGoalsFor = 0;
		lastGoalsAgainst = 0;
		
		lastResult = 0;
	}
	

	public void adjustPlayerMorale(int rating)
	{
		for(int i = 0; i < players.size(); i++)
		{
			Hero p = (Hero)players.elementAt(i);			
			// Morale is only capped at 100 here and totals are not refreshed; changeMorale also
			// floors at 1 and calls refreshAbility.
			p.stats.morale += rating;
			if(p.stats.morale > 100) p.stats.morale = 100;
		}
	}
	

	public void addGoals(int score, int tally) 
	{
		goalsFor += score;
		goalsAgainst += tally;	
		
		lastGoalsFor = score;
		lastGoalsAgainst = tally;		
	}
	

	public void recordWin()
	{
		// A win gives 3 points and +5 morale, a draw 1 point and no morale change, and a loss 0
		// points and -5 morale.
		points += 3;
		lastResult = 3;
		
		wins += 1;
		adjustPlayerMorale(5);
	}
	

	public void recordLoss() 
	{
		points += 0;
		lastResult = 0;
		
		losses += 1;
		adjustPlayerMorale(-5);
	}
	
	
	public void recordDraw()
	{
		points += 1;
		lastResult = 1;
		
		draws += 1;
	}
	
	
	public Ratings getTotalAbility()
	{
		// A fresh Ratings makes count equal to the squad size, and accumulated adds each running
		// total, so the player at index i of n counts n - i times. Eleven players with total 10
		// each give 10 × (1 + ... + 11) = 660.
		Ratings totalAbility = new Ratings();
		
		for(int i = 0; i < players.size(); i++)
		{
			Hero p = (Hero)players.elementAt(i);
			totalAbility.add(p.stats);
		}
		
		return totalAbility;
	}
	
	
	public int getOverall()
	{
		// With the 660 above, this returns 6.
		return getTotalAbility().accumulated / 100;
	}
	
	
	public void refreshAbility()
	{
		for(int i = 0; i < players.size(); i++)
			((Hero)players.elementAt(i)).stats.computeTotal();
		
		sortPlayers();		
		// The cached sum only changes when refreshAbility runs again.
		totalAbility = getTotalAbility();
	}
	
	
	public void applyWear()
	{
		for(int i = 0; i < players.size(); i++)
		{
			Hero p = (Hero)players.elementAt(i);
			
			if(p.stats.morale < 75) continue;
			
			// Integer division: paidWage 40, marketWage 80 and morale 90 give (4000 / 80) * 90 / 100 = 45.
			// A marketWage() of 0 throws here.
			p.stats.morale = (p.paidWage * 100 / p.marketWage()) * p.stats.morale / 100;
			// The result is kept within 1 to 100.
			if(p.stats.morale < 1) p.stats.morale = 1;
			if(p.stats.morale > 100) p.stats.morale = 100;
		}
		
		refreshAbility();
	}	
	

	public void changeMorale(int rating)
	{
		for(int i = 0; i < players.size(); i++)
		{
			Hero p = (Hero)players.elementAt(i);
			p.stats.morale += rating;
			
			if(p.stats.morale > 100) p.stats.morale = 100;
			if(p.stats.morale < 1) p.stats.morale = 1;
		}
		
		refreshAbility();
	}
	

	public int getTotalMarketWage()
	{
		int res = 0;
		for(int i = 0; i < players.size(); i++)
		{
			Hero player = (Hero)players.elementAt(i);
			res += player.marketWage();
		}
		return res;
	}	
	

	public int getTotalWage()
	{
		int res = 0;
		for(int i = 0; i < players.size(); i++)
		{
			Hero player = (Hero)players.elementAt(i);
			res += player.wage;
		}
		return res;
	}
	
	
	public static String getPositionName(int type)
	{
		switch(type)
		{
			// Positions 1 to 4 have names; anything else, including 0, gives a dash.
			case 1: return "守";
			case 2: return "后";
			case 3: return "中";
			case 4: return "前";
		}
		
		return "-";
	}
	

	/**
	 * load must read fields in exactly this order. kitIndex and lastResult are not written, so the
	 * loading team keeps its own values for them.
	 */
	public void save(DataOutputStream d) throws IOException
	{
		// Stats
		d.writeInt(wins);
		d.writeInt(losses);
		d.writeInt(draws);
		d.writeInt(points);
		d.writeInt(goalsFor);
		d.writeInt(goalsAgainst);
		d.writeInt(trainingPoints);
		
		// Last result
		d.writeInt(lastGoalsFor);
		d.writeInt(lastGoalsAgainst);
		
		// Team		
		d.writeUTF(name);
		d.writeBoolean(isUser);
		d.writeInt(level);
		d.writeInt(baseRating);
		
		// Players (user team)
		if(!isUser) return;
		d.writeInt(players.size());
		
		for(int i = 0; i < players.size(); i++)
		{
			Hero p = (Hero)players.elementAt(i);
			
			d.writeUTF(p.name);
			d.writeInt(p.position);
			d.writeInt(p.wage);
			d.writeInt(p.trainings);
			d.writeInt(p.paidWage);		
			d.writeInt(p.index);
			
			d.writeInt(p.stats.shooting);
			d.writeInt(p.stats.foul);
			d.writeInt(p.stats.positioning);
			d.writeInt(p.stats.tactics);
			d.writeInt(p.stats.goalkeeping);		
			d.writeInt(p.stats.morale);
		}		
	}
	

	public void load(DataInputStream d) throws IOException
	{
		// Stats
		wins = d.readInt();
		losses = d.readInt();
		draws = d.readInt();
		points = d.readInt();
		goalsFor = d.readInt();
		goalsAgainst = d.readInt();
		trainingPoints = d.readInt();		
		
		// Last result
		lastGoalsFor = d.readInt();
		lastGoalsAgainst = d.readInt();		
		
		// Team		
		name = d.readUTF();
		isUser = d.readBoolean();				
		level = d.readInt();
		baseRating = d.readInt();
		// Cleared first because buildSquad and addPlayer only append.
		players.removeAllElements();
		
		// Players (user team)
		if(!isUser)
		{
			buildSquad();
			return;
		}
		
		int count = d.readInt();
		
		for(int i = 0; i < count; i++)
		{
			String pName = d.readUTF();
			int pPos = d.readInt();
			// pPow, pRank and pExtra hold wage, trainings and paidWage, in the order save wrote
			// them.
			int pPow = d.readInt();
			int pRank = d.readInt();
			int pExtra = d.readInt();
			int pIdx = d.readInt();

			int pShoot = d.readInt();
			int pFoul = d.readInt();
			int pPos2 = d.readInt();
			int pTact = d.readInt();
			int pKeep = d.readInt();
			int pMoral = d.readInt();
			
			// Create player
			Ratings stats = new Ratings(pShoot, pFoul, pPos2, pTact, pKeep, pMoral);
			Hero player = new Hero(pName, pPos, stats);
			player.wage = pPow;
			player.trainings = pRank;
			player.paidWage = pExtra;
			player.index = pIdx;
			
			// Add player
			addPlayer(player, false);
		}
		
		sortPlayers();
	}
	
	
	public String getRatingLabel()
	{
		StringBuffer buf = new StringBuffer();
		// average here is the mean morale over all players; a team with no players makes it divide
		// by zero.
		buf.append(Ratings.getLevelName(getTotalAbility().average()));
		
		buf.append("(")
		.append(getTotalAbility().average())
		.append(")");
		
		return buf.toString();
	}	
	
	
	public int getColor()
	{
		// Uses the same threshold of 50 as Ratings.getColor, but applied to the squad's mean
		// morale.
		int rating = getTotalAbility().average();
		
		if(rating >= 50) return 0x229922;
		return 0x992222;
	}
	
		
}
