/*
 * Holds one shared small, plain, proportional font used for all text drawing.
 */
import javax.microedition.lcdui.Font;

public class Fonts
{

    public Fonts()
    {
    }

    public static final Font font = Font.getFont(32, 0, 8);
}
