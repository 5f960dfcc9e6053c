/*
 * Drives a nested menu over a table of pages: an Item or Label with a positive targetPage opens
 * that page, and back returns to the parent. Entering a page pushes the current page index and
 * cursor onto history and the chosen item onto stack, so history holds two entries per level and
 * stack one, with a seed pair and null at the root page 1. pollInput applies the navigation left
 * pending by the previous call before reading new ListMenu input, so a select or back takes effect
 * on the next call. pendingSteps lets a caller ask for several back steps at once.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PageNavigator extends ListMenu
{
	/**
	 * Navigation starts at page 1 and only targets above 0 are opened, so page 0 is never shown.
	 */
	private Vector[] pages;
	private IndexList history = new IndexList(20); // stores page index and cursor pairs
	private Stack stack = new Stack(); // stores the parent items
	public int depth, pageIndex, pendingSteps, pendingAction;
	private boolean started = false;
	
	public PageNavigator(Vector[]pages)
	{
		this.pages = pages;
		init();
	}
	
	private void init(){
		history.push(0);
		history.push(0);
		stack.push(null);
		pageIndex = 1;
		depth = 1;
		pendingAction = 0;
		pendingSteps = 0;
		super.setEntries(pages[pageIndex]);
		started = true;
	}
	
	public final void reset2(){
		super.reset();
		if(!started)
			return;
		history.clear();
		history.push(0);
		history.push(0);
		stack.removeAllElements();
		stack.push(null);
		selectedEntry = null;
		pageIndex = 1;
		depth = 1;
		pendingAction = 0;
		pendingSteps = 0;
		super.setEntries(pages[pageIndex]);
	}
	
	public final int getPageCount(){
		return pages[pageIndex].size();
	}

	public final int getScrollOffset(){
		return super.visibleCount;
	}
	
	private void clampCursor(){
		if(pages[pageIndex]!= null && pages[pageIndex].size() > 0){
			if(super.selected >= pages[pageIndex].size())
				super.selected = pages[pageIndex].size()-1;
		} else
			super.selectedEntry = null;
	}
	
	/**
	 * Depth d reads the pair pushed d levels up, for example two levels deep history.size is 6 and
	 * depth 1 reads index 4, the parent page.
	 */
	public final int getPageIndex(int depth){
		if(depth == 0) return pageIndex;
		else return history.get(history.size - 2*depth);
	}


	public final int getCursor(int depth){
		if(depth == 0) return super.selected;
		else return history.get(history.size -2*depth +1);
	}
	
	/**
	 * At the root level, depth 1 returns the seed null.
	 */
	public final Object getItem(int depth){
		if(depth == 0) return super.selectedEntry;
		else return stack.elementAt(stack.size()-depth);
	}

	public final int pollInput() {
		try{
			// a selection is pending: open the target page of the selected item
			if(pendingAction == 1){
				pendingAction = 0;
				final Object item = pages[pageIndex].elementAt(super.selected);
				// An entry that is neither Item nor Label fails the cast; the catch below prints
				// it and the call returns 0.
				final int target = (item instanceof Item) ?
						(int) ((Item)item).targetPage : ((Label)item).targetPage;
				if(target > 0){
					history.push(pageIndex);
					history.push(super.selected);
					stack.addElement(item); // push item to parent stack!
					depth++;
					pageIndex = target;
					super.selected = 0;
					super.setEntries(pages[pageIndex]);
					clampCursor();
					super.topIndex = 0;
					super.bottomIndex = super.visibleCount;
					super.clampWindow();
				}
			} 
			// Each pass turns one remaining step into a back action; with pendingSteps 2 one level
			// is left now and the last back stays pending until the next call.
			do {
				if(pendingAction == -1){
					pendingAction = 0;
					// Stops at the seed pair, so the root page cannot be left.
					if(history.size  > 2){
						depth--;
						final int cursor = history.pop();
						pageIndex = history.pop();
						stack.pop();
						super.setEntries(pages[pageIndex]);
						clampCursor();
						// Restores the saved cursor when it is in range, otherwise the last entry.
						if(cursor >= 0 && cursor <= pages[pageIndex].size())
							super.selected = cursor;
						else
							super.selected = pages[pageIndex].size() - 1;
						super.topIndex = 0;
						super.bottomIndex = super.visibleCount;
						super.clampWindow();
					}
				}
				// consume back presses to traverse history if there are some left!
				if(pendingSteps > 0){
					pendingAction = -1;
					pendingSteps--;
				}
			} while(pendingSteps > 0);
			// ListMenu result 1 is passed through; results other than 1, 2 and 3 return 0.
			final int result = super.pollInput();
			if(result == 1) return 1;
			else if(result == 2){ // select event
				pendingAction = 1;
				return 2;
			} else if(result == 3){ // back event
				pendingAction = -1;
				return 3;
			}
		} catch(final Exception e){e.printStackTrace();}
		return 0;
	}

	public final void paint(final Screen screen, final Graphics g, final int offset, final int margin) {
		super.paintMenu(screen, g, offset, 0xffffffff, 0xffffffff, margin, 0xffffffff);
	}
}
