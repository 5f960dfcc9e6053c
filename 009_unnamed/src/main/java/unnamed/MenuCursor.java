package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* shared cursor state and rendering for menu lists.
 * handles drilling into sub-menus, scrolling, item info boxes,
 * highlighting, etc.
 */
public final class MenuCursor {
	private Vector[] lists;
	private short[][] layout;
	private int[] savedCursors;
	
	// cursor position stack, four ints per level:
	// list index, cursor, scroll start, scroll end
	private int[] stack=new int[20];
	private boolean[] highlighted=new boolean[20];
	public int depth;
	
	private int listIndex;
	private int cursor;
	public int pendingMoves;
	private int pendingAction;
	
	private int targetIndex;
	private int scrollStart;
	private int scrollEnd;
	
	private int leftCounter;
	private int rightCounter;
	
	/* scrolling:
	 * if the current list is too long, we show the items
	 * beyond what we can display in a scrolling menu.
	 * this makes it so the player can cursor through the
	 * whole thing.
	 *
	 * by convention, scrollStart is inclusive and scrollEnd
	 * is exclusive.
	 */
	
	/* item data for display:
	 * name				[description for selected]
	 * icon image
	 * 
	 */
	// The layout arrays define the item display size
	public int itemWidth;
	public int itemHeight;
	public int originX;
	public int originY;
	
	public int extraRows;
	public int scrollbarWidth;
	
	// padding inside our menu item
	public int padding=4;
	
	public MenuCursor(Vector[] lists, short[][] layout) {
		this.lists=lists;
		this.layout=layout;
		this.savedCursors=new int[lists.length];
		reset();
	}
	
	private int getSavedCursor(int listIndex) {
		// lists whose layout entry 3 is zero don't remember a cursor
		if(layout[listIndex][3]==0) {
			return 0;
		}
		return savedCursors[listIndex];
	}
	
	// initialize cursor and stack to defaults
	public final void reset() {
		// start at the first list
		listIndex=0;
		
		// we start at the lowest level
		depth=0;
		stack[0]=0;
		stack[1]=0;
		
		pendingAction=0;
		pendingMoves=0;
		
		// set to saved cursor for current list
		cursor=getSavedCursor(listIndex);
		clampScroll();
	}
	
	// Return the index of a list on the stack
	public final int getLevelList(int level) {
		return stack[level*4];
	}
	
	// cursor on this stack level
	public final int getLevelCursor(int level) {
		return stack[level*4+1];
	}
	
	// return a null or the item referred to by this level's cursor
	public final Object getLevelItem(int level) {
		Vector items=lists[stack[level*4]];
		if(items.size()>0) {
			return items.elementAt(stack[level*4+1]);
		}
		return null;
	}
	
	// set cursor position for a list
	// fix existing stack references.
	public final void setCursor(int listIndex, int value) {
		for(int i=0; i<=depth; i++) {
			if(listIndex==stack[i*4]) {
				stack[i*4+1]=value;
			}
		}
		savedCursors[listIndex]=value;
		if(this.listIndex==listIndex) {
			this.cursor=value;
		}
	}
	
	public final void setHighlighted(int level, boolean b) {
		highlighted[level]=b;
	}
	
	private void updateStack() {
		if(pendingAction>0) {
			// A negative target marks an item that opens no sub-list, so selection then leaves the
			// stack as it is.
			if(targetIndex>=0) {
				// save the current scroll setting
				// before switching context
				stack[depth*4+2]=scrollStart;
				stack[depth*4+3]=scrollEnd;
				
				depth++;
				listIndex=targetIndex;
				cursor=getSavedCursor(listIndex);
				stack[depth*4]=listIndex;
				stack[depth*4+1]=cursor;
				clampScroll();
			}
		}
		if(pendingAction<0) {
			setHighlighted(depth,false);
			// Popping at depth zero would read a negative index; callers only queue a pop when
			// depth is above zero.
			depth--;
			listIndex=stack[depth*4];
			cursor=stack[depth*4+1];
			
			// to maintain per-level scroll
			// we have to recall it now
			scrollStart=stack[depth*4+2];
			scrollEnd=stack[depth*4+3];
		}
		pendingAction=0;
	}
	
	// move cursor up or down. pressing down on the
	// last item will wrap to 0.
	private void moveCursor(int dir) {
		// wrap around in both directions
		cursor=(cursor+dir+lists[listIndex].size())%lists[listIndex].size();
		clampScroll();
	}
	
	// move the scrolling window so the cursor
	// is still within it.
	private void clampScroll() {
		// An empty list makes moveCursor divide by zero, which is why update only moves or selects
		// when items exist.
		int size=lists[listIndex].size();
		
		if(cursor<0) {
			cursor=0;
		}
		if(cursor>=size) {
			cursor=0;
		}
		
		// initialize the scroll range
		if(scrollStart<=0) {
			scrollStart=0;
			scrollEnd=layout[listIndex][1];
		}
		
		/* pull the window back while the list
		 * ends before it does.
		 */
		while(scrollStart>0 && size<scrollEnd) {
			scrollStart--;
			scrollEnd=scrollStart+layout[listIndex][1];
		}
		
		// moved outside of scrolled region?
		if(cursor < scrollStart) {
			scrollStart=cursor;
			scrollEnd=scrollStart+layout[listIndex][1];
		}
		if(cursor >= scrollEnd) {
			scrollEnd=cursor+1;
			// With 6 visible rows and the cursor on 9, the window becomes rows 4 to 9.
			scrollStart=scrollEnd-layout[listIndex][1];
		}
	}
	
	// process input depending on state, return some kind of signal
	public final int update() {
		// earlier frame(s) might have action to process
		while(pendingAction!=0 || pendingMoves>0) {
			// make the change we got last frame
			updateStack();
			
			if(pendingMoves>0) {
				pendingAction=-1;
				pendingMoves--;
			}
		}
		
		clampScroll();
		
		// The live cursor is written back each frame so paint and getLevelCursor see the current
		// level correctly.
		stack[depth*4+1]=cursor;
		// only move or select when the list has items
		if(lists[listIndex].size()>0) {
			// move up
			if(KeyState.isPressed(0)) {
				// Held keys repeat every third frame, with the first press acting at once.
				leftCounter=(leftCounter+1)%3;
				if(leftCounter==1) {
					moveCursor(-1);
					return 1;
				}
			} else {
				leftCounter=0;
			}
			// move down
			if(KeyState.isPressed(2)) {
				rightCounter=(rightCounter+1)%3;
				if(rightCounter==1) {
					moveCursor(1);
					return 1;
				}
			} else {
				rightCounter=0;
			}
			// select currently highlighted object
			if(KeyState.isPressed(4)) {
				// Releasing all keys keeps the same press from selecting again next frame.
				KeyState.releaseAll();
				pendingAction=1;
				Object selected=lists[listIndex].elementAt(cursor);
				// Anything listed that is not an Item is cast to Fighter, so lists may hold only
				// those two types.
				targetIndex=(selected instanceof Item) ? ((Item)selected).targetIndex : ((Fighter)selected).tempo;
				savedCursors[listIndex]=cursor;
				return 2;
			}
		}
		
		if(KeyState.isPressed(5)) {
			KeyState.releaseAll();
			
			// only go back a level when not at the top
			if(depth>0) {
				pendingAction=-1;
			}
			
			savedCursors[listIndex]=cursor;
			return 3;
		}
		
		return 0;
	}
	
	
	// render menu to screen
	public final void paint(Screen screen, Graphics g) {
		// draw every stack level the screen asks for
		for(int i=0; i<=depth; i++) {
			
			if(screen.acceptsKey(i)) {
				int listIndex=stack[i*4];
				Vector items=lists[listIndex];
				
				// the current level uses the live cursor
				int cursor=(i==depth) ? this.cursor : stack[i*4+1];
				
				// set the scroll parameters for this level
				int scrollStart=(i==depth) ? this.scrollStart : stack[i*4+2];
				int scrollEnd=(i==depth) ? this.scrollEnd : stack[i*4+3];
				
				// Setup our item display settings
				itemWidth=layout[listIndex][0];
				// Rows are 19 pixels; with extra rows, 18 pixels each plus 8 are added for the
				// info box.
				itemHeight=layout[listIndex][1]*19;
				extraRows=layout[listIndex][2];
				if(extraRows!=0) {
					itemHeight+=extraRows*18+8;
				}
				originX=layout[listIndex][5];
				originY=layout[listIndex][6];
				/* center the item horizontally
				 * and vertically if it is listed
				 * as -1
				 */
				if(originX==-1) {
					// Screen size 176 by 220 is assumed; a 120-wide panel gets x 28.
					originX=(176-itemWidth)/2;
				}
				if(originY==-1) {
					originY=(220-itemHeight)/2;
				}
				
				int width=itemWidth;
				int height=itemHeight;
				
				
				
				// the selected item, for the info box
				Object info=null;
				
				// the screen may draw this level itself
				if(!screen.drawOverlay(g,i)) {
					// read after the hook, which may move the panel (e.g. below its own info box)
					int borderLeft=originX;
					int borderTop=originY;
					// items background
					GameUtil.drawPanel(g,borderLeft,borderTop,width,height,padding);
					
					// The scrollbar appears only when the list has more items than visible rows.
					scrollbarWidth=(items.size()>layout[listIndex][1]) ? 6 : 0;
					
					// If we have to scroll the list down
					if(scrollbarWidth>0) {
						// draw scroll overlay here
						int scrollBarX=borderLeft+itemWidth-3;
						int scrollBarY=borderTop;
						int scrollBarHeight=layout[listIndex][1]*19;
						
						g.setColor(0x666666);
						g.fillRect(scrollBarX,scrollBarY,3,scrollBarHeight);
						
						// draw the scroll tick
						g.setColor(0xAAAAAA);
						
						// Ten items, 5 rows and a 95-pixel bar at scroll start 5 give a tick at 47
						// that is 47 tall.
						int offsetY=(scrollStart*scrollBarHeight)/items.size();
						int rectHeight=(layout[listIndex][1]*scrollBarHeight)/items.size();
						
						// if this is at the end, cap it at the end
						if(Math.abs((offsetY+rectHeight)-scrollBarHeight)<2) {
							rectHeight=scrollBarHeight-offsetY;
						}
						g.fillRect(scrollBarX,scrollBarY+offsetY,3,rectHeight);
					}
					
					// For each item in the list
					for(int j=scrollStart,row=0; j<items.size() && j<scrollEnd; j++,row++) {
						int offsetY=row*19;
						int textRight=borderLeft+3;
						int textTop=borderTop+2+offsetY-2;
						
						Object item=items.elementAt(j);
						
						// if selected, draw a background for the item.
						if(cursor==j || highlighted[i]) {
							info=item;
							
							g.setColor(0xBDB300);
							g.fillRect(borderLeft,borderTop+offsetY,
											layout[listIndex][0]-scrollbarWidth,19);
						}
						g.setColor(0xFFFFFF);
						
						// the screen may draw the item itself;
						// otherwise we draw a name and optional icon
						if(!screen.drawRow(g,i,item,j,textRight,textTop)) {
							// Get the name and image data
							String name=(item instanceof Item) ? ((Item)item).name : ((Fighter)item).name;
							short[] image=(item instanceof Item) ? ((Item)item).params : null;
							
							int textOffsetX=0;
							// If the item has an icon
							if(image!=null) {
								// Draw the icon to the screen
								GameData.getFont("icon").draw(g,image[0],textRight-1,textTop+2-2);
								// The icon font may change the clip, so it is reset to the full
								// screen before text.
								g.setClip(0,0,176,220);
								// Leave room for the icon
								textOffsetX=12;
							}
							
							// If text is centered, adjust
							int x=(layout[listIndex][4]==0) ? textRight+textOffsetX
								: borderLeft+(itemWidth-GameUtil.stringWidth(name))/2+1;
							
							g.drawString(name,x,textTop,0);
						}
					} // items for loop
					
					// Draw info for the selected object
					if(info!=null && extraRows>0) {
						int separatorY=borderTop+layout[listIndex][1]*19+padding;
						
						g.setColor(0xB2B2B2);
						
						g.drawLine(borderLeft-padding,separatorY+1,borderLeft+itemWidth+padding,separatorY+1);
						
						String description=null;
						if(info instanceof Item) {
							description=((Item)info).description;
						}
						
						if(description!=null) {
							int x=borderLeft;
							int w=itemWidth;
							g.setColor(0xFFFFFF);
							GameUtil.drawWrappedText(g,description,x,separatorY+padding+2,w);
						}
					}
				}
			}
		}
	}
}
