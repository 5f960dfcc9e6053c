package unnamed;

/**
 * A data table from a server packet. Header: format, major and minor version (2 bytes each),
 * row count (4), 4 spare bytes, first row (4, -1 = append after the last row), data offset (2),
 * row length (2), column count (2), then per column its type (2), size (1) and scale (1); the
 * bytes up to the data offset are the trailer. Format 1 is a text table: the trailer holds the
 * column headings (SaveFile strings) and each cell is a 4-byte colour and a string. Format 2 is
 * the packed numeric table that CompressedTable reads.
 */
public class TableDecoder {

	public int format;
	public short majorVersion;
	public short minorVersion;
	public int rowCount;
	public int firstRow;
	public short dataOffset;
	public short rowLength;
	public short columnCount;
	public char[] columnTypes;
	public byte[] columnSizes;
	public byte[] columnScales;
	public byte[] trailer;
	public int minIndex;
	public int maxIndex;

	/** Text table: headings, then cells and colours by row. */
	public String[] headers;
	public String[][] cells;
	public int[][] cellColors;

	public synchronized void reset() {
		format = 0;
		rowCount = 0;
		firstRow = 0;
		minIndex = 0;
		maxIndex = 0;
		trailer = null;
		headers = null;
		cells = null;
		cellColors = null;
	}

	protected final boolean checkHeader(byte[] buf, int pos) {
		// 24 bytes of fixed header: 2+2+2+4+4+4+2+2+2, before the 4-byte column descriptors.
		if (buf == null || buf.length < pos + 24)
			return false;
		format = SaveFile.readIntLE(buf, pos, 2);
		majorVersion = (short) SaveFile.readIntLE(buf, pos + 2, 2);
		minorVersion = (short) SaveFile.readIntLE(buf, pos + 4, 2);
		return format == 1 || format == 2;
	}

	public int parse(byte[] raw, int offset) throws Exception {
		if (raw == null || offset >= raw.length)
			return 0;
		// Copied so that every header offset below counts from 0.
		byte[] buf = new byte[raw.length - offset];
		System.arraycopy(raw, offset, buf, 0, buf.length);
		// Only text tables are read here. Any other format returns 0 bytes consumed.
		if (!checkHeader(buf, 0) || format != 1)
			return 0;
		rowCount = SaveFile.readIntLE(buf, 6, 4);
		firstRow = SaveFile.readIntLE(buf, 14, 4);
		dataOffset = (short) SaveFile.readIntLE(buf, 18, 2);
		columnCount = (short) SaveFile.readIntLE(buf, 22, 2);
		if (firstRow == -1)
			firstRow = maxIndex;
		// The trailer lies between the column descriptors and the data. Example: 3 columns with
		// data offset 60 give 60 - 24 - 12 = 24 bytes. Below zero is clamped to an empty trailer.
		trailer = new byte[Math.max(0, dataOffset - 24 - 4 * columnCount)];
		System.arraycopy(buf, 24 + 4 * columnCount, trailer, 0, trailer.length);
		// Must come before decoding, which writes rows firstRow to firstRow + rowCount - 1.
		growBuffers();
		decodeTextRows(buf, dataOffset);
		// The whole remaining length is reported as consumed.
		return buf.length;
	}

	/**
	 * Keeps the rows already held. maxIndex only grows, so later appends land after the highest
	 * row seen.
	 */
	public void growBuffers() {
		int end = firstRow + rowCount;
		if (cells == null || cells.length < end) {
			String[][] grown = new String[end][];
			int[][] colors = new int[end][];
			if (cells != null) {
				System.arraycopy(cells, 0, grown, 0, cells.length);
				System.arraycopy(cellColors, 0, colors, 0, cellColors.length);
			}
			cells = grown;
			cellColors = colors;
		}
		if (end > maxIndex)
			maxIndex = end;
	}

	protected final void decodeTextRows(byte[] buf, int pos) throws Exception {
		int at = 0;
		headers = new String[columnCount];
		for (int c = 0; trailer != null && c < columnCount && at + 2 <= trailer.length; c++) {
			headers[c] = SaveFile.readString(trailer, at);
			// A string takes a 2-byte prefix plus 2 bytes per char. A null takes only the prefix.
			at += 2 + (headers[c] == null ? 0 : headers[c].length() * 2);
		}
		for (int r = firstRow; r < firstRow + rowCount; r++) {
			cells[r] = new String[columnCount];
			cellColors[r] = new int[columnCount];
			for (int c = 0; c < columnCount; c++) {
				cellColors[r][c] = SaveFile.readIntLE(buf, pos, 4);
				cells[r][c] = SaveFile.readString(buf, pos + 4);
				// A cell takes 4 colour bytes, then 2 + 2n bytes of string. Example: "600000"
				// takes 18 bytes.
				pos += 6 + (cells[r][c] == null ? 0 : cells[r][c].length() * 2);
			}
		}
	}
}
