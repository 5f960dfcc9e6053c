import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Starts the real Sketcher MIDlet headless with the shipped JAD, or a copy with other settings,
 * and drives it through j's own key queue and paint loop.
 */
public final class Play
{
    public static j canvas;

    public static j start(String jad) throws Exception
    {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader",
            "--resizableDevice", "240", "320", "--propertiesjad", jad, "Sketcher" });
        // The MIDlet exists before startApp makes its canvas, so both are awaited and the canvas
        // is kept for key().
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && (canvas = ((Sketcher)MIDletBridge.getCurrentMIDlet()).canvas) != null);
        return canvas;
    }

    public static j start() throws Exception
    {
        return start("Sketcher.jad");
    }

    /** The shipped JAD with one attribute changed, written to a temporary file. */
    public static String jad(String key, String value) throws Exception
    {
        String text = new String(Files.readAllBytes(Paths.get("Sketcher.jad")), "UTF-8");
        // (?m) lets ^ and $ match at each line, so only the key's own line changes. A key absent
        // from the JAD leaves the text as it was.
        text = text.replaceAll("(?m)^" + key + ":.*$", key + ": " + value);
        File f = File.createTempFile("sketcher", ".jad");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f.getPath();
    }

    /** Presses a key, waits until j has handled it on its paint thread, then lets one more frame run. */
    public static void key(int code) throws Exception
    {
        canvas.keyPress_m(code);
        // queueLength 0 means the paint thread has taken the key.
        waitFor(() -> j.queueLength == 0);
        frames(2);
    }

    /** Waits until the paint thread has run n more frames (GameCanvas.frameCounter counts them to 5039). */
    public static void frames(int n) throws Exception
    {
        int f[] = { GameCanvas.frameCounter };
        waitFor(() -> {
            int c = GameCanvas.frameCounter;
            if(c < f[0] && f[0] < 5040 - n) // not a wrap: a stage start or end set it to 0 mid-frame, count from there
                f[0] = 0;
            // Counts modulo 5040 so a wrap still adds up. f 5038 and c 1 give (1 - 5038 + 5040) %
            // 5040 = 3 frames. A stopped app ends the wait.
            return (c - f[0] + 5040) % 5040 >= n || !canvas.running;
        });
    }

    /** Polls c for up to 90 s: a busy machine may run the game slowly. */
    public static boolean waitFor(Callable<Boolean> c) throws Exception
    {
        // Returns the last check, so a timeout gives false and never throws.
        for(long end = System.currentTimeMillis() + 90000; !c.call().booleanValue() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        return c.call().booleanValue();
    }

    /** Language, sound on, logos and title, up to the main menu. */
    public static void toMainMenu() throws Exception
    {
        waitFor(() -> GameCanvas.gameState == -1);
        key(-5);
        key(-6);
        // the logos' last frame sets gameState 0 two statements before it resets stateTimer to 0
        waitFor(() -> GameCanvas.gameState == 0 && GameCanvas.stateTimer < 2 * GameCanvas.nextState);
        // Frame 30 of the title is where keys start to count.
        GameCanvas.stateTimer = 30;
        key(-5);
        GameCanvas.stateTimer = 10;
    }

    /** The saved record's ints, as GameScreen.saveRecord wrote them. */
    public static int[] record() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("Sketcher", false);
        // The record with the highest id given out so far.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(rs.getNextRecordID() - 1)));
        // Sixteen ints; a shorter record makes readInt throw EOFException.
        int v[] = new int[16];
        for(int i = 0; i < 16; i++)
            v[i] = in.readInt();
        rs.closeRecordStore();
        return v;
    }
}
