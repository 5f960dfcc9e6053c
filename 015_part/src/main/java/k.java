/**
 * Keeps numbered byte buffers, or slots, each filled from a resource laid out in blocks that start
 * with '<' and a number. allocate must run first to create the slot arrays, then reserveSlot sizes
 * a slot and loadResource fills it. readValues finds a block by number, parses its '+'-prefixed
 * numbers into indexes, and leaves the slot cursor at the block's first text line. getLine then
 * copies one CR LF-ended line from there, and static helpers turn ints into ASCII digits for
 * TextWrapper.
 */
public final class k
{

  /**
   * Creates arrays for k slots, each empty until reserveSlot; l becomes the value readValues puts
   * in unfilled index entries.
   */
  public final void allocate( int i, int j, int k, int l ) {
    buffers = new byte[k][];
    indexes = new int[k][];
    lineCounts = new int[k];
    lengths = new int[k];
    capacities = new int[k];
    cursors = new int[k];
    fillValue = l;
  }

  /**
   * Gives slot i a j-byte buffer and room for k parsed values; j must exceed the resource size by
   * at least one, for loadResource's trailing 0.
   */
  public final void reserveSlot( int i, int j, int k ) {
    buffers[i] = null;
    buffers[i] = new byte[j];
    capacities[i] = k;
    indexes[i] = null;
    indexes[i] = new int[capacities[i]];
  }

  public final void releaseSlot( int i ) {
    buffers[i] = null;
    indexes[i] = null;
  }

  public final void loadResource( String file, int slot ) {
    try {
      // The file name is resolved relative to class k.
      java.io.InputStream i = Class.forName( "k" ).getResourceAsStream( file );
      int total = 0;
      int n;
      // read may return fewer bytes than asked, so the loop continues until the buffer is full or
      // the stream ends.
      while( total < buffers[slot].length && ( n = i.read( buffers[slot], total, buffers[slot].length - total ) ) > 0 )
        total += n;
      lengths[slot] = total;
      // Needs the buffer to be at least one byte longer than the data.
      buffers[slot][lengths[slot]] = 0;
      i.close();
    } catch( Exception e ) {
    }
    countLines( slot );
    // getLine reads from the cursor, so it restarts at the buffer start.
    cursors[slot] = 0;
  }

  /**
   * Returns how many values follow block idx's marker, or -1 with cursor 0 when there is no such
   * block; for "<3 +5 +12\r\nHi\r\n", readValues(3, ...) stores 5 and 12, returns 2 and leaves the
   * cursor at 'H'.
   */
  public final int readValues( int idx, int slot, TextWrapper x ) {
    if( x != null )
      x.reset( true );
    int count = 0;
    // Entries this block does not fill keep fillValue.
    for( int i = 0; i < capacities[slot]; i++ )
      indexes[slot][i] = fillValue;
    cursors[slot] = findMarker( idx, slot );
    if( cursors[slot] == -1 ) {
      cursors[slot] = 0;
      return -1;
    }
    // Each '+' before the line's LF starts one value, and findChar stops at the LF with the cursor
    // on the CR before it.
    for( ; findChar( '+', slot ); count++ )
      indexes[slot][count] = readNumber( cursors[slot], slot );

    // Skips the CR LF to reach the first text line.
    cursors[slot] += 2;
    return count;
  }

  /**
   * Returns the lineIdx-th CR LF-ended line from the cursor, without CR LF, or null if a '<' or
   * the buffer end comes first; with a TextWrapper, asking again for its cached line returns null,
   * leaving its wrap in place.
   */
  public final byte[] getLine( int slot, int lineIdx, TextWrapper x ) {
    byte tempMessageText[] = null;
    if( x != null ) {
      if( x.cacheKey != -1 && x.cacheKey == lineIdx )
        return null;
      // Clears the old wrap but keeps cacheKey, which is then set to lineIdx.
      x.reset( false );
      x.cacheKey = lineIdx;
    }
    int currentLine = 0;
    int lineStart = cursors[slot];
    // The cursor is not moved, so lineIdx counts from the block's first text line on every call.
    for( int i = cursors[slot]; i < lengths[slot]; i++ )
      if( buffers[slot][i] == 60 )
        return null;
      else
      if( buffers[slot][i] == 13 ) {
        if( currentLine == lineIdx ) {
          tempMessageText = new byte[i - lineStart];
          System.arraycopy( buffers[slot], lineStart, tempMessageText, 0, i - lineStart );
          break;
        }
        currentLine++;
        // Skips the CR and the LF taken to follow it.
        lineStart = i + 2;
      }

    return tempMessageText;
  }

  private void countLines( int i ) {
    // Counts LF bytes over the loaded length.
    lineCounts[i] = 0;
    for( int index = 0; index < lengths[i]; index++ )
      if( buffers[i][index] == 10 )
        lineCounts[i]++;

  }

  /**
   * Skips ahead to the first digit or '-', reads until another byte, and leaves the cursor just
   * after; any '-' in the run negates the result, so from "<12 " it returns 12.
   */
  private int readNumber( int i, int slot )
  {
    int ret = 0;
    for( ; i < lengths[slot]; i++ )
      if( buffers[slot][i] >= 48 && buffers[slot][i] <= 57 || buffers[slot][i] == 45 )
        break;

    boolean flag = false;
    do
    {
      if( i >= lengths[slot] || ( buffers[slot][i] < 48 || buffers[slot][i] > 57 ) && buffers[slot][i] != 45 )
        break;
      if( buffers[slot][i] == 45 )
      {
        flag = true;
      } else
      {
        ret *= 10;
        ret += buffers[slot][i] - 48;
      }
      i++;
    } while( true );
    if( flag )
      ret *= -1;
    cursors[slot] = i;
    return ret;
  }

  /**
   * Moves the cursor to the next c on the current line and returns true; at an LF it puts the
   * cursor on the byte before it and returns false.
   */
  private boolean findChar( char c, int slot ) {
    int chr = cursors[slot];
    for( ; chr < lengths[slot]; chr++ )
    {
      if( buffers[slot][chr] == 10 ) {
        cursors[slot] = chr - 1;
        return false;
      }
      if( buffers[slot][chr] == c )
        break;
    }

    cursors[slot] = chr;
    return true;
  }

  // finds the '<' marker that is followed by the given number
  private int findMarker( int i, int slot )
  {
    // readNumber moves the slot cursor while scanning, and readValues then overwrites it with the
    // result.
    int ret = -1;
    int currentIndex = 0;
    for( ; currentIndex < lengths[slot]; currentIndex++ )
    {
      if( buffers[slot][currentIndex] == 60 )
      {
        int number = readNumber( currentIndex, slot );
        if( number == i )
        {
          ret = currentIndex;
          break;
        }
      }
    }

    return ret;
  }

  /**
   * Divides by ten until below 10, so any value below 10, negatives included, gives 1, and 120
   * gives 3.
   */
  public static final int digitCount( int i )
  {
    int count = 0;
    for( int value = i; value >= 10; value /= 10 )
      count++;

    count++;
    return count;
  }

  /**
   * Writes the most significant digit first as the quotient by a power of ten plus 48, the ASCII
   * '0', so 120 yields '1', '2', '0' via 100, 10 and 1.
   */
  public static final byte[] intToAscii( int i )
  {
    byte ret[] = new byte[digitCount( i )];
    int index = 0;
    int number = i;
    int count = digitCount( number );
    for( ; count > 0; )
    {
      count--;
      int exponent = 1;
      for( int j = 0; j < count; j++ )
        exponent *= 10;

      ret[index++] = (byte)(number / exponent + 48);
      number %= exponent;
    }

    return ret;
  }

  public byte buffers[][];
  /**
   * Values parsed by readValues, one row per slot.
   */
  public int indexes[][];
  public int lineCounts[];
  public int lengths[];
  public int capacities[];
  /**
   * Read position per slot, shared by readValues, getLine and the parsing helpers.
   */
  public int cursors[];
  public int fillValue;
}
