/*
 * Opens the book list after unlocking and checks three things. A book whose resource is missing
 * keeps the list on screen and changes its title. The second book opens and turns a page, and back
 * saves "path,offset" to record 1 of ExitPosition. With bookCount forced to 1, the only book opens
 * directly and back returns to the main form.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ListTest
{
    @Test
    public void listOpensTheChosenBookAndBackSavesTheExitPosition() throws Exception
    {
        B.startUnlocked();
        B.fire(JavaBook.mainForm, "看书");
        List list = (List) B.waitCurrent(() -> B.current() instanceof List);
        assertEquals("书籍列表", list.getTitle());
        assertEquals(2, list.size());
        assertEquals("山居小记", list.getString(0));
        assertEquals("海边的灯塔", list.getString(1));

        // a book whose text is not in the jar stays on the list and says so
        BookListScreen.entries[1].path = "/none";
        B.select(list, 1);
        assertEquals("Can not Open 海边的灯塔", list.getTitle());
        assertSame(list, B.current());

        BookListScreen.entries[1].path = "/2";
        B.select(list, 1);
        ReaderScreen reader = (ReaderScreen) B.waitCurrent(() -> B.current() instanceof ReaderScreen);
        assertEquals("/2", ((BookReader) B.get(reader, "book")).resourcePath);
        assertTrue(((Page) B.get(reader, "page")).text.startsWith("海边的灯塔\n"));
        // One DOWN press turns one page, so the offset must now be above 0.
        reader.keyPressed(reader.getKeyCode(ReaderScreen.DOWN));
        int offset = ((Page) B.get(reader, "page")).offset;
        assertTrue(offset > 0);

        B.fire(reader, "返回");
        assertSame(list, B.waitCurrent(() -> B.current() == list));
        // The exit record is the resource path, a comma and the page offset.
        assertEquals("/2," + offset, B.record("ExitPosition", 1));

        B.fire(list, "返回");
        assertSame(JavaBook.mainForm, B.waitCurrent(() -> B.current() == JavaBook.mainForm));

        // a library of one book opens it straight away and goes back to the main form
        ((BookListScreen) B.get(B.midlet, "bookList")).bookCount = 1;
        B.fire(JavaBook.mainForm, "看书");
        ReaderScreen only = (ReaderScreen) B.waitCurrent(() -> B.current() instanceof ReaderScreen);
        assertEquals("/1", ((BookReader) B.get(only, "book")).resourcePath);
        B.fire(only, "返回");
        assertSame(JavaBook.mainForm, B.waitCurrent(() -> B.current() == JavaBook.mainForm));
    }
}
