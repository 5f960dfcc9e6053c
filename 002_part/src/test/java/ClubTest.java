/*
 * Starts one new career for the whole class and reopens the business menu (screen 7) before each
 * test, so every test starts from the same screen whatever ran before. Each test sets funds
 * directly, then reads back how chosen rows and slider keys change the stadium, income, ticket
 * rating and loans.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Fans and stadium, finances and bank, from the business menu of a new career. */
public class ClubTest {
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
	public void stadiumExpandsAndBuysTheNextLevel() throws Exception {
		SoccerManager career = Play.career();
		Building stadium = career.stadium;
		Play.choose(22);
		Play.paint();
		Play.choose(24);
		career.funds = 7000;
		// With 7000 funds, one expansion leaves 2000, so an expansion costs 5000; it brings
		// capacity to 2000.
		Play.choose(502);
		assertEquals(2000, stadium.capacity);
		assertEquals(2000, career.funds);
		assertFalse(Play.row(502).enabled); // less than 5000 left
		career.funds = 100000;
		// Screen 24 is reopened after changing funds, so its rows are rebuilt against the new
		// amount before the row is chosen.
		Play.go(24);
		Play.choose(502);
		assertEquals(3000, stadium.capacity);
		assertFalse(Play.row(502).enabled); // the small stadium holds 3000 at most

		career.funds = 20000;
		Play.choose(23);
		assertFalse(Play.row(503).enabled); // the next level costs 25000
		career.funds = 30000;
		Play.go(24);
		Play.choose(23);
		Play.paint();
		Play.choose(503);
		assertEquals(1, stadium.level);
		assertEquals(5000, stadium.capacity); // the capacity screen 23 showed
		// The level costs 25000: 30000 - 25000 leaves 5000.
		assertEquals(5000, career.funds);
		assertEquals(22, Play.screen());
		Play.paint();
	}

	@Test
	public void advertisingAndTicketSliders() throws Exception {
		SoccerManager career = Play.career();
		Play.choose(22);
		Play.choose(25);
		Play.key(Canvas.RIGHT);
		Play.key(Canvas.RIGHT);
		// Each step right adds 500 to income: two steps give 1000 and one back gives 500. Twelve
		// more would pass 5000 but stop there.
		assertEquals(1000, career.income);
		Play.key(Canvas.LEFT);
		assertEquals(500, career.income);
		for (int i = 0; i < 12; i++) {
			Play.key(Canvas.RIGHT);
		}
		assertEquals(5000, career.income);
		Play.paint();

		Play.back();
		Play.choose(26);
		int market = career.calcRating();
		career.teamRating = market;
		Play.go(26);
		Play.key(Canvas.RIGHT);
		assertEquals(market + 1, career.teamRating);
		// 3 * market + 5 steps left from market + 1 would go below 1, so the rating stops at 1.
		for (int i = 0; i < 3 * market + 5; i++) {
			Play.key(Canvas.LEFT);
		}
		assertEquals(1, career.teamRating);
		Play.paint();
	}

	@Test
	public void bankLendsUpToTheLimitAndTakesRepayments() throws Exception {
		SoccerManager career = Play.career();
		career.funds = 1000;
		career.loan = 0;
		Play.choose(27);
		Play.paint();
		Play.choose(28);
		assertEquals(5000, career.getLoanLimit());
		Play.key(Canvas.RIGHT);
		Play.key(Canvas.RIGHT);
		Play.key(Canvas.FIRE);
		// Two steps right borrow 1500, which is added to the 1000 funds for 2500.
		assertEquals(1500, career.loan);
		assertEquals(2500, career.funds);
		for (int i = 0; i < 10; i++) {
			Play.key(Canvas.RIGHT);
		}
		Play.key(Canvas.FIRE); // asks 5000, gets what the limit leaves
		// Only 3500 more fits under the 5000 limit, so funds reach 2500 + 3500 = 6000.
		assertEquals(5000, career.loan);
		assertEquals(6000, career.funds);
		assertFalse(Play.row(300).enabled);
		assertEquals(666, career.weeklyPayment());

		Play.choose(301);
		// A repayment takes 100 from both the loan and the funds.
		assertEquals(4900, career.loan);
		assertEquals(5900, career.funds);
		career.funds = 0;
		Play.go(28);
		assertFalse(Play.row(301).enabled); // nothing to repay with
		Play.paint();
	}
}
