/*
 * Displays one page of a BookReader on a canvas, turns pages with the arrow and fire keys, and
 * passes menu commands on to search, bookmarks, backlight, settings and back. Pages come from the
 * reader's seekPage, nextPage and prevPage. showPage keeps the last non-null page and copies its
 * offset into progress, which paint turns into a percentage. setReader must be called before show,
 * because show measures the layout, loads settings and seeks through the book. One commandAction
 * serves both this canvas and the bookmark List it builds, and tells the commands apart by
 * identity.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

//阅读界面：显示当前页和进度，翻页，并提供搜索、书签、背光、设置和返回
public final class ReaderScreen extends Canvas implements CommandListener
{
	/**
	 * Set only through setReader. show, paint and every command dereference it.
	 */
	private BookReader book;
	/**
	 * The page on screen. A null from the reader leaves it unchanged. Bookmarks, settings and back
	 * all take their offset from it.
	 */
	private Page page;
	private Progress progress;
	private Display display;
	private Displayable returnScreen;
	/**
	 * Tracks the backlight toggle for the next press and for the status line.
	 */
	private boolean light;
	private RecordStorage storage;
	private Vector bookmarks;
	private List bookmarkList;
	private Command searchCommand, bookmarkCommand, bookmarkListCommand, lightCommand, settingsCommand, backCommand;
	/**
	 * Created each time showBookmarks runs and null before that, so comparisons against them in
	 * commandAction cannot match until the list has been opened once.
	 */
	private Command jumpCommand, deleteCommand, listBackCommand;

	public ReaderScreen()
	{
		progress=new Progress();
		storage=new RecordStorage();
		light=false;
		searchCommand=new Command("搜索",Command.SCREEN,1);
		bookmarkCommand=new Command("添加书签",Command.SCREEN,2);
		bookmarkListCommand=new Command("书签列表",Command.SCREEN,3);
		lightCommand=new Command("背光开关",Command.SCREEN,4);
		settingsCommand=new Command("阅读设置",Command.SCREEN,5);
		backCommand=new Command("返回",Command.BACK,6);
		addCommand(searchCommand);
		addCommand(bookmarkCommand);
		addCommand(bookmarkListCommand);
		addCommand(lightCommand);
		addCommand(settingsCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void setReader(BookReader b)
	{
		book=b;
	}

	//从指定的字节偏置开始显示
	public final void show(Display d,Displayable returnTo,int byteOffset)
	{
		display=d;
		returnScreen=returnTo;
		// Page metrics are computed from this canvas's size before the book loads settings and
		// seeks, so that paging and painting use the same layout.
		Settings.measure(getWidth(),getHeight());
		book.loadSettings();
		seekTo(byteOffset);
		display.setCurrent(this);
	}

	//跳转到指定偏置
	public final void seekTo(int offset)
	{
		showPage(book.seekPage(offset));
	}

	//版面改变后按新设置重新分页
	public final void applySettings()
	{
		Settings.measure(getWidth(),getHeight());
		book.loadSettings();
		// Reopens the book and seeks back to the old page offset, so reading continues at the same
		// place under the new layout.
		book.reopen();
		seekTo(page.offset);
	}

	//保存一个书签
	public final void saveBookmark(Progress p)
	{
		// Reads the whole stored list, appends the new bookmark and writes the whole list back.
		Vector v=storage.loadRecords(bookmarkStore());
		v.addElement(p);
		storage.saveRecords(v,bookmarkStore());
	}

	private String bookmarkStore()
	{
		// The store is "Bookmark" plus the resource path without its first character; for example,
		// "/2" gives "Bookmark2".
		return "Bookmark"+book.resourcePath.substring(1);
	}

	private void showPage(Page p)
	{
		if (p!=null)
			page=p;
		progress.count=page.offset;
		repaint();
	}

	protected final void keyPressed(int key)
	{
		int action=getGameAction(key);

		// DOWN, RIGHT and FIRE go forward, UP and LEFT go back, and every other key is ignored.
		if (action==DOWN || action==RIGHT || action==FIRE)
			showPage(book.nextPage());
		else if (action==UP || action==LEFT)
			showPage(book.prevPage());
	}

	//按BookReader.readPage的列数计算折行显示本页文字
	protected final void paint(Graphics g)
	{
		int w=getWidth();
		int h=getHeight();
		int fh=Settings.font.getHeight();

		g.setColor(0xFFFFFF);
		g.fillRect(0,0,w,h);
		g.setColor(0x000000);
		g.setFont(Settings.font);

		String text=page.text;
		int col=0;
		int row=0;

		// Stops at the end of the text or when pageRows rows are filled, whichever comes first.
		for (int i=0; i<text.length() && row<Settings.pageRows; i++)
		{
			char ch=text.charAt(i);

			if (ch=='\r')
				continue;
			if (ch=='\n')
			{
				//只有换行符的一行不计入行数
				if (col>0)
				{
					row++;
					col=0;
				}
				continue;
			}
			g.drawChar(ch,col*Settings.colWidth,row*fh,Graphics.TOP|Graphics.LEFT);
			// Characters above 0xFF take two columns and the rest take one. A row wraps once col
			// reaches pageCols - 1. With pageCols 20, for example, a row holds 10 CJK characters
			// (col reaches 20) or 19 narrow ones.
			col+=(ch>0xFF) ? 2 : 1;
			if (col>=Settings.pageCols-1)
			{
				row++;
				col=0;
			}
		}

		g.setColor(0x0000FF);
		// The bottom font-height strip, the row Settings.measure leaves out of pageRows, holds a
		// separator line and the progress percentage.
		g.drawLine(0,h-fh-1,w,h-fh-1);
		g.drawString(progress.percentOf(book.size)+"%"+(light ? "  背光开" : ""),0,h-fh,Graphics.TOP|Graphics.LEFT);
	}

	//命令响应
	public final void commandAction(Command c,Displayable s)
	{
		if (c==searchCommand)
			new SearchScreen().start(book,display,this);
		else if (c==bookmarkCommand)
		{
			Progress p=new Progress();
			p.count=page.offset;
			// The bookmark is labelled with at most the first 16 characters of the page text.
			p.setText(page.text.length()>16 ? page.text.substring(0,16) : page.text);
			new BookmarkScreen(book.size).show(p,display,this);
		}
		else if (c==bookmarkListCommand)
			showBookmarks();
		else if (c==lightCommand)
		{
			light=!light;
			if (light)
				Backlight.enableBacklight(display);
			else
				Backlight.disableBacklight(display);
			repaint();
		}
		else if (c==settingsCommand)
			new Settings().show(display,this);
		else if (c==backCommand)
		{
			// Closes the book, then stores its path and the current page offset in ExitStore
			// before returning to the screen given to show.
			book.close();
			ExitStore.bookName=book.resourcePath;
			ExitStore.offset=page.offset;
			ExitStore.save();
			display.setCurrent(returnScreen);
		}
		else if (c==jumpCommand || c==List.SELECT_COMMAND)
		{
			int i=bookmarkList.getSelectedIndex();
			// Guards against an empty list, where no row is selected.
			if (i>=0)
			{
				seekTo(((Progress) bookmarks.elementAt(i)).count);
				display.setCurrent(this);
			}
		}
		else if (c==deleteCommand)
		{
			int i=bookmarkList.getSelectedIndex();
			if (i>=0)
			{
				// Removes the bookmark from the vector, saves the vector, then deletes the list
				// row, so list indices keep matching vector indices.
				bookmarks.removeElementAt(i);
				storage.saveRecords(bookmarks,bookmarkStore());
				bookmarkList.delete(i);
			}
		}
		else if (c==listBackCommand)
			display.setCurrent(this);
	}

	//书签列表：跳转或删除
	private void showBookmarks()
	{
		// Reloaded from storage each time. Rows are appended in vector order, so a selected index
		// maps straight to its bookmark.
		bookmarks=storage.loadRecords(bookmarkStore());
		bookmarkList=new List("书签列表",List.IMPLICIT);
		for (int i=0; i<bookmarks.size(); i++)
		{
			Progress p=(Progress) bookmarks.elementAt(i);
			bookmarkList.append(p.percentOf(book.size)+"% "+p.text,null);
		}
		jumpCommand=new Command("跳转",Command.OK,1);
		deleteCommand=new Command("删除",Command.SCREEN,2);
		listBackCommand=new Command("返回",Command.BACK,3);
		bookmarkList.addCommand(jumpCommand);
		bookmarkList.addCommand(deleteCommand);
		bookmarkList.addCommand(listBackCommand);
		bookmarkList.setCommandListener(this);
		display.setCurrent(bookmarkList);
	}
}
