import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The tamper guard table. j compares its guardKey14..17 with checksums[14..17] and GameScreen its
 * guard8..13 with entries[8..13]; both names stand for the one array, whose values equal the
 * guard fields as shipped.
 */
public final class ChecksumTable
{
  public static final int checksums[] = {
    0, 0, 0, 0, 0, 0, 0, 0,
    58602, 46000, 6924, 55542, 196, 38416,
    4557, 2313, 50983, 19015
  };
  /**
   * An alias of checksums, not a copy, so both names always read the same eighteen values.
   */
  public static final int entries[] = checksums;

  /** The display of the running MIDlet, set by Sketcher when it starts. */
  public static Display display;

  public static final Displayable getCurrentDisplayable()
  {
    // Throws NullPointerException while display is still null.
    return display.getCurrent();
  }
}
