package LanroFen;

import java.io.InputStream;

/**
 * The tower's floors as first built, read from /floors.txt: per floor ten rows of eleven tile
 * codes. Each call hands back a fresh map indexed [col][row].
 */
public class MapData {

	public static byte[][] loadFloor(int floor) {
		byte[][] map = new byte[GameScreen.mapCols][GameScreen.mapRows];
		try {
			InputStream in = MapData.class.getResourceAsStream("/floors.txt");
			// skip the earlier floors, then fill row by row
			int skip = floor * GameScreen.mapCols * GameScreen.mapRows;
			int count = 0;
			int value = -1;
			int c;
			// Numbers are split by any non-digit; floor 2, for example, skips the first 220
			// numbers.
			while (count < skip + GameScreen.mapCols * GameScreen.mapRows) {
				c = in.read();
				if (c >= '0' && c <= '9') {
					value = (value < 0 ? 0 : value * 10) + (c - '0');
				} else if (value >= 0 || c == -1) {
					if (value >= 0 && count >= skip) {
						int cell = count - skip;
						// The file runs row by row: cell 12 goes to col 1, row 1.
						map[cell % GameScreen.mapCols][cell / GameScreen.mapCols] = (byte) value;
					}
					if (value >= 0) {
						count++;
					}
					value = -1;
					if (c == -1) {
						break;
					}
				}
			}
			in.close();
		} catch (Exception e) {
		}
		return map;
	}

	public static byte[][] loadMap(int floor) {
		return loadFloor(floor);
	}
}
