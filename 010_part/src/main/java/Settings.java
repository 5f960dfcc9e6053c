/*
 * Works out page geometry from the screen size and the chosen font, and offers a form for picking
 * a small, medium or large font. The static fields are shared: measure fills them, and
 * ReaderScreen reads them to page and paint. On OK, the choice is stored in fontSize and applied
 * through the reader's applySettings.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

//阅读版面设置：由屏幕大小和字体算出每页的字节数/行数/列数
public final class Settings implements CommandListener
{
	//每一页所容纳的最大字节数/行数/列数（一列为半个汉字宽）
	public static int pageBytes;
	public static int pageRows;
	public static int pageCols;

	//阅读字体及其一列的宽度
	public static int fontSize=Font.SIZE_MEDIUM;
	public static Font font;
	public static int colWidth;

	private Display display;
	private ReaderScreen reader;
	private Form form;
	private ChoiceGroup sizeChoice;
	private Command okCommand, backCommand;

	//按屏幕和字体计算版面，最后一行留给进度
	public static final void measure(int width,int height)
	{
		font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,fontSize);
		// One column is half the width of a CJK character, rounded up; a width of 15 gives 8.
		colWidth=(font.charWidth('\u4e2d')+1)/2;
		pageCols=width/colWidth;
		// One row is reserved for the progress line, with at least one row kept for text.
		pageRows=height/font.getHeight()-1;
		if (pageRows<1)
			pageRows=1;
		// Each column is counted as two bytes; for example, 10 rows of 30 columns give 600.
		pageBytes=pageRows*pageCols*2;
	}

	//显示设置窗口
	public final void show(Display d,ReaderScreen r)
	{
		display=d;
		reader=r;
		form=new Form("阅读设置");
		sizeChoice=new ChoiceGroup("字体大小",ChoiceGroup.EXCLUSIVE);
		sizeChoice.append("小",null);
		sizeChoice.append("中",null);
		sizeChoice.append("大",null);
		// Small maps to index 0 and medium to index 1; any other size selects index 2.
		sizeChoice.setSelectedIndex(fontSize==Font.SIZE_SMALL ? 0 : (fontSize==Font.SIZE_MEDIUM ? 1 : 2),true);
		form.append(sizeChoice);
		okCommand=new Command("确定",Command.OK,1);
		backCommand=new Command("返回",Command.BACK,2);
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	//命令响应
	public final void commandAction(Command c,Displayable s)
	{
		if (c==okCommand)
		{
			int[] sizes={Font.SIZE_SMALL,Font.SIZE_MEDIUM,Font.SIZE_LARGE};
			fontSize=sizes[sizeChoice.getSelectedIndex()];
			reader.applySettings();
		}
		// OK and back both return to the reader. The fields are cleared because show rebuilds the
		// form each time.
		display.setCurrent(reader);
		form=null;
		sizeChoice=null;
		reader=null;
	}
}
