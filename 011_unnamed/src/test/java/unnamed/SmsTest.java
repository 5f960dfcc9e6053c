package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The SMS purchase (event 6: msginfo, sendmsg): refused, as the phone cannot send, and stays unpaid. */
public class SmsTest extends Harness {
    @Test
    public void purchaseRefused() throws Exception {
        newGame();
        byte[] paid = (byte[]) get("unnamed.GameUtils", "saveBuffer");
        run("trigger 6");
        // saveBuffer[0] stays 0 and mapY stays 0, so nothing is recorded as paid and no item is
        // given.
        assertEquals(0, paid[0]);
        assertEquals(0, num(world, "mapY"));
        assertEquals(0, num(item(30), "count"));
    }
}
