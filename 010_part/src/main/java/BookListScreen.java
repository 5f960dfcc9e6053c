/*
 * Builds and shows the book list. The constructor reads resource "0" as a sequence of UTF strings:
 * version, header, book count, one entry per book, then description lines until a read fails.
 * Valid entries go into the static entries array. show() either displays the list or opens a book
 * straight away, when there is only one book or ExitStore holds a saved record. Opening a book
 * needs BookReader.reopen() to succeed before a ReaderScreen takes over the display.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BookListScreen implements CommandListener {
	public boolean encrypted = false;
	private String header = null;
	private static String heading;
	public String listText = null; // 书本列表
	public int bookCount = 0; // 本目录中的书本数量
	public static BookEntry[] entries; // 从电子书清单中载入的电子书信息
	public static List bookListView; // 主屏幕容器，书本列表
	private Command openCommand, backCommand;
	private ReaderScreen openedReader;
	private Display display;
	private Displayable returnScreen;

	// 构造函数。读入资源"0"，其中包含信息的格式为：版本号/标头/书本数量/各书本条目/描述文字各行...
	public BookListScreen() {
		try {
			InputStream inf = this.getClass().getResourceAsStream("0");
			DataInputStream is = new DataInputStream(inf);
			// The version is only parsed; a non-numeric value throws and drops into the outer
			// catch, leaving zero books.
			Integer.parseInt(is.readUTF());// 读取版本标志
			this.header = is.readUTF();// 读取标头
			// A header that starts with ")i(" marks the list as encrypted; those three characters
			// are stripped from the shown header.
			if (this.header.indexOf(")i(") == 0) {
				this.encrypted = true;
				this.header = this.header.substring(3);
			} else
				this.encrypted = false;
			// 读取清单
			this.bookCount = Integer.parseInt(is.readUTF());
			int count = 0;
			if (bookCount > 0) {
				entries = new BookEntry[bookCount];
				for (int i = 0; i < bookCount; i++) {
					BookEntry entry = new BookEntry();
					// Entries that fail parsing are skipped; the valid ones are packed at the front
					// of entries and bookCount becomes the number that parsed, so later loops over
					// bookCount see only valid ones.
					if (entry.parseEntry(is.readUTF(), i)) {
						entries[count] = entry;
						count++;
					}
				}
			}
			// A count of zero or less skips the loop, so bookCount ends as 0.
			bookCount = count;
			StringBuffer content = new StringBuffer("");
			try {
				int line = 0;
				// The loop has no exit condition; it ends when readUTF throws at the end of the
				// stream, and the catch then keeps the text gathered so far.
				while (true) {
					String current = is.readUTF();
					line++;
					// The second trailing line becomes the list title and is still appended to
					// listText.
					if (line == 2)// 列表标题
						heading = current;
					if (current != null && current.length() > 0) {
						content.append(current);
						content.append("\n");
					}
				}
			} catch (IOException ioe) {
				listText = content.toString();
			}
			is.close();
		} catch (Exception ex) {
			// Any failure here leaves bookCount at 0, so the main form offers no read command.
			this.bookCount = 0;
		}
	}

	// 开始显示图书列表
	public final void show(Display dp, Displayable ds) {
		display = dp;
		returnScreen = ds;
		bookListView = new List(heading, List.IMPLICIT);
		for (int i = 0; i < bookCount; i++)
			bookListView.append(entries[i].name, null);
		// Without books only the back command is added, so nothing can be opened.
		if (bookCount > 0) {
			openCommand = new Command("阅读", Command.OK, 1);
			bookListView.addCommand(openCommand);
		}
		backCommand = new Command("返回", Command.BACK, 2);
		bookListView.addCommand(backCommand);
		bookListView.setCommandListener(this);
		// 如果本系统只包含1本书，或有上次退出时保存的阅读记录，则直接打开书籍
		ExitStore.load();
		if (bookCount == 1 || ExitStore.bookName != null) {
			BookEntry record = null;// 待查看的书籍记录
			Displayable returnAfterOpen = null;
			if (bookCount == 1) {
				record = BookListScreen.entries[0];
				returnAfterOpen = returnScreen;// 直接返回主窗口
			} else {
				for (int i = 0; i < bookCount; i++) {
					BookEntry r = BookListScreen.entries[i];
					// Stored paths carry the leading "/" added by parseEntry, so the saved name
					// must match that form.
					if (r.path.equals(ExitStore.bookName)) {
						record = r;
						break;
					}
				}
				// An unmatched saved name falls back to the first book, still at the saved offset.
				if (record == null)
					record = BookListScreen.entries[0];
				returnAfterOpen = bookListView;// 返回书籍列表窗口
			}
			// 无法打开书籍时显示书籍列表窗口
			if (!openBook(record, returnAfterOpen, ExitStore.offset)) {
				display.setCurrent(bookListView);
			}
		} else
			display.setCurrent(bookListView);
	}

	public final void commandAction(Command c, Displayable s) {
		// SELECT_COMMAND is what an IMPLICIT list sends when an item is picked directly.
		if (c == openCommand || c == List.SELECT_COMMAND) {
			int bookIndex = bookListView.getSelectedIndex();
			if (bookIndex >= 0) {
				// Books picked from the list always start at offset 0.
				boolean opened = openBook(entries[bookIndex], bookListView, 0);
				System.out.println(opened);
				if (!opened)
					bookListView.setTitle("Can not Open "
							+ BookListScreen.entries[bookIndex].name);
			}
		} else if (c == backCommand) {
			display.setCurrent(returnScreen);
			// The list and its commands are dropped after leaving, so show() must rebuild them
			// before the next use.
			release();
		}
	}

	// 打开书籍
	private boolean openBook(BookEntry entry, Displayable returnBack, int offset) {
		System.gc();// 释放内存
		BookReader book = new BookReader(entry);
		if (book.reopen()) {
			openedReader = new ReaderScreen();
			openedReader.setReader(book);
			openedReader.show(display, returnBack, offset);
			return true;
		} else
			return false;
	}

	// 释放内存
	private void release() {
		bookListView = null;
		backCommand = null;
		openCommand = null;
		System.gc();
	}
}
