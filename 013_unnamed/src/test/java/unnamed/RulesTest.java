/*
 * Unit tests of the network framing, the route search and the text tables, calling the static
 * classes directly without the Harness or a fixed order. The packet test builds outgoing packets
 * in both online and offline form. It then feeds a reply through PacketHandler and checks its
 * effects on a registered actor and on the send queue. The route test sets up a small map of its
 * own and reads the moves queued on a walker. The property test reads bundled resource files.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules under the jobs: packet framing both ways, the A* route, reading the text tables. */
public class RulesTest {
    @Test
    public void packetsGoOutAsHexAndRepliesComeBackCounted() throws Exception {
        new NetClient();
        // The queue is static, so it is emptied first to make the size checks below count only
        // this test's packets.
        NetClient.clearQueue();
        // Online, a packet is queued as a text title; offline, at 390, the same framing is kept as
        // raw bytes.
        NetClient.online = true;
        NetClient.beginPacket((short) 121).writeUTF("hi");
        NetClient.enqueuePacket();
        DataRecord record = (DataRecord) NetClient.queue.lastElement();
        assertEquals(121, record.kind);
        // id 100 (no player yet), command 121, then the payload, as upper-case hex plus "LSD"
        assertEquals("000000640079000268694C5344".replace("4C5344", "LSD"), record.title);
        NetClient.online = false;
        NetClient.beginPacket((short) 80);
        NetClient.enqueuePacket();
        // Offline, only the int id 100 and the short command 80 are stored, with no payload and no
        // hex.
        assertArrayEquals(new byte[] {0, 0, 0, 100, 0, 80}, ((DataRecord) NetClient.queue.lastElement()).bytes);
        assertEquals(2, NetClient.queue.size());

        // a reply of two messages takes the head packet off the queue and applies both
        GameCharacter wolf = new AiEntity();
        GameScreen.actors.put(new Integer(7), wolf);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading byte 2 counts the messages. Message 16 carries id 7, the value 12 and a
        // byte, and sets the wolf's experience to 12 while it stays alive. Message 13 with id 7
        // removes actor 7. Handling the reply drops the head packet 121 and leaves 80.
        out.writeByte(2);
        out.writeShort(16);
        out.writeInt(7);
        out.writeInt(12);
        out.writeByte(-1);
        out.writeShort(13);
        out.writeInt(7);
        PacketHandler.handlePackets(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(12, wolf.experience);
        assertTrue(wolf.alive);
        assertNull(GameScreen.actors.get(new Integer(7)));
        assertEquals(1, NetClient.queue.size());
        assertEquals(80, ((DataRecord) NetClient.queue.firstElement()).kind);
        // an unknown message is refused
        try {
            // Count 1, then the code 99, which has no handler, so reading fails with an
            // IOException.
            PacketHandler.handlePackets(new DataInputStream(new ByteArrayInputStream(new byte[] {1, 0, 99})));
            fail("unknown reply read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void routeGoesRoundTheWall() throws Exception {
        GameBoard.mapCols = 5;
        GameBoard.mapRows = 3;
        // Cells holding 1 block the way. The blocked cells sit at index 2 of the first two inner
        // arrays, and the last array is open, so the route must bend round them.
        GameBoard.mapC = new byte[][] {{0, 0, 1, 0, 0}, {0, 0, 1, 0, 0}, {0, 0, 0, 0, 0}};
        PlayerEntity walker = new PlayerEntity();
        walker.clearBuffer();
        walker.row = 1;
        walker.column = 1;
        walker.frame = 3;
        // computeRoute is not public, so it is reached by reflection.
        Method route = GameScreen.class.getDeclaredMethod("computeRoute", GameCharacter.class, short.class, short.class,
                short.class, short.class);
        route.setAccessible(true);
        route.invoke(null, walker, (short) 1, (short) 1, (short) 3, (short) 1);
        // down a cell, right two, up one: each turn once, then four steps a cell
        byte[] expected = {12, 12, 12, 12, 12, 14, 14, 14, 14, 14, 14, 14, 14, 14, 11, 11, 11, 11, 11};
        assertEquals(expected.length, walker.stepCount);
        for (int i = 0; i < expected.length; i++) {
            assertEquals("move " + i, expected[i], walker.getState());
        }
        // a blocked goal queues nothing
        route.invoke(null, walker, (short) 1, (short) 1, (short) 2, (short) 0);
        assertFalse(walker.canAct());
    }

    @Test
    public void textTablesReadInOrder() {
        // The array comes back in file order. readProperty returns null for a key the file lacks.
        String[] list = PropertyLoader.readPropertyArray("/itnal_listdes.properties");
        assertArrayEquals(new String[] {"Next", "Prev", "Back", "Select", "Words"}, list);
        assertEquals("1", PropertyLoader.readProperty("/pro.properties", "KEYNUM"));
        assertEquals("-7", PropertyLoader.readProperty("/pro.properties", "0RIGHT"));
        assertNull(PropertyLoader.readProperty("/pro.properties", "NOSUCHKEY"));
    }
}
