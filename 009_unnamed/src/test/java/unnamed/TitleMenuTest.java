package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The first-boot screen and the title menu, driven by keys as a player would. */
public class TitleMenuTest {

	@Test
	public void titleMenuJobs() throws Exception {
		// the first-boot screen gives way to the title menu by itself (start() waits for it)
		start();
		Object title = get(engine(), "backgroundLayer.activeLayer");

		// help: third entry, and down scrolls the text up
		key(DOWN);
		key(DOWN);
		key(OK);
		// Menu level 1 records entry 2, the third, which is help.
		assertEquals(2, call(get(title, "menu"), "getLevelList", 1));
		call(canvas, "keyPressed", DOWN);
		// Holding DOWN for 13 frames must scroll the help text above its start.
		frames(13);
		call(canvas, "keyReleased", DOWN);
		assertTrue(num(title, "scrollY") < 0);
		key(BACK);

		// continue with no save: the slot is refused with a message
		key(UP);
		key(OK);
		// The second OK picks a slot, and that slot is empty.
		key(OK);
		assertTrue(dialogOpen());
		frames(21);
		key(BACK);

		// volume: the list starts on the stored level 3; "off" is kept in the config store on exit
		key(DOWN);
		key(DOWN);
		key(OK);
		assertEquals(3, num(get(title, "menu"), "cursor"));
		key(DOWN);
		key(OK);
		// The entry below level 3 is off, stored as 0.
		assertEquals(0, num(cls("GameCanvas"), "savedLevel"));

		// new story runs the opening from event.bin: party, money, then the map with the hero
		key(UP);
		key(UP);
		key(UP);
		key(OK);
		waitFor("opening dialog", new Check() { public boolean ok() throws Exception { return dialogOpen(); } });
		assertEquals("MapView", layerName());
		assertEquals(2, ((java.util.Vector) get(engine(), "activePlayers")).size());
		assertEquals(100, num(engine(), "money"));
		assertEquals("老人", get(call(get(engine(), "map"), "findSprite", 9), "name"));
		closeDialogs();
		script("");
		// Sprite 9 is gone once the opening has finished.
		assertEquals(null, call(get(engine(), "map"), "findSprite", 9));
		assertEquals(7, num(hero(), "tileY"));

		// exit from the in-game menu stops the game and writes the volume
		key(BACK);
		key(UP);
		call(canvas, "keyPressed", OK);
		// Record 1 of the config store has first byte 0 only after exit writes it; a missing store
		// counts as not yet.
		waitFor("volume written", () -> {
			try {
				RecordStore rs = RecordStore.openRecordStore("config", false);
				byte b = rs.getRecord(1)[0];
				rs.closeRecordStore();
				return b == 0;
			} catch (javax.microedition.rms.RecordStoreException ex) {
				return false;
			}
		});
	}
}
