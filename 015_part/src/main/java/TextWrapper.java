/**
 * Breaks a byte-encoded message into lines that fit a pixel box, sizing fixed-width glyphs from
 * GameFont. wrapText first has layoutLines fill in %d and %s placeholders and count lines without
 * storing them. It then sizes lines and offsets to that count and runs the same layout again to
 * fill them. The wrapped lines and their pixel widths stay in public fields until reset clears
 * them, and cacheKey lets k.getLine skip text that is already wrapped. Words break at spaces, and
 * the separator, ';' from the constructor on, forces a line end.
 */
public final class TextWrapper
{
  public TextWrapper()
  {
  this.offsets = null;
  this.initialized = 0;
  this.charsPerLine = 0;
  this.lineCount = 0;
  this.textLength = 0;
  this.totalWidth = 0;
  // -1 means no line is cached, so the first k.getLine call always loads its line.
  this.cacheKey = -1;
	setSeparator( ';' );
  }

  /**
   * Drops the wrapped lines and layout sizes, but only when a wrap exists; passing true also
   * forgets cacheKey, so the next k.getLine reloads even the same line.
   */
  public final void reset( boolean flag )
  {
    if( this.lines != null ) {
      this.lines = null;
      this.offsets = null;
      this.charsPerLine = 0;
      this.lineCount = 0;
      this.textLength = 0;
      this.totalWidth = 0;
    }
    if( flag )
      cacheKey = -1;
  }

  /**
   * Returns the wrapped lines, or null when text is null or nothing was laid out; width is in
   * pixels, so with charWidth 5 a width of 60 gives 60 / 6 = 10 characters per line.
   */
  public final String[] wrapText( byte[] text, int width, int height, int[] placeholders, String[] strings )
  {
    if( initialized == 0 && text == null )
      return null;
    // Each row takes charHeight plus 2 pixels; layoutLines uses maxLines as the page size for
    // dropping empty separator segments.
    maxLines = height / ( GameFont.charHeight + 2 );
    this.textLength = width;
    this.totalWidth = height;
    charsPerLine = this.textLength / ( GameFont.charWidth + 1 );
    // Counting pass: with writeOutput false, outLines and offsets are not written, so the previous
    // arrays are left alone here.
    lineCount = layoutLines( text, lines, width, placeholders, strings, false );
    if( lineCount <= 0 )
      return null;
    // The second pass takes the same break decisions as the first, so this exact count bounds its
    // writes.
    lines = new String[lineCount];
    offsets = new int[lineCount];
    layoutLines( text, lines, width, placeholders, strings, true );
    return lines;
  }

  /**
   * wrapText reads the return value only from the counting pass; with writeOutput true, lines go
   * to outLines and offsets, which must already hold that many entries.
   */
  private int layoutLines( byte[] text, String[] outLines, int lineWidth, int[] placeholders, String[] strings, boolean writeOutput )
  {
		int textBufferCursor = 0;
		int wordSplitLastChars = 0;
		int textBufferWriteIndex = 0;
		int lineSegmentCount = 0;
		int charToDrawCount = 0;
    byte tempMessageText[] = null;
    // Placeholders are expanded into a new buffer only when an argument array is passed and the
    // text holds at least one %d or %s pair; otherwise the text is laid out as is.
    if( placeholders != null || strings != null ) {
      int counts[] = new int[2];
			counts[0] = counts[1] = 0;
      for( int i = 0; i < text.length - 1; i++ ){
        // A '%' in the last byte has no pair and is not counted; a "%d" or "%s" pair counts as one
        // placeholder.
        if( text[i] == 37 && text[i + 1] == 100 ) {
          counts[0]++;
          i++;
        } else if( text[i] == 37 && text[i + 1] == 115 ) {
          counts[1]++;
          i++;
        }
			}

    	if( counts[0] > 0 || counts[1] > 0 ) {
      	int totalCount = 0;
     		int placeholderIndex = 0;
			counts[0] = 0;
			counts[1] = 0;
      	if( placeholders != null ) {
          	counts[0] = placeholders.length;
          	for( int j = 0; j < counts[0]; j++ )
            totalCount += k.digitCount(placeholders[j]);
        }
        if( strings != null ) {
          	counts[1] = strings.length;
          	for( int j = 0; j < strings.length; j++ )
           	totalCount += strings[j].getBytes().length;
        }
        // Each two-byte pair is replaced by its argument, so "HP %d" with placeholders {120} needs
        // 3 + 5 - 2 = 6 bytes and becomes "HP 120".
        tempMessageText = new byte[(totalCount + (text.length - (2*(counts[0]+counts[1])))) ];
			counts[0] = 0;
			counts[1] = 0;
        // Arguments are taken in order: the n-th %d uses placeholders[n] and the n-th %s uses
        // strings[n].
        for( int i = 0; i < text.length; ){
          if( i + 1 < text.length && text[i] == 37 && text[i + 1] == 100 ) {
            System.arraycopy( k.intToAscii(placeholders[counts[0]]), 0, tempMessageText, placeholderIndex, k.digitCount(placeholders[counts[0]]) );
            i += 2;
            placeholderIndex += k.digitCount(placeholders[counts[0]]);
      		counts[0]++;
          } else if( i + 1 < text.length && text[i] == 37 && text[i + 1] == 115 ) {
            System.arraycopy( strings[counts[1]].getBytes(), 0, tempMessageText, placeholderIndex, strings[counts[1]].getBytes().length );
            i += 2;
            placeholderIndex += strings[counts[1]].getBytes().length;
      		counts[1]++;
          } else
            tempMessageText[placeholderIndex++] = text[i++];
        }
      } else 
        tempMessageText = text;
		} else
      tempMessageText = text;
    // From here, textBufferCursor is the start of the next word and wordSplitLastChars counts the
    // bytes the current line has already collected, trailing spaces included.
    textBufferWriteIndex = tempMessageText.length;
    int tempWordLength;
    // A cursor sitting exactly at the end still gets one pass, where the empty word flushes the
    // collected line.
    for( ; textBufferCursor <= textBufferWriteIndex; )
    {
	      int tempCharsPerLine = charsPerLine;
	      // A word ended by the separator that still fits closes the line with the collected words
	      // plus itself, and the cursor then skips the separator.
	      if( ( tempWordLength = measureWord( tempMessageText, textBufferCursor ) ) >= 10000 && wordSplitLastChars + ( tempWordLength - 10000 ) <= tempCharsPerLine ){
				tempWordLength -= 10000;
			// An empty segment, such as two separators in a row, is dropped when the lines so far
			// are a nonzero multiple of maxLines; each pass tests its own running count, so both
			// passes stay in step.
			if( !writeOutput || lineSegmentCount != 0 && lineSegmentCount % maxLines == 0 && tempWordLength == 0 ) {
				if( charToDrawCount == 0 || charToDrawCount % maxLines != 0 || tempWordLength != 0 )
				  charToDrawCount++;
			} else {
				outLines[lineSegmentCount] = new String( tempMessageText, textBufferCursor - wordSplitLastChars, wordSplitLastChars	+ tempWordLength );
				// Each character takes charWidth plus one spacing pixel, less the last gap, so 5
				// characters at charWidth 5 give 5 * 6 - 1 = 29.
				offsets[lineSegmentCount] = ( ( wordSplitLastChars + tempWordLength ) * ( GameFont.charWidth + 1 ) - 1 );
				lineSegmentCount++;
			}
			textBufferCursor += tempWordLength + 1;
			wordSplitLastChars = 0;

	      }else if( ( tempWordLength < 10000 ? tempWordLength : tempWordLength - 10000 ) > tempCharsPerLine && wordSplitLastChars == 0 ) {
	        tempWordLength = tempWordLength < 10000 ? tempWordLength : tempWordLength - 10000;
					if( writeOutput ) {
	          	outLines[lineSegmentCount] = new String( tempMessageText, textBufferCursor, tempCharsPerLine );
						offsets[lineSegmentCount] = ( tempCharsPerLine * ( GameFont.charWidth + 1 ) - 1 );
			  			lineSegmentCount++;
		   			} else {
							charToDrawCount++;
					}
					textBufferCursor += tempWordLength + 1;
					wordSplitLastChars = 0;

		}else if( wordSplitLastChars + tempWordLength > tempCharsPerLine ) {
		if( writeOutput ) {
				outLines[lineSegmentCount] = new String( tempMessageText, textBufferCursor - wordSplitLastChars, wordSplitLastChars );
					offsets[lineSegmentCount] = ( wordSplitLastChars * ( GameFont.charWidth + 1 ) - 1 );
			  	lineSegmentCount++;
				} else {
					charToDrawCount++;
				}
			wordSplitLastChars = 0;

	      }else if( wordSplitLastChars + tempWordLength == tempCharsPerLine || wordSplitLastChars + tempWordLength + 1 == tempCharsPerLine || textBufferCursor + tempWordLength >= textBufferWriteIndex ) {
			if( writeOutput ) {
				outLines[lineSegmentCount] = new String( tempMessageText, textBufferCursor - wordSplitLastChars, wordSplitLastChars+ tempWordLength );
				offsets[lineSegmentCount] = ( ( wordSplitLastChars + tempWordLength ) * ( GameFont.charWidth + 1 ) - 1 );
				lineSegmentCount++;
				} else {
					charToDrawCount++;
				}
			textBufferCursor += tempWordLength + 1;
			wordSplitLastChars = 0;
			} else {
				// Otherwise the word and its following space are collected, and the next word is
				// measured.
				textBufferCursor += tempWordLength + 1;
				wordSplitLastChars += tempWordLength + 1;
			}

	    }
    return charToDrawCount;
  }

  // a word ended by the separator is reported with 10000 added to its length
  private int measureWord( byte[] words, int startIndex )
  {
    // Counts bytes from startIndex up to a space or the end, as 2 for "ab cd"; for "ab;c" the
    // separator gives 2 + 10000 = 10002.
    boolean continueParsing = true;
    int charCount = startIndex;
      for(  ; continueParsing; ) {
			if( charCount >= words.length )
	  		return charCount - startIndex;
      	if( words[charCount] == 32 ) //regular space
	  		continueParsing = false;
			else if( separatorSet && words[charCount] == separator ){ //line separator
	  		return charCount - startIndex + 10000;
			}
			else
	  		charCount++;
	}
    return charCount - startIndex;
	}

  /**
   * Number of lines produced by the last wrapText.
   */
  public int lineCount;
  public int charsPerLine;
  /**
   * Width passed to wrapText, in pixels.
   */
  public int textLength;
  /**
   * Height passed to wrapText, in pixels, which lineCountFor divides.
   */
  public int totalWidth;
  public int maxLines;
  /**
   * Pixel width of each entry in lines, at the same index.
   */
  public int offsets[];
  /**
   * Line index last loaded by k.getLine, or -1 for none.
   */
  public int cacheKey;
  public String lines[] = null;
  /**
   * Only ever set to 0 in this class, so wrapText returns null whenever text is null.
   */
  private int initialized;
	private char separator;
	private boolean separatorSet;

  public final void setSeparator( char sep )
	{
		separatorSet = true;
		separator = sep;
	}

  /**
   * Returns how many rows of charHeight plus l pixels fit in the last wrapText height, or 0 when
   * no lines are held; height 60, charHeight 8 and l 2 give 6.
   */
  public final int lineCountFor(int l)
  {
    if(lines == null)
        return 0;
    else
        return totalWidth / (GameFont.charHeight + l);
	}

}
