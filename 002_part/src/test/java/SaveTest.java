/*
 * Checks that playing a week saves the career and the best score to the record store. A new
 * GameCanvas must then offer to continue and restore week, money, league and players. A separate
 * test checks that advanceWeek copes with a very small club.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
	@BeforeClass
	public static void start() throws Exception {
		Play.start(true);
	}

	@Test
	public void eachWeekIsSavedWithTheBestScoreAndContinueRestoresIt() throws Exception {
		Play.go(1);
		Play.choose(500);
		SoccerManager career = Play.career();
		// Squad, then training, then a player's row; one step right trains that player, so the
		// restore can be checked on a changed skill.
		Play.choose(8);
		Play.choose(14);
		Play.choose(15);
		Play.key(Canvas.RIGHT);
		Hero trained = (Hero) Play.get(Play.c, "selectedPlayer");
		career.goalsFor = 20; // so this week's score beats the stored best of 0
		Play.go(7);
		Play.playMatch();
		Play.afterMatch();

		// A separate SoccerManager loads what the week's end stored, apart from the running
		// career.
		SoccerManager saved = new SoccerManager();
		assertTrue(saved.loadGame());
		assertTrue(saved.loadScore());
		assertTrue(career.bestScore > 0);
		assertEquals(career.bestScore, saved.bestScore);
		assertEquals(career.computeScore(), saved.computeScore());

		// a fresh start finds the save and continues the career
		Play.c = new GameCanvas(ClubSoccer.getInstance());
		// The new canvas replaces Play.c, so all later Play calls drive it; the tap skips its
		// splash.
		Play.serially(new Runnable() {
			public void run() {
				Play.c.pointerPressed(10, 10);
			}
		});
		// A different object shows that the career was loaded, not reused.
		assertNotSame(career, Play.career());
		Play.choose(7);
		assertEquals(7, Play.screen());
		SoccerManager restored = Play.career();
		assertEquals(2, restored.week);
		assertEquals(career.funds, restored.funds);
		assertEquals(career.fans, restored.fans);
		assertEquals(career.loan, restored.loan);
		assertEquals(2, restored.league.round);
		assertEquals(career.league.getUserRank(), restored.league.getUserRank());
		assertEquals(career.team.points, restored.team.points);
		assertEquals(career.team.players.size(), restored.team.players.size());
		// The trained player is found by its index in the old squad, so this relies on loading
		// keeping the squad order.
		Hero again = (Hero) restored.team.players.elementAt(career.team.players.indexOf(trained));
		assertEquals(trained.name, again.name);
		assertEquals(trained.stats.shooting, again.stats.shooting);
		assertEquals(trained.wage, again.wage);
		for (int i = 0; i < 10; i++) {
			Team a = (Team) career.league.teams.elementAt(i), b = (Team) restored.league.teams.elementAt(i);
			assertEquals(a.name, b.name);
			assertEquals(a.points, b.points);
			assertEquals(a.getGoalDiff(), b.getGoalDiff());
		}
		Play.paint();
	}

	@Test
	public void aWeekWithFewFansOrLittleAdvertising() throws Exception {
		SoccerManager career = new SoccerManager();
		career.fans = 24; // a twelfth and an eighth of them differ by one
		career.income = 24;
		career.funds = 100000;
		// 100000 funds cover the week's costs. An attendance of at least 12, half the 24 fans, and
		// a rising fan count show that small numbers still yield nonzero shares.
		career.advanceWeek(true);
		assertTrue(career.attendance >= 12);
		assertTrue(career.fans > 24);
	}
}
