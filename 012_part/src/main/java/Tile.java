// Tile model.  A tile has an id (1..144 in the deck), a suit 1-5, a
// number within the suit, a column value and a kind index.
public final class Tile implements FanRules
{

	public boolean isRed;
	public boolean isHeld;
	// Globally unique id in the deck 1..144.
	public int tileId;
	// 1..5 by id range.
	public int suit;
	// The suit, except that suit 4 tiles get 4..10 by their number.
	public int column;
	// Number within the suit (1..9, 1..7 for suit 4, 1..4 for suit 5).
	public int number;
	// Shared by every four tiles up to id 136; 34 upward after that.
	public int kindIndex;

	// Builds a tile for a given id.
	public Tile(int tileId)
	{
		this.tileId = tileId;
		// Ids 1-36, 37-72 and 73-108 are suits 1-3, and 109-136 is suit 4, each with four tiles
		// per number. Ids 137-144 are suit 5, two per number. For example, id 40 is suit 2, number
		// 1.
		int[] boundaries = { 0, 36, 72, 108, 136, 144 };
		int[] suits = { 1, 2, 3, 4, 5 };
		int i = 0;
		do
		{
			if ((tileId <= boundaries[i]) || (tileId > boundaries[(i + 1)])) {
				i++;
			} else {
				this.suit = suits[i];
				int step = i >= 4 ? 2 : 4;
				this.number = ((tileId - boundaries[i] - 1) / step + 1);
				this.column = this.suit;
				if (this.column == 4) {
					// Suit 4 columns run 4..10: id 136 is number 7, column 10.
					this.column = (4 + this.number - 1);
				}
				break;
			}
		} while (i < 5);
		// Kinds 0..33 cover four tiles each, and each suit 5 tile gets its own kind 34..41. An id
		// outside 1..144 leaves suit, number and column at 0, and id 0 gets kind 0 because integer
		// division truncates toward zero.
		if (tileId <= 136) {
			this.kindIndex = (tileId - 1) / 4;
		} else {
			this.kindIndex = (34 + (tileId - 137));
		}
	}

	// True for 1 and 9 of suits 1-3.
	public final boolean isTerminal()
	{
		if ((this.suit < 4) && ((this.number == 1) || (this.number
								== 9))) {
			return true;
		}
		return false;
	}

	// True for suit 4.
	public final boolean isHonor()
	{
		if (this.suit == 4) {
			return true;
		}
		return false;
	}

	// Same column value.
	public final boolean sharesColumn(Tile other)
	{
		if (other.column == this.column) {
			return true;
		}
		return false;
	}

	// True for suit 5 (set aside when dealt).
	public final boolean isFlower()
	{
		if (this.suit == 5) {
			return true;
		}
		return false;
	}

	// Same kind index (physical tile type).
	public final boolean isSameKind(Object o)
	{
		// Throws ClassCastException for an argument that is not a Tile.
		int otherKind = ((Tile)o).kindIndex;
		if (this.kindIndex == otherKind) {
			return true;
		}
		return false;
	}
}
