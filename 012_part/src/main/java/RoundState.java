// Static helpers over tile lists and seats, shared by Host, AiPlayer and MahjongFanCalculator.
public final class RoundState
{
	// Sorts the tiles by id, which orders them by suit and number, so tiles of a kind stand together.
	public static void sort(TileList tiles)
	{
		synchronized (tiles) {
			// This is an insertion sort under the list's lock, the same lock paint copies under,
			// so paint never sees a half-sorted list.
			for (int i = 1; i < tiles.size(); i++) {
				Tile t = (Tile)tiles.elementAt(i);
				int j = i;
				for (; j > 0 && ((Tile)tiles.elementAt(j - 1)).tileId > t.tileId; j--) {
					tiles.setElementAt(tiles.elementAt(j - 1), j);
				}
				tiles.setElementAt(t, j);
			}
		}
	}

	public static void sortHand(TileList tiles)
	{
		sort(tiles);
	}

	public static void sortTiles(TileList tiles)
	{
		sort(tiles);
	}

	// Puts the tile into the sorted list at its place.
	public static void insertTile(TileList tiles, Tile t)
	{
		tiles.addElement(t);
		sort(tiles);
	}

	// Marks the tile that completes the hand and puts it in.
	public static void markLast(TileList tiles, Tile t)
	{
		t.isRed = true;
		insertTile(tiles, t);
	}

	// The tiles of t's kind in the list, at most 2 + extra of them.
	public static TileList matchingTiles(TileList tiles, Tile t, int extra)
	{
		TileList found = new TileList();
		// extra 0 finds a pong's two, 1 a kong's three and 2 a concealed kong's four; finding
		// fewer means no claim.
		for (int i = 0; i < tiles.size() && found.size() < 2 + extra; i++) {
			if (((Tile)tiles.elementAt(i)).isSameKind(t)) {
				found.addElement(tiles.elementAt(i));
			}
		}
		return found;
	}

	// The seat before s, wrapping from 1 to 4, as in Host.
	public static int nextSeat(int s)
	{
		// Because of this wrap, seat 1 is next after seat 2.
		if (s == 1) {
			return 4;
		}
		return s - 1;
	}
}
