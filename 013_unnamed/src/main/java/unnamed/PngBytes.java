/*
 * Static byte arrays: a fixed PNG header fragment, a fixed PNG trailer fragment, and two short
 * zero-filled runs; all are public and non-final, so a write to one is seen by every user.
 */
package unnamed;

public final class PngBytes{
    /**
     *  PNG header bytes.
     */
    public static byte[] pngHeaderBytes = new byte[]{
        (byte) 0x89, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0 };

    public static byte[] zeroBytes2 = new byte[] { 0, 0 };

    public static byte[] zeroBytes3 = new byte[] { 0, 0, 0 };

    /**
     *  PNG trailing bytes.
     */
    public static byte[] pngTrailerBytes = new byte[] {
        0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 'B', 0x60, (byte) 0x82 };
}
