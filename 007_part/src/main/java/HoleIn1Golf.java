/*
 * Runs the golf game as a MIDlet: on first start it picks a language from the device locale,
 * builds the menu commands and the instruction and about forms, and shows the game canvas. Command
 * presses go through commandAction, which drives the canvas (pause, resume, new game, results) and
 * swaps commands so the menu matches the game state. The paused, savedState and soundEnabled
 * fields carry state from the moment a form or the score view opens to the moment a Back command
 * restores the canvas. Destruction saves the game through the canvas before the platform is
 * notified.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class HoleIn1Golf extends MIDlet implements CommandListener {

	//global resources
	Display display;
	
	//cammands
	Command exitCommand, pauseCommand, resumeCommand, instructionCommand, backCommand, backFromTopScoreCommand, mainPageCommand, topScoreCommand, aboutCommand, soundOnCommand, soundOffCommand, menuCommand, retryCommand;
	Form instructionForm, aboutForm;
	
	//canvass
	GolfCanvas canvas;

	boolean started = false;			//to show whether the app is started for the first time or resumed
	/**
	 * Pause state captured when leaving the canvas for a form or the score view; the Back handlers
	 * use it to put the canvas and the Pause/Resume command back as they were.
	 */
	boolean paused = false;
	/**
	 * Canvas state saved before the score view is shown, and restored by backFromTopScoreCommand.
	 */
	int savedState;
	
	String locale = "";					//locale
	int language = 2; 					//2 means English
	
	/**
	 * soundEnabled is 1 for on and anything else for off; it starts at 0, so the Back handlers
	 * restore sound as off until a toggle sets it.
	 */
	int soundEnabled, extraOption;						//sound option
	
	/**
	 * The MIDlet is starting up
	 */
	public void startApp() {

		// startApp can run again after a pause, so setup happens only once and a later call only
		// makes the canvas current.
		if (! started) {
			
			//checking default language
			locale = System.getProperty("microedition.locale");
			// Keeps the first two characters, e.g. "en-US" becomes "en" and selects language 2; a
			// missing or one-character property becomes "" and also selects 2.
			locale = (locale != null && locale.length() >= 2) ? locale.substring(0,2) : "";
			if (locale.equals("zh")) language = 0; 
			else if (locale.equals("cn")) language = 1; 
			else language = 2; 

			//initiate all resources
			display = Display.getDisplay(this);
			// The canvas receives this MIDlet, and the commands below are attached to it, so it
			// must exist before them.
			canvas = new GolfCanvas(display, this);

			// the detected locale is overridden: English is always used
			language = 2;

			//initiate commands and Forms due to locale
			if (language == 2) {
				// In MIDP a lower priority value means more important, so Exit at 11 and About at
				// 10 rank below the other commands.
				exitCommand = new Command("Exit", Command.SCREEN, 11);
				pauseCommand = new Command("Pause", Command.SCREEN, 1);
				resumeCommand = new Command("Resume", Command.SCREEN, 1);
				instructionCommand = new Command("Instruction", Command.SCREEN, 4);
				backCommand = new Command("Back", Command.SCREEN, 1);
				// BACK type lets the device map this to its back key; it sits on the canvas only
				// while the score view is shown.
				backFromTopScoreCommand = new Command("Back", Command.BACK, 1);
				aboutCommand = new Command("About", Command.SCREEN, 10);
				mainPageCommand = new Command("Mainpage", Command.SCREEN, 3);
				topScoreCommand = new Command("Top Score", Command.SCREEN, 5);
				// Neither sound command is added to the canvas here; they appear only after a
				// toggle or a return from a form or the score view.
				soundOnCommand = new Command("Sound (On)",Command.SCREEN, 6);
				soundOffCommand = new Command("Sound (Off)",Command.SCREEN, 7);
				
				//add commands to canvas
				canvas.addCommand(exitCommand);
				// Only one of Pause and Resume is on the canvas at a time, and Pause starts there.
				canvas.addCommand(mainPageCommand);
				canvas.addCommand(instructionCommand);
				canvas.addCommand(pauseCommand);
				canvas.addCommand(topScoreCommand);
				canvas.addCommand(aboutCommand);
				
				canvas.setCommandListener(this);
				
				// instructionForm
				instructionForm = new Form("Insturction");
				instructionForm.append("This is a golf game with 18 holes.\n\nWhen the game starts, the par and the current score will be shown on the top-left corner of the screen. When you hit the ball, you can touch \"L\" or \"R\" to select the direction of the hitting angle, and then tap the screen (anywhere) to confirm the angle. After that, you can tap the screen again (anywhere) to select the hitting strength.  The ball will then be hit according to your selection. If your ball falls into trees or lakes, you will take a penalty stroke.\n\nThis game is designed and created by Fairway Studio. (www.fairwaystudio.example).");
				// The same backCommand serves both forms, so its handler cannot tell which one was
				// open and restores the canvas the same way for both.
				instructionForm.addCommand(backCommand);
				instructionForm.setCommandListener(this);
				
				// aboutForm
				aboutForm = new Form("About");
				aboutForm.append("Name:\nHole In 1 Golf 2 (Professional Full Version)\n\nDeveloper:\nFairway Studio\n\nVersion:\n1.0");
				aboutForm.addCommand(backCommand);
				aboutForm.setCommandListener(this);
				
			} else if (language == 1) {
				exitCommand = new Command("\u79bb\u5f00", Command.SCREEN, 11);
				pauseCommand = new Command("\u6682\u505c", Command.SCREEN, 1);
				resumeCommand = new Command("\u7ee7\u7eed", Command.SCREEN, 1);
				instructionCommand = new Command("\u8bf4\u660e", Command.SCREEN, 4);
				backCommand = new Command("\u8fd4\u56de", Command.SCREEN, 1);
				backFromTopScoreCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
				mainPageCommand = new Command("\u4e3b\u9875", Command.SCREEN, 3);
				aboutCommand = new Command("\u5173\u4e8e", Command.SCREEN, 10);
				topScoreCommand = new Command("\u6700\u9ad8\u7eaa\u5f55", Command.SCREEN, 5);
				soundOnCommand = new Command("\u97f3\u6548(\u5f00)", Command.SCREEN, 6);
				soundOffCommand = new Command("\u97f3\u6548(\u5173)", Command.SCREEN, 7);
				
				//add commands to canvas
				canvas.addCommand(exitCommand);
				canvas.addCommand(mainPageCommand);
				canvas.addCommand(instructionCommand);
				canvas.addCommand(pauseCommand);
				canvas.addCommand(topScoreCommand);
				canvas.addCommand(aboutCommand);
				
				canvas.setCommandListener(this);
				
				// instructionForm
				instructionForm = new Form("\u8bf4\u660e");
				instructionForm.append("\u8fd9\u662f\u4e00\u4e2a\u8f7b\u51fb\u9ad8\u5c14\u592b\u7403\u6e38\u620f.\u6e38\u620f\u5f00\u59cb\u65f6,\u5728\u5c4f\u5e55\u7684\u5de6\u4e0a\u89d2\u4f1a\u663e\u793a\u8be5\u5173\u7684\u6807\u51c6\u6746\u6570\u53ca\u4f60\u51c6\u5907\u51fb\u51fa\u7684\u6746\u6570.\u4f60\u5fc5\u987b\u8c03\u8f83\u597d\u51fb\u7403\u7684\u89d2\u5ea6\u53ca\u529b\u5ea6,\u628a\u4e09\u79cd\u4e0d\u540c\u989c\u8272\u7684\u9ad8\u5c14\u592b\u7403\u51fb\u8fdb\u6709\u7740\u5bf9\u5e94\u989c\u8272\u7684\u6d1e.\n\n\u5f53\u4f60\u5f00\u59cb\u51fb\u7403\u65f6,\u6309 4 \u53ca 6 \u952e\u53ef\u4ee5\u9009\u62e9\u89d2\u5ea6\u7684\u65b9\u5411,\u518d\u6309 5 \u952e\u53ef\u4ee5\u9009\u62e9\u89d2\u5ea6.\u9009\u62e9\u89d2\u5ea6\u540e,\u4f60\u53ef\u4ee5\u518d\u6309 5 \u952e\u9009\u62e9\u529b\u5ea6,\u800c\u9ad8\u5c14\u592b\u7403\u4fbf\u4f1a\u6309\u7167\u4f60\u7684\u9009\u62e9\u51fb\u51fa.\u800c\u5728\u6e38\u620f\u4e2d,\u8ddd\u79bb\u5bf9\u5e94\u989c\u8272\u65d7\u6746\u6700\u8fdc\u7684\u9ad8\u5c14\u592b\u7403\u4f1a\u5148\u88ab\u51fb\u51fa,\u5176\u4ed6\u7684\u9ad8\u5c14\u592b\u7403\u4f1a\u88ab\u6807\u8bb0\u7740.\n\n\u6e38\u620f\u7684\u6bcf\u4e00\u5173\u90fd\u4e0d\u9650\u6746\u6570,\u5982\u679c\u4f60\u80fd\u4ee5\u4e09\u6746\u51fb\u8fdb\u6240\u6709\u989c\u8272\u7684\u9ad8\u5c14\u592b\u7403,\u4f60\u4fbf\u53ef\u4ee5\u5f97\u5230\u989d\u5916\u5956\u5206,\u53ef\u662f,\u6bcf\u4e00\u5173\u90fd\u4f1a\u6709\u6807\u51c6\u6746\u6570\u7684\u9650\u5236,\u5982\u679c\u4f60\u6240\u51fb\u51fa\u7684\u6746\u6570\u8d85\u51fa\u6807\u51c6\u6746\u6570,\u4f60\u5c06\u4f1a\u635f\u5931\u4e00\u6b21\u673a\u4f1a.\u5982\u679c\u4f60\u635f\u5931\u4e09\u6b21\u673a\u4f1a,\u6e38\u620f\u4fbf\u4f1a\u7ed3\u675f.\n\n\u8fd9\u4e2a\u6e38\u620f\u662f\u7531Fairway Studio\u8bbe\u8ba1\u4e0e\u5236\u9020.(www.fairwaystudio.example)");
				instructionForm.addCommand(backCommand);
				instructionForm.setCommandListener(this);
				
				// aboutForm
				aboutForm = new Form("\u5173\u4e8e");
				aboutForm.append("\u540d\u79f0\uff1a\n\u7edd\u4e16\u597dGolf\n\n\u5f00\u53d1\u8005\uff1a\nFairway Studio\n\n\u7248\u672c\uff1a\n1.3.9");
				aboutForm.addCommand(backCommand);
				aboutForm.setCommandListener(this);
			} else if (language == 0) {
				exitCommand = new Command("\u96e2\u958b", Command.SCREEN, 11);
				pauseCommand = new Command("\u66ab\u505c", Command.SCREEN, 1);
				resumeCommand = new Command("\u7e7c\u7e8c", Command.SCREEN, 1);
				instructionCommand = new Command("\u8aaa\u660e", Command.SCREEN, 4);
				backCommand = new Command("\u8fd4\u56de", Command.SCREEN, 1);
				backFromTopScoreCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
				mainPageCommand = new Command("\u4e3b\u9801", Command.SCREEN, 3);
				aboutCommand = new Command("\u95dc\u4e8e", Command.SCREEN, 10);
				topScoreCommand = new Command("\u6700\u9ad8\u7d00\u9304", Command.SCREEN, 5);
				soundOnCommand = new Command("\u97f3\u6548(\u958b)", Command.SCREEN, 6);
				soundOffCommand = new Command("\u97f3\u6548(\u95dc)", Command.SCREEN, 7);
				
				//add commands to canvas
				canvas.addCommand(exitCommand);
				canvas.addCommand(mainPageCommand);
				canvas.addCommand(instructionCommand);
				canvas.addCommand(pauseCommand);
				canvas.addCommand(topScoreCommand);
				canvas.addCommand(aboutCommand);
				
				canvas.setCommandListener(this);
				
				// instructionForm
				instructionForm = new Form("\u8aaa\u660e");
				instructionForm.append("\u9019\u662f\u4e00\u500b\u8f15\u64ca\u9ad8\u723e\u592b\u7403\u904a\u6232.\u904a\u6232\u958b\u59cb\u6642,\u5728\u5c4f\u5e55\u7684\u5de6\u4e0a\u89d2\u6703\u986f\u793a\u8a72\u95dc\u7684\u6a19\u6e96\u6746\u6578\u53ca\u4f60\u6e96\u5099\u64ca\u51fa\u7684\u6746\u6578.\u4f60\u5fc5\u9808\u8abf\u8f03\u597d\u64ca\u7403\u7684\u89d2\u5ea6\u53ca\u529b\u5ea6,\u628a\u4e09\u7a2e\u4e0d\u540c\u984f\u8272\u7684\u9ad8\u723e\u592b\u7403\u64ca\u9032\u6709\u8457\u5c0d\u61c9\u984f\u8272\u7684\u6d1e.\n\n\u7576\u4f60\u958b\u59cb\u64ca\u7403\u6642,\u6309 4 \u53ca 6 \u9375\u53ef\u4ee5\u9078\u64c7\u89d2\u5ea6\u7684\u65b9\u5411,\u518d\u6309 5 \u9375\u53ef\u4ee5\u9078\u64c7\u89d2\u5ea6.\u9078\u64c7\u89d2\u5ea6\u5f8c,\u4f60\u53ef\u4ee5\u518d\u6309 5 \u9375\u9078\u64c7\u529b\u5ea6,\u800c\u9ad8\u723e\u592b\u7403\u4fbf\u6703\u6309\u7167\u4f60\u7684\u9078\u64c7\u64ca\u51fa.\u800c\u5728\u6e38\u6232\u4e2d,\u8ddd\u96e2\u5c0d\u61c9\u984f\u8272\u65d7\u6746\u6700\u9060\u7684\u9ad8\u723e\u592b\u7403\u6703\u5148\u88ab\u64ca\u51fa,\u5176\u4ed6\u7684\u9ad8\u723e\u592b\u7403\u6703\u88ab\u6a19\u8a18\u8457.\n\n\u6e38\u6232\u7684\u6bcf\u4e00\u95dc\u90fd\u4e0d\u9650\u6746\u6578,\u5982\u679c\u4f60\u80fd\u4ee5\u4e09\u6746\u64ca\u9032\u6240\u6709\u984f\u8272\u7684\u9ad8\u723e\u592b\u7403,\u4f60\u4fbf\u53ef\u4ee5\u5f97\u5230\u984d\u5916\u734e\u5206,\u53ef\u662f,\u6bcf\u4e00\u95dc\u90fd\u6703\u6709\u6a19\u6e96\u6746\u6578\u7684\u9650\u5236,\u5982\u679c\u4f60\u6240\u64ca\u51fa\u7684\u6746\u6578\u8d85\u51fa\u6a19\u6e96\u6746\u6578,\u4f60\u5c07\u6703\u640d\u5931\u4e00\u6b21\u6a5f\u6703.\u5982\u679c\u4f60\u640d\u5931\u4e09\u6b21\u6a5f\u6703,\u904a\u6232\u4fbf\u6703\u7d50\u675f.\n\n\u9019\u500b\u904a\u6232\u662f\u7531Fairway Studio\u8a2d\u8a08\u8207\u88fd\u9020.(www.fairwaystudio.example)");
				instructionForm.addCommand(backCommand);
				instructionForm.setCommandListener(this);
				
				// aboutForm
				aboutForm = new Form("\u95dc\u4e8e");
				aboutForm.append("\u540d\u7a31\uff1a\n\u7d55\u4e16\u597dGolf\n\n\u958b\u767c\u8005\uff1a\nFairway Studio\n\n\u7248\u672c\uff1a\n1.3.9");
				aboutForm.addCommand(backCommand);
				aboutForm.setCommandListener(this);
			}

			started = true;
		}
		//display canvas
		display.setCurrent(canvas);
	}

	//response to commands
	public void commandAction(Command command, Displayable displayable) {
		// Exit does not destroy the MIDlet: it resumes the canvas and asks it to show its loading
		// screen; ending the app goes through quit or destroyApp.
		if (command == exitCommand) {
			canvas.resume();
			canvas.showLoading();
		} else if (command == pauseCommand) {
			// Swapping the commands keeps exactly one of Pause and Resume in the menu.
			canvas.pause();
			canvas.removeCommand(pauseCommand);
			canvas.addCommand(resumeCommand);
		} else if (command == resumeCommand) {
			canvas.resume();
			canvas.removeCommand(resumeCommand);
			canvas.addCommand(pauseCommand);
		} else if (command == soundOnCommand)
			enableSound();
		else if (command == soundOffCommand)
			disableSound();
		else if (command == menuCommand){
			enableExtra();
		} else if (command == retryCommand) {
			disableExtra();
		} else if (command == instructionCommand) {
			// Recorded before the form replaces the canvas so the Back handler can restore it.
			paused = canvas.isPaused();
			display.setCurrent(instructionForm);
		} else if (command == aboutCommand) {
			paused = canvas.isPaused();
			display.setCurrent(aboutForm);
		} else if (command == topScoreCommand) {
			// Must be read before hideGameCommands, which resumes the canvas and would make it
			// report unpaused.
			paused = canvas.isPaused();
			hideGameCommands();
			canvas.addCommand(backFromTopScoreCommand);
			// Saved after the game commands are hidden and before showResult is called;
			// backFromTopScoreCommand sets it back.
			savedState = canvas.getState();
			canvas.showResult();
			display.setCurrent(canvas);
		} else if (command == mainPageCommand) {
			// A new game always leaves the canvas running, so Resume is swapped for Pause whatever
			// the previous pause state was.
			canvas.newGame();
			canvas.removeCommand(resumeCommand);
			canvas.addCommand(pauseCommand);
			canvas.resume();					
		} else if (command == backCommand) {
			// Re-adds the game commands and resumes the canvas; in MIDP adding a command already
			// on the canvas has no effect, which matters when returning from a form that left them
			// in place.
			showGameCommands();
			// backCommand is attached to the forms, not the canvas, so MIDP ignores this removal.
			canvas.removeCommand(backCommand);
			//set game screen to the state just before change
			if (paused) {
				canvas.removeCommand(pauseCommand);
				canvas.addCommand(resumeCommand);
				canvas.pause();	
			} else {
				canvas.removeCommand(resumeCommand);
				canvas.addCommand(pauseCommand);
				canvas.resume();					
			}
			// hideGameCommands drops both sound commands and showGameCommands does not add them,
			// so the matching toggle is put back from the stored flag.
			if (soundEnabled == 1) enableSound();
			else disableSound();
			if (extraOption == 1) enableExtra();
			else disableExtra();
			display.setCurrent(canvas);
		} else if (command == backFromTopScoreCommand) {
			canvas.removeCommand(backFromTopScoreCommand);
			// The saved state is restored before showGameCommands resumes the canvas.
			canvas.setState(savedState);
			showGameCommands();
			//set game screen to the state just before change
			if (paused) {
				canvas.removeCommand(pauseCommand);
				canvas.addCommand(resumeCommand);
				canvas.pause();	
			} else {
				canvas.removeCommand(resumeCommand);
				canvas.addCommand(pauseCommand);
				canvas.resume();					
			}
			if (soundEnabled == 1) enableSound();
			else disableSound();
			if (extraOption == 1) enableExtra();
			else disableExtra();
			display.setCurrent(canvas);
		}
	}
	
	//token to show instruction
	protected void showInstructions() {
		// Does not update paused, so Back from here restores whatever pause state was last
		// recorded.
		display.setCurrent(instructionForm);
	}
	

	/**
	 * The MIDlet is asked to pause
	 */
	protected void pauseApp() {
		
	}
	
	/**
	 * The MIDlet is asked to exit.  
	 */
	protected void destroyApp(boolean unconditional) {
		//save game
		canvas.saveGame();
	    // The game is saved before the display is cleared and the platform is told the MIDlet is
	    // finished.
	    display.setCurrent(null);
    	notifyDestroyed();
	}
	
	
	void enableSound() {
		// Switching on removes the On entry and offers Off, so the menu shows the toggle for the
		// opposite setting.
		soundEnabled = 1;
		canvas.removeCommand(soundOnCommand);
		canvas.addCommand(soundOffCommand);
	}
	
	void disableSound() {
		soundEnabled = 0;
		canvas.removeCommand(soundOffCommand);
		canvas.addCommand(soundOnCommand);
	}
	
	void enableExtra() {
	}
	
	void disableExtra() {
	}

	/**
	 * Removes every game command the canvas may carry, both sound toggles and Resume included,
	 * then resumes the canvas.
	 */
	void hideGameCommands() {
		canvas.removeCommand(mainPageCommand);
		canvas.removeCommand(pauseCommand);
		canvas.removeCommand(resumeCommand);
		canvas.removeCommand(instructionCommand);
		canvas.removeCommand(topScoreCommand);
		canvas.removeCommand(aboutCommand);
		canvas.removeCommand(exitCommand);
		canvas.removeCommand(soundOffCommand);
		canvas.removeCommand(soundOnCommand);
		canvas.resume();

	}
	
	void showGameCommands() {
		// Adds Pause but never Resume or the sound toggles; callers fix those afterwards from
		// paused and soundEnabled.
		canvas.addCommand(mainPageCommand);
		canvas.addCommand(pauseCommand);
		canvas.addCommand(instructionCommand);
		canvas.addCommand(topScoreCommand);
		canvas.addCommand(aboutCommand);
		canvas.addCommand(exitCommand);
		canvas.resume();
	}
	
	/**
	 * Adding it again when it is already on the canvas has no effect in MIDP.
	 */
	public void addMainPageCommand() {                          
		canvas.addCommand(mainPageCommand);
	}
	
	public void quit() {
		// Unconditional destroy, so the game is saved before the MIDlet ends.
		destroyApp(true);
	}
}
