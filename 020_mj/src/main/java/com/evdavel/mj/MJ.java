/*
 * Runs the game as a MIDlet: startApp builds one MahjongCanvas and every Command once, and later
 * calls reuse them. The show and hide helpers add or remove those commands on the canvas, and
 * commandAction routes each command to the canvas. The canvas's state and nextState fields are
 * shared with the canvas and are written together, always to the same number. The same applies to
 * its loop delay, its sound player and its tile wall. Every other method assumes startApp has
 * already run, because display, game and the commands are only created there.
 */
package com.evdavel.mj;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class MJ extends MIDlet implements CommandListener {
    Display display;
    Command exitCommand;
    Command homeCommand;
    Command continueCommand;
    Command hintCommand;
    Command startCommand;
    Command backCommand;
    MahjongCanvas game;
    /**
     * Built fresh by buildHelpForm on each hint request and set to null again when backCommand is
     * used.
     */
    Form helpForm;
    Command pauseCommand;
    Command resumeCommand;
    Command newGameCommand;
    Command soundOnCommand;
    Command soundOffCommand;

    public void startApp() {
        // Resuming after a pause shows the running game again instead of building a new one.
        if (game != null) {
            display.setCurrent(game);
            return;
        }
        // Only reached on the first start; later starts return early above, so display, game and
        // the commands are created once.
        display = Display.getDisplay(this);
        game = new MahjongCanvas(this);
        // pauseCommand and resumeCommand share priority 2; showPauseCommand and showResumeCommand
        // each remove one before adding the other.
        pauseCommand = new Command("\u66ab\u505c", Command.SCREEN, 2);
        resumeCommand = new Command("\u7e7c\u7e8c", Command.SCREEN, 2);
        homeCommand = new Command("\u4e3b\u9801", Command.SCREEN, 3);
        exitCommand = new Command("\u96e2\u958b", Command.SCREEN, 6);
        hintCommand = new Command("\u6307\u793a", Command.SCREEN, 4);
        backCommand = new Command("\u8fd4\u56de", Command.SCREEN, 2);
        startCommand = new Command("\u958b\u59cb", Command.SCREEN, 1);
        // continueCommand uses the same label text as resumeCommand but is a distinct object, and
        // commandAction tells them apart by identity.
        continueCommand = new Command("\u7e7c\u7e8c", Command.SCREEN, 1);
        newGameCommand = new Command("\u958b\u5c40", Command.SCREEN, 1);
        // Only one of the two sound commands is added by addMainCommands, and the sound branches
        // of commandAction swap one for the other.
        soundOffCommand = new Command("\u95dc \u97f3\u6548", Command.SCREEN, 5);
        soundOnCommand = new Command("\u958b \u97f3\u6548", Command.SCREEN, 5);
        // No command is attached here; addMainCommands and the show helpers put them on the canvas
        // later.
        display.setCurrent(game);
    }
    
    public void showPauseCommand() {
        game.removeCommand(resumeCommand);
        game.addCommand(pauseCommand);
    }
    
    public void showResumeCommand() {
        game.removeCommand(pauseCommand);
        game.addCommand(resumeCommand);
    }
    
    void showStartCommand() {
        game.addCommand(startCommand);
    }
    
    void hideStartCommand() {
        game.removeCommand(startCommand);
    }
    
    void showContinueCommand() {
        game.addCommand(continueCommand);
    }
    
    void hideContinueCommand() {
        game.removeCommand(continueCommand);
    }
    
    void hideNewGameCommand() {
        game.removeCommand(newGameCommand);
    }
    
    void stopGameAndHideCommands() {
        game.resumeLoop();
        game.removeCommand(resumeCommand);
        game.removeCommand(pauseCommand);
    }
    
    void pauseGameAndShowPause() {
        game.resumeLoop();
        game.addCommand(pauseCommand);
    }
    
    void showNewGameCommand() {
        game.addCommand(newGameCommand);
    }
    
    public void addMainCommands() {
        game.addCommand(exitCommand);
        game.addCommand(homeCommand);
        game.addCommand(hintCommand);
        // soundEnabled is a static field of SoundPlayer, so this reads the single flag shared by
        // every player.
        if (game.soundPlayer.soundEnabled) {
            game.addCommand(soundOffCommand);
        }
        else {
            game.addCommand(soundOnCommand);
        }
        // Commands on the canvas reach commandAction only after this listener is set.
        game.setCommandListener(this);
    }
    
    public void buildHelpForm() {
        helpForm = new Form("\u6307\u793a");
        helpForm.append("\u904a\u6232\u4e2d\uff0c\u4f60\u53ef\u9078\u64c7\u4ee3\u8868\u4f60\u7684\u4eba\u7269\u3002\u96fb\u8166\u6703\u5e6b\u4f60\u6295\u64f2\u9ab0\u5b50\uff0c\u6309\"\u958b\u5c40\"\u958b\u59cb\u904a\u6232\u3002" +
                        "\u8f2a\u5230\u4f60\u51fa\u724c\u6642\uff0c\u6309\u4e0b\u4f60\u60f3\u51fa\u7684\u724c\u4e0a\u4fbf\u53ef\u3002" +
                        "\u300c\u78b0\u300d\uff0c\u300c\u4e0a\u300d\uff0c\u300c\u69d3\u300d\u6216\u300c\u98df\u80e1\u300d\u6642\uff0c\u96fb\u8166\u81ea\u52d5\u986f\u793a\u5716\u7b26\uff0c\u8b93\u4f60\u9078\u64c7\u3002" +
                        "\n\n\u672c\u904a\u6232\u958b\u767c\u5546\u70ba Sample Games Ltd (http://www.games.example)" +
                        "\u3002");
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
    }
    
    /**
     * Dispatches by comparing c against each stored Command by identity; every state change below
     * writes nextState and state to the same value.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == continueCommand) {
            // user wants to continue
            if (game.state == 11) {
                hideContinueCommand();
                game.nextState = 14;
                game.state = 14;
                showContinueCommand();
            }
            else if (game.state == 13) {
                // A zero result from settleWin moves to state 14; any other result sorts scores,
                // moves to state 15, plays the game-over tune and removes continue.
                if (game.settleWin() == 0) {
                    game.nextState = 14;
                    game.state = 14;
                }
                else {
                    game.sortScores();
                    game.nextState = 15;
                    game.state = 15;
                    // close runs even when sound is off, so any playing tune stops; play itself
                    // does nothing when sound is disabled.
                    game.soundPlayer.close();
                    game.soundPlayer.play("/gameover.mid", "audio/midi");
                    hideContinueCommand();
                }
            }
            else if (game.state == 14) {
                hideContinueCommand();
                game.nextState = 4;
                game.state = 4;
                // advanceTurn runs before startRound, so the new round starts with the next seat.
                game.advanceTurn();
                game.startRound();
            }
        }
        else if (c == startCommand) {
            // Sets the canvas loop delay to 100; newGameCommand later raises it to 500.
            game.gameThread.delay = 100;
            hideStartCommand();
            game.nextState = 3;
            game.state = 3;
            display.setCurrent(game);
        }
        else if (c == pauseCommand) {
            showResumeCommand();
            // The command swap happens before the loop is paused, so the resume command is already
            // shown once the game stops.
            game.pauseLoop();
        }
        else if (c == resumeCommand) {
            showPauseCommand();
            game.resumeLoop();
        }
        else if (c == exitCommand) {
            destroyApp(true);
        }
        else if (c == homeCommand) { // user wanted to return to title
            // Removes whichever commands belong to the current state: continue for states 11, 13
            // and 14, pause and resume for states 5 to 8, 10, 16 and 17, and new game for state 4.
            if (game.state == 13 ||
                game.state == 14 ||
                game.state == 11) {
                hideContinueCommand();
            }
            else if (game.state == 5 ||
                     game.state == 6 ||
                     game.state == 7 ||
                     game.state == 8 ||
                     game.state == 10 ||
                     game.state == 16 ||
                     game.state == 17) {
                game.resumeLoop();
                stopGameAndHideCommands();
            }
            else if (game.state == 4) {
                hideNewGameCommand();
            }
            game.tick();
            // Every state path ends on the title state 2 with the start command shown and the
            // opening tune restarted.
            showStartCommand();
            // stop game sequence and show opening screen
            game.soundPlayer.close();
            game.soundPlayer.play("/opening.mid", "audio/midi");
            game.nextState = 2;
            game.state = 2;
        }
        else if (c == hintCommand) {
            buildHelpForm();
            display.setCurrent(helpForm);
        }
        else if (c == backCommand) {
            // Dropping the form means the next hint builds a new one.
            helpForm = null;
            display.setCurrent(game);
        }
        else if (c == newGameCommand) {
            game.removeCommand(newGameCommand);
            // Only when diceFrame has reached 12 is it reset and the next state chosen: seat 0
            // draws the first wall tile and goes to 6, and any other seat goes to 5. Below 12 the
            // state is left as it is.
            if (game.diceFrame >= 12) {
                game.diceFrame = 0;
                if (game.currentSeat == 0) {
                    // draw the first tile from the wall
                    game.drawnTile = game.wall.drawFirst();
                    game.nextState = 6;
                }
                else game.nextState = 5;
            }
            pauseGameAndShowPause();
            game.gameThread.delay = 500;
        }
        else if (c == soundOnCommand) {
            game.soundPlayer.soundEnabled = true;
            // The opening tune is restarted only on the title state 2; in other states sound
            // resumes with the next play call.
            if (game.state == 2) {
                game.soundPlayer.close();
                game.soundPlayer.play("/opening.mid", "audio/midi");
            }
            game.removeCommand(soundOnCommand);
            game.addCommand(soundOffCommand);
        }
        else if (c == soundOffCommand) {
            game.soundPlayer.soundEnabled = false;
            // Closing the player stops the current sound at once rather than waiting for it to
            // end.
            game.soundPlayer.close();
            game.removeCommand(soundOffCommand);
            game.addCommand(soundOnCommand);
        }
    }

    /**
     * Clears the screen and then tells the platform the MIDlet is finished; exitCommand calls it
     * with true.
     */
    protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Nothing is released here; the next startApp takes the early return and shows the same
     * canvas.
     */
    protected void pauseApp() {
    }
}
