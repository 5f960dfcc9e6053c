/*
 * Turns a binary table block into rows of long values. parse copies the input from the given
 * offset, and parseHeader reads the row count, first row, data offset, row length and per-column
 * descriptors. Any bytes before the data offset are kept as a trailer. When format 2 carries
 * version 3.0, decodeData expands compressed data with decompress. Format 2 rows are then unpacked
 * by decodeBitRows, which routes each value by its type code through setRecordValue into fixed
 * columns of records, and parseTables reads the trailer's tagged values, strings, point pairs and
 * two sub-tables. growBuffers must run before any rows are decoded so that records has a row for
 * every absolute row index; copyRows and mergeRows splice rows from another instance into this
 * one.
 */
package unnamed;

public final class CompressedTable extends TableDecoder  {
	
	/**
	 * Holds a copy of the input starting at the parse offset, so every header position counts from
	 * zero; decodeData may replace it with the expanded layout.
	 */
	public byte[] buffer;

	/** Table records, one row per record with up to seven columns. */
	public long[][] records;
	
	/**
	 * Filled from type code 32772, from either a row field or a trailer entry.
	 */
	public long dataId;
	/**
	 * Filled from type code 32769.
	 */
	public long extent;
	
	/**
	 * Filled from type code 32773, cast down to int.
	 */
	public int scale;
	/**
	 * Filled from trailer string entries with type code 4.
	 */
	public String name;
	/**
	 * Filled from trailer string entries with type code 55.
	 */
	public String label;
	/**
	 * Filled from type code 6.
	 */
	public long duration;
	/**
	 * Values from a 0x8002 point array, each divided by 60 with integer division and read as
	 * start/end pairs.
	 */
	public int[] horizontalPoints;
	/**
	 * Sum of end minus start over each pair in horizontalPoints.
	 */
	public int horizontalPointCount;
	/**
	 * Sub-tables read from a 0x7000 trailer entry: the first table read lands here and the second
	 * in secondaryRecords, and setTableValue picks their rows by code.
	 */
	public long[][]primaryRecords;
	public long[][]secondaryRecords;

	/**
	 * Every field starts cleared, so the first growBuffers call allocates records from scratch.
	 */
	public CompressedTable() {
		/* initialize */
		reset();
	}
	
	/** Clears all objects, do not destroy this object */
	public final synchronized void reset()  {
		// Inherited state is cleared first; nulling records here makes the next growBuffers
		// allocate a new array rather than copy stale rows.
		super.reset();
		
		buffer = null;
		dataId = 0;
		extent = 0;
		records = null;
		
		name = null;
		label = null;
		duration = 0;
		horizontalPoints = null;
		horizontalPointCount =0;
		primaryRecords = null;
		secondaryRecords = null;
	}
	 
	/** Check if the version matches the slot */
	private boolean matchesSlot( short majorVersion, short minorVersion )  {
		// Only format 2 can match a version, so other formats never reach decodeData.
		if ( format == 2 ) {
			// A negative minor version acts as a wildcard: (3, -1) matches any 3.x, while (3, 0),
			// as parseHeader passes it, needs an exact match.
			if ( minorVersion >= 0 ) {
				if ( this.majorVersion == majorVersion && this.minorVersion == minorVersion ) {
					return( true );
				}
				else {
					return( false );
				}
			}
			else if ( this.majorVersion == majorVersion ) {
				return( true );
			}
			else {
				return( false );
			}
		}
		
		return( false );
	}
	
	/**
	 * Widens the tracked row range minIndex..maxIndex to cover the incoming rows and makes sure
	 * records has a row for each absolute index up to firstRow + rowCount. Other formats are
	 * handled by the superclass.
	 */
	public final void growBuffers()  {

		int nNewRows;
		int nOldRows;
		int nOldFirstRow;
		int nOldLastRow;
		int nNewFirstRow;
		int nNewLastRow;
		int nX;
		int nY;
		int nColumnCount;
		long[][]pasOld;

		if ( format == 2 ) {
			nNewFirstRow = firstRow;
			nNewLastRow = firstRow + rowCount;
			nOldFirstRow = minIndex;
			nOldLastRow = maxIndex;
			// Measures the span between the new range's end and the old range's start, whichever
			// comes first.
			if ( nNewLastRow > nOldFirstRow ) {
				nNewRows = nNewLastRow;
				nOldRows = nOldFirstRow;
			}
			else {
				nNewRows = nOldFirstRow;
				nOldRows = nNewLastRow;
			}

			// A close enough range is merged into the union, otherwise it replaces the old one.
			// Example: minIndex 0, maxIndex 10, firstRow 8, rowCount 5 gives a span of 13 ≤ 10 +
			// 5, so the range becomes 0..13.
			if ( nNewRows - nOldRows <= maxIndex - minIndex + rowCount ) {
				if ( nNewFirstRow <= nOldFirstRow ) {
					nOldFirstRow = nNewFirstRow;
				}

				minIndex = nOldFirstRow;
				if ( nNewLastRow > nOldLastRow ) {
					nOldLastRow = nNewLastRow;
				}

				maxIndex = nOldLastRow;
			}
			else {
				minIndex = nNewFirstRow;
				maxIndex = nNewLastRow;
			}

			// At least seven columns are kept because setRecordValue writes columns 0 through 6
			// whatever the header's column count.
			if ( columnCount > 7 ) {
				nColumnCount = columnCount;
			}
			else {
				nColumnCount = 7; 
			}
			
			if (records == null) {
				records = new long[nNewLastRow][nColumnCount];
			}
			else if ( records.length< nNewLastRow) {
				pasOld = records;
				records = new long[nNewLastRow][nColumnCount];
				for ( nX = 0; nX < pasOld.length; nX++ ) {
					for ( nY = 0; nY < Math.min( nColumnCount, pasOld[nX].length ); nY++ ) {
						records[nX][nY] = pasOld[nX][nY];
					}
				}
			}
		}
		else {
			super.growBuffers();
		}
	}
	
	public final synchronized int parse( byte abBuffer[], int nOffset) throws Exception {
		int nRetCode = 0;
		
		// Yields 0 for a null buffer, an offset at or past the end, or a header that fails to
		// parse.
		if ( abBuffer != null && nOffset < abBuffer.length ) {
			buffer = new byte[ abBuffer.length - nOffset ];
			System.arraycopy( abBuffer, nOffset, buffer, 0, buffer.length );
			
			if ( parseHeader() ) {
				/* realizamos ajustes en las propiedades
				de los datos para asegurarnos que
				puedan admitir la cantidad de datos
				que le asignaremos
				*/
				growBuffers();
				
				/* decodificamos las filas segun el formato */
				if ( format == 1 ) {
					decodeTextRows( buffer, dataOffset );
				}
				else if ( format == 2 ) {
					decodeBitRows( buffer, dataOffset );
					// Trailer values sent to record 0 are stored after the rows are decoded, so
					// they overwrite the same columns of record 0.
					parseTables();
				}
				// The length of buffer as it is now, which after decodeData is dataOffset plus the
				// expanded size plus 4, not the length that was copied in.
				nRetCode = buffer.length;
			}
		}
		return( nRetCode );
	}
	/** Parse header */
	private boolean parseHeader() throws Exception {
		int nPos = 0;
		int nX;
		int nLen;

		if ( checkHeader( buffer, nPos ) ) {
			// Fixed layout after the checked header: row count (4 bytes), 4 skipped bytes, first
			// row (4), data offset (2), row length (2), column count (2), for 24 bytes in all.
			nPos += 6;
			rowCount = SaveFile.readIntLE( buffer, nPos, 4 );
			nPos += 4;
			nPos += 4;
			firstRow = SaveFile.readIntLE( buffer, nPos, 4 );
			nPos += 4;
			dataOffset = (short)SaveFile.readIntLE( buffer, nPos, 2 );
			nPos += 2;
			rowLength = (short)SaveFile.readIntLE( buffer, nPos, 2 );
			nPos += 2;
			columnCount = (short)SaveFile.readIntLE( buffer, nPos, 2 );
			nPos += 2;
			// A first row of -1 places the incoming rows at the current maxIndex, after the rows
			// already tracked.
			if ( firstRow == -1 ) {
				firstRow = maxIndex;
			}

			// Each column descriptor takes 4 bytes (type 2, size 1, scale 1); with three columns
			// the descriptors end at byte 36.
			columnTypes  = new char[columnCount];
			columnSizes = new byte[columnCount];
			columnScales = new byte[columnCount];

			for ( nX = 0; nX < columnCount; nX++ ) {
				columnTypes[nX] = (char)SaveFile.readIntLE( buffer, nPos, 2 );
				nPos += 2;
				columnSizes[nX] = (byte)SaveFile.readIntLE( buffer, nPos, 1 );
				nPos += 1;
				columnScales[nX] = (byte)SaveFile.readIntLE( buffer, nPos, 1 );
				nPos += 1;
			}

			// Bytes between the descriptors and the data offset become the trailer; with
			// descriptors ending at 36 and dataOffset 50 it holds 14 bytes.
			nLen = dataOffset - nPos;
			if ( nLen > 0 ) {
				trailer = new byte[nLen];
				System.arraycopy( buffer, nPos, trailer, 0, nLen );
			}
			else {
				trailer = null;
			}

			// A decodeData failure makes parse return 0 and skip row decoding.
			if ( matchesSlot( (short)3, (short)0 ) ) {
				/* el método decodeData inicializa el
				valor del buffer al que se apunta
				a un objeto byte[]
				*/
				return( decodeData() );
			}
			else
			{
				return( true );
			}
			
		}
		return( false );
	}
	/** Decodes the packed rows.  */
	private void decodeBitRows( byte abBuffer[], int nPos) {
		int nX;
		int nY;
		long nValue = 0;

		// Rows are stored by absolute index from firstRow, which is why growBuffers sizes records
		// to firstRow + rowCount.
		for ( nX = firstRow; nX < firstRow + rowCount; nX++ ) {
			for ( nY = 0; nY < columnCount; nY++ ) {

				// Bits 12-14 of the type pick the encoding: 0x2000 and 0x3000 store the raw
				// integer, 0x1000 passes it through DecimalUtil.toLongValue with 4. Any other
				// encoding uses no bytes and stores nothing.
				switch (columnTypes[nY] & 0x7000) {
				case 8192:
					nValue = SaveFile.readIntLE( abBuffer, nPos, (int)columnSizes[nY] );
					break;
				case 4096:
					nValue = DecimalUtil.toLongValue( SaveFile.readIntLE( abBuffer, nPos, (int)columnSizes[nY] ), 4 );
					break;
				case 12288:
					nValue = SaveFile.readIntLE( abBuffer, nPos, (int)columnSizes[nY] );
					break;
				default:
					continue;
				}
				// Masking with 0x8FFF below drops the encoding bits but keeps the high bit, so
				// 0x9001 reaches setRecordValue as 32769.
				nPos += columnSizes[nY];
				
				/* almacenamos el valor que encontro en
				el array interno
				*/
				setRecordValue( nValue, (columnTypes[nY] & 0x8FFF), nX );
			}
		}
	}
	/*--------------------------------------------------------------------------
	 parseTables()

	 Parses the values and tables stored in the trailer.

	 Returns nothing.
	--------------------------------------------------------------------------*/
	private void parseTables() {
		int nX;
		int nY;
		int nRow;
		int nDataType;
		int nType = 0;
		long nValue = 0;
		int nPos = 0;
		int nCount;
		int nLen;
		int nItems;
		String sValue = null;
		byte[] abValue = null;
		int nColCount;
		int nRows;
		int nCols;
		
		if ( trailer != null ) {
			// A 2-byte entry count, then each entry is a 2-byte type followed by a payload whose
			// shape depends on bits 12-14 of that type.
			nCount = SaveFile.readIntLE( trailer, nPos, 2 );
			nPos += 2;
			for ( nX = 0; nX < nCount; nX++ ) {
				nDataType = SaveFile.readIntLE( trailer, nPos, 2 );
				nPos += 2;

				switch ( nDataType & 0x7000 ) {
				case 12288:
					nValue = SaveFile.readIntLE( trailer, nPos, 2 );
					nPos += 2;
					nType = nDataType & 0x8FFF ;
					setRecordValue( nValue, nType, 0 );
					break;
				// String entries give their length in characters and advance two bytes per
				// character; if reading fails the position is not advanced, and sValue still holds
				// the previous entry's string, or null.
				case 0:
					nLen = SaveFile.readIntLE( trailer, nPos, 2 );
					nPos += 2;
					try
					{
						sValue = SaveFile.readChars( trailer, nPos, nLen );
						nPos += nLen * 2;
					}
					catch ( Exception oException ) {
						/* keeps the previous value */
					}

					nType = nDataType & 0x8FFF ;
					setStringValue( sValue, nType );
					break;
				case 4096:
					nValue = SaveFile.readIntLE( trailer, nPos, 4 );
					nPos += 4;
					nValue = DecimalUtil.toLongValue( (int)nValue, 4 );
					nType = nDataType & 0x8FFF ;
					setRecordValue( nValue, nType, 0 );
					break;
				case 8192:
					nValue = SaveFile.readIntLE( trailer, nPos, 4 );
					nPos += 4;
					nType = nDataType & 0x8FFF ;
					setRecordValue( nValue, nType, 0 );
					break;
				// Point arrays are a 2-byte count followed by 4 bytes per point.
				case 24576:
					nItems = SaveFile.readIntLE( trailer, nPos, 2 );
					nPos += 2;
					abValue = new byte[nItems * 4];
					System.arraycopy( trailer, nPos, abValue, 0, nItems * 4 );
					nPos += nItems * 4;

					nType = nDataType & 0x8FFF ;
					setPoints( abValue, nType, nItems );
					break;
				// Of the 0x7000 entries, only subtype 1 with kind 0 is read, as two tables in
				// turn: primary first, then secondary.
				case 28672:
					nItems = SaveFile.readIntLE( trailer, nPos, 2 );
					nPos += 2;
					if ( nItems > 0 ) {
						nDataType = SaveFile.readIntLE( trailer, nPos, 2 );
						nPos += 2;
						nType = SaveFile.readIntLE( trailer, nPos, 2 );
						nPos += 2;
						if ( nDataType == 0x1 ) {

							if ( nType == 0 ) {

								for ( nY = 0; nY < 2; nY++ ) {
									nRows = SaveFile.readIntLE( trailer, nPos, 2 );
									nPos += 2;
									nCols = SaveFile.readIntLE( trailer, nPos, 2 );
									nPos += 2;
									// Each row needs at least its 2-byte type and one row's values
									// must fit. With 100 trailer bytes at position 40, 31 rows
									// need 62 > 60 bytes, so the whole trailer parse stops and
									// later entries are not read.
									if ( nRows < 0 || nCols < 0
											|| (long)nRows * 2 > trailer.length - nPos
											|| ( nRows > 0 && (long)nCols * 4 > trailer.length - nPos ) ) {
										return;
									}
									
									if (nY == 0) {
										primaryRecords = new long[nRows][nCols];
									}
									else {
										secondaryRecords = new long[nRows][nCols];
									}
									
									// The row's type word picks the encoding and the code; rows
									// whose encoding is neither 0x1000 nor 0x2000 with code 1 use
									// only the 2-byte type word.
									for ( nRow = 0; nRow < nRows; nRow++ ) {
										nDataType = SaveFile.readIntLE( trailer, nPos, 2 );
										nPos += 2;
										nType = nDataType & 0x7000;
										nDataType = nDataType & 0x8FFF;
									
										if ( nType == 4096 ) {
											for ( nColCount = 0; nColCount < nCols; nColCount++ ) {
												nValue = SaveFile.readIntLE( trailer, nPos, 4 );
												nPos += 4;
												nValue = DecimalUtil.toLongValue( (int)nValue, 4 );
												setTableValue( nValue, nDataType, nColCount, nY );
											}
										}
										else if ( nType == 8192 && nDataType == 1 ) {
											for ( nColCount = 0; nColCount < nCols; nColCount++ ) {
												nValue = SaveFile.readIntLE( trailer, nPos, 4 );
												nPos += 4;
												
												setTableValue( nValue, nDataType, nColCount, nY );
											}
										}
									}
								}
							}
						}
					}
					break;
				}
			}
		}
	}
	/** Process one value that was read.
	This method is heavily specialized for the different values. 
	 */
	private void setRecordValue( long nValue, int nType, int nRecord) {
		// Maps codes to columns: 13 to column 0, 1 and 32770 to 1, 7 and 10 to 2, 8 and 40 to 3, 9
		// and 41 to 4, 11 to 5, 19 to 6. Other listed codes set scalar fields and unknown codes
		// are ignored.
		switch ( nType ) {
		  case 1:
			records[nRecord][1] = nValue;
		  break;
		  case 6:
			duration = nValue;
		  break;
		  case 7:
			  // For codes 7, 8, 9 and 11, a value of zero or less on any row after index 0 takes
			  // the previous row's column 5. Example: row 3 column 5 is 1500, so code 8 with 0 on
			  // row 4 stores 1500.
			  if ( nRecord > 0 && nValue <= 0 ) {
				  nValue = records[nRecord - 1][5];
			  }
			  records[nRecord][2] = nValue;
		  
		  break;
		  case 8:
			  if ( nRecord > 0 && nValue <= 0 ) {
				  nValue = records[nRecord - 1][5];
			  }
			  records[nRecord][3] = nValue	;
		  break;
		  case 9:
			  if ( nRecord > 0 && nValue <= 0 ) {
				  nValue = records[nRecord - 1][5];
			  }
			  records[nRecord][4] = nValue;
		  break;
		  case 10:
			  records[nRecord][2] = nValue;
		  break;
		  case 11:
			if ( nRecord > 0 && nValue <= 0 ) {
					nValue = records[nRecord - 1][5];
			}
			records[nRecord][5] = nValue;
		  break;
		  case 13:
			records[nRecord][0] = nValue;
		  break;
		  case 19:
			records[nRecord][6] = nValue;
		  break;
		  case 40:
			records[nRecord][3] = nValue;
		  break;
		  case 41:
			records[nRecord][4] = nValue;
		  break;
		  case 32769:
			extent = nValue;
		  break;
		  case 32770:
		    records[nRecord][1] = nValue;
		  break;
		  case 32772:
		    dataId = nValue;
		  break;
		  case 32773:
			scale = (int)nValue;
		  break;
		};
	}
	/** Process one string value that was read */
	private void setStringValue( String sValue, int nType) {
		// Code 32771 is accepted and dropped; any unknown code is ignored.
		switch ( nType ) {
		  case 4:
		    name = sValue;
		  break;
		  case 55:
			label = sValue;
		  break;
		  case 32771:
		  break;
		};
	}
	/** Process one array of points that was read */
	private void setPoints( byte abValue[], int nType, int nCount) {
		int nX;
		
		switch ( nType ) {
		case 0x8002:

			horizontalPoints = new int[(int)nCount];
			for ( nX = 0; nX < nCount; nX++ ) {
				
				horizontalPoints[nX] = SaveFile.readIntLE( abValue, nX  * 4, 4 ) / 60;
				
				System.out.println(horizontalPoints[nX]);
			}
			// Values are taken as start/end pairs and an odd last value is ignored. Example:
			// points 10, 25, 40, 70 give (25-10) + (70-40) = 45.
			nCount = nCount / 2;

			/* horizontal points count */
			horizontalPointCount = 0;
			for ( nX = 0; nX < nCount; nX++ ) {
				horizontalPointCount = horizontalPointCount + ( (int)horizontalPoints[nX * 2 + 1] - (int)horizontalPoints[nX * 2] );
			}
			System.out.println("m_nHoriPoints"+horizontalPointCount);
		break;

		}
	}
	
	private void setTableValue( long nValue, int nType, int nOffset, int nTableIndex) {
		
		// Code 1 fills row 0 of whichever table is being read. The other codes always target one
		// fixed table and row, so that table must already hold at least that many rows.
		switch ( nType ) {
		case 1:
			if ( nTableIndex == 0 ) {
				primaryRecords[0][nOffset] = nValue;
			}
			else {
				secondaryRecords[0][nOffset] = nValue;
			}
			break;
		case 454:
			primaryRecords[4][nOffset] = nValue;
			break;
		case 455:
			primaryRecords[3][nOffset] = nValue;
			break;
		case 456:
			primaryRecords[1][nOffset] = nValue;
			break;
		case 463:
			primaryRecords[2][nOffset] = nValue;
			break;
		case 802:
			secondaryRecords[1][nOffset] = nValue;
			break;
		case 803:
			secondaryRecords[2][nOffset] = nValue;
			break;
		}
		
	}
	
	/** Copies a range of rows being passed in into this table.
	
	@param poSourceTable containing the rows that are to be added to the table.
	@param nIndex position where the rows should be inserted.
	@param nCount how many rows to copy.
	@return 1 when the rows overwrote the end of the table, the number of rows
	when the table grew, else 0.
	*/
	 
	 public final int copyRows( TableDecoder poSourceTable, int nIndex, int nCount) {
		CompressedTable oSourceTable;
		int nRet = 0;
		int nX;
		long[][]pasNew;
		
		// Any TableDecoder that is not a CompressedTable makes the cast throw ClassCastException.
		oSourceTable = (CompressedTable)poSourceTable;
		// A range ending exactly at rowCount is overwritten in place from the source's rows at the
		// same indices, and the result is 1 whatever nCount is.
		if ( nIndex + nCount == rowCount ) {
			for ( nX = 0; nX < nCount; nX++ ) {
				System.arraycopy( oSourceTable.records[nIndex + nX], 0, records[nIndex + nX], 0, columnCount );
			}
			nRet = 1;
		}
		else if ( nIndex + nCount > rowCount ) {
			pasNew = new long[nIndex + nCount][columnCount];
			for ( nX = 0; nX < nIndex + nCount; nX++ ) {
				if ( nX < nIndex ) {
					System.arraycopy( records[nX], 0, pasNew[nX], 0, columnCount );
				}
				else {
					System.arraycopy( oSourceTable.records[nX], 0, pasNew[nX], 0, columnCount );
				}
			}
			nRet = nCount;
			records = pasNew;
			rowCount = nIndex + nCount;
		}
		return( nRet );
	 }

	 /** Merges another table into this table.
	
	@param poSourceTable The table to be merged unto this table.
	@return The number of rows appended to this table.
	*/
	 public final int mergeRows( TableDecoder poSourceTable) {
		CompressedTable oSourceTable;
		int nNewRows = 0;
		int nX;
		int nY;
		long[][]pasNew;

		oSourceTable = (CompressedTable)poSourceTable;
		if ( oSourceTable == null || oSourceTable.rowCount == 0 ) {
			return( 0 );
		}

		// A two-row source is matched on column 1: equal to this table's second-to-last key adds
		// no rows, and equal to its last key adds one. Any other key also adds none and falls
		// through to the overwrite below.
		if ( oSourceTable.rowCount == 2 ) {
			if ( oSourceTable.records[0][1] == records[rowCount - 2][1] ) {
				nNewRows = 0;
			}
			else if( oSourceTable.records[0][1] == records[rowCount - 1][1] ) {
				nNewRows = 1;
			}
		}
		else {
			// Otherwise the source rows whose column 1 is greater than this table's last key are
			// counted; they are taken to be the source's final rows.
			for ( nX = 0; nX < oSourceTable.rowCount; nX++ ) {
				if ( oSourceTable.records[nX][1] > records[rowCount - 1][1] ) {
					nNewRows++;
				}
			}
		}

		if ( nNewRows > 0 ) {
			// Appended rows come from the end of the source. Example: last key 100 and source keys
			// 90, 100, 110, 120 give 2 new rows, copied from source rows 2 and 3.
			nY = oSourceTable.rowCount - nNewRows;
			pasNew = new long[rowCount + nNewRows][columnCount];
			for ( nX = 0; nX < rowCount + nNewRows; nX++ ) {
				if ( nX < rowCount ) {
					System.arraycopy( records[nX], 0, pasNew[nX], 0, columnCount );
				}
				else {
					System.arraycopy( oSourceTable.records[nY++], 0, pasNew[nX], 0, columnCount );
				}
			}

			records = pasNew;
			rowCount = rowCount + nNewRows;
		}
		else {
			// With nothing new, the source rows overwrite the last source.rowCount rows of this
			// table, aligned at the end.
			for ( nX = 0; nX < oSourceTable.rowCount; nX++ ) {
				System.arraycopy( oSourceTable.records[nX], 0, records[rowCount - oSourceTable.rowCount + nX], 0, columnCount );
			}
		}

		return( nNewRows );
	}
	
	/** Decode incoming data */
	private boolean decodeData() {
		int nLen;
		int nSrcLen;
		int nOutLen;
		int nPos;
		int nX;
		int nY;
		byte[] buffer;
		byte[] abOutBuffer = null;
		boolean bOk = false;

		nLen = rowLength * rowCount;
		nPos = dataOffset;
		buffer = null;

		nSrcLen = SaveFile.readIntLE( this.buffer, nPos, 4 );
		nPos += 4;
		// The expanded length is read big-endian, while the compressed length before it comes from
		// SaveFile.readIntLE.
		nOutLen = readInt32BE( this.buffer, nPos );
		nPos += 4;
		// The expanded length must equal rowLength * rowCount (6 * 10 needs 60), and the
		// compressed bytes must fit in the buffer.
		if ( nOutLen < 0 || nOutLen != nLen || nSrcLen < 0 || nSrcLen > this.buffer.length - nPos ) {
			return( false );
		}
		abOutBuffer = new byte[nOutLen + 1];

		if ( decompress( this.buffer, nPos, nSrcLen, abOutBuffer, nOutLen ) == nLen ) {
			// The header bytes up to dataOffset are copied unchanged so that parseHeader's offsets
			// and the trailer stay valid in the new buffer.
			buffer = new byte[(int)dataOffset + nLen + 4];
			System.arraycopy( this.buffer, 0, buffer, 0, dataOffset );
			nX = 0;
			nOutLen = (int)dataOffset;

			/* the expanded data holds one column after another;
			spread each column back over the rows */
			for ( ; nX < rowLength; nX++ ) {
				// The expanded data holds byte nX of every row in a block, which is written to
				// dataOffset + nY * rowLength + nX. With rowLength 3 and rowCount 2, a0 a1 b0 b1
				// c0 c1 becomes rows a0 b0 c0 and a1 b1 c1.
				nPos = nOutLen;
				for ( nY = 0; nY < rowCount; nY++,nOutLen+=rowLength ) {
					buffer[nOutLen] = abOutBuffer[nX * rowCount + nY];
				}
				// Returns to the start of the block plus one, which is the next byte position in
				// the first row.
				nOutLen = nPos + 1;
				// parse reads the buffer field after parseHeader returns, so decodeBitRows sees
				// this expanded layout.
				this.buffer = buffer;
			}

			bOk = true;
		}

		return( bOk );
	}
	/** Read a big-endian int32. */
	private static int readInt32BE( byte arrayByte[], int nPos) {
		int nResult = 0;
		for ( int nX = nPos; nX < 4 + nPos; nX++ ) {
			nResult = nResult << 8;
			// Adding 256 cancels the sign extension of a negative byte, so each byte counts as
			// 0..255: 0x00 0x00 0x01 0x80 gives 384.
			if ( arrayByte[nX] < 0 ) {
				nResult += 256;
			}
			nResult += arrayByte[nX];
		}
		return( nResult );
	}
	/** Expands the packed row data.
	<p>
	The stream starts with a control byte and a literal byte. Each control
	bit then selects either two new literal bytes or a run repeating the last
	literal; the run length is coded in the following control bits and, for
	long runs, in extra count bytes.
	*/
	private static int decompress( byte src[],int src_offset,int src_len,
                              byte dst[],int dst_len) {
		int dst_end = 0;
		int src_index = src_offset;
		byte code;
		byte last;
		int bit_count;
		int tmp;
		int tmp2;
		boolean long_run;
		int run_len;
		int i;

		/* read the first control byte */
		code = src[src_index++];
		// Control bits are taken from the highest bit down; once eight bits are used, the next
		// control byte is read inline from the same stream, between the literal bytes.
		bit_count = 8;

		/* the first literal */
		last = src[src_index++];
		dst[dst_end++] = last;

		while ( dst_end < dst_len ) {
			/* Get_Bit : copy literals or repeat the last one */
			tmp = code & 128;
			// Doubling the byte moves the next bit into bit 7, and the bit just tested falls off
			// as the byte wraps.
			code += code;
			if ( --bit_count == 0 ) {
				code = src[src_index++];
				bit_count = 8;
			}

			// A 0 bit emits two literals, and the second becomes the byte that later runs repeat.
			// A 1 bit starts a run.
			if ( tmp == 0 ) {
				/* copy two literals, the second one is repeated later */
				dst[dst_end++] = src[src_index++];
				last = src[src_index++];
				dst[dst_end++] = last;
				continue;
			}

			/* Get_Bit : take a new literal or keep the last one */
			tmp = code & 128;
			code += code;
			if ( --bit_count == 0 ) {
				code = src[src_index++];
				bit_count = 8;
			}
			if ( tmp == 0 ) {
				last = src[src_index++];
				dst[dst_end++] = last;
			}
			dst[dst_end++] = last;

			/* Get_Bit */
			tmp = code & 128;
			code += code;
			if ( --bit_count == 0 ) {
				code = src[src_index++];
				bit_count = 8;
			}
			if ( tmp == 0 ) {
				continue;
			}
			dst[dst_end++] = last;

			/* Get_Bit */
			tmp = code & 128;
			code += code;
			if ( --bit_count == 0 ) {
				code = src[src_index++];
				bit_count = 8;
			}
			if ( tmp == 0 ) {
				/* Get_Bit */
				tmp = code & 128;
				code += code;
				if ( --bit_count == 0 ) {
					code = src[src_index++];
					bit_count = 8;
				}
				if ( tmp != 0 ) {
					dst[dst_end++] = last;
				}
				continue;
			}
			dst[dst_end++] = last;
			dst[dst_end++] = last;

			/* Get_Bit */
			tmp = code & 128;
			code += code;
			if ( --bit_count == 0 ) {
				code = src[src_index++];
				bit_count = 8;
			}
			if ( tmp == 0 ) {
				continue;
			}
			dst[dst_end++] = last;

			/* Get_Bit */
			tmp = code & 128;
			code += code;
			if ( --bit_count == 0 ) {
				code = src[src_index++];
				bit_count = 8;
			}
			// A set bit here adds four repeats, and also means extra count bytes follow after the
			// final two bits if both of them are set.
			long_run = tmp != 0;
			if ( long_run ) {
				dst[dst_end++] = last;
				dst[dst_end++] = last;
				dst[dst_end++] = last;
				dst[dst_end++] = last;
			}

			/* Get_Bit */
			tmp = code & 128;
			code += code;
			if ( --bit_count == 0 ) {
				code = src[src_index++];
				bit_count = 8;
			}
			tmp2 = tmp;

			/* Get_Bit */
			tmp = code & 128;
			code += code;
			if ( --bit_count == 0 ) {
				code = src[src_index++];
				bit_count = 8;
			}

			if ( tmp2 != 0 ) {
				if ( tmp != 0 ) {
					dst[dst_end++] = last;
					dst[dst_end++] = last;
					dst[dst_end++] = last;
					if ( long_run ) {
						/* extra counts of one or two bytes, continued while at the maximum */
						do {
							// A count byte above 127 joins the next byte into 15 bits: 0x81 0x05
							// gives (1 << 8) + 5 = 261. Counts continue while one equals 32767,
							// the largest value (0xFF 0xFF).
							run_len = src[src_index++] & 0xFF;
							if ( run_len > 127 ) {
								run_len = ( ( run_len - 128 ) << 8 ) + ( src[src_index++] & 0xFF );
							}
							for ( i = 0; i < run_len; i++ ) {
								dst[dst_end++] = last;
							}
						} while ( run_len == 32767 );
					}
				}
				else {
					dst[dst_end++] = last;
					dst[dst_end++] = last;
				}
			}
			else if ( tmp != 0 ) {
				dst[dst_end++] = last;
			}
		}
		return(dst_len);
	}
}
