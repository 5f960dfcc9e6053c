/*
 * Holds one image plus a short x and a short y offset, all as public fields.
 */
import javax.microedition.lcdui.Image;

public final class ImageFrame
{

  public ImageFrame()
  {
  }

  public Image image;
  public short offsetX;
  public short offsetY;
}
