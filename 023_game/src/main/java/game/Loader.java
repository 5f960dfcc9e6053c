package game;

import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the game's text resources (the text table and the level data) as UTF-8 lines.
 */
final class Loader
{
    /**
     * Returns the lines of the resource, without line ends; an empty array when it is missing.
     */
    static String[] readLines(String resourceName)
    {
        // Lines are collected only after the whole resource has been read. A missing resource
        // gives a null stream, and any failed read ends in the catch, so the result is then an
        // empty array.
        Vector lines = new Vector();
        try {
            InputStream in = Loader.class.getResourceAsStream(resourceName);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1)
                bytes.write(c);
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // i runs up to text.length() so the last line counts without a final newline. A
            // trailing newline adds no empty line, and a "\r\n" end loses its "\r".
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == '\n') {
                    String line = text.substring(start, i);
                    if (line.endsWith("\r"))
                        line = line.substring(0, line.length() - 1);
                    if (i < text.length() || line.length() > 0)
                        lines.addElement(line);
                    start = i + 1;
                }
            }
        } catch (Exception e) {
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
