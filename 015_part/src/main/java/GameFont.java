import javax.microedition.lcdui.Font;

/**
 * Glyph metrics of the font the game draws its text with. TextWrapper lays out lines with
 * charWidth + 1 pixels per glyph and charHeight + 2 pixels per line.
 */
public final class GameFont
{
  public static final Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
  /**
   * One pixel narrower than 'M', so charWidth + 1 per glyph spans a full 'M'.
   */
  public static int charWidth = font.charWidth( 'M' ) - 1;
  public static int charHeight = font.getHeight();
}
