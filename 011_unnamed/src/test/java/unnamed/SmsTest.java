package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The SMS purchase (event 6: msginfo, sendmsg): refused while the phone cannot send, paid once it can. */
public class SmsTest extends Harness {
    static void delivering(boolean on) throws Exception {
        org.microemu.cldc.sms.Connection.setDelivering(on);
        call("org.microemu.cldc.sms.Connection", "setDelivering", on);
    }

    @Test
    public void purchaseRefusedByDefaultThenPaidOnce() throws Exception {
        newGame();
        byte[] paid = (byte[]) get("unnamed.GameUtils", "saveBuffer");
        run("trigger 6");
        assertEquals(0, paid[0]);
        assertEquals(0, num(world, "mapY"));
        assertEquals(0, num(item(30), "count"));
        // only this test's own call lets the stand-in deliver
        delivering(true);
        try {
            run("trigger 6");
        } finally {
            delivering(false);
        }
        assertEquals(1, paid[0]);
        assertEquals(1, num(world, "mapY"));
        assertEquals(1, num(item(30), "count"));
        // the paid flag is kept in the "message" store and read back
        paid[0] = 0;
        call("unnamed.GameUtils", "syncMessageStore", false);
        assertEquals(1, paid[0]);
        // once paid, no second message is sent
        run("trigger 6");
        assertEquals(3, num(world, "mapY"));
        assertEquals(1, num(item(30), "count"));
    }
}
