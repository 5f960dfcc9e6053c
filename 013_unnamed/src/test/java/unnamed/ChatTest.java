package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import code.GameProc;

/** Chat: sending through the form and the smiley picker, the chat window, friends, the word list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest extends Harness {
    static boolean history(String text) {
        for (int i = 0; i < GameScreen.chatLines.length; i++) {
            if (text.equals(GameScreen.chatLines[i])) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_sendWithSmiley() throws Exception {
        enterWorld("3333333311112222", "Cy");
        waitFor("welcome", new Check() {
            public boolean ok() {
                return history("Ann\uff1a(N)Welcome, Cy00");
            }
        });
        // menu, chat, say: the form takes the text, then the picker takes a smiley
        key(-7);
        state(8);
        pick(1, 1);
        state(26);
        pick(1, 0);
        waitFor("say form", new Check() {
            public boolean ok() {
                return current() == GameProc.startScreen;
            }
        });
        SettingsForm.messageField.setString("hi all");
        SettingsForm.typeChoice.setSelectedIndex(0, true);
        // Say by the soft key: its release reaches the picker, which must stay open
        softKey(SettingsForm.okCommand);
        waitFor("smileys", new Check() {
            public boolean ok() {
                return current() == GameProc.gameCanvas && GameScreen.facePickerOpen;
            }
        });
        key(((GameScreen) current()).getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        key(-6);
        waitFor("echo", new Check() {
            public boolean ok() {
                return history("Cy\uff1a(N)hi all02") && history("Ann\uff1a(N)Hi Cy00");
            }
        });
        assertFalse(GameScreen.facePickerOpen);
    }

    @Test
    public void b_chatWindowAndFriend() throws Exception {
        // '*' opens the chat window; the newest line is Ann's, and its menu adds her as a friend
        home();
        key('*');
        state(199);
        GameScreen screen = (GameScreen) current();
        while (screen.scrollPos2 < GameScreen.infoType) {
            arrow(javax.microedition.lcdui.Canvas.DOWN);
        }
        key(-6);
        state(200);
        pick(1, 2);
        waitFor("friend", new Check() {
            public boolean ok() {
                return MenuState.currentState == 81 && MenuState.bodies[1].startsWith("Ann is now your friend");
            }
        });
        // menu, friends, friend list
        home();
        key(-7);
        state(8);
        pick(1, 0);
        state(60);
        pick(1, 2);
        waitFor("friend list", new Check() {
            public boolean ok() {
                return MenuState.currentState == 81 && MenuState.bodies[1].startsWith("Friends: [Ann]");
            }
        });
    }

    @Test
    public void c_wordList() throws Exception {
        wordPage();
        assertEquals("Hello", ListMenu.items.elementAt(0));
        GameProc.optionsScreen.setSelectedIndex(1, true);
        GameProc.optionsScreen.commandAction(ListMenu.selectCommand, GameProc.optionsScreen);
        waitFor("added", new Check() {
            public boolean ok() {
                return SettingsForm.wordList.size() == 1;
            }
        });
        assertEquals("Thanks", SettingsForm.wordList.elementAt(0));
        GameProc.optionsScreen.commandAction(ListMenu.nextPageCommand, GameProc.optionsScreen);
        waitFor("page 2", new Check() {
            public boolean ok() {
                return ListMenu.page == 2 && ListMenu.items.contains("Team"); // the page is set before its words
            }
        });
        assertEquals("Team", ListMenu.items.elementAt(0));
        // back lands on the word form, whose clear command empties the list
        GameProc.optionsScreen.commandAction(ListMenu.backCommand, GameProc.optionsScreen);
        assertEquals(10, SettingsForm.screenState);
        formCommand(SettingsForm.clearListCommand);
        assertEquals(0, SettingsForm.wordList.size());
    }

    @Test
    public void d_selectOnEmptyPage() throws Exception {
        // a word that matches nothing brings an empty page; select there sends nothing and stays
        wordPage();
        GameProc.optionsScreen.commandAction(ListMenu.backCommand, GameProc.optionsScreen);
        SettingsForm.messageField.setString("zq");
        formCommand(SettingsForm.submitCommand);
        waitFor("empty page", new Check() {
            public boolean ok() {
                return current() == GameProc.optionsScreen && GameProc.optionsScreen.size() == 0;
            }
        });
        GameProc.optionsScreen.commandAction(ListMenu.selectCommand, GameProc.optionsScreen);
        assertSame(GameProc.optionsScreen, current());
    }

    @Test
    public void e_firstPageAgainHasNoPrevious() throws Exception {
        // from the empty page: back, a search for "e" gives two pages; next, then previous
        GameProc.optionsScreen.commandAction(ListMenu.backCommand, GameProc.optionsScreen);
        SettingsForm.messageField.setString("e");
        formCommand(SettingsForm.submitCommand);
        waitFor("page 1", new Check() {
            public boolean ok() {
                return current() == GameProc.optionsScreen && GameProc.optionsScreen.size() == 5;
            }
        });
        GameProc.optionsScreen.commandAction(ListMenu.nextPageCommand, GameProc.optionsScreen);
        waitFor("previous on page 2", new Check() {
            public boolean ok() throws Exception {
                return ListMenu.page == 2 && commands().contains(ListMenu.prevPageCommand);
            }
        });
        GameProc.optionsScreen.commandAction(ListMenu.prevPageCommand, GameProc.optionsScreen);
        waitFor("no previous on page 1", new Check() {
            public boolean ok() throws Exception {
                return ListMenu.page == 1 && !commands().contains(ListMenu.prevPageCommand);
            }
        });
    }

    /** From the map, through the menu, to the first page of the word list. */
    static void wordPage() throws Exception {
        home();
        key(-7);
        state(8);
        pick(1, 1);
        state(26);
        pick(1, 2);
        waitFor("word page", new Check() {
            public boolean ok() {
                return current() == GameProc.optionsScreen;
            }
        });
    }

    static java.util.Vector commands() throws Exception {
        java.lang.reflect.Method get = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        get.setAccessible(true);
        return (java.util.Vector) get.invoke(GameProc.optionsScreen);
    }
}
