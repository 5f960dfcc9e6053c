/*
 * Starts the app with a port that was opened and closed at once, so every connection fails; the
 * tests run in name order on that one app. They check the failure message and the fall-back to the
 * built-in menu, that a request is refused before any connection, and that a record longer than
 * the store limit is split across stores and read back whole.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Client.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** No server to be had: the failure message, the built-in menu, and the RecordStore cache. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfflineTest {

	@BeforeClass
	public static void up() throws Exception {
		start(false);
	}

	@Test
	public void a_failedConnectionIsReported() throws Exception {
		// Saving the network page tries to connect; the failure shows in view mode 5, and OK
		// leaves the built-in defaultMenuItems open at 系统设置 with six entries.
		key(KeypadScreen.keySoftLeft);
		assertTrue(await(() -> screen.viewMode == 5));
		assertEquals("连接失败!请检查网络设置!", get(screen, "messageText"));
		key(KeypadScreen.keyOk);
		assertEquals(0, screen.viewMode);
		assertSame(SmsSender.defaultMenuItems, screen.elements);
		assertEquals("系统设置", screen.menuView.title);
		assertEquals(6, screen.menuView.getItemCount());
	}

	@Test
	public void b_requestsWaitForAConnection() throws Exception {
		// With no connection the request only sets the message.
		screen.saveRecord(0x10000 | 1, "code=600000\r\n", true);
		assertEquals("尚未连接主站!", get(screen, "messageText"));
		key(KeypadScreen.keySoftRight);
		pick("全屏模式");
		assertTrue(KeypadScreen.fullScreen);
		assertEquals("全屏模式(*)", screen.elements[5].label);
		pick("选择网络");
		assertEquals("选择网络", screen.title);
		// Right then the left soft key saves netMode 0 as the byte 0 in "net", which turns socket
		// mode off, and the retry fails the same way.
		key(KeypadScreen.keyRight);
		key(KeypadScreen.keySoftLeft);
		assertArrayEquals(new byte[] { 0 }, SaveFile.readRecords("net"));
		assertFalse(KeypadScreen.isSocketMode());
		assertTrue(await(() -> screen.viewMode == 5));
		assertEquals("连接失败!请检查网络设置!", get(screen, "messageText"));
	}

	@Test
	public void c_largeRecordsSpanSeveralStores() throws Exception {
		// With both limits at 100, the 250 bytes go to three stores of 100, 100 and 50, "big-2"
		// holding the last 50; a later 60-byte write reads back as 60 bytes.
		KeypadScreen.maxFileSize = KeypadScreen.fileBlockSize = 100;
		byte[] data = new byte[250];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		assertTrue(SaveFile.writeRecords("big", data, 0, data.length));
		assertArrayEquals(data, SaveFile.readRecords("big"));
		javax.microedition.rms.RecordStore last = javax.microedition.rms.RecordStore.openRecordStore("big-2", false);
		assertEquals(50, last.getRecordSize(last.enumerateRecords(null, null, false).nextRecordId()));
		SaveFile.writeRecords("big", data, 0, 60);
		assertEquals(60, SaveFile.readRecords("big").length);
	}

	@Test
	public void d_exitShowsTheExitSplash() throws Exception {
		Object splash = get(app.HexinMidlet.getInstance(), "splashScreen");
		// starting is false once the start splash is over; exit shows the same splash again, and
		// the sleep lets it run before the class ends.
		assertFalse((Boolean) get(splash, "starting"));
		screen.exit();
		assertTrue(await(() -> current() == splash));
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
		((SmsSender) splash).paint(img.getGraphics());
		assertTrue(hasColour(img, 0xff0000, 0x3f3f3f));
		Thread.sleep(1500);
	}
}
