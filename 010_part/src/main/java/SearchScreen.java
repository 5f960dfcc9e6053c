/*
 * Form for searching the open book's text. start() takes the reader's current offset as the search
 * start and prefills the query from the static lastQuery, which survives across instances. Moving
 * the ten-step gauge changes the start position. A search calls BookReader.findText and then moves
 * the start to the reader's new offset. Back restores the previous screen and tells ReaderScreen
 * to seek to the reader's offset.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SearchScreen implements CommandListener, ItemStateListener {
	private Display display;
	private Displayable previousScreen;
	private ReaderScreen callback;
	private Form form;
	private Command searchCommand, backCommand;
	private Gauge progressGauge;
	private TextField queryField;
	private StringItem resultItem;
	private int position;
	private BookReader book;
	// MicroEmulator's TextField.setString(null) throws, so the first query starts empty rather than null.
	private static String lastQuery = "";

	// 初始参数
	public final void start(BookReader book, Display display,
			ReaderScreen callback) {
		this.display = display;
		previousScreen = display.getCurrent();
		this.book = book;
		// Searching begins where the reader currently is.
		position = book.currentOffset();
		this.callback = callback;
		form = new Form("搜索文字");
		queryField = new TextField("搜索文字:", null, 20, TextField.ANY);
		queryField.setString(lastQuery);// 载入上一次搜索字符
		form.append(queryField);
		// Interactive gauge from 0 to 10, each step being 10% of the book.
		progressGauge = new Gauge(null, true, 10, 0);
		resultItem = new StringItem("搜索结果:", null);
		updateProgress(true);
		form.append(progressGauge);
		form.setItemStateListener(this);
		form.append(resultItem);
		searchCommand = new Command("搜索", Command.OK, 1);
		backCommand = new Command("返回", Command.BACK, 3);
		form.addCommand(searchCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	// 命令响应
	public final void commandAction(Command c, Displayable s) {
		if (c == searchCommand) {
			runSearch();
		} else if (c == backCommand) {
			display.setCurrent(previousScreen);
			callback.seekTo(book.currentOffset());// 返回到查找结果位置
			release();
		}
	}

	public final void itemStateChanged(Item item) {
		// Any edit, to the query or the gauge, clears the last result.
		resultItem.setText(null);
		if (item == progressGauge) {
			// E.g. size 50000 and gauge value 3 give position 15000.
			position = (book.size * progressGauge.getValue()) / progressGauge.getMaxValue();
			updateProgress(false);
		}
	}

	private void updateProgress(boolean updateGauge) {
		// A book size of zero or less shows an error instead of a position.
		if (book.size > 0) {
			if (position < 0)
				position = 0;
			else if (position >= book.size)
				position = book.size - 2;
			// Integer percent: 15000 of 50000 gives 30, which sets gauge value 3.
			int percent = (position * 100) / book.size;
			progressGauge.setLabel("[" + percent + "%]:" + position);
			if (updateGauge) {
				// Only called with true from start and after a search, so dragging the gauge
				// doesn't snap it back.
				progressGauge.setValue(percent / 10);
			}
		} else {
			resultItem.setText("本书出错!无法搜索!");
		}
	}

	// 内存恢复
	private void release() {
		book = null;
		form = null;
		searchCommand = null;
		backCommand = null;
		resultItem = null;
		progressGauge = null;
		queryField = null;
		System.gc();
	}

	// 文字搜索
	private void runSearch() {
		lastQuery = queryField.getString();
		// An empty query only shows a prompt and keeps position unchanged.
		if (lastQuery != null && lastQuery.length() > 0) {
			String found = book.findText(lastQuery, position);
			if (found != null) {
				resultItem.setText(found);
			} else {
				resultItem.setText("没有找到!");
			}
			// The next search continues from where this one left the reader.
			position = book.currentOffset();
			updateProgress(true);
		} else {
			resultItem.setText("请输入要搜索的文字.");
		}
	}
}
