/*
 * Entry point of the application. The constructor reads app properties, loads the splash logo,
 * records the start time and sets midp2 and deviceType. startApp shows the logo and hands off to
 * run(). run() waits out the splash, builds the book list, the password protector and the main
 * form, and decides whether a password step comes first. Other screens return here through
 * handleExit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 应用程序入口。控制密码界面和书本列表界面的打开。
 */
public class JavaBook extends MIDlet implements CommandListener,
		ItemStateListener, Runnable {
	public static String version; // 程序发布版本
	public static String displayMode; // 程序要求的屏幕工作方式
	public static int deviceType; // 机型种类
	public static boolean midp2; // 是否支持MIDP-2.0
	public static long startTime; // 启动时间
	private Display display;
	private String description; // 产品描述或初始密码
	public static Form mainForm; // 主窗口
	private TextField passwordField; // 密码输入窗口
	private Command readCommand, exitCommand, protectCommand;
	private Image logo; // 启动画面
	private PasswordProtector protection; // 密码控制界面
	private BookListScreen bookList; // 书本列表界面

	// 构造函数
	public JavaBook() {
		// The description property doubles as the initial password that itemStateChanged compares
		// against.
		description = getAppProperty("MIDlet-Description");
		midp2 = false;
		displayMode = getAppProperty("JBookDisplay");
		display = Display.getDisplay(this);
		logo = null;
		try {
			logo = Image.createImage("/Logo.png");
			Thread.sleep(30);
		} catch (Exception e) {
		}
		startTime = System.currentTimeMillis();
		version = getAppProperty("MIDlet-Version");
		String microedition = System.getProperty("microedition.profiles");
		// Only an exact "MIDP-2.0" profile string sets midp2; detectBacklightType relies on it, so
		// this must run first.
		if (microedition.equals("MIDP-2.0"))
			midp2 = true;
		deviceType = detectBacklightType();
	}

	// 系统最初进入的方法。
	public final void startApp() throws MIDletStateChangeException {
		System.out.println("机型类别：" + deviceType);
		BookCanvas logoCanvas = new BookCanvas(logo);
		display.setCurrent(logoCanvas);
		// The rest runs on its own thread so the splash can paint while it waits.
		new Thread(this).start();
	}

	// 启动画面之后建立主窗口
	public final void run() {
		String mainTitle = "JBook阅读";
		long now = System.currentTimeMillis();
		long diff = now - startTime;
		// Sleeps in 1.5 s steps until at least 3 s have passed since startTime; e.g. 500 ms
		// already gone gives two sleeps, ending near 3.5 s.
		while (diff < 3000) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException ie) {
			}
			now = System.currentTimeMillis();
			diff = now - startTime;
		}
		bookList = new BookListScreen();
		protection = new PasswordProtector();
		protection.book = this;
		System.out.println("是否启用密码：" + protection.locked);
		readCommand = new Command("看书", Command.OK, 1);
		exitCommand = new Command("退出", Command.EXIT, 2);
		protectCommand = new Command("密码保护", Command.SCREEN, 3);
		mainForm = new Form(mainTitle);
		System.out.println("默认密码：" + description);
		// Commands appear at once when there is no initial password or protection is locked.
		// Otherwise a six-digit numeric field must be matched first.
		if (description == null || protection.locked)
			updateCommands();
		else {
			passwordField = new TextField("初始密码:", "", 6, TextField.NUMERIC);
			mainForm.append(passwordField);
		}
		mainForm.setCommandListener(this);
		mainForm.setItemStateListener(this);
		// The password screen comes first only for an encrypted list that is locked and not yet
		// verified.
		if (bookList.encrypted && protection.locked && !protection.verified)
			protection.open(display, mainForm);
		else {
			display.setCurrent(mainForm);
			logo = null;
		}
	}

	public final void pauseApp() {
	}

	// 结束反初始化
	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	// 命令响应
	public final void commandAction(Command c, Displayable s) {
		if (c == readCommand) {
			bookList.show(display, mainForm);
		} else if (c == protectCommand) {
			protection.reopen(display, mainForm);
		} else if (c == exitCommand) {
			notifyDestroyed();
		}
	}

	// 其它窗口退回此处处理。status true=返回主窗口，false=结束
	public final void handleExit(boolean status) {
		if (status) {
			display.setCurrent(mainForm);
		} else {
			notifyDestroyed();
		}
	}

	// 参数为true时移除密码保护命令，为false时加入该命令
	public final void setProtectCommandVisible(boolean hide) {
		if (hide)
			mainForm.removeCommand(protectCommand);
		else
			mainForm.addCommand(protectCommand);
	}

	// 在密码过程完结之后
	private void updateCommands() {
		// With no books, only the exit command is added.
		if (bookList.bookCount > 0) {
			mainForm.append(bookList.listText);
			mainForm.addCommand(readCommand);
			if (bookList.encrypted && !protection.locked)
				mainForm.addCommand(protectCommand);
		}
		mainForm.addCommand(exitCommand);
	}

	// 检测机型
	private int detectBacklightType() {
		// Probes vendor-specific backlight classes in a fixed order, and the first one found sets
		// 1 to 5. With none found, MIDP-2.0 gives 10, otherwise 0.
		int type = 0;
		try {
			Class.forName("mmpp.media.BackLight");
			type = 1;
		} catch (Exception e) {
		}
		if (type != 1) {
			try {
				Class.forName("com.samsung.util.LCDLight");
				type = 2;
			} catch (Exception e) {
			}
			if (type != 2) {
				try {
					Class.forName("com.nokia.mid.ui.DeviceControl");
					type = 3;
				} catch (Exception e) {
				}
				if (type != 3) {
					try {
						Class.forName("com.motorola.multimedia.Lighting");
						type = 4;
					} catch (Exception e) {
					}
					if (type != 4) {
						try {
							Class.forName("com.siemens.mp.game.Light");
							type = 5;
						} catch (Exception e) {
						}
						if ((type != 5) && midp2)
							type = 10;
					}
				}
			}
		}
		return type;
	}

	public final void itemStateChanged(Item item) {
		if (item == passwordField
				&& passwordField.getString().equals(description)) {
			updateCommands();
			// The password field is item 0. updateCommands appends listText after it, so index 0
			// still removes the field.
			mainForm.delete(0);
		}
	}
}
