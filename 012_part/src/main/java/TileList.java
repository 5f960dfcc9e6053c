import java.util.Vector;

// A Vector of Tile objects with a few extra helpers.
public final class TileList extends Vector
{
	// Remove every tile in 'other' from this list.
	public final TileList subtractTiles(TileList other)
	{
		// removeElement uses equals, which Tile does not override, so only the same objects are
		// removed, one occurrence each. Tiles not in this list are ignored.
		for (int i = 0; i < other.size(); i++) {
			removeElement(other.elementAt(i));
		}
		return this;
	}

	// A shallow copy of this list.
	public final TileList copyTiles()
	{
		TileList copy = new TileList();
		for (int i = 0; i < size(); i++) {
			copy.addElement(elementAt(i));
		}
		return copy;
	}

	// Add every tile in 'other' to this list.
	public final TileList addAllTiles(TileList other)
	{
		for (int i = 0; i < other.size(); i++) {
			addElement(other.elementAt(i));
		}
		return this;
	}
}
