/*
 * Shows a form for naming a new bookmark. show() remembers the screen that was current, then shows
 * the bookmark's percentage position and a title field prefilled with its text. OK stores the
 * entered title and hands the bookmark to ReaderScreen.saveBookmark. Both OK and Cancel return to
 * the remembered screen and clear every reference.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class BookmarkScreen implements CommandListener {
	private Progress bookmark;
	private int index;
	private Display display;
	private Displayable previousScreen;
	private ReaderScreen callback;
	private Form form;
	private Command okCommand, cancelCommand;
	private TextField nameField;

	// 初始参数
	public BookmarkScreen(int index) {
		this.index = index;
	}

	// 新增书签
	public final void show(Progress progress, Display display,
			ReaderScreen callback) {
		this.display = display;
		// Captured before the form is set, so both commands can return to the reader.
		previousScreen = display.getCurrent();
		this.callback = callback;
		bookmark = progress;
		form = new Form("新增书签");
		// The index given to the constructor is passed to percentOf to compute the shown
		// percentage.
		String position = "书签位置" + Integer.toString(progress.percentOf(index)) + "%";
		form.append(position);
		nameField = new TextField("书签标题", progress.text, 32, TextField.ANY);
		form.append(nameField);
		okCommand = new Command("确定", Command.OK, 1);
		cancelCommand = new Command("取消", Command.CANCEL, 1);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	// 命令响应
	public final void commandAction(Command c, Displayable s) {
		if (c == okCommand) {
			bookmark.text = nameField.getString();
			// An empty title becomes "书签" followed by the bookmark's position count.
			if (bookmark.text == null || bookmark.text.length() == 0)
				bookmark.text = "书签" + new Integer(bookmark.count).toString();
			callback.saveBookmark(bookmark);
		}
		// Cancel also reaches this point and skips the save.
		display.setCurrent(previousScreen);
		// 释放内存
		form = null;
		nameField = null;
		okCommand = null;
		cancelCommand = null;
		bookmark = null;
		callback = null;
		display = null;
		previousScreen = null;
	}
}
