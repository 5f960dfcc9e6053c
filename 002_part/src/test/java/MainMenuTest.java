import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
	/** The current screen once it is a c (setCurrent takes effect later; up to 90 s). */
	private static Displayable current(Class<?> c) throws Exception {
		// 50 ms times 1800 is about 90 s. The current screen is returned even if it never matched,
		// so callers check its type.
		for (int i = 0; i < 1800 && !c.isInstance(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent()); i++) {
			Thread.sleep(50);
		}
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	@Test
	public void newGameHelpExitAndContinue() throws Exception {
		GameCanvas c = Play.start(true);
		assertEquals(1, Play.screen());
		// With no saved career, continue is missing.
		assertEquals(3, Play.items().size()); // start, help, exit: nothing to continue yet

		Play.choose(500);
		assertEquals(7, Play.screen());
		Play.playMatch();
		Play.afterMatch();
		assertEquals(2, Play.career().week);
		Play.back();
		assertEquals(1, Play.screen());
		// Playing a week writes the save that makes continue appear.
		assertEquals(7, Play.row(7).key); // continue is offered now

		// new game asks first; "no" keeps the career
		Play.choose(6);
		assertEquals(6, Play.screen());
		// Choosing 1 on the question screen is "no": the menu returns and week 2 is kept.
		Play.choose(1);
		assertEquals(1, Play.screen());
		assertEquals(2, Play.career().week);
		Play.choose(7);
		assertEquals(7, Play.screen());
		assertEquals(2, Play.career().week);
		Play.back();
		Play.choose(6);
		// 500 confirms: a new career starts at week 1.
		Play.choose(500);
		assertEquals(7, Play.screen());
		assertEquals(1, Play.career().week);
		Play.back();

		// help is a Form; its back command returns to the menu
		Play.choose(4);
		Displayable help = current(Form.class);
		assertTrue(help instanceof Form);
		assertTrue(((Form) help).size() > 10);
		Play.command(new Command("返回", Command.BACK, 4), help);
		assertSame(c, current(GameCanvas.class));
		assertEquals(1, Play.screen());

		// exit asks first; the exit soft key leads to the same question
		Play.choose(5);
		assertEquals(5, Play.screen());
		Play.choose(1);
		assertEquals(1, Play.screen());
		Play.back();
		assertEquals(5, Play.screen());
		// Changed just before exit, so reading 4321 back shows that exit saves.
		Play.career().funds = 4321;
		Play.choose(800);
		assertEquals(Boolean.FALSE, Play.get(c, "running"));
		// With create false this throws if the store does not exist, so it also checks that exit
		// created it.
		RecordStore rs = RecordStore.openRecordStore("PLSoccerSave", false);
		rs.closeRecordStore();
		SoccerManager saved = new SoccerManager();
		assertTrue(saved.loadGame());
		assertEquals(4321, saved.funds);
	}
}
