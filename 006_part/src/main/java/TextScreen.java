/**
 * Loads a view record from a resource stream into one shared GameData, runs it through numbered
 * stages, applies held keys to its slots and paints them. loadView fills the slots and does
 * per-kind setup, then sets stage 2. tick moves from 2 to 3, fires an optional start event, then
 * either waits out a timed view or goes to 4, where input is accepted. A pending switch is stage
 * 5: prepareView cleans up and loadView reads the view whose id sits in nextId. Wrapped-text
 * state, the entry buffer and the grid cursor are static and shared by wrapText, updateItem and
 * paint, and every path uses the canvas and assets set by setContext.
 */
public class TextScreen {
  private static GameMIDlet midlet;
  private static GameCanvas  canvas;
  private static GameLoop    assets;

  private static GameData      view;

  /**
   * Indexed by a slot's savedSlot; holds the id of the view to return to, read back through
   * savedStates[view.flags] when savedSlot is -1, so ids and slots must stay below 40.
   */
  private static byte[]      savedStates = new byte[40];

  // each entry packs a line as ( start << 16 ) | end
  public static int[]        lineRanges  = new int[256];
  /**
   * X offset of each tab column, -1 when unused; wrapText widens them so tab columns line up
   * across lines, and paint starts each tab-separated segment there.
   */
  public static int[]        tabStops    = new int[8];
  /**
   * Number of packed ranges wrapText wrote into lineRanges.
   */
  public static int          lineCount;

  /**
   * Index of the first wrapped line paint shows; wrapText resets it and updateItem pages it by
   * visibleRows.
   */
  private static int         scrollOffset;
  /**
   * Left x used by paint for centered wrapped text, half the width left over by the widest line.
   */
  public static int          centerX;

  /**
   * True from the start of a running tick until paint ends; a pending view switch clears it.
   */
  public static boolean      drawing;
  /**
   * Characters of the text-entry slot (kind 8), frameCount long and padded with spaces; the grid
   * slot writes into it.
   */
  private static char[]      textBuffer;
  /**
   * Insertion index into textBuffer; paint draws that cell in highlightColor.
   */
  private static int         textPos;
  /**
   * Grid cursor for the kind-16 slot, wrapped into range by advanceCursor.
   */
  private static int         cursorCol;
  private static int         cursorRow;
  /**
   * Grid cell where paint last drew a '>' character; loadView puts the cursor there, and -1 means
   * none seen yet.
   */
  private static int         selectedCol;
  private static int         selectedRow;

  public TextScreen() {
    view = new GameData();
    // Stage 1 is idle: tick returns false until a view is loaded.
    view.stage = 1;
    selectedRow = -1;
    selectedCol = -1;
  }

  public void setContext( GameMIDlet midlet, GameCanvas canvas, GameLoop assets ) {
    TextScreen.midlet  = midlet;
    TextScreen.canvas  = canvas;
    TextScreen.assets  = assets;
  }

  public static void clearContext() {
    midlet  = null;
    canvas  = null;
    assets  = null;
  }

  public static void loadView(GameData d, int id) {
    try {
      // Opens the stream named by texts[8] and scans it record by record.
      ResourceLoader.open( ResourceLoader.texts[8], false );
      // skip records until the one with the requested id
      while ( true ) {
        byte rType = ResourceLoader.readByte();
        int seek   = ResourceLoader.readInt();
        // Each record starts with a type byte and the offset of the next record; records are
        // skipped until the type matches id. A missing id ends in a read exception, which the
        // empty catch swallows, leaving d.stage unchanged.
        if ( rType == id ) break;
        ResourceLoader.seek(seek);
      }
      // flags keeps the view's own id; updateItem stores it in savedStates so a later view can
      // return here.
      d.flags = (byte) id;
      d.options  = ResourceLoader.readShort();
      d.nextId  = ResourceLoader.readByte();
      d.duration  = ResourceLoader.readInt();
      d.background   = ResourceLoader.readInt();
      d.itemCount  = ResourceLoader.readByte();
      d.markerSlot  = ResourceLoader.readInt();
      d.visibleRows = ResourceLoader.readByte();
      // -1 marks no selected slot, no activated slot and no entry text.
      d.selected  = -1;
      d.activated   = -1;
      d.listRows  = 0;
      d.listTop = 0;
      d.listRow  = 0;
      d.entryTextId  = -1;
      // Reuses the slots preallocated in d.slots, so there must be at least itemCount of them;
      // field reads must stay in this order because each position depends on the ones before.
      for ( int i = 0; i < d.itemCount; i++ ) {
        ImageSlot sc = d.slots[i];
        sc.resId  = ResourceLoader.readShort();
        sc.screenX  = ResourceLoader.readShort();
        sc.screenY  = ResourceLoader.readShort();
        sc.cols = ResourceLoader.readShort();
        sc.rows = ResourceLoader.readShort();
        sc.cellW  = ResourceLoader.readShort();
        sc.cellH   = ResourceLoader.readShort();
        sc.flags  = ResourceLoader.readShort();
        sc.align  = ResourceLoader.readByte();
        sc.actions  = ResourceLoader.readShort();
        sc.frameCount = ResourceLoader.readByte();
        sc.frame = ResourceLoader.readByte();
        sc.varIndex = ResourceLoader.readByte();
        sc.varValue = ResourceLoader.readByte();
        sc.extFlags  = ResourceLoader.readShort();
        sc.layout = ResourceLoader.readByte();
        sc.savedSlot = ResourceLoader.readByte();
        sc.kind = ResourceLoader.readByte();
        sc.anchorX  = ResourceLoader.readShort();
        sc.param   = ResourceLoader.readShort();
        sc.period   = ResourceLoader.readInt();
        // The animation timer starts with a full period.
        sc.timeLeft = sc.period;
        // Optional field groups follow, chosen by flags bits; a group present in the stream but
        // skipped here would shift every later read.
        if ( ( sc.flags & 2 ) == 2 ) {
          sc.subFlags = ResourceLoader.readByte();
        }
        if ( ( sc.flags & 1 ) == 1 ) {
          sc.state       = ResourceLoader.readByte();
          sc.fontStyle  = ResourceLoader.readByte();
          sc.color   = ResourceLoader.readInt();
          sc.highlightColor = ResourceLoader.readInt();
        }
        if ( ( sc.flags & 4 ) == 4 ) {
          sc.state    = ResourceLoader.readByte();
          sc.color = ResourceLoader.readInt();
        }
        // Kinds 8 and 16 (entry field and grid) read font and colors; state is forced to 0, so
        // they never wrap or chain.
        if ( ( sc.flags & 24 ) != 0 ) {
          sc.fontStyle   = ResourceLoader.readByte();
          sc.color   = ResourceLoader.readInt();
          sc.highlightColor = ResourceLoader.readInt();
          sc.state    = 0;
        }
      }
      // The record is finished before the second pass, which calls into canvas and assets.
      ResourceLoader.endRecord();
      System.gc();
      for ( int i = 0; i < d.itemCount; i++ ) {
        ImageSlot sc = d.slots[i];
        if ( ( sc.extFlags & 2048 ) == 2048 ) {
          assets.onEvent( d, i, 2048 );
        }
        // The low five bits of flags give the slot kind; kind 2 images are queued and loaded by
        // the loop after this pass.
        if ( (sc.flags & 31) == 2 ) {
          canvas.queueImage( sc.resId );
        }
        if ( (sc.flags & 31) == 8 ) {
          // Example: frameCount 5 and text "AB" give the buffer A, B, space, space, space with
          // textPos 0.
          textBuffer = new char[sc.frameCount];
          String text = ResourceLoader.texts[sc.resId];
          for ( int ci = 0; ci < textBuffer.length; ci++ ) {
            textBuffer[ci] = ' ';
            if ( ci < text.length() ) {
              textBuffer[ci] = text.charAt(ci);
            }
          }
          textPos     = 0;
          d.entryTextId = sc.resId;
        }
        if ( (sc.flags & 31) == 16 ) {
          cursorRow = 0;
          cursorCol = 0;
          // The cursor starts at the last '>' cell paint found; advanceCursor with zero steps and
          // no update only wraps it into the grid.
          if ( selectedCol != -1 && selectedRow != -1 ) {
            cursorCol = selectedCol;
            cursorRow = selectedRow;
          }
          TextScreen.advanceCursor( sc, 0, 0, false );
        }
        // The first slot with bit 128 and without bit 32 becomes the selection, and bit 256 marks
        // it highlighted.
        if ( d.selected == -1 && ( sc.flags & 128 ) == 128 && ( sc.flags & 32 ) == 0 ) {
          d.selected = i;
          sc.flags |= 256;
        }
        // Counts list rows: for layouts 0, 0, 1 in that order listRows goes 1, stays 1, then 2.
        if ( ( sc.flags & 512 ) == 512 && sc.layout >= d.listRows ) {
          d.listRows++;
        }
        // Wrapped text is measured now so paint can use lineRanges; with align bit 4 and screenX
        // 20 the width is 200, with align bit 8 and screenX 200 it is 160.
        if ( ( sc.flags & 1 ) == 1 && ( sc.state & 8 ) == 8 ) {
          int width = 240;
          if ( ( sc.align & 4 ) == 4 ) {
            width = 240 - sc.screenX - sc.screenX;
          }
          if ( ( sc.align & 8 ) == 8 ) {
            width = sc.screenX + sc.screenX - 240;
          }
          canvas.setFontStyle(sc.fontStyle);
          String finalstring;
          if ( ( sc.state & 32 ) == 32 ) {
            finalstring = assets.messages[sc.resId];
          }
          else {
            finalstring = ResourceLoader.texts[sc.resId];
          }
          TextScreen.wrapText( finalstring, width );
          // Shows the down-scroll marker only when there are more wrapped lines than visible rows.
          TextScreen.setScrollFlags( false, lineCount > d.visibleRows );
        }
        // Actions bit 64 makes the shown frame follow a game state variable.
        if ( (sc.actions & 64) == 64 ) {
          sc.frame = (byte) assets.state[sc.varIndex];
        }
      }
      // For a list view the marker shows a down arrow when rows exceed the visible count.
      if ( d.markerSlot != -1 && ( d.slots[d.markerSlot].flags & 1024 ) == 1024 ) {
        TextScreen.setScrollFlags( false, d.listRows > d.visibleRows );
      }
      while ( canvas.loadNextImage() != -1 );
      d.stage = 2;
    }
    catch (Exception e) {
    }
  }

  /**
   * Writes the marker slot's layout bits, 1 for up and 2 for down, which paint uses to clip the
   * marker image; without a marker slot nothing changes.
   */
  static void setScrollFlags( boolean up, boolean down ) {
    if ( view.markerSlot != -1 ) {
      view.slots[view.markerSlot].layout = 0x0;
      if ( up ) {
        view.slots[view.markerSlot].layout |= 1;
      }
      if ( down ) {
        view.slots[view.markerSlot].layout |= 2;
      }
    }
  }

  /**
   * Splits s into lines no wider than maxWidth, measured with canvas.getTextWidth. Word characters
   * are ASCII letters and digits plus anything above 127; any other character ends a word, whose
   * width is added to the running x. Each line is packed into lineRanges as start << 16 | end, so
   * offsets must fit 16 bits and there can be at most 256 lines. A word wider than maxWidth is cut
   * into pieces that fit.
   */
  public static void wrapText( String s, int maxWidth ) {
    int lineStart = 0;
    int wordEnd   = 0;
    int wordStart = 0;
    int maxRight  = 0;
    int x         = 0;
    int wordTot   = 0;
    int cx        = 0;
    int tabIdx    = 0;
    int len       = s.length();
    boolean endScan = false;
    lineCount     = 0;
    scrollOffset   = 0;
    centerX       = 0;
    for ( int i = 0; i < tabStops.length; i++ ) {
      tabStops[i] = -1;
    }
    for ( int ci = 0; !endScan; ci++ ) {
      char c;
      // Past the end a space is used so that the last word is flushed like any other.
      if ( ci == len ) {
        endScan = true;
        c       = ' ';
      }
      else {
        c = s.charAt(ci);
      }
      boolean wordChar = ( c >= '0' && c <= '9' ) || ( c >= 'a' && c <= 'z' )
                         || ( c >= 'A' && c <= 'Z' ) || c > 127;
      if ( !wordChar ) {
        int wordWidth;
        while ( true ) {
          wordWidth = canvas.getTextWidth( s.substring( wordStart, wordEnd + 1 ) );
          if ( wordWidth > maxWidth ) {
            // the word alone does not fit: break it inside
            while ( canvas.getTextWidth( s.substring( wordStart, wordEnd ) ) > maxWidth ) {
              wordEnd--;
            }
            lineRanges[lineCount++] = ( wordEnd & 0xFFFF ) | ( ( wordStart << 16 ) & 0xFFFF0000 );
            lineStart = wordEnd;
            wordStart = wordEnd;
            wordEnd   = ci - 1;
            continue;
          }
          break;
        }
        x    += wordWidth;
        wordTot += wordWidth;
        cx   += wordWidth;
        // A tab moves this column's stop out to the widest x seen at it on any line, and shifts
        // later stops by the same amount to keep columns apart.
        if ( c == '\t' ) {
          if ( tabStops[tabIdx] < cx ) {
            for ( int ti = tabIdx + 1; ti < tabStops.length; ti++ ) {
              if ( tabStops[ti] != -1 ) {
                tabStops[ti] += cx - tabStops[tabIdx];
                if ( ti == tabIdx + 1 ) {
                  wordTot += cx - tabStops[tabIdx];
                }
              }
            }
            tabStops[tabIdx] = cx;
          }
          tabIdx++;
          ci++;
        }
        // Newline or end closes the line after this word and resets the per-line tab counters;
        // overflowing maxWidth closes it before this word, whose width carries into the next line
        // through x.
        if ( x >= maxWidth || endScan || c == '\n' ) {
          if ( endScan || c == '\n' ) {
            if ( c == '\n' ) {
              ci++;
              endScan = ci == len;
            }
            wordStart = ci;
            if ( maxRight < wordTot ) {
              maxRight = wordTot;
            }
            wordTot   = 0;
            cx  = 0;
            tabIdx = 0;
          }
          lineRanges[lineCount++] = wordStart & 0xFFFF | ( ( lineStart << 16 ) & 0xFFFF0000 );
          lineStart = wordStart;
          // the next line starts after leading whitespace
          while ( !endScan && s.charAt(lineStart) <= 32 ) {
            lineStart++;
          }
          x = wordWidth;
        }
        wordStart = ci;
      }
      wordEnd = ci;
    }
    // Example: a widest line of 200 gives centerX 20; a line wider than 238 is held at 1.
    centerX = ( 240 - maxRight ) >> 1;
    if ( centerX <= 1 ) {
      centerX = 1;
    }
  }

  /**
   * Moves the highlight to the next slot with bit 128 in direction dir, wrapping past either end;
   * with itemCount 4, selected 3 and dir +1 it checks 0 next. If no other slot qualifies the loop
   * comes back and the selection stays.
   */
  static void moveSelection(int dir) {
    if ( view.selected == -1 ) {
      return;
    }
    view.slots[view.selected].flags &= -257;
    for ( int i = view.selected + dir; i != view.selected; i += dir ) {
      if ( i < 0 ) {
        i = view.itemCount - 1;
      }
      else if ( i >= view.itemCount ) {
        i = 0;
      }
      if ( ( view.slots[i].flags & 128 ) == 128 ) {
        view.selected = i;
        break;
      }
    }
    view.slots[view.selected].flags |= 256;
  }

  /**
   * Maps pairs of held-key bits to action bits: 2/4 activate, 8/16 page or select, 128/256 grid
   * row, 512/1024 grid column, 2048 types in the grid. The first pair sets both 2 and 2048.
   */
  static int readKeys() {
    int mask = 0;
    if ( ( canvas.heldKeys & ( 0x40000 | 0x400 ) ) != 0 ) {
      mask |= 2 | 2048;
    }
    if ( ( canvas.heldKeys & ( 0x8000 | 0x20000 ) ) != 0 ) {
      mask |= 4;
    }
    if ( ( canvas.heldKeys & ( 0x01 | 0x80 ) ) != 0 ) {
      mask |= 8 | 128;
    }
    if ( ( canvas.heldKeys & ( 0x02 | 0x2000 ) ) != 0 ) {
      mask |= 16 | 256;
    }
    if ( ( canvas.heldKeys & ( 0x200 | 0x8 ) ) != 0 ) {
      mask |= 512;
    }
    if ( ( canvas.heldKeys & ( 0x800 | 0x4 ) ) != 0 ) {
      mask |= 1024;
    }
    return mask;
  }

  /**
   * Steps the cursor and wraps it at the grid edges, then reads the grid character at row * cols +
   * col (row 2, col 3 with 10 cols gives 23). When doUpdate is set, '<' deletes by moving textPos
   * back with a floor of 0, '>' returns true to finish, and any other character is stored at
   * textPos. It also returns true when the buffer fills, leaving textPos on the last cell.
   */
  static boolean advanceCursor( ImageSlot sc, int colStep, int rowStep,
                                boolean doUpdate ) {
    cursorCol += colStep;
    cursorRow += rowStep;
    if ( cursorCol < 0 ) {
      cursorCol = sc.cols - 1;
    }
    if ( cursorRow < 0 ) {
      cursorRow = sc.rows - 1;
    }
    if ( cursorCol >= sc.cols ) {
      cursorCol = 0;
    }
    if ( cursorRow >= sc.rows ) {
      cursorRow = 0;
    }
    int idx = cursorRow * sc.cols + cursorCol;
    String text = ResourceLoader.texts[sc.resId];
    if ( textBuffer != null && idx < text.length() ) {
      char ch = text.charAt(idx);
      if ( doUpdate ) {
        if ( ch == '<' ) {
          textPos--;
        }
        else if ( ch == '>' ) {
          return true;
        }
        else {
          textBuffer[textPos++] = ch;
        }
        if ( textPos < 0 ) {
          textPos = 0;
        }
        if ( textPos >= textBuffer.length ) {
          textPos = textBuffer.length - 1;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Keeps only the key bits this slot reacts to (mask & actions). A key can cycle the frame,
   * activate (store a state value, fire an event, switch views), step or type in a grid, page
   * wrapped text or list rows, or move the selection.
   */
  static void updateItem( ImageSlot sc, int idx, int mask ) {
    if ( mask == 0 ) {
      return;
    }
    int pressed = mask & sc.actions;
    int frameSlide = 0;
    if ( ( pressed & 2 ) == 2 && ( sc.actions & 32 ) == 32 ) {
      frameSlide = 1;
    }
    else if ( ( pressed & sc.actions & ( 2 | 4 ) ) != 0 ) {
      if ( ( sc.actions & 1 ) == 1 ) {
        view.activated = (byte) idx;
        assets.state[sc.varIndex] = sc.varValue;
      }
      if ( ( sc.extFlags & 256 ) == 256 ) {
        assets.onEvent( view, idx, 256 );
      }
      // Negative savedSlot: -1 returns to the view stored for this view's id, and any other value
      // is used as the target id as is. Otherwise the current id is saved under savedSlot and
      // savedSlot itself is the target view.
      if ( sc.savedSlot < 0 ) {
        if ( ( pressed & ( 2 | 4 ) ) != 0 ) {
          TextScreen.setState( view,
                               sc.savedSlot == -1 ? savedStates[view.flags] :
                                   sc.savedSlot );
        }
      }
      else {
        savedStates[sc.savedSlot] = view.flags;
        TextScreen.setState( view, sc.savedSlot );
      }
    }
    if ( ( pressed & sc.actions & ( 128 | 256 | 512 | 1024 | 2048 ) ) != 0 &&
         ( sc.flags & 16 ) != 0 ) {
      int colStep = 0;
      int rowStep = 0;
      if ( ( pressed & 512 ) == 512 ) {
        colStep = -1;
      }
      if ( ( pressed & 1024 ) == 1024 ) {
        colStep = 1;
      }
      if ( ( pressed & 128 ) == 128 ) {
        rowStep = -1;
      }
      if ( ( pressed & 256 ) == 256 ) {
        rowStep = 1;
      }
      if ( advanceCursor( sc, colStep, rowStep,
                          ( pressed & 2048 ) == 2048 ) ) {
        // Finishing entry copies the buffer into the text the entry field was loaded from, so it
        // shows next time.
        if ( view.entryTextId != -1 ) {
          ResourceLoader.texts[view.entryTextId] = new String( textBuffer );
        }
        savedStates[sc.savedSlot] = view.flags;
        TextScreen.setState( view, sc.savedSlot );
      }
    }
    if ( ( pressed & sc.actions & ( 8 | 16 ) ) != 0 ) {
      // Directions: 16 means down and gives +1; anything else here means 8, which is up, and gives
      // -1. Scrolling moves a page, that is visibleRows lines, at a time.
      byte dir = (byte) ( (pressed & 16) == 16 ? 1 : -1 );
      if ( dir == 0 ) {
      }
      else if ( ( sc.state & 8 ) == 8 ) {
        // Example with lineCount 12 and 5 visible rows: paging down goes 0, 5, then 10, which is
        // clamped to 7; paging up from 7 goes to 2, then to 0.
        scrollOffset += dir > 0 ? view.visibleRows : -view.visibleRows;
        if ( scrollOffset + view.visibleRows > lineCount ) {
          scrollOffset = lineCount - view.visibleRows;
        }
        if ( scrollOffset < 0 ) {
          scrollOffset = 0;
        }
        TextScreen.setScrollFlags( scrollOffset > 0,
                                   scrollOffset + view.visibleRows < lineCount );
      }
      else if ( ( sc.flags & 1024 ) == 1024 ) {
        view.listTop += dir > 0 ? view.visibleRows : -view.visibleRows;
        if ( view.listTop + view.visibleRows > view.listRows ) {
          view.listTop = view.listRows - view.visibleRows;
        }
        if ( view.listTop < 0 ) {
          view.listTop = 0;
        }
        // Paging a list also moves the selected list row to the new top.
        view.listRow = view.listTop;
        TextScreen.setScrollFlags( view.listTop > 0,
                                   view.listTop + view.visibleRows < view.listRows );
      }
      else if ( ( sc.flags & 128 ) == 128 ) {
        TextScreen.moveSelection( dir );
      }
    }
    if ( frameSlide != 0 ) {
      // frameSlide is only ever +1, so this cycles through frameCount frames and stores the new
      // frame in the slot's state variable.
      sc.frame += frameSlide;
      if ( sc.frame < 0 ) {
        sc.frame += sc.frameCount;
      }
      else if ( sc.frame >= sc.frameCount ) {
        sc.frame = 0;
      }
      if ( ( sc.actions & 1 ) == 1 ) {
        assets.state[sc.varIndex] = sc.frame;
      }
      if ( ( sc.extFlags & 256 ) == 256 ) {
        assets.onEvent( view, idx, 256 );
      }
    }
  }

  static void setState( GameData d, byte param ) {
    // Stage 5 is a pending switch; the target view id is kept in nextId until tick reloads.
    d.stage = 5;
    d.nextId = param;
  }

  /**
   * Cleans up before leaving a view: unloads images marked with subFlags bit 2 and fires the
   * options-16 event. It returns true when a switch can proceed, meaning nextId is not negative
   * and the stage is not 1. Stage 1 returns true at once with no cleanup.
   */
  static boolean prepareView( GameData d ) {
    if ( d.stage == 1 ) {
      return true;
    }
    if ( d.activated != -1 ) {
    }
    for ( int i = 0; i < d.itemCount; i++ ) {
      if ( (d.slots[i].flags & 31) == 2 && ( d.slots[i].subFlags & 2 ) == 2 ) {
        canvas.unloadImage( d.slots[i].resId );
      }
    }
    if ( ( d.options & 16 ) == 16 ) {
      assets.onEvent( d, 0, 16 );
    }
    return d.nextId >= 0 && d.stage != 1;
  }

  static void reloadView( int idx ) {
    prepareView( view );
    TextScreen.loadView( view, idx );
  }

  public static void updateFrame( int recordTime ) {
    // Keys count only at stage 4 while some key is held.
    boolean keyHeld = view.stage == 4 && canvas.heldKeys != 0;
    int keyMask     = TextScreen.readKeys();
    // lastTime stores the previous frame time; elapsed drives the animation timers below.
    int elapsed     = recordTime - view.lastTime;
    view.lastTime       = recordTime;
    for ( int i = 0; i < view.itemCount; i++ ) {
      ImageSlot sc = view.slots[i];
      // Slots with bit 32 are skipped entirely each frame.
      if ( ( sc.flags & 32 ) != 0 ) {
      }
      else {
        // State bits 2 and 4 chain this slot to the one before it, with an extra 18 for bit 2, so
        // such a slot can never be first.
        if ( ( sc.state & 6 ) != 0 ) {
          int offset = 0;
          if ( ( sc.state & 2 ) == 2 ) {
            offset = 18;
          }
          sc.screenY =
            (short) ( view.slots[i - 1].screenY + offset );
          sc.rows =
            (short) ( view.slots[i - 1].rows + offset );
          if ( ( sc.flags & 31 ) == 4 ) {
            sc.rows = sc.screenY;
          }
        }
        if ( ( sc.flags & 256 ) == 256 ) {
          view.listRow = sc.layout;
        }
        // Animation: with period 100 and 40 ms frames the timer goes 60, 20, then below zero, so
        // the frame advances every third frame.
        if ( ( sc.kind & 1 ) == 1 && ( sc.timeLeft -= elapsed ) <= 0 ) {
          sc.timeLeft = sc.period;
          if ( ++sc.frame >= sc.frameCount ) {
            sc.frame = 0;
          }
        }
        // Slots that cannot be selected get keys every frame; selectable ones get them only
        // through the selection below.
        if ( keyHeld && ( sc.flags & 128 ) == 0 ) {
          TextScreen.updateItem( sc, i, keyMask );
        }
      }
    }
    // Keeps the selected list row, view.listRow, inside the visible window from listTop to listTop +
    // visibleRows - 1 by scrolling the window.
    if ( view.listRow < view.listTop ) {
      view.listTop = view.listRow;
    }
    // Example: listTop 0, 5 visible rows and listRow 7 give listTop 3.
    if ( view.listTop + view.visibleRows - 1 < view.listRow ) {
      view.listTop = view.listRow - view.visibleRows + 1;
    }
    if ( view.selected != -1 ) {
      ImageSlot sc = view.slots[view.selected];
      // Moves the marker beside the selected row, shifted up by 18 per scrolled row, and clears
      // bit 64 so paint draws it.
      if ( ( sc.kind & 2 ) == 2 && view.markerSlot != -1 ) {
        view.slots[view.markerSlot].screenX = sc.anchorX;
        view.slots[view.markerSlot].screenY =
          (short) ( sc.screenY - view.listTop * 18 );
        view.slots[view.markerSlot].flags &= -65;
      }
      if ( keyHeld && sc.actions != 0 ) {
        TextScreen.updateItem( view.slots[view.selected], view.selected, keyMask );
      }
    }
  }

  /**
   * Advances the view's stage machine by one frame and returns false only while idle or when a
   * switch has no valid target. After a switch loads, the new view reaches stage 3 on the next
   * tick.
   */
  public static boolean tick( int recordTime ) {
    if ( view.stage == 1 ) {
      return false;
    }
    if ( view.stage == 2 ) {
      if ( ( view.options & 4 ) == 4 ) {
        assets.onEvent( view, 0, 4 );
      }
      view.lastTime = recordTime;
      view.startTime = recordTime;
      view.stage        = 3;
    }
    drawing = true;
    if ( view.stage == 3 ) {
      if ( ( view.options & 2 ) == 2 ) {
        // With options bit 2 the view is timed and moves to the view id in nextId after duration
        // ms; otherwise it takes input at stage 4.
        if ( recordTime - view.startTime > view.duration ) {
          TextScreen.setState( view, view.nextId );
        }
      }
      else {
        view.stage = 4;
      }
    }
    else if ( view.stage == 5 ) {
      drawing = false;
      // prepareView returning false leaves the screen idle.
      if ( !TextScreen.prepareView( view ) ) {
        view.stage = 1;
        return false;
      }
      TextScreen.loadView( view, view.nextId );
    }
    TextScreen.updateFrame( recordTime );
    return true;
  }

  /**
   * Draws every slot without bit 64 by kind, using the shared wrap, scroll, list and cursor state;
   * options bit 1 fills the background first.
   */
  public static void paint() {
    if ( ( view.options & 1 ) == 1 ) {
      canvas.clearScreen( view.background );
    }
    for ( int i = 0; i < view.itemCount; i++ ) {
      ImageSlot sc = view.slots[i];
      int color = sc.color;
      if ( ( sc.flags & 64 ) == 0 ) {
        int offset = 0;
        switch ( sc.flags & 31 ) {
          case 1: {
            canvas.setFontStyle( sc.fontStyle );
            if ( ( sc.flags & 256 ) == 256 ) {
              color = sc.highlightColor;
            }
            String text;
            if ( ( sc.state & 32 ) == 32 ) {
              text = assets.messages[sc.resId];
            }
            else {
              // frame picks among consecutive text entries starting at resId.
              text = ResourceLoader.texts[sc.resId + sc.frame];
            }
            // lineRanges index into the text wrapText last measured, so it must be the same
            // string.
            if ( ( sc.state & 8 ) == 8 ) {
              // wrapped text: draw the visible lines, split at tab stops
              int left  = sc.screenX;
              int align = sc.align;
              // Align bit 1 centers the block: x becomes centerX and the align switches from bit 1
              // to bit 4.
              if ( ( align & 1 ) == 1 ) {
                left  = centerX;
                align = align & ~1 | 4;
              }
              for ( int li = 0; li < lineCount && li < view.visibleRows; li++ ) {
                String line = text.substring( lineRanges[li + scrollOffset] >> 16 & 0xFFFF,
                                              lineRanges[li + scrollOffset] & 0xFFFF );
                int tab   = 0;
                int start = 0;
                int tabX  = 0;
                boolean more = true;
                while ( more ) {
                  int end = line.indexOf( '\t', start );
                  if ( end == -1 ) {
                    end  = line.length();
                    more = false;
                  }
                  canvas.drawText( line.substring( start, end ), left + tabX,
                                   sc.screenY + offset, align, color );
                  start = end + 1;
                  tabX  = tabStops[tab++];
                }
                offset += 18;
              }
              break;
            }
            if ( ( sc.flags & 512 ) == 512 ) {
              // List rows outside the scrolled window are skipped; visible rows are shifted up by
              // listTop times 18 pixels.
              if ( sc.layout < view.listTop || sc.layout - view.listTop >= view.visibleRows ) {
                break;
              }
              offset = view.listTop * 18;
            }
            canvas.drawText( text, sc.screenX, sc.screenY - offset, sc.align, color );
            break;
          }
          case 2: {
            if ( ( sc.subFlags & 1 ) == 1 ) {
              canvas.tileImage( sc.resId, sc.screenX, sc.screenY, sc.align );
            }
            else if ( sc.kind == 4 ) {
              int h = 0;
              int y = 0;
              // Clip window from the marker's layout bits: with cellH 20, bit 2 alone gives height
              // 10 starting 10 above screenY, bit 1 alone gives height 10 starting 20 above, and
              // both give height 20 starting 20 above. With neither bit the height is 0, and the
              // image is drawn only when setClipRect returns true.
              if ( ( sc.layout & 2 ) == 2 ) {
                h = sc.cellH >> 1;
                y = h;
              }
              if ( ( sc.layout & 1 ) == 1 ) {
                h  = sc.cellH;
                y += sc.cellH >> 1;
              }
              if ( canvas.setClipRect( sc.screenX - ( sc.cellW >> 1 ),
                                       sc.screenY - h, sc.cellW, y, false ) ) {
                canvas.drawImage( sc.resId, sc.screenX, sc.screenY, sc.align );
              }
            }
            else if ( sc.frameCount > 0 ) {
              // A strip of frames: the source x is frame * cellW.
              canvas.drawAligned( sc.resId, sc.screenX, sc.screenY, sc.cellW, sc.cellH, sc.frame *
                                                                             sc.cellW, sc.align );
            }
            else {
              canvas.drawImage( sc.resId, sc.screenX, sc.screenY, sc.align );
            }
            break;
          }
          case 4: {
            canvas.drawLine( sc.cols, sc.rows, sc.screenX, sc.screenY,
                             sc.color );
            break;
          }
          case 8: {
            // Align bit 8 shifts left by the full width and bit 1 by half; bit 32 shifts up by the
            // full height and bit 2 by half.
            int currX  = sc.frameCount * sc.cellW;
            int currY  = sc.cellH;
            int left  = sc.screenX;
            if ( ( sc.align & 8 ) == 8 ) {
              left -= currX;
            }
            if ( ( sc.align & 1 ) == 1 ) {
              left -= currX >> 1;
            }
            int top = sc.screenY;
            if ( ( sc.align & 32 ) == 32 ) {
              top -= currY;
            }
            if ( ( sc.align & 2 ) == 2 ) {
              top -= currY >> 1;
            }
            canvas.setFontStyle( sc.fontStyle );
            for ( int ci = 0; ci < sc.frameCount; ci++ ) {
              int w = sc.cellW - 1;
              int h = currY - 1;
              int bg = sc.color;
              // Cells are drawn 1 pixel smaller to leave gaps; the textPos cell is full size in
              // highlightColor, and a color of 0 is not filled.
              if ( ci == textPos ) {
                bg = sc.highlightColor;
                w++;
                h++;
              }
              if ( bg != 0 ) {
                canvas.fillRect( left, top, w, h, bg );
              }
              canvas.drawText( new String( textBuffer, ci, 1 ),
                               left + ( sc.cellW >> 1 ), top +
                                                        ( sc.cellH >> 1 ), 3,
                                                                           0xFFFFFF );
              left += sc.cellW;
            }
            break;
          }
          case 16: {
            int r    = 0;
            int w    = sc.cols * sc.cellW;
            int totH = sc.rows * sc.cellH;
            int left  = sc.screenX;
            if ( ( sc.align & 8 ) == 8 ) {
              left -= w;
            }
            if ( ( sc.align & 1 ) == 1 ) {
              left -= w >> 1;
            }
            int top = sc.screenY;
            if ( ( sc.align & 32 ) == 32 ) {
              top -= totH;
            }
            if ( ( sc.align & 2 ) == 2 ) {
              top -= totH >> 1;
            }
            int ci = 0;
            // Text y offset within a cell: cellH 15 or 16 both give 7.
            int py = ( sc.cellH >> 1 );
            if ( ( sc.cellH & 1 ) == 0 ) {
              py--;
            }
            for ( int y = 0; y < totH; y += sc.cellH ) {
              int c = 0;
              for ( int x = 0; x < w; x += sc.cellW ) {
                int dx = x + left;
                int dy = y + top;
                int bg = sc.color;
                int fw = sc.cellW - 1;
                int fh = sc.cellH - 1;
                if ( c == cursorCol && r == cursorRow ) {
                  bg = sc.highlightColor;
                  fw++;
                  fh++;
                }
                if ( bg != 0 ) {
                  canvas.fillRect( dx, dy, fw, fh, bg );
                }
                if ( ci < ResourceLoader.texts[sc.resId].length() ) {
                  char ch = ResourceLoader.texts[sc.resId].charAt(ci);
                  // Remembers where '>' sits so the next loadView starts the cursor on it.
                  if ( ch == '>' ) {
                    selectedCol = c;
                    selectedRow = r;
                  }
                  canvas.drawChar( ch, dx + ( sc.cellW >> 1 ), dy + py, 3,
                                   0xFFFFFF );
                }
                ci++;
                c++;
              }
              r++;
            }
            break;
          }
        }
      }
    }
    // paint ends by clearing drawing, which tick set.
    drawing = false;
  }
}
