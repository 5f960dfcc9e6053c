/*
 * Tells whether a y coordinate falls strictly between the header line and the bottom edge,
 * refreshing the bounds first.
 */
package unnamed;

public final class ListRow extends ListItemBase {

	public ListRow(int cursorColour, int left, int top, int right) {
		super(cursorColour, left, top, right);
	}

	public final boolean isInRange(int y) {
		int _lineHeight = KeypadScreen.fontHeight + 1;
		updateBounds();
		if (y > top + _lineHeight + 1 && y < bottom) {
			return true;
		} else {
			return false;
		}
	}

}
