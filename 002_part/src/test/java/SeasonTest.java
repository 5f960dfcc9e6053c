import static org.junit.Assert.*;

import org.junit.Test;

public class SeasonTest {
	private static void lastRound(int points) throws Exception {
		SoccerManager career = Play.career();
		// Round 9 is the last, so the next match ends the season.
		career.league.round = 9;
		career.team.points = points;
		career.funds = 100000;
		Play.go(7);
		Play.playMatch();
		Play.afterMatch();
	}

	@Test
	public void theNinthRoundEndsTheSeasonWithPromotionOrNot() throws Exception {
		Play.start(true);
		Play.choose(500);
		SoccerManager career = Play.career();
		League league = career.league;
		league.round = 8;
		Play.playMatch();
		Play.afterMatch();
		assertEquals(7, Play.screen()); // the ninth round is still to play
		assertEquals(9, league.round);
		// Enough points to be top of the table.
		career.team.points += 100;
		career.funds = 100000;
		Play.playMatch();
		assertEquals(10, league.round);
		Play.afterMatch();
		assertEquals(19, Play.screen()); // top two: promoted
		assertEquals(1, career.difficulty);
		assertEquals(1, career.league.round);
		Play.paint();
		Play.back();
		assertEquals(1, Play.screen());

		// third or lower: the season starts again in the same league
		Play.choose(7);
		// Negative points leave the team third or lower.
		lastRound(-100);
		assertEquals(20, Play.screen());
		assertEquals(1, career.difficulty);
		assertEquals(1, career.league.round);
		assertEquals(0, career.team.points);
		Play.paint();
		Play.back();
		assertEquals(7, Play.screen());

		// winning the top league ends the career
		career.toggleDifficulty();
		assertEquals(0, career.difficulty);
		lastRound(100);
		assertEquals(19, Play.screen());
		assertTrue(career.hasBonus);
		// Ending the career deletes the save.
		assertFalse(new SoccerManager().loadGame());
		Play.paint();
		Play.back();
		assertEquals(1, Play.screen());
		assertEquals(3, Play.items().size()); // no career to continue
	}
}
