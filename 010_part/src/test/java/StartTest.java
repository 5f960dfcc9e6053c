/*
 * Checks that the splash canvas paints 0x336699 at its centre and then gives way to the main form,
 * which asks for the initial password. A wrong value ("1357") changes nothing. The JAD's value
 * ("2468") adds the read, protection and exit commands and leaves one text item that names the
 * first book.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashThenMainFormBehindTheInitialPassword() throws Exception
    {
        B.start();
        assertTrue(B.waitCurrent(() -> B.current() instanceof BookCanvas) instanceof BookCanvas);
        BookCanvas splash = (BookCanvas) B.current();
        Image img = Image.createImage(splash.getWidth(), splash.getHeight());
        splash.paint(img.getGraphics());
        // Reads the one pixel at the centre; the mask drops the alpha byte before comparing.
        int[] px = new int[1];
        img.getRGB(px, 0, 1, splash.getWidth() / 2, splash.getHeight() / 2, 1, 1);
        assertEquals(0x336699, px[0] & 0xFFFFFF);

        Form main = (Form) B.waitCurrent(() -> B.current() instanceof Form);
        assertSame(JavaBook.mainForm, main);
        assertEquals("初始密码:", ((TextField) main.get(0)).getLabel());
        assertNull(B.cmd(main, "看书"));

        B.type(main, 0, "1357");
        assertNull(B.cmd(main, "看书"));
        assertEquals(1, main.size());

        B.type(main, 0, "2468");
        assertNotNull(B.cmd(main, "看书"));
        assertNotNull(B.cmd(main, "密码保护"));
        assertNotNull(B.cmd(main, "退出"));
        assertEquals(1, main.size());
        assertTrue(((StringItem) main.get(0)).getText().indexOf("《山居小记》") >= 0);
    }
}
