/*
 * Runs a season for a ten-team league. setup builds nine computer teams of one level and puts the
 * user's team at index 0 of teams; fixtures name teams by 1-based position in that vector.
 * playRound plays a round's other matches through the shared MatchScreen and re-sorts the table.
 * The user's match is started separately through resetTeams and getOpponent. round starts at 1 and
 * indexes fixtures[round - 1].
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class League 
{
	private String[][] playerNames = 
	{						
		{ "维利特", "莫尔顿", "皮特", "奥.鲁" }, 
		{ "科姆格", "蒙特瑞", "卡维斯", "阿尔达" }, 
		{ "金伯纳", "海尔西", "福瑞尔", "达林格" } 
	};
		
	private String[][] teamNames = 
	{
		{ "卡松纳", "阿托城", "博明", "卡尔顿", "墨尔海", "利斯", "劳斯特", "曼卢恩", "沃尔姆" },
		{ "南沃", "布莱肯", "维特斯", "布隆维", "西帕德", "伯纳特", "德塞姆", "米威勒", "阿莱西" }, 
		{ "里德浦", "坎特福", "布里斯", "卢特", "辛汉姆", "尼尔森", "魏斯特", "诺特郡", "斯维顿" } 
	};

	/**
	 * Nine rounds of five pairs, and the first pair of every round includes team 1, the user.
	 */
	private int[][][] fixtures = 
	{
		{ { 1, 2 }, { 3, 4 }, { 5, 6 }, { 7, 8 }, { 9, 10 } }, 
		{ { 1, 3 }, { 2, 4 }, { 5, 7 }, { 6, 9 }, { 8, 10 } }, 
		{ { 1, 4 }, { 2, 5 }, { 3, 6 }, { 8, 9 }, { 7, 10 } }, 
		{ { 1, 5 }, { 2, 6 }, { 3, 10 }, { 4, 8 }, { 7, 9 } }, 
		{ { 1, 6 }, { 2, 7 }, { 3, 9 }, { 5, 8 }, { 4, 10 } }, 
		{ { 1, 7 }, { 2, 8 }, { 3, 5 }, { 4, 9 }, { 6, 10 } }, 
		{ { 1, 8 }, { 2, 9 }, { 3, 7 }, { 4, 6 }, { 5, 10 } }, 
		{ { 1, 9 }, { 2, 10 }, { 3, 8 }, { 4, 5 }, { 6, 7 } }, 
		{ { 1, 10 }, { 2, 3 }, { 5, 9 }, { 4, 7 }, { 8, 6 } } 
	};
		
	public int round;
	public Vector teams;	
	public Vector ranking;
	public MatchScreen matchEngine = new MatchScreen();
	
	public Team userTeam;
	public Vector bestPlayers;
	

	public void setup(int level, Team user, boolean sponsors)
	{
		round = 1;
		teams = new Vector();
		ranking = new Vector();
		userTeam = user;
		
		// Team powers, based on level (league)
		int[] basePowers = { 0, 60, 25, 13 };
		// Indexed by level + 1, so levels 0, 1 and 2 start at 60, 25 and 13. For level 2 the power
		// drops by one after each even t, so the nine teams get 13, 12, 12, 11, 11, 10, 10, 9, 9.
		int power = basePowers[level + 1];		
		
		// Kit
		Team.kitCounter = 4;		
		
		// Get teams
		for(int t = 0; t < 9; t++)
		{
			teams.addElement(new Team(teamNames[level][t], power, false));
			
			if(level == 0) power -= 2;
			if(level == 1) power -= 1;
			if(level == 2 && t % 2 == 0) power -= 1;
		}		
		// Shuffling before the insert keeps the user at index 0, the slot the fixtures call team
		// 1.
		teams = GameUtils.shuffle(teams);
		
		// Add user team
		user.resetStats();
		teams.insertElementAt(user, 0);		
		
		updateRanking();
		
		if(!sponsors)
		{
			bestPlayers = new Vector();
			
			for(int i = 0; i < 4; i++)
			{
				int pos = i + 1;
				
				// For level 0 (base 60) and pos 2 this gives min 124 and max 128; for pos 1 it
				// gives min = max = 121.
				int min = basePowers[level + 1] * 2 + (pos * pos);
				int max = basePowers[level + 1] * 2 + (pos * pos * pos);
				
				int foul = GameUtils.randomInt(min, max);
				int pos2 = GameUtils.randomInt(min, max);
				int keep = GameUtils.randomInt(min, max);
				int shoot = GameUtils.randomInt(min, max);
				int goals = GameUtils.randomInt(min, max);
				
				if(pos != 4) shoot = 0;
				if(pos != 1) keep = 0;
				
				// The fourth Ratings argument is tactics, so goals fills that slot.
				Ratings stats = new Ratings(shoot, foul, pos2, goals, keep, GameUtils.randomInt(10, 100));
				Hero player = new Hero(playerNames[level][i], pos, stats);

				bestPlayers.addElement(player);
			}
		}
	}	
	

	public void playRound()
	{
		// Starting at 1 skips the user's pair, which resetTeams starts separately.
		for(int i = 1; i < fixtures[round - 1].length; i++)
		{
			Team home = (Team)teams.elementAt(fixtures[round - 1][i][0] - 1);
			Team away = (Team)teams.elementAt(fixtures[round - 1][i][1] - 1);
			
			matchEngine.start(home, away);
			matchEngine.randomizeScores();
		}
		
		updateRanking();
		
		round++;
	}
	

	public int getUserRank()
	{
		// Gives a 1-based place, or 0 if the user team is not in ranking.
		return ranking.indexOf(userTeam) + 1;
	}
	

	public void updateRanking()
	{
		ranking.removeAllElements();
		Vector teams2 = new Vector();
		// The copy is reversed and only a strictly better team replaces best, so when points and
		// goal difference are equal, the team that is later in teams ranks first.
		for(int i = teams.size() - 1; i >= 0; i--)
			teams2.addElement(teams.elementAt(i));
		
		while(teams2.size() > 0)
		{
			Team best = null;
			
			for(int i = 0; i < teams2.size(); i++)
			{
				Team t = (Team)teams2.elementAt(i);
				
				if(best == null || t.points > best.points || (t.points == best.points && t.getGoalDiff() > best.getGoalDiff()))
					best = t;
			}
			
			ranking.addElement(best);
			teams2.removeElement(best);
		}
	}
	

	public void resetTeams() 
	{
		for(int i = 0; i < teams.size(); i++)
		{
			Team t = (Team)teams.elementAt(i);
			
			t.lastGoalsFor = 0;
			t.lastGoalsAgainst = 0;
		}
		
		matchEngine.start(userTeam, getOpponent());
	}
	

	public Team getOpponent()
	{
		return (Team)teams.elementAt(fixtures[round - 1][0][1] - 1);
	}
	

	public void save(DataOutputStream d) throws IOException 
	{
		for(int i = 0; i < teams.size(); i++)
			((Team)teams.elementAt(i)).save(d);
	}
	

	public void load(DataInputStream d) throws IOException 
	{
		// Reads into the teams already present, in the order save wrote them, so setup must fill
		// teams with the same number of teams first.
		for(int i = 0; i < teams.size(); i++)
			((Team)teams.elementAt(i)).load(d);		
	}
	

	public static String getLeagueName(int level)
	{
		switch(level)
		{
			case 0: return "超级联赛";
			case 1: return "甲级联赛";
			case 2: return "乙级联赛";
		}
		
		return "-";
	}
	
}
