/*
 * Plays matches through the game's own screens, from a career started once for the class. It
 * covers a previewed and skipped live match with its result, week report and messages, and the
 * league table after a round. It also checks the fixture list, read by reflection. The business
 * menu is reopened before each test.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {
	@BeforeClass
	public static void newCareer() throws Exception {
		Play.start(true);
		Play.choose(500);
	}

	@Before
	public void businessMenu() throws Exception {
		Play.go(7);
	}

	@Test
	public void previewLiveMatchResultWeekReportAndMessages() throws Exception {
		SoccerManager career = Play.career();
		int week = career.week, points = career.team.points;
		League league = career.league;
		Team opponent = league.getOpponent();
		Play.choose(29);
		assertSame(opponent, Play.get(Play.c, "otherClub"));
		Play.paint();

		// unpaid wages this week give a message after the report
		career.funds = 0;
		// With no funds and every player's wage at 5000, this week's wages cannot be paid, which
		// the messages screen later reports.
		for (int i = 0; i < career.team.players.size(); i++) {
			((Hero) career.team.players.elementAt(i)).wage = 5000;
		}
		Play.choose(30);
		// live: a move every 400 ms
		for (int i = 0; i < 1800 && (league.matchEngine == null || league.matchEngine.moveCount < 2); i++) {
			Thread.sleep(50);
		}
		// The engine is polled for up to 90 s until it exists and has made two moves, so the live
		// log has entries before the skip.
		MatchScreen engine = league.matchEngine;
		assertTrue(engine.moveCount >= 2);
		assertTrue(((Vector) Play.get(engine, "log")).size() >= 2);
		Play.paint();
		Play.back(); // "跳过"
		Play.awaitResult();
		Team team = career.team;
		// Each side's goals must mirror the opponent's, since both come from the same match.
		assertEquals(team.lastGoalsFor, opponent.lastGoalsAgainst);
		assertEquals(team.lastGoalsAgainst, opponent.lastGoalsFor);
		// Expected points are 3 for a win, 1 for a draw and 0 for a loss; for example, 2-1 gives
		// 3, adds 3 to points and earns the 2000 prize, which only a win pays.
		int expected = team.lastGoalsFor > team.lastGoalsAgainst ? 3 : team.lastGoalsFor == team.lastGoalsAgainst ? 1 : 0;
		assertEquals(expected, team.lastResult);
		assertEquals(points + expected, team.points);
		assertEquals(expected == 3 ? 2000 : 0, career.prize);
		Play.paint();

		Play.back();
		assertEquals(33, Play.screen());
		// Leaving the result advances both the career week and the league round by one.
		assertEquals(week + 1, career.week);
		assertEquals(week + 1, league.round);
		Play.paint();
		Play.back();
		assertEquals(34, Play.screen());
		assertTrue(career.messages.contains("未付清工资,"));
		Play.paint();
		Play.back();
		assertEquals(7, Play.screen());
	}

	@Test
	public void everyTeamPlaysOncePerRoundAndTheTableIsSorted() throws Exception {
		Play.playMatch();
		Play.afterMatch();
		League league = Play.career().league;
		// round already points past the round just played, so round - 1 is the number of matches
		// each team has played.
		int round = league.round - 1;
		int goalsFor = 0, goalsAgainst = 0;
		for (int i = 0; i < league.teams.size(); i++) {
			Team t = (Team) league.teams.elementAt(i);
			assertEquals(t.name, round, t.wins + t.draws + t.losses);
			assertEquals(t.name, t.wins * 3 + t.draws, t.points);
			goalsFor += t.goalsFor;
			goalsAgainst += t.goalsAgainst;
		}
		// Every goal one team scores is conceded by another, so the league's two totals must
		// match.
		assertEquals(goalsFor, goalsAgainst);
		Play.choose(18);
		assertEquals(10, Play.items().size());
		for (int i = 1; i < league.ranking.size(); i++) {
			Team a = (Team) league.ranking.elementAt(i - 1), b = (Team) league.ranking.elementAt(i);
			// Adjacent ranking entries must be ordered by points, then by goal difference on equal
			// points.
			assertTrue(a.points > b.points || a.points == b.points && a.getGoalDiff() >= b.getGoalDiff());
		}
		Play.paint();
		Play.choose(21);
		assertSame(league.ranking.elementAt(0), Play.get(Play.c, "selectedClub"));
		Play.paint();
	}

	@Test
	public void everyTwoTeamsMeetOnceInTheNineRounds() throws Exception {
		int[][][] fixtures = (int[][][]) Play.get(Play.career().league, "fixtures");
		// plays marks which teams have a match in the current round, and met marks pairs across
		// all rounds. A team playing twice in a round, or a pair meeting twice, fails the test.
		boolean[][] met = new boolean[11][11];
		assertEquals(9, fixtures.length);
		for (int r = 0; r < fixtures.length; r++) {
			boolean[] plays = new boolean[11];
			for (int m = 0; m < fixtures[r].length; m++) {
				int a = fixtures[r][m][0], b = fixtures[r][m][1];
				assertFalse("round " + (r + 1) + ": " + a + " twice", plays[a]);
				assertFalse("round " + (r + 1) + ": " + b + " twice", plays[b]);
				plays[a] = plays[b] = true;
				assertFalse("round " + (r + 1) + ": " + a + " and " + b + " met before", met[a][b]);
				met[a][b] = met[b][a] = true;
			}
		}
	}
}
