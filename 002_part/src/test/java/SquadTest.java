/*
 * Starts one new career for the class and reopens the squad screen (8) before each test. The tests
 * train players up to the per-player and team limits, and set wages through the three bulk rows
 * and one player's slider. They also swap a bought star for a squad player of the same position.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SquadTest {
	@BeforeClass
	public static void newCareer() throws Exception {
		Play.start(true);
		Play.choose(500);
	}

	@Before
	public void squad() throws Exception {
		Play.go(8);
	}

	private static Hero selected() throws Exception {
		return (Hero) Play.get(Play.c, "selectedPlayer");
	}

	@Test
	public void trainingStopsAtFivePerPlayerAndAtTheTeamsPoints() throws Exception {
		Team team = Play.career().team;
		assertEquals(15, team.trainingPoints);
		Play.choose(14);
		Play.choose(15);
		Hero first = selected();
		int shooting = first.stats.shooting;
		// Seven steps right, but each player gets only five trainings: shooting grows by 5 and the
		// team's 15 points fall to 10.
		for (int i = 0; i < 7; i++) {
			Play.key(Canvas.RIGHT);
		}
		Play.paint();
		assertEquals(5, first.trainings);
		assertEquals(shooting + 5, first.stats.shooting);
		assertEquals(10, team.trainingPoints);
		Play.back();
		// row returns the first row with key 15, the player just trained, which is now disabled.
		// The choose below takes the first enabled row, the next player.
		assertFalse(Play.row(15).enabled); // that player has no training left

		// "全部" trains the chosen skill by all that is left
		Play.choose(15);
		Hero second = selected();
		assertNotSame(first, second);
		Play.key(Canvas.RIGHT);
		int foul = second.stats.foul;
		// One step right trains one point, DOWN moves to the foul skill, and ok spends the four
		// trainings left on it. That makes 5 in all, and team points fall to 10 - 1 - 4 = 5.
		Play.key(Canvas.DOWN);
		Play.ok();
		assertEquals(5, second.trainings);
		assertEquals(foul + 4, second.stats.foul);
		assertEquals(5, team.trainingPoints);

		// the last points run out before the next player's five
		team.trainingPoints = 2;
		Play.back();
		Play.choose(15);
		Hero third = selected();
		// With 2 team points left, ok spends both on the third player and leaves none.
		Play.ok();
		assertEquals(2, third.trainings);
		assertEquals(0, team.trainingPoints);
		Play.back();
		Play.choose(15);
		// No player row is enabled now, so choose falls back to the first row with key 15 and
		// lands on a disabled one.
		assertFalse(Play.menu().getSelectedItem().enabled);
	}

	@Test
	public void wagesFollowMarketValueWithinBounds() throws Exception {
		Vector players = Play.career().team.players;
		Hero a = (Hero) players.elementAt(0), b = (Hero) players.elementAt(1);
		Play.choose(36);
		a.wage = 1;
		Play.choose(303);
		assertEquals(a.marketWage(), a.wage);
		a.wage = 250;
		b.wage = 9995;
		Play.choose(304);
		// The raise adds a tenth: 250 becomes 275, while 9995 would reach 10994 and is held at
		// 10000.
		assertEquals(275, a.wage);
		assertEquals(10000, b.wage);
		a.wage = 5;
		b.wage = 0;
		Play.choose(305);
		// The cut takes 5 down to 4 and leaves 0 at 0.
		assertEquals(4, a.wage);
		assertEquals(0, b.wage);

		// one player's wage on its slider, in steps of 10
		Play.choose(11);
		Play.choose(12);
		Hero p = selected();
		int wage = p.wage;
		Play.key(Canvas.RIGHT);
		Play.key(Canvas.RIGHT);
		Play.key(Canvas.LEFT);
		// Two steps up and one down, at 10 per step, give a net rise of 10.
		assertEquals(wage + 10, p.wage);
		Play.paint();
	}

	@Test
	public void transferSwapsAStarForASamePositionPlayer() throws Exception {
		SoccerManager career = Play.career();
		Team team = career.team;
		int size = team.players.size();
		career.funds = 0;
		Play.choose(37);
		assertEquals(4, Play.items().size());
		Play.choose(38);
		Hero star = selected();
		// With funds at 0, FIRE on the disabled buy row leaves the star's screen (38) open.
		assertFalse(Play.row(39).enabled); // too dear with no money
		Play.key(Canvas.FIRE);
		assertEquals(38, Play.screen());

		career.funds = 100000;
		Play.back();
		Play.choose(38);
		// Reopening the star screen shows the same player as before.
		assertSame(star, selected());
		Play.choose(39);
		Hero old = (Hero) Play.menu().getSelectedItem().data;
		assertEquals(star.position, old.position);
		int samePosition = team.playersByPos[star.position].size();
		Play.choose(306);
		assertEquals(8, Play.screen());
		// The buy takes the star's price and swaps the star with the chosen player of its
		// position, so squad size and that position's group size stay the same.
		assertEquals(100000 - star.getPrice(), career.funds);
		assertTrue(team.players.contains(star));
		assertFalse(team.players.contains(old));
		assertEquals(size, team.players.size());
		assertEquals(samePosition, team.playersByPos[star.position].size());
		assertEquals(3, career.league.bestPlayers.size());
		Play.paint();
	}
}
