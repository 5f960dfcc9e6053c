/*
 * Follows the user password through its life cycle in one test: cancel, a rejected mismatch,
 * setting it, checking it on restart, changing it, and turning it off. Each restart calls run() on
 * the MIDlet again. Each step checks the status text in form item 0 and record 1 of UserVerify.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class PasswordTest
{
    static String status(Form f)
    {
        return ((StringItem) f.get(0)).getText();
    }

    /**
     * Waits for a form titled as the protection form that is not the one passed in. This keeps a
     * form that is still current from the step before from being taken as the new one.
     */
    static Form protectionForm(Form previous) throws Exception
    {
        return (Form) B.waitCurrent(() -> B.current() instanceof Form && B.current() != previous
            && ((Form) B.current()).getTitle().equals("密码保护"));
    }

    @Test
    public void userPasswordIsSetCheckedChangedAndTurnedOff() throws Exception
    {
        B.startUnlocked();
        Form main = JavaBook.mainForm;

        // cancelling the new-password form goes back to the main form
        B.fire(main, "密码保护");
        Form set = protectionForm(main);
        B.fire(set, "取消");
        assertSame(main, B.waitCurrent(() -> B.current() == main));
        assertSame(B.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());

        B.fire(main, "密码保护");
        Form set2 = protectionForm(main);
        // Items 1 and 2 are the new password and its confirmation. "111" and "112" differ, so the
        // first OK is refused.
        B.type(set2, 1, "111");
        B.type(set2, 2, "112");
        B.fire(set2, "确定");
        assertEquals("密码无效,请从新输入!", status(set2));
        B.type(set2, 2, "111");
        B.fire(set2, "确定");
        assertTrue(status(set2).startsWith("已启用密码保护!"));
        assertEquals("111", B.record("UserVerify", 1));
        // Once protection is on, the main form no longer offers the protection command.
        assertNull(B.cmd(main, "密码保护"));

        // the next start asks for it before the main form; the initial password is not asked again
        B.midlet.run();
        Form check = protectionForm(set2);
        // While locked, the main form holds a single item.
        assertEquals(1, JavaBook.mainForm.size());
        B.type(check, 1, "000");
        B.fire(check, "确定");
        assertTrue(status(check).startsWith("密码验证失败!"));
        B.type(check, 1, "111");
        ((ChoiceGroup) check.get(2)).setSelectedIndex(0, true);
        B.notify(check.get(2));
        B.type(check, 3, "222");
        B.type(check, 4, "223");
        B.fire(check, "确定");
        assertEquals("新密码不一致或无效,请从新输入!", status(check));
        B.type(check, 4, "222");
        B.fire(check, "确定");
        assertTrue(status(check).startsWith("密码修改成功!"));
        assertEquals("222", B.record("UserVerify", 1));

        B.midlet.run();
        Form again = protectionForm(check);
        B.type(again, 1, "222");
        B.fire(again, "确定");
        assertSame(JavaBook.mainForm, B.waitCurrent(() -> B.current() == JavaBook.mainForm));
        assertNotNull(B.cmd(JavaBook.mainForm, "看书"));

        B.midlet.run();
        Form off = protectionForm(again);
        B.type(off, 1, "111");
        B.fire(off, "关闭密码保护");
        assertEquals("密码错误,关闭密码保护失败!", status(off));
        B.type(off, 1, "222");
        B.fire(off, "关闭密码保护");
        assertEquals("密码保护已关闭!", status(off));
        // Record 1 reads as an empty string once protection is off.
        assertEquals("", B.record("UserVerify", 1));
        // A fresh PasswordProtector starts unlocked, because the stored password is gone.
        assertFalse(new PasswordProtector().locked);
        assertNotNull(B.cmd(JavaBook.mainForm, "密码保护"));
    }
}
