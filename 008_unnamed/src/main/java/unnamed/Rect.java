package unnamed;

/**
Declara el rectangulo: top, right, bottom, left
*/
public class Rect
{
	
	public int top = 0;
	public int bottom = 0;
	public int right = 0;
	public int left = 0;
	public int width = 0;
	public int height = 0;
	
	/**
	 * The arguments are stored as top, right, bottom and left, in that order.
	 */
	public Rect(int nX1,int nY1,int nX2,int nY2) {
		top = nX1;
		right = nY1;
		bottom = nX2;
		left = nY2;
		updateBounds();
	}

	/** Width and height follow the edges: right - left and bottom - top. */
	public final void updateBounds() {
		width = right - left;
		height = bottom - top;
	}
}
