/*
 * Opens the first book from the reader's list the way a user would, through the B helpers. It then
 * checks paging, search, bookmarks, the backlight and font settings against the one ReaderScreen.
 * open runs once. top runs before each test, seeking to offset 0 and waiting until the reader is
 * shown again, so every test starts on the first page. page and percent re-read the reader's
 * private fields on each call, so they see whatever page the last key produced.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The first book in the reader, opened from the list as a user would. */
public class ReaderTest
{
    static ReaderScreen reader;
    static BookReader book;

    @BeforeClass
    public static void open() throws Exception
    {
        // Unlocks the app and fires the main form's read command, which should bring up a List of
        // books.
        B.startUnlocked();
        B.fire(JavaBook.mainForm, "看书");
        // Polls until the displayed screen is a List, because the screen changes asynchronously.
        List list = (List) B.waitCurrent(() -> B.current() instanceof List);
        B.select(list, 0);
        reader = (ReaderScreen) B.waitCurrent(() -> B.current() instanceof ReaderScreen);
        // Read reflectively from the reader's private field, because the tests need the book's
        // size.
        book = (BookReader) B.get(reader, "book");
    }

    @Before
    public void top() throws Exception
    {
        // Waiting for the reader to be current again keeps a test from pressing keys while the
        // screen is still changing.
        reader.seekTo(0);
        B.waitCurrent(() -> B.current() == reader);
    }

    static Page page() throws Exception
    {
        return (Page) B.get(reader, "page");
    }

    static int percent() throws Exception
    {
        // Converts the reader's saved position into a percent of the book's size.
        return ((Progress) B.get(reader, "progress")).percentOf(book.size);
    }

    static void key(int action)
    {
        // Turns the game action into this canvas's key code so keyPressed receives a real key.
        reader.keyPressed(reader.getKeyCode(action));
    }

    @Test
    public void pagesForwardToTheEndAndBackToTheStart() throws Exception
    {
        assertEquals(0, percent());
        // UP on the first page leaves the offset at 0.
        key(ReaderScreen.UP);
        assertEquals(0, page().offset);

        Image img = Image.createImage(reader.getWidth(), reader.getHeight());
        reader.paint(img.getGraphics());
        int[] row = new int[reader.getWidth()];
        // Samples one pixel row half a font height down, inside the first line of text. The alpha
        // bits are masked off so only the colour is compared with white.
        img.getRGB(row, 0, row.length, 0, Settings.font.getHeight() / 2, row.length, 1);
        boolean ink = false;
        for (int i = 0; i < row.length; i++)
            ink |= (row[i] & 0xFFFFFF) != 0xFFFFFF;
        assertTrue("first row of text drawn", ink);

        int[] offsets = new int[20];
        int n = 0;
        // The n < 19 bound caps the walk at 19 pages, so a book that never reaches its end cannot
        // loop forever.
        while (page().offset < book.size && n < 19)
        {
            offsets[n++] = page().offset;
            key(ReaderScreen.DOWN);
            // Every DOWN must move strictly forward.
            assertTrue(page().offset > offsets[n - 1]);
        }
        assertTrue(n > 2);
        // The last page reports offset equal to book.size and 100 percent, and another DOWN leaves
        // it there.
        assertEquals(book.size, page().offset);
        assertEquals(100, percent());
        assertTrue(page().text.startsWith("\n***本章名字***\n山居小记"));
        key(ReaderScreen.DOWN);
        assertEquals(book.size, page().offset);

        // Going back retraces exactly the offsets recorded going forward, page by page.
        for (int i = n - 1; i >= 0; i--)
        {
            key(ReaderScreen.UP);
            assertEquals(offsets[i], page().offset);
        }
        assertEquals(0, percent());
    }

    @Test
    public void searchesFromTheChosenPosition() throws Exception
    {
        B.fire(reader, "搜索");
        Form form = (Form) B.waitCurrent(() -> B.current() instanceof Form);
        B.type(form, 0, "春");
        B.fire(form, "搜索");
        assertTrue(((StringItem) form.get(2)).getText().startsWith("春\n"));

        // Item 1 is the start-position gauge. Value 5 shows 50% in its label, and from that point
        // on the first word is no longer found.
        Gauge gauge = (Gauge) form.get(1);
        gauge.setValue(5);
        B.notify(gauge);
        assertEquals("[50%]:466", gauge.getLabel());
        B.fire(form, "搜索");
        assertEquals("没有找到!", ((StringItem) form.get(2)).getText());

        B.type(form, 0, "");
        B.fire(form, "搜索");
        assertEquals("请输入要搜索的文字.", ((StringItem) form.get(2)).getText());

        // Return moves the reader to the match, 16 characters before the end of the book.
        B.type(form, 0, "The");
        B.fire(form, "搜索");
        assertTrue(((StringItem) form.get(2)).getText().startsWith("The End"));
        B.fire(form, "返回");
        B.waitCurrent(() -> B.current() == reader);
        assertTrue(page().text.startsWith("The End"));
        assertEquals(book.size - 16, page().offset);
    }

    @Test
    public void searchOnABookOfNoSizeShowsTheError() throws Exception
    {
        // A fresh BookReader whose entry shares only the book's path. The search screen built on
        // it shows its error at once.
        BookEntry entry = new BookEntry();
        entry.path = book.resourcePath;
        BookReader empty = new BookReader(entry);
        empty.reopen();
        new SearchScreen().start(empty, (Display) B.get(reader, "display"), reader);
        Form form = (Form) B.waitCurrent(() -> B.current() instanceof Form);
        assertEquals("本书出错!无法搜索!", ((StringItem) form.get(2)).getText());
        B.fire(form, "返回");
    }

    @Test
    public void bookmarksAreSavedJumpedToAndDeleted() throws Exception
    {
        key(ReaderScreen.DOWN);
        int second = page().offset;
        B.fire(reader, "添加书签");
        Form form = (Form) B.waitCurrent(() -> B.current() instanceof Form);
        // Form item 0 shows the position as a percent. Item 1 is prefilled with the page's first
        // 16 characters, with newlines dropped.
        assertEquals("书签位置" + percent() + "%", ((StringItem) form.get(0)).getText());
        assertEquals(page().text.substring(0, 16).replace("\n", ""), ((TextField) form.get(1)).getString());
        B.type(form, 1, "第二页");
        B.fire(form, "确定");
        B.waitCurrent(() -> B.current() == reader);

        key(ReaderScreen.DOWN);
        int third = page().offset;
        B.fire(reader, "添加书签");
        Form form2 = (Form) B.waitCurrent(() -> B.current() instanceof Form && B.current() != form);
        // An empty name is saved as the bookmark word plus the page offset, as the assert below on
        // saved checks.
        B.type(form2, 1, "");
        B.fire(form2, "确定");
        B.waitCurrent(() -> B.current() == reader);

        // Records come back in the order the bookmarks were added.
        Vector saved = new RecordStorage().loadRecords("Bookmark1");
        assertEquals(2, saved.size());
        assertEquals("第二页", ((Progress) saved.elementAt(0)).text);
        assertEquals("书签" + third, ((Progress) saved.elementAt(1)).text);

        reader.seekTo(0);
        B.fire(reader, "书签列表");
        List list = (List) B.waitCurrent(() -> B.current() instanceof List);
        assertEquals(2, list.size());
        B.select(list, 0);
        B.waitCurrent(() -> B.current() == reader);
        assertEquals(second, page().offset);

        B.fire(reader, "书签列表");
        List list2 = (List) B.waitCurrent(() -> B.current() instanceof List && B.current() != list);
        // Deleting the first bookmark removes it from both the list and the store, so only the
        // third page's bookmark remains.
        list2.setSelectedIndex(0, true);
        B.fire(list2, "删除");
        assertEquals(1, list2.size());
        saved = new RecordStorage().loadRecords("Bookmark1");
        assertEquals(1, saved.size());
        assertEquals(third, ((Progress) saved.elementAt(0)).count);
        B.fire(list2, "返回");
        assertSame(reader, B.waitCurrent(() -> B.current() == reader));
    }

    @Test
    public void backlightTogglesThroughTheHandsetLight() throws Exception
    {
        // Device type 2 sends the backlight command to LCDLight, whose lit flag flips on each use.
        assertEquals(2, JavaBook.deviceType);
        B.fire(reader, "背光开关");
        assertTrue(com.samsung.util.LCDLight.lit);
        B.fire(reader, "背光开关");
        assertFalse(com.samsung.util.LCDLight.lit);
    }

    @Test
    public void smallerFontPutsMoreTextOnAPage() throws Exception
    {
        key(ReaderScreen.DOWN);
        int offset = page().offset;
        int rows = Settings.pageRows, cols = Settings.pageCols, length = page().length;
        B.fire(reader, "阅读设置");
        Form form = (Form) B.waitCurrent(() -> B.current() instanceof Form);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        B.fire(form, "确定");
        B.waitCurrent(() -> B.current() == reader);
        assertEquals(Font.SIZE_SMALL, Settings.fontSize);
        assertTrue(Settings.pageRows > rows && Settings.pageCols > cols);
        assertEquals(offset, page().offset);
        assertTrue(page().length > length);

        B.fire(reader, "阅读设置");
        Form back = (Form) B.waitCurrent(() -> B.current() instanceof Form && B.current() != form);
        ((ChoiceGroup) back.get(0)).setSelectedIndex(1, true);
        B.fire(back, "确定");
        assertEquals(rows, Settings.pageRows);
    }
}
