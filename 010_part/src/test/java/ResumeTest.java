import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ResumeTest
{
    @Test
    public void readingResumesAtTheSavedBookAndOffset() throws Exception
    {
        B.startUnlocked();
        // a name in Chinese: the offset is cut from the characters after the comma
        ExitStore.bookName = "书名";
        ExitStore.offset = 1234;
        ExitStore.save();
        // The fields are cleared first, so the asserts prove the values came back from the store.
        ExitStore.bookName = null;
        ExitStore.offset = 0;
        ExitStore.load();
        assertEquals("书名", ExitStore.bookName);
        assertEquals(1234, ExitStore.offset);

        ExitStore.bookName = "/2";
        ExitStore.offset = 301;
        ExitStore.save();
        ExitStore.bookName = null;
        B.fire(JavaBook.mainForm, "看书");
        ReaderScreen reader = (ReaderScreen) B.waitCurrent(() -> B.current() instanceof ReaderScreen);
        assertEquals("/2", ((BookReader) B.get(reader, "book")).resourcePath);
        // The saved offset 301 opens a page starting at 300, not at the exact saved character.
        assertEquals(300, ((Page) B.get(reader, "page")).offset);

        // with two books the resumed reader goes back to the list
        B.fire(reader, "返回");
        assertTrue(B.waitCurrent(() -> B.current() instanceof List) instanceof List);
    }
}
