/*
 * Guards a J2ME book with one password kept as record 1 of the "UserVerify" record store. The
 * constructor loads that record to set locked, and savePassword writes it back after every change.
 * open and reopen build a Form whose items depend on locked: with no password it asks for a new
 * one and a confirmation; with one it asks for the current password, offers a change checkbox and
 * a command to switch protection off. commandAction reads the fields, updates locked, verified and
 * password, saves, and reports to the JavaBook. open or reopen must run before any command,
 * because buildForm needs the Display.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PasswordProtector implements CommandListener, ItemStateListener {
    /**
     * True only while a non-empty password is stored; it drives the form layout and what the book
     * is told through setProtectCommandVisible.
     */
    public boolean locked;
    public boolean verified = false;
    private String password;
    /**
     * Recomputed in buildForm as !locked, so it holds the mode the current form was built in, even
     * after locked changes during that form's life.
     */
    private boolean newPasswordMode;
    public JavaBook book;

    private Form form;
    private TextField passwordField;
    private TextField newPasswordField;
    private TextField confirmField;
    /**
     * Set only in locked mode; the password field is followed by the checkbox and any new-password
     * fields, so deleting at this index until the end leaves just the status text.
     */
    private int passwordFieldIndex;
    private int newPasswordFieldIndex;
    private StringItem statusItem;
    private ChoiceGroup changeChoice;
    private Command okCommand;
    private Command cancelCommand;
    private Command closeCommand;
    private Display display;
    private Displayable returnScreen;

    public PasswordProtector() {
        locked = false;
        password = null;
        // Loading here makes locked correct before the first open, which is what chooses the form
        // layout.
        loadPassword();
    }

    public final void open(Display display, Displayable returnScreen) {
        this.display = display;
        this.returnScreen = returnScreen;
        buildForm();
    }

    public final void reopen(Display display, Displayable returnScreen) {
        this.display = display;
        this.returnScreen = returnScreen;
        buildForm();
    }

    public final void itemStateChanged(Item item) {
        // Ticking appends the new-password and confirm fields at the end of the form; unticking
        // deletes at the same index twice, because the confirm field shifts down into that slot
        // after the first delete.
        if (item.equals(changeChoice)) {
            boolean[] selectedFlags = new boolean[1];
            // getSelectedFlags returns the count of selected entries, and the group has just the
            // one entry.
            boolean isSelected = changeChoice.getSelectedFlags(selectedFlags) >= 1;

            if (isSelected) {
                newPasswordFieldIndex = form.append(newPasswordField);
                form.append(confirmField);
            } else {
                form.delete(newPasswordFieldIndex);
                form.delete(newPasswordFieldIndex);
            }
        }
    }

    public final void commandAction(Command action, Displayable screen) {
        String userInput = passwordField.getString();
        // Empty fields become "" so the equals and length checks below cannot fail on null.
        if (userInput == null)
            userInput = "";

        String newPw = newPasswordField.getString();
        if (newPw == null)
            newPw = "";

        String confirm = confirmField.getString();
        if (confirm == null)
            confirm = "";

        boolean[] selectedFlags = new boolean[1];
        boolean isSelected = changeChoice.getSelectedFlags(selectedFlags) >= 1;

        if (action == okCommand) {
            if (newPasswordMode) {
                // Both entries must match and be non-empty, so two blank fields are rejected
                // rather than setting an empty password.
                if (newPw.length() != 0 && newPw.equals(confirm)) {
                    statusItem.setText("已启用密码保护!\n请牢记你的密码,忘记密码将不能阅读本书!\n如仍需使用本书,请删除后并重新安装即可.\n这样你丢失的只是你的书签和退出位置而已.");
                    form.delete(newPasswordFieldIndex);
                    form.delete(newPasswordFieldIndex);
                    form.removeCommand(okCommand);
                    locked = true;
                    verified = true;
                    password = newPw;
                    savePassword();
                    book.setProtectCommandVisible(locked);
                    return;
                } else {
                    statusItem.setText("密码无效,请从新输入!");
                }
            } else if (userInput.equals(password)) {
                verified = true;
                if (isSelected) {
                    if (newPw.length() != 0 && newPw.equals(confirm)) {
                        statusItem.setText("密码修改成功!\n请牢记你的密码,忘记密码将不能阅读本书!\n如仍需使用本书,请删除后并重新安装即可.\n这样你丢失的只是你的书签和退出位置而已.");
                        while(form.size() > passwordFieldIndex) {
                            form.delete(passwordFieldIndex);
                        }
                        form.removeCommand(okCommand);
                        form.removeCommand(closeCommand);
                        password = newPw;
                        savePassword();
                    } else {
                        statusItem.setText("新密码不一致或无效,请从新输入!");
                    }
                } else {
                    // A correct password with no change asked for lets the book continue, then the
                    // form references are dropped.
                    book.handleExit(verified || newPasswordMode);
                    releaseForm();
                }
            } else {
                statusItem.setText("密码验证失败!\n如仍需使用本书,请删除后并重新安装即可.\n这样你丢失的只是你的书签和退出位置而已.");
                verified = false;
            }
        } else if (action == cancelCommand) {
            // The previous screen is shown before handleExit; in new-password mode the book is
            // passed true even though no password was checked.
            display.setCurrent(returnScreen);
            releaseForm();
            book.handleExit(verified || newPasswordMode);
        } else if (action == closeCommand) {
            if (userInput.equals(password)) {
                statusItem.setText("密码保护已关闭!");
                while(form.size() > passwordFieldIndex) {
                    form.delete(passwordFieldIndex);
                }
                form.removeCommand(okCommand);
				form.removeCommand(closeCommand);

                // Clearing locked makes savePassword write an empty record, which loadPassword
                // later reads as unlocked.
                locked = false;
                verified = true;
                savePassword();
                book.setProtectCommandVisible(locked);
            } else {
            	statusItem.setText("密码错误,关闭密码保护失败!");
            }
        }
    }

    private void buildForm() {
        newPasswordMode = !locked;
        form = new Form("密码保护");

        statusItem = new StringItem(null, newPasswordMode ? "请输入新密码,以便打开密码保护:" : "用户验证:");
        form.append(statusItem);

        passwordField = new TextField("请输入密码:", null, 20, TextField.PASSWORD);
        // The password field and the change checkbox are only shown when a password exists, but
        // both are always created because commandAction reads them in every mode.
        if (!newPasswordMode)
            passwordFieldIndex = form.append(passwordField);

        changeChoice = new ChoiceGroup(null, Choice.MULTIPLE);
        changeChoice.append("修改密码", null);
        if (!newPasswordMode)
            form.append(changeChoice);

        newPasswordField = new TextField("新密码", null, 20, TextField.PASSWORD);
        confirmField = new TextField("确认新密码", null, 20, TextField.PASSWORD);
        if(newPasswordMode) {
            newPasswordFieldIndex = form.append(newPasswordField);
            form.append(confirmField);
        }

        okCommand = new Command("确定", Command.OK, 1);
        cancelCommand = new Command("取消", Command.BACK, 2);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        closeCommand = new Command("关闭密码保护", Command.SCREEN, 3);
        if (!newPasswordMode) {
            form.addCommand(closeCommand);
        }
        form.setCommandListener(this);
        form.setItemStateListener(this);
        // display comes from open or reopen and must be set before this runs.
        display.setCurrent(form);
    }

    private void releaseForm() {
        form = null;
        statusItem = null;
        passwordField = null;
        changeChoice = null;
        newPasswordField = null;
        confirmField = null;

        okCommand = null;
        cancelCommand = null;
        closeCommand = null;
        // After this the field references are null, so buildForm has to run again before the next
        // command.
        System.gc();
    }

    private void loadPassword() {
        password = null;
        RecordStore recordStore;

        try {
            // Passing false means a missing store throws, and the catch below treats that as no
            // password.
            recordStore = RecordStore.openRecordStore("UserVerify", false);
            
            // An empty record can come back as null; that case and an empty string both leave the
            // book unlocked.
            byte[] data = recordStore.getRecord(1);
            if (data != null) {
                // Decoded with the default encoding, matching getBytes in savePassword.
                password = new String(data);
            }
            recordStore.closeRecordStore();
            
            if (password == null || password.equals("")) {
                locked = false;
            } else {
                locked = true;
            }
        } catch (RecordStoreException e) {
            locked = false;
            password = null;
        }
    }

    private void savePassword() {
        RecordStore rs;
        try {
			if (locked) {
				// Opening with true creates the store on first use.
				rs = RecordStore.openRecordStore("UserVerify", true);
				// make sure record 1 exists before overwriting it
				try {
					rs.getRecord(1);
				} catch (InvalidRecordIDException ex) {
					// A fresh store has no record to overwrite, so an empty one is added first for
					// setRecord to replace.
					rs.addRecord(null, 0, 0);
				}
				byte[] data = password.getBytes();
				rs.setRecord(1, data, 0, data.length);
				rs.closeRecordStore();
			} else {
			    // Unlocking keeps record 1 but empties it, so the next load finds no password.
			    rs = RecordStore.openRecordStore("UserVerify", true);
				try {
					rs.getRecord(1);
				} catch (InvalidRecordIDException ex) {
					rs.addRecord(null, 0, 0);
				}
				// An empty array rather than null: MicroEmulator's setRecord copies from the array even for 0 bytes.
				rs.setRecord(1, new byte[0], 0, 0);
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
    }
}
