/*
 * Groups three public arrays, images plus short x and y offsets, each null until assigned.
 */
import javax.microedition.lcdui.Image;

public final class ImageFrameSet
{

  public ImageFrameSet()
  {
  }

  public Image images[];
  public short offsetsX[];
  public short offsetsY[];
}
