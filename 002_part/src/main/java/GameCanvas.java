import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the main game canvas 
 * and manages all other objects.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

	/** If this MIDlet still running */
	private boolean running = true;

	/** Current screen ID */
	private static int screenId;
	/** Screen ID to switch to when user hits 'back' */
	private static int nextScreenId;
	/** Font height */
	public static int fontHeight;

	// Managers
	/** Game manager */
	private SoccerManager career;

	// Menu and panels
	/** List menu */
	private ListMenu menu;
	/** Text panel */
	private TextPanel infoPanel;

	// Images
	/** Logo image */
	private static Image logoImage;
	/** Splash image */
	private static Image splashImage;

	// Aux 
	/** Header bar height */
	private int headerHeight;
	/** Current screen font */
	private Font font;
	/** Label to left-key */
	private String leftLabel;
	/** Label to right-key */
	private String rightLabel;
	/** Title of the current screen */
	private String title;
	/** Stadium images */
	private Image[] stadiumImages;
	/** Menu background image */
	private Image frontImage;

	/** Current selected player */
	private Hero selectedPlayer;
	/** Current selected club */
	private Team selectedClub;

	/** Current opponent club */
	private Team otherClub;

	/** Do we have league */
	private boolean hasLeague;

	// Singleton
	/** Singleton */
	public static GameCanvas instance;

	// Menu commands
	private Command leftCommand;
	private Command backCommand;
	private Command continueCommand;
	private Command skipCommand;
	private Command allCommand;
	private Command exitCommand;

	// Screen captions
	private static String confirmLabel = "确定";
	private static String backLabel = "返回";
	private static String continueLabel = "继续";
	private static String skipLabel = "跳过";
	private static String allLabel = "全部";
	private static String exitLabel = "退出";

	// Error screen caption
	private String message = "";
	// Game main class
	public ClubSoccer midlet;

	private long lastFrameTime = 0;
	private long screenEnterTime= 0;
	public long now = 0;
	private int lastScreenId = 0;
	public boolean needsRepaint = false;
	public boolean dirty = false;

	/**
	 * Create new canvas.
	 * @param midlet Game main class.
	 */
	public GameCanvas(ClubSoccer midlet) {

		// Set game main class.
		this.midlet = midlet;
		GameCanvas.instance = this;

		try {

			hasLeague = false;

			// Load assets
			loadAssets();

			// First splash screen
			screenId = -1;
			initUi();

			new Thread(this).start();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/** 
	 * Get the screen's Width.
	 * @return The screen's width.
	 */
	public int getWidth() {
		// Layout is fixed at 240x240 whatever the real display size, so every position on these
		// screens assumes that size.
		return 240;
	}

	/**
	 * Get the screen's height.
	 * @return Get the screen's height.
	 */
	public int getHeight() {
		return 240;
	}

	/**
	 * Load fonts and logo.
	 */
	private void loadAssets() {

		// Load fonts
		font = Font.getFont(0, 0, 0);
		fontHeight = font.getHeight();
		headerHeight = font.getHeight() + 2;

		// Load logo resources
		logoImage = GameUtils.loadImage("/cmcc.png", 0, 0);

	}

	private void initUi() {

		// Load menu images
		frontImage = GameUtils.loadImage("/front.png", 0, 0);
		// Load stadium images
		stadiumImages = GameUtils.splitImage(GameUtils.loadImage("/stadiums.png", 0, 0), 0, 0, 3, 1, 30, 34);

		// Create faces images manager
		Hero.loadPortraits();
		// Create team kits manager
		Team.loadKits();

		// Create game career
		career = new SoccerManager();
		// Create menu
		menu = new ListMenu(this, getWidth(), getHeight(), fontHeight);

		// Create info panel
		infoPanel = new TextPanel(getWidth(), getHeight(), fontHeight);

		// Create commands
		leftCommand = new Command(confirmLabel, Command.OK, 1);
		backCommand = new Command(backLabel, Command.BACK, 1);
		continueCommand = new Command(continueLabel, Command.BACK, 1);
		skipCommand = new Command(skipLabel, Command.BACK, 1);
		allCommand = new Command(allLabel, Command.OK, 1);
		exitCommand = new Command(exitLabel, Command.EXIT, 1);
		setCommandListener(this);

		// Check if we have previous league
		hasLeague = career.loadGame();

		// Read last-score
		career.loadScore();

	}

	/**
	 * The main game loop
	 */
	public void run() {

		try {
			while (running) {
				
				now = System.currentTimeMillis();
				long elapsedTime =  System.currentTimeMillis() - lastFrameTime; 		// calculate the time passed since the last frame
				lastFrameTime = now;

				if(screenEnterTime==0)
					screenEnterTime = now;

				long elapsedScreenTime = now-screenEnterTime;

				// If it's the splash screen, then wait until
				// 2 seconds have passed
				if ((screenId == 41 || screenId == 42 || screenId == -1) && (elapsedScreenTime > 2000)) {

					if (screenId == -1) {
						screenId = 41;
						screenEnterTime = now;
						logoImage = GameUtils.loadImage("/bbx.png", 0, 0);
					} else if (screenId==41){
						screenId = 42;
						screenEnterTime = now;
						// The previous image is released and collected before the next one is
						// loaded, so only one large splash image is held in memory at a time.
						logoImage = null;
						System.gc();
						splashImage = GameUtils.loadImage("/splash.png", 0, 0);
					} else {
						
						// Switch to main menu
						screenEnterTime = now;
						splashImage = null;
						System.gc();
						// showScreen sets screenId to 1, which ends the splash checks in both run
						// and paint.
						showScreen(1);
					}
				}

				// Advance game time
				if (screenId == 30 || screenId == 31) {

					try {
						// The match engine only advances while the match (30) or its pause screen
						// (31) is shown. Any failure inside it moves to the error screen 43.
						career.league.matchEngine.update(elapsedTime);
					} catch (Exception ex) {
						message = "Match: " + ex.toString();
						message = "球迷闹事";
						showScreen(43);
					}
				}

				// Repaint game screen
				repaint();

				// time the frame took to process
				long frameProcessTime = now-System.currentTimeMillis();

				// if the frame was too fast ,sleep for a bit
				if (frameProcessTime < 10) {
					try {
						Thread.sleep(10 - frameProcessTime);
					} catch (InterruptedException ex) {
					}
				}

			}

			// Exit game main class if the game has ended
			ClubSoccer.getInstance().notifyDestroyed();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draw the splash screen
	 * @param graphics Graphics object
	 */
	private void drawSplash(Graphics graphics) {

		// Draw background
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, getWidth(), getHeight());

		Image img = splashImage;

		if((screenId == 41 || screenId == -1) && logoImage !=null) {
			img = logoImage;
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, getWidth(), getHeight());
		}

		if (img != null) {
			graphics.drawImage(img, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		}

	}

	/**
	 * Draw everything
	 * @param g Graphics object
	 */
	public void paint(Graphics g) {

		try {		
			
			if (screenId == 41  || screenId == 42  || screenId == -1) {
				drawSplash(g);
				return;
			}
			
			// An unchanged screen is skipped unless needsRepaint is set. The match screen 30 is
			// the exception and is redrawn every frame so play keeps animating.
			if(lastScreenId == screenId && !((screenId == 30)
					) && !needsRepaint)
				return;

			boolean drawPlayer = false;

			// A change of screen always forces a full redraw, including the menu.
			if(lastScreenId != screenId) {
				needsRepaint = true;
				drawPlayer = false;
			}

			if(dirty) {
				drawPlayer = false;
			}

			lastScreenId = screenId;

			Graphics c = g;

			if(drawPlayer && screenId != 30){
				
			}else {

				// Draw background
				c.setColor(0x779944);
				c.fillRect(0, 0, getWidth(), getHeight());

				if(screenId != 30){
					// Draw header background
					c.setColor(0x444444);
					c.fillRect(0, 0, getWidth(), headerHeight);
				}

				// Draw title
				c.setColor(0xffffff);
				c.setFont(font);
				c.drawString(title, 2, 1, Graphics.TOP | Graphics.LEFT);

				// Draw money
				if (screenId != 1) {
					c.setColor(0x999999);
					c.drawString("$" + 
							GameUtils.formatAmount(career.funds),
							getWidth() - 2, 2, 
							Graphics.TOP | Graphics.RIGHT);
				}
				if(screenId == 30){
					// The pitch is drawn only while the engine's moveCount is below 90.
					if(career.league.matchEngine.moveCount<90){
						career.league.matchEngine.paint(c, getWidth(), getHeight());
					}
				}
				// Reset font
				c.setFont(font);
			}

			// Draw text panel if needed
			if (screenId == 4
					|| screenId == 34
					|| screenId == 43) {

				infoPanel.paint(c);

			}

			// Draw list menu
			if (needsRepaint && screenId != 4 && screenId != 30
					&& screenId != 34 && screenId != 43) {
				drawPlayer = false;
				menu.paint(c,drawPlayer);  
				dirty = false;
				needsRepaint = false;

			}

			if(drawPlayer && screenId == 30){
 
			}

			dirty = false;

		} catch (Exception ex) {
			message = "Paint: " + ex.toString();
			ex.printStackTrace();
			// A paint failure moves to the error screen and keeps the exception text in message
			// for it to show.
			showScreen(43);
		}

	}

	/**
	 * Force a full repaint on the next paint call.
	 */
	public void resetPaintState() {
		// Setting lastScreenId to 0 makes the next paint treat the current screen as new, because
		// screen 0 is never shown.
		lastScreenId = 0;
	}

	/**
	 * Handle slider events
	 */
	public void handleEvent(MenuItem item) {

		// Player wage slider
		if (item.key == 1000) {
			((Hero) item.data).wage = item.value;
		}

		// Training sliders
		if (item.key >= 2000
				&& item.key <= 2005) {

			Hero p = (Hero) item.data;

			switch (item.key) {

			case 2000:
				p.stats.shooting++;
				break;

			case 2001:
				p.stats.foul ++;
				break;

			case 2002:
				p.stats.positioning ++;
				break;

			case 2003:
				p.stats.tactics ++;
				break;

			case 2005:
				p.stats.goalkeeping ++;
				break;

			default:
				break;
			}

			p.trainings++;
			career.team.trainingPoints--;
			career.team.refreshAbility();
			needsRepaint = true;
			dirty = true;
			
			// Rebuilding the current screen refreshes the figures shown in the headers.
			showScreen(screenId);
		}

		// Handle ticket price slider
		if (item.key == 156) {
			// The ticket price slider stores its value in teamRating, which screen 26 reads as the
			// current price.
			career.teamRating = item.value;
			needsRepaint = true;
			dirty = true;
			showScreen(screenId);
		}

		// Handle advertisement slider
		if (item.key == 302) {
			// The advertising spend for next week is read from the selected item, not from the
			// item passed in.
			career.income = menu.getSelectedItem().value;
			needsRepaint = true;
			dirty = true;
			showScreen(screenId);
		}
		
	}

	/**
	 * Handle pointer events
	 */
	public void pointerPressed(int x, int y) {

		// On a splash screen, any tap skips straight to the main menu and frees both splash
		// images.
		if (screenId == 41 || screenId == 42 || screenId == -1) {
			// Switch to main menu
			screenEnterTime = now;
			logoImage = null;
			splashImage = null;
			System.gc();
			screenId = 1;
			showScreen(1);
			repaint();
		} else {

			// Get menu item under finger
			int itemUnderFinger = menu.indexAt(x, y);

			// Check if item exists
			if (itemUnderFinger < 200 ) {
				// Select item
				menu.select(itemUnderFinger);

				// Check if slider
				if (screenId == 15
						|| screenId == 12
						|| screenId == 25
						|| screenId == 26
						|| screenId == 28) {

					// Check if we have to increment
					if (x >= getWidth() - 10) {
						menu.increase();
					}
					// Check if we have to decrement
					if (x < getWidth() - 34) {
						menu.decrease();
					}
				}
			}
		}
	}

	/**
	 * Handle keyboard events.
	 */
	public void keyPressed(int keyCode) {

		try {

			// Keys are ignored on the splash screens. They advance only by timer or by touch.
			if (screenId == 41 || screenId == 42
					|| screenId == -1) {
				return;

			} else { 
				
				if (Canvas.FIRE == getGameAction(keyCode)) {
					
					// A null leftLabel means the screen has no confirm action, so FIRE does
					// nothing there.
					if (leftLabel != null) {
						onSelect();
					}
					return;
				}

				int action = getGameAction(keyCode);

				if (action == Canvas.DOWN) {
					// On the help (4) and error (43) screens, up and down scroll the text panel
					// instead of moving the menu selection.
					if (screenId == 4 ||
							screenId == 43) {
						infoPanel.scrollDown();
					} else {
						menu.selectNext();
					}
				}

				if (action == Canvas.UP) {
					if (screenId == 4 ||
							screenId == 43) {
						infoPanel.scrollUp();
					} else {
						menu.selectPrevious();
					}
				}
				if (action == Canvas.RIGHT) {
					menu.increase();
				}
				if (action == Canvas.LEFT) {
					menu.decrease();
				}
			}
		} catch (Exception ex) {
			// Save error message and switch to error screen
			message = "Keypress: " + ex.toString();
			ex.printStackTrace();
			showScreen(43);

		}
	}

	/**
	 * Handle menu commands.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// BACK and EXIT commands both go through goBack, and EXIT on the main menu leads to the
		// exit confirmation.
		if (command.getCommandType() == Command.BACK || command.getCommandType() == Command.EXIT)  {
		
			goBack();
			// The help Form's command also carries the backLabel text. Making the canvas current
			// again brings the display back from that Form.
			if(command.getLabel().equals(GameCanvas.backLabel)){
				
				Display.getDisplay(midlet).setCurrent(this);
			}
			
		} else if (command.getCommandType() == Command.OK) {
			// OK is ignored while leftLabel is null, so the empty placeholder command set in
			// showScreen does nothing.
			if (leftLabel != null) {
				onSelect();
			}
		}
	}

	/**
	 * Handle menu-item selection.
	 */
	private void onSelect() {

		// Make sure we have a menu
		if (menu.getSelectedItem() == null) {
			goBack();
		}
		// Make sure selected item is enabled
		if (!menu.getSelectedItem().enabled) {
			return;
		}

		// Get selected item
		int key = menu.getSelectedItem().key;

		// Item keys double as screen ids. Keys listed here carry extra actions, and every other
		// key simply opens the screen with that id.
		switch (key) {

		// Player screens
		case 10:
		case 12:
		case 15:
		case 38:
			// Get selected player
			selectedPlayer = (Hero) menu.getSelectedItem().data;
			showScreen(key);
			break;
		case 21:
			// Get selected club
			selectedClub = (Team) menu.getSelectedItem().data;

			// Switch to club details
			showScreen(key);
			break;

		case 300:

			// Make sure we don't borrow more than total
			int value = menu.getSelectedItem().value;
			// Borrowing is capped so the loan total never passes getLoanLimit(). For example, with
			// a limit of 10000 and 8000 already owed, a 3000 request pays out 2000.
			if (career.loan + value > career.getLoanLimit()) {
				value = career.getLoanLimit() - career.loan;
			}

			// Receive cash
			career.funds += value;
			career.loan += value;

			// Refresh screen
			showScreen(screenId);
			break;

		case 301:

			// Return cash
			career.loan -= career.withdraw(
					menu.getSelectedItem().value
					);
			if (career.loan < 0) {
				career.loan = 0;
			}

			// Refresh screen
			showScreen(screenId);
			break;

		case 303:

			// Set all wages to market value
			for (int i = 0; i < career.team.players.size(); i++) {
				Hero p = (Hero) career.team.players.elementAt(i);
				p.wage = p.marketWage();
			}

			// Refresh screen
			showScreen(screenId);
			break;

		case 304:

			// Increase all wages by 10%
			for (int i = 0; i < career.team.players.size(); i++) {
				Hero p = (Hero) career.team.players.elementAt(i);
				// The step is one tenth of the wage but at least 1. A wage of 5 rises by 1 to 6,
				// and 250 rises to 275. Wages are capped at 10000.
				int inc = p.wage / 10;
				if (inc == 0) {
					inc = 1;
				}
				p.wage += inc;

				if (p.wage > 10000) {
					p.wage = 10000;
				}

			}

			// Refresh screen
			showScreen(screenId);
			break;

		case 305:

			// Decrease all wages by 10%
			for (int i = 0; i < career.team.players.size(); i++) {
				Hero p = (Hero) career.team.players.elementAt(i);
				// The same step is used for decreases, so a wage of 5 falls to 4 and 250 falls to
				// 225. Wages never go below 0.
				int inc = p.wage / 10;
				if (inc == 0) {
					inc = 1;
				}
				p.wage -= inc;

				if (p.wage < 0) {
					p.wage = 0;
				}

			}

			// Refresh screen
			showScreen(screenId);
			break;

		case 306:

			// We have to remove player money
			career.funds -= selectedPlayer.getPrice();

			// Sell our player
			career.team.players.removeElement( menu.getSelectedItem().data);
			// Buy the selected player
			career.team.addPlayer(selectedPlayer, true);

			// Remove from the best players
			career.league.bestPlayers.removeElement(selectedPlayer);

			// Switch to roster
			showScreen(8);
			break;

		case 307:
			showScreen(44); 
			repaint();

			break;

			// Start new game
		case 500:

			career.reset();
			showScreen(7);

			break;

			// Expand stadium capacity
		case 502:

			// Increase capacity
			career.stadium.capacity += 1000;

			// Pay for it
			career.funds -= 5000;

			// Switch to stadium screen
			showScreen(24);
			break;

			// Buy next stadium level
		case 503:
			// The level is raised before the cost is read, so the charge is the cost of the new
			// level. This matches the figure screen 23 shows for level + 1.
			career.stadium.level++;
			career.stadium.capacity = career.stadium.getStartCapacity();
			career.funds -= career.stadium.getUpgradeCost();
			showScreen(22);
			break;

			// save and close
		case 800:

			// Save league progress
			career.saveGame();

			// Trigger destroy action
			running = false;
			break;

		case 2000:

			// At most 5 trainings per player, limited by the team's training points
			int toIncrease = 5 - selectedPlayer.trainings;
			if (toIncrease > career.team.trainingPoints) {
				toIncrease = career.team.trainingPoints;
			}
			if (toIncrease > 0) {

				// Count the trainings
				selectedPlayer.trainings += toIncrease;
				career.team.trainingPoints -= toIncrease;

				// Determine what to increase
				selectedPlayer.stats.shooting += toIncrease;

				career.team.refreshAbility();

				needsRepaint = true;
				dirty = true;
				
				showScreen(screenId);
			}
			break;

		case 2001:

			// At most 5 trainings per player, limited by the team's training points
			toIncrease = 5 - selectedPlayer.trainings;
			if (toIncrease > career.team.trainingPoints) {
				toIncrease = career.team.trainingPoints;
			}
			if (toIncrease > 0) {

				// Count the trainings
				selectedPlayer.trainings += toIncrease;
				career.team.trainingPoints -= toIncrease;

				// Determine what to increase
				selectedPlayer.stats.foul += toIncrease;

				career.team.refreshAbility();
				needsRepaint = true;
				dirty = true;
				
				showScreen(screenId);
				
			}

			break;

		case 2002:

			// At most 5 trainings per player, limited by the team's training points
			toIncrease = 5 - selectedPlayer.trainings;
			if (toIncrease > career.team.trainingPoints) {
				toIncrease = career.team.trainingPoints;
			}
			if (toIncrease > 0) {

				// Count the trainings
				selectedPlayer.trainings += toIncrease;
				career.team.trainingPoints -= toIncrease;

				// Determine what to increase
				selectedPlayer.stats.positioning += toIncrease;

				career.team.refreshAbility();
				needsRepaint = true;
				dirty = true;
				showScreen(screenId);
			}
			break;

		case 2003:

			// At most 5 trainings per player, limited by the team's training points
			toIncrease = 5 - selectedPlayer.trainings;
			if (toIncrease > career.team.trainingPoints) {
				toIncrease = career.team.trainingPoints;
			}
			if (toIncrease > 0) {

				// Count the trainings
				selectedPlayer.trainings += toIncrease;
				career.team.trainingPoints -= toIncrease;

				// Determine what to increase
				selectedPlayer.stats.tactics += toIncrease;

				career.team.refreshAbility();
				needsRepaint = true;
				dirty = true;
				showScreen(screenId);
			}

			break;

		case 2005:
			// At most 5 trainings per player, limited by the team's training points
			toIncrease = 5 - selectedPlayer.trainings;
			if (toIncrease > career.team.trainingPoints) {
				toIncrease = career.team.trainingPoints;
			}
			if (toIncrease > 0) {

				// Count the trainings
				selectedPlayer.trainings += toIncrease;
				career.team.trainingPoints -= toIncrease;

				// Determine what to increase
				selectedPlayer.stats.goalkeeping += toIncrease;

				career.team.refreshAbility();
				needsRepaint = true;
				dirty = true;
				
				showScreen(screenId);
			}
			break;

			// Drop to default
		default:
			showScreen(key);
			break;
		}
	}

	/**
	 * Handle back command.
	 */
	private void goBack() {

		// Don't go back in select modes
		if (nextScreenId == 0) {
			return;
		}

		// Definately repaint
		resetPaintState();

		// Ask for exit confirmation
		if (nextScreenId == 800) {
			showScreen(5);
			return;
		}

		if (nextScreenId == 308) {
			showScreen(3);

		}

		// Pause match
		if (screenId == 30) {
			career.league.matchEngine.paused = true;
			showScreen(31);
			return;
		}

		// Show championship page
		if (nextScreenId == 7 && (screenId == 33
				|| screenId == 34)) {
			// Once round 9 has been played, back ends the season. Promotion (19) needs a top-two rank
			// and funds of at least 0; otherwise the season-over screen (20) is shown.
			if (career.league.round > 9) {
				if (career.league.ranking.indexOf(career.team) < 2 && career.funds >= 0) {
					showScreen(19);
				} else {
					showScreen(20);
				}
			} else {
				showScreen(7);
				menu.select(0);
			}

		} else {
			showScreen(nextScreenId);
		}
	}

	/**
	 * Draw a screen with given index.
	 * Here you should add all your views.
	 * @param screenIndex Screen index.
	 */
	public void showScreen(int screenIndex) {

		try {

			resetPaintState();

			// By default back returns to the screen that was showing. Most cases below replace
			// this with a fixed parent.
			nextScreenId = screenId;

			// Initialize default values
			leftLabel = confirmLabel;
			rightLabel = backLabel;

			// Reset info panel
			infoPanel.clear();

			// Reset menu
			menu.reset();
			// The slot is set before the menu is built, and restoreSelection below uses the same
			// id to bring back the earlier cursor position.
			menu.setSlot(screenIndex);

			switch (screenIndex) {

			// ########################################
			// ### MATCH                              #
			// ########################################
			case 31:

				title = "比赛";
				leftLabel = null;
				rightLabel = null;
				nextScreenId = 0;

				// Show friendly message
				menu.addHeader(new Team2("正在处理", ""));
				menu.addHeader(new Team2("请稍候...", ""));

				break;

			case 30:

				title = "比赛";
				nextScreenId = 32;
				leftLabel = null;
				rightLabel = skipLabel;

				// Initialize match
				career.league.resetTeams();

				break;

			case 32:

				title = "比赛结果";
				leftLabel = null;
				rightLabel = continueLabel;
				nextScreenId = 33;

				// Add scores
				menu.addHeader(new Team2(career.team.name, "" + career.team.lastGoalsFor, career.team.getSmallKitImage()));
				menu.addHeader(new Team2(otherClub.name, "" + career.team.lastGoalsAgainst, otherClub.getSmallKitImage()));

				// Add money
				menu.addHeader(new Team2("奖金", "$" + GameUtils.formatAmount(career.prize), 0x555555, 0x229922));

				// Add points
				menu.addHeader(new Team2("积分", "" + career.team.lastResult));
				menu.addHeader(new Team2("排名", "" + career.league.getUserRank()));
				menu.addHeader(new Team2());

				break;

				// ########################################
				// ### WEEK RESULTS                       #
				// ########################################
			case 33:

				title = "周成绩";
				leftLabel = null;
				rightLabel = continueLabel;

				// Check if we have important messages first
				if (career.messages.size() > 0) {
					// Pending messages are shown on screen 34 before the business menu.
					nextScreenId = 34;
				} else {
					nextScreenId = 7;
				}

				// Add fans info
				menu.addHeader(new Team2("总球迷", "" + GameUtils.formatAmount(career.fans), 0x555555, 0x229922));
				menu.addHeader(new Team2("群众", "" + GameUtils.formatAmount(career.attendance)));
				menu.addHeader(new Team2("售票量", "$" + GameUtils.formatAmount(career.ticketRevenue), 0x555555, 0x229922));
				menu.addHeader(new Team2("奖金", "$" + GameUtils.formatAmount(career.prize), 0x555555, 0x229922));
				menu.addHeader(new Team2("报酬", "-$" + GameUtils.formatAmount(career.weeklyCost), 0x555555, 0x992222));
				menu.addHeader(new Team2("广告", "-$" + GameUtils.formatAmount(career.roundIncome), 0x555555, 0x992222));
				menu.addHeader(new Team2("现有资金", "$" + GameUtils.formatAmount(career.funds), 0x555555, colorFor(career.funds, 0, 0)));
				menu.addHeader(new Team2("", "", 0x555555, 0x229922));

				break;

				// ########################################
				// ### MESSAGES                           #
				// ########################################
			case 34:
				title = "消息";
				leftLabel = null;
				rightLabel = continueLabel;
				nextScreenId = 7;

				// Read messages one by one
				for (int i = 0; i < career.messages.size(); i++) {
					String msg = (String) career.messages.elementAt(i);
					infoPanel.addText(msg);
				}
				break;

				// ########################################
				// ### MAIN BUSINESS MENU                 #
				// ########################################

			case 7:

				// Add headers
				title = career.team.name;
				otherClub = null;
				nextScreenId = 1;
				// Reaching the business menu marks a league as in progress, so the main menu then
				// offers "continue".
				hasLeague = true;

				// Set custom background image
				menu.setHeaderImage(career.team.getKitImage());

				// Add team stats
				menu.addHeader(new Team2("排名", " " + career.league.getUserRank()
						+ " (" + career.league.round + ")"));
				menu.addHeader(new Team2("周", "" + career.week));
				menu.addHeader(new Team2("得分", "" + career.computeScore()));
				menu.addHeader(new Team2("实力", "" + career.team.getOverall()));

				// Add items
				menu.addItem(new MenuItem("球队", true, 8, null, 0));
				menu.addItem(new MenuItem("联盟", true, 18, null, 0));
				menu.addItem(new MenuItem("球迷", true, 22, null, 0));
				menu.addItem(new MenuItem("资金", true, 27, null, 0));
				menu.addItem(new MenuItem("开始", true, 29, null, 0));
				break;

				// ########################################
				// ### MATCH PREVIEW                      #
				// ########################################

			case 29:
				title = "比赛";
				nextScreenId = 7;

				// Pick the next opponent
				otherClub = career.league.getOpponent();

				menu.addHeader(new Team2(career.team.name + " (" + career.team.getOverall() + ")",
						"", career.team.getKitImage()));
				menu.addHeader(new Team2("         对", ""));
				menu.addHeader(new Team2());
				menu.addHeader(new Team2(otherClub.name + " (" + otherClub.getOverall() + ")",
						"", otherClub.getKitImage()));

				menu.addItem(new MenuItem("开始比赛", true, 30, null, 0));
				break;

				// ########################################
				// ### FINANCIAL REPORT                   #
				// ########################################

			case 27:
				title = "基金";
				nextScreenId = 7;

				// Add expenses
				menu.addHeader(new Team2("上周", "", 0x222299, 0x222299));
				menu.addHeader(new Team2("售票款", "$" + GameUtils.formatAmount(career.ticketRevenue), 0x555555, 0x229922));
				menu.addHeader(new Team2("赢奖金", "$" + GameUtils.formatAmount(career.prize), 0x555555, 0x229922));
				menu.addHeader(new Team2("工资", "-$" + GameUtils.formatAmount(career.payroll), 0x555555, 0x992222));
				menu.addHeader(new Team2("付款", "-$" + GameUtils.formatAmount(career.weeklyCost), 0x555555, 0x992222));
				menu.addHeader(new Team2("广告", "-$" + GameUtils.formatAmount(career.roundIncome), 0x555555, 0x992222));

				// Add items
				menu.addItem(new MenuItem("拜访银行", true, 28, null, 0));
				break;

				// ########################################
				// ### BANK                               #
				// ########################################
			case 28:
				title = "银行";
				leftLabel = confirmLabel;
				nextScreenId = 27;

				// Add expenses
				menu.addHeader(new Team2("贷款", "-$" + GameUtils.formatAmount(career.loan), 0x555555, 0x992222));
				menu.addHeader(new Team2("付款", "-$" + GameUtils.formatAmount(career.weeklyPayment()), 0x555555, 0x992222));
				menu.addHeader(new Team2("现金", "$" + GameUtils.formatAmount(career.funds), 0x555555, colorFor(career.funds, 0, 0)));
				menu.addHeader(new Team2("最大贷款", "$" + GameUtils.formatAmount(career.getLoanLimit()), 0x555555, colorFor(career.funds, 0, 0)));

				boolean enabled = true;

				// Borrowing is disabled once the loan total reaches the limit.
				if (career.loan >= career.getLoanLimit()) {
					enabled = false;
				}

				menu.addItem(new MenuItem("现卖", enabled,
						300, null,
						500,
						career.getLoanLimit(),
						500,
						500
						)
						);

				// Each repayment step is 100, or the whole loan when it is smaller.
				int maxPayback = 100;
				if (career.loan < maxPayback) {
					maxPayback = career.loan;
				}

				enabled = true;

				if (career.funds <= 0) {
					enabled = false;
				}

				menu.addItem(new MenuItem("付给", enabled, 
						301, null,
						maxPayback,
						career.loan,
						maxPayback,
						100
						)
						);

				break;

				// ########################################
				// ### PLAYER STAFF                       #
				// ########################################
			case 8:
				title = "你的球队";
				nextScreenId = 7;

				// Show scores
				menu.addHeader(new Team2("实力", "" + career.team.getOverall()));
				menu.addHeader(new Team2("训练量", "" + career.team.trainingPoints, 
						0x555555, colorFor(career.team.trainingPoints, 0, 0)));
				menu.addHeader(new Team2("工资", "$" + GameUtils.formatAmount(career.team.getTotalWage()), 
						0x555555, colorFor(career.team.getTotalWage(), 
								career.team.getTotalMarketWage(), 
								career.team.getTotalMarketWage()
								)));
				menu.addHeader(new Team2("士气", "" + career.team.getRatingLabel(), 
						0x555555, career.team.getColor()));

				// Players
				menu.addItem(new MenuItem("训练", true, 14, null, 0));

				menu.addItem(new MenuItem("工资", true, 36, null, 0));

				boolean hasMarket = false;
				if (career.league.bestPlayers.size() > 0) {
					hasMarket = true;
				}

				// Transfer
				menu.addItem(new MenuItem("队员交易", 
						hasMarket, 37, null, 0));

				break;

				// ########################################
				// ### WAGES                              #
				// ########################################
			case 36:
				title = "工资";
				nextScreenId = 8;

				menu.addHeader(new Team2("工资", "$" + GameUtils.formatAmount(career.team.getTotalWage()),
						0x555555, colorFor(career.team.getTotalWage(),
								career.team.getTotalMarketWage(),
								career.team.getTotalMarketWage())));
				menu.addHeader(new Team2("市场价", "$" + GameUtils.formatAmount(career.team.getTotalMarketWage())));
				menu.addHeader(new Team2("士气", "" + career.team.getRatingLabel(),
						0x555555, career.team.getColor()));

				menu.addItem(new MenuItem("设置个人", true, 11, null, 0));
				menu.addItem(new MenuItem("设为市场价", true, 303, null, 0));
				menu.addItem(new MenuItem("增加10%", true, 304, null, 0));
				menu.addItem(new MenuItem("减少10%", true, 305, null, 0));
				break;

			case 11:

				title = "工资";
				nextScreenId = 36;

				String[] caps = new String[]{
						"队员",
						"工资"		
				};

				int[] pos = new int[]{						
						15,
						190
				};

				int[] align = new int[]{
						Graphics.TOP | Graphics.LEFT,
						Graphics.TOP | Graphics.RIGHT
				};

				// Set labels
				menu.setLabels(caps, pos, align);

				Vector players = career.team.players;

				for (int i = 0; i < players.size(); i++) {

					// Get player
					Hero p = (Hero) players.elementAt(i);

					// Add item
					String item[] = new String[2];
					// Add items
					item[0] = p.name;
					item[1] = "$" + GameUtils.formatAmount(p.wage);

					// Players paid below their market value are listed in red.
					if (p.wage < p.marketWage()) {
						menu.addItem(new MenuItem(item, true, 
								12, p,
								0, 
								p.getPortraitTiny(),
								0x992222
								)
								);
					} else {
						menu.addItem(new MenuItem(item, true, 
								12, p,
								0, 
								p.getPortraitTiny()
								)
								);
					}
				}
				break;

				// ########################################
				// ### PLAYER WAGE                        #
				// ########################################
			case 12:

				title = "设置工资";
				nextScreenId = 11;
				leftLabel = null;

				// Set custom background image
				menu.setHeaderImage(selectedPlayer.getPortrait());

				menu.addHeader(new Team2(selectedPlayer.name, 
						"", 0x222299, 0));

				menu.addHeader(new Team2("技能", ""+ selectedPlayer.stats.total));
				menu.addHeader(new Team2("士气", "" 
						+ Ratings.getLevelName(selectedPlayer.stats.morale), 
						0x555555, selectedPlayer.stats.getColor()));

				// Add wage info
				menu.addHeader(new Team2("当前", "$"
						+ GameUtils.formatAmount(selectedPlayer.wage)));
				menu.addHeader(new Team2("市场", "$"
						+ GameUtils.formatAmount(selectedPlayer.marketWage())));

				menu.addItem(new MenuItem("设置", true, 1000, 
						selectedPlayer, 0, 9999, selectedPlayer.wage, 10));
				break;

				// ########################################
				// ### PLAYER RANKING                     #
				// ########################################
			case 14:
				title = "个人";
				nextScreenId = 8;
				selectedPlayer = null;

				String[] labels = new String[]{
						"队员",
						"位置",
						"技能"
				};

				// Create menu items
				int shift = font.stringWidth("XXXX");
				int[] positions = new int[]{
						15,
						getWidth()-(shift + 18),
						getWidth()-8
				};

				int[] aligns = new int[]{
						Graphics.TOP | Graphics.LEFT,
						Graphics.TOP | Graphics.RIGHT,
						Graphics.TOP | Graphics.RIGHT
				};

				// Set table captions
				menu.setLabels(labels, positions, aligns);

				Vector playersVector = career.team.players;
				for (int i = 0; i < playersVector.size(); i++) {

					// Get player from the list
					Hero p = (Hero) playersVector.elementAt(i);

					// Create menu items
					String[] item = new String[]{
							p.name,
							p.getTitle(),
							"" + p.stats.total
					};

					// A player with no training left is listed but cannot be selected.
					menu.addItem(new MenuItem(item, p.getRemaining() > 0, 
							15, p, 0, p.getPortraitTiny()));
				}

				break;

				// ########################################
				// ### PLAYER TRAINING                    #
				// ########################################
			case 15:
				title = selectedPlayer.name + " (" + selectedPlayer.getTitle() + ")";
				nextScreenId = 14;	
				leftLabel = allLabel;
				boolean enableTraining = 
						true;

				// Set custom background image
				menu.setHeaderImage(selectedPlayer.getPortrait());

				menu.addHeader(new Team2("赛季", "" + selectedPlayer.trainings + "/" + 5));
				menu.addHeader(new Team2("技能", "" + selectedPlayer.stats.total));
				menu.addHeader(new Team2("工资", "$" + GameUtils.formatAmount(selectedPlayer.wage)));
				menu.addHeader(new Team2("总薪", "$" + GameUtils.formatAmount(selectedPlayer.marketWage())));
				menu.addHeader(new Team2("士气", "" 
						+ Ratings.getLevelName(selectedPlayer.stats.morale), 
						0x555555, selectedPlayer.stats.getColor()));

				// Training info
				if ( career.team.trainingPoints <= 0 || selectedPlayer.getRemaining() < 1) {
					enableTraining = false;
				}

				// Shooting is offered only at level 4 and goalkeeping only at level 1. The other
				// three stats are trained at every level.
				if (selectedPlayer.position == 4) {
					menu.addItem(new MenuItem("射门", enableTraining,
							2000, selectedPlayer,
							selectedPlayer.stats.shooting,
							100, 
							selectedPlayer.stats.shooting,
							1));
				}
				menu.addItem(new MenuItem("进攻", enableTraining,
						2001,	selectedPlayer,
						selectedPlayer.stats.foul,
						100, 
						selectedPlayer.stats.foul,
						1));
				menu.addItem(new MenuItem("铲球", enableTraining,
						2002, selectedPlayer,	
						selectedPlayer.stats.positioning,
						100, 
						selectedPlayer.stats.positioning,
						1));
				menu.addItem(new MenuItem("战术", enableTraining, 
						2003, selectedPlayer,
						selectedPlayer.stats.tactics,
						100, 
						selectedPlayer.stats.tactics,
						1));
				if (selectedPlayer.position == 1) {
					menu.addItem(new MenuItem("守门", enableTraining, 
							2005, selectedPlayer,
							selectedPlayer.stats.goalkeeping,
							100, 
							selectedPlayer.stats.goalkeeping,
							1));
				}

				break;

				// ########################################
				// ### LEAGUE                             #
				// ########################################

			case 18:
				title = League.getLeagueName(career.difficulty);
				nextScreenId = 7;

				labels = new String[]{"#", "队", "净胜球", "分"};
				positions = new int[]{
						15, 
						36, 
						180, 
						230};
				aligns = new int[]{
						Graphics.TOP | Graphics.LEFT, 
						Graphics.TOP | Graphics.LEFT, 
						Graphics.TOP | Graphics.RIGHT,
						Graphics.TOP | Graphics.RIGHT,
						Graphics.TOP | Graphics.RIGHT
				};

				// Set table captions
				menu.setLabels(labels, positions, aligns);

				Vector teams = career.league.ranking;
				for (int i = 0; i < teams.size(); i++) {
					Team t = (Team) teams.elementAt(i);
					String[] item = new String[]{

							"" + (i + 1),
							t.name, 
							"" + t.getGoalDiff(),
							"" + t.points,
					};
					menu.addItem(new MenuItem(item, true, 21, t,
							0, t.getSmallKitImage()));
				}

				break;
				// ########################################
				// ### LEAGUE PROMOTION                   #
				// ########################################
			case 19:
				title = "赛季结束";
				nextScreenId = 1;
				leftLabel = null;
				rightLabel = continueLabel;

				// Check if we still in the same league
				if (career.difficulty == 0) {

					// Give bonus
					career.hasBonus = true;
					// Congratulate
					menu.addHeader(new Team2("恭喜!", "", 0x222299, 0x222299));
					// Show league name
					menu.addHeader(new Team2("你获得", " "));
					menu.addHeader(new Team2(League.getLeagueName(career.difficulty), ""));
					menu.addHeader(new Team2());

					// Show last score
					menu.addHeader(new Team2("最后得分", "" + career.computeScore(), 0x555555, 
							0x229922));

					// Show best score
					menu.addHeader(new Team2("最好得分", "" + career.bestScore, 0x555555, 
							0x229922));
					menu.addHeader(new Team2());
					// Remove game
					career.deleteSave();
					hasLeague = false;
					nextScreenId = 1;
				} else {

					// Toggle difficulty level
					career.toggleDifficulty();

					// Congratulate
					menu.addHeader(new Team2("恭喜!", "", 0x229922, 0x229922));
					menu.addHeader(new Team2());

					// Show next league name
					menu.addHeader(new Team2("你晋级到", ""));
					menu.addHeader(new Team2("" + 
							League.getLeagueName(career.difficulty), ""));
					menu.addHeader(new Team2());

					// Prepare next season
					menu.addHeader(new Team2("新赛季马上开始", ""));
					menu.addHeader(new Team2());

				}
				break;

				// ########################################
				// ### SEASON OVER                        #
				// ########################################
			case 20:
				title = "赛季结束";
				nextScreenId = 7;
				leftLabel = null;
				rightLabel = continueLabel;

				// Announce the end of the season
				menu.addHeader(new Team2("赛季结束了!", "", 0x222299, 0x222299));

				// Show final rank
				menu.addHeader(new Team2("最后排名第" + career.league.getUserRank(), ""));
				menu.addHeader(new Team2());

				// The league is rebuilt for the next season before the rest of the screen is
				// filled in.
				career.league.setup(career.difficulty, career.team, true);

				// Check if user survived or not.
				if (career.difficulty != 0) {

					menu.addHeader(new Team2("你没获得晋级", ""));
					menu.addHeader(new Team2("" + String.valueOf(League.getLeagueName(
							career.difficulty - 1)), ""));
					if (career.funds < 0) {
						menu.addHeader(new Team2("负债", "", 
								0x992222, 0x555555));
					}
					menu.addHeader(new Team2());
				}

				// Prepare next season

				menu.addHeader(new Team2("新赛季马上开始", ""));
				menu.addHeader(new Team2());

				break;

				// ########################################
				// ### LEAGUE CLUB                        #
				// ########################################
			case 21:
				title = selectedClub.name;
				nextScreenId = 18;
				leftLabel = null;

				// Set custom background image
				menu.setHeaderImage(selectedClub.getKitImage());

				// Add team stats
				menu.addHeader(new Team2("实力", "" + selectedClub.getOverall()));
				menu.addHeader(new Team2("联盟积分", "" + selectedClub.points));
				menu.addHeader(new Team2("赢", "" + selectedClub.wins, 
						0x555555, 
						0x229922));
				menu.addHeader(new Team2("输", "" + selectedClub.losses, 
						0x555555, 
						0x992222));
				menu.addHeader(new Team2("比赛状况 ", "" + selectedClub.draws));
				menu.addHeader(new Team2("失球", "" + selectedClub.goalsAgainst));
				menu.addHeader(new Team2("进球", "" + selectedClub.goalsFor));

				break;

				// ########################################
				// ### FANS                               #
				// ########################################
			case 22:

				title = "球迷";
				nextScreenId = 7;

				// Set custom background image
				if(career.stadium.level <= 2 && career.stadium.level >= 0){
					if (stadiumImages != null) {
						menu.setHeaderImage(stadiumImages[career.stadium.level]);						
					}
				}

				// Add stadium data
				menu.addHeader(new Team2("规模", "" + career.stadium.getLevelName(), 
						0x222299, 0x222299));
				menu.addHeader(new Team2("容量", "" + GameUtils.formatAmount(career.stadium.capacity)));
				menu.addHeader(new Team2("最大", "" + GameUtils.formatAmount(career.stadium.getMaxCapacity())));

				// Add stadium items
				menu.addHeader(new Team2("球迷", "" + GameUtils.formatAmount(career.fans)));
				menu.addHeader(new Team2("群众", "" + GameUtils.formatAmount(career.attendance)));
				menu.addItem(new MenuItem("体育馆", true, 24, null, 0));
				menu.addItem(new MenuItem("广告", true, 25, null, 0));
				menu.addItem(new MenuItem("票价", true, 26, null, 0));
				break;

				// ########################################
				// ### STADIUM UPGRADE                    #
				// ########################################
			case 23:
				title = "体育馆";
				nextScreenId = 24;

				// Get next level
				int nextLevel = career.stadium.level + 1;
				// The menu is cleared a second time here, after setSlot. This screen has no saved
				// rows that need to stay.
				menu.reset();

				// Set custom background image
				if(nextLevel <= 2 && nextLevel >= 0){
					if (stadiumImages != null) {
						menu.setHeaderImage(stadiumImages[nextLevel]);						
					}						
				}

				// Set data
				menu.addHeader(new Team2("规模", 
						"" + Building.levelName(nextLevel)));
				menu.addHeader(new Team2("容量", 
						"" + GameUtils.formatAmount(Building.startCapacityOf(nextLevel))));
				menu.addHeader(new Team2("最大", 
						"" + GameUtils.formatAmount(Building.maxCapacityOf(nextLevel))));
				menu.addHeader(new Team2("开销", "" 
						+ GameUtils.formatAmount(Building.upgradeCostOf(nextLevel))));

				// Check affordibility
				boolean canAfford = false;

				if (career.funds >= Building.upgradeCostOf(nextLevel)) {

					canAfford = true;

				}

				menu.addItem(new MenuItem("买", canAfford, 503, null, 0));
				break;

				// ########################################
				// ### STADIUM                            #
				// ########################################
			case 24:
				title = "球迷";
				nextScreenId = 22;

				// Set custom background image
				if(career.stadium.level <= 2 && career.stadium.level >= 0){
					if (stadiumImages != null) {
						menu.setHeaderImage(stadiumImages[career.stadium.level]);						
					}
				}

				// Add stadium data
				menu.addHeader(new Team2("规模", 
						"" + career.stadium.getLevelName(),
						0x222299, 0x222299));

				menu.addHeader(new Team2("容量", 
						"" + GameUtils.formatAmount(career.stadium.capacity)));

				menu.addHeader(new Team2("最大.", 
						"" + GameUtils.formatAmount(career.stadium.getMaxCapacity())));

				// Add stadium items
				menu.addHeader(new Team2("球迷", 
						"" + GameUtils.formatAmount(career.fans)));
				menu.addHeader(new Team2("群众", 
						"" + GameUtils.formatAmount(career.attendance)));

				boolean canExpand = false;
				// Expansion is offered only while capacity is below the level's maximum and at
				// least 5000 in funds is available, which is the amount case 502 charges.
				if (career.stadium.capacity < career.stadium.getMaxCapacity()) {
					if (career.funds >= 5000) {
						canExpand = true;
					}
				}

				menu.addItem(new MenuItem("更新(费用$5000)", canExpand,
						502, null, 0));
				if (career.stadium.level < 2) {
					menu.addItem(new MenuItem("新买 ", true,
							23, null, 0));
				}
				break;

				// ########################################
				// ### STADIUM ADS                        #
				// ########################################

			case 25:

				title = "广告";
				leftLabel = null;
				nextScreenId = 22;

				menu.addHeader(new Team2("上周", "$" + GameUtils.formatAmount(career.roundIncome), 0x555555, 0x992222));
				menu.addHeader(new Team2("新球迷", "" + GameUtils.formatAmount(career.fanGain), 0x555555, 0x229922));

				menu.addHeader(new Team2("总数", "" + GameUtils.formatAmount(career.fans)));
				menu.addHeader(new Team2("群众", "" + GameUtils.formatAmount(career.attendance)));

				menu.addHeader(new Team2("下周", "$" + GameUtils.formatAmount(career.income)));

				menu.addItem(new MenuItem("广告", true, 
						302, null,
						0,
						5000,
						career.income,
						500
						)
						);
				break;

			case 26:

				title = "售票";
				leftLabel = null;
				nextScreenId = 22;

				menu.addHeader(new Team2("总球迷", GameUtils.formatAmount(career.fans)));
				menu.addHeader(new Team2("群众", GameUtils.formatAmount(career.attendance)));
				menu.addHeader(new Team2("体育馆", GameUtils.formatAmount(career.stadium.capacity)));

				menu.addHeader(new Team2("市场量", "$" + career.calcRating(), 0x555555, 0x229922));
				menu.addHeader(new Team2("销售额", "$" 
						+ GameUtils.formatAmount(career.teamRating * career.attendance)));

				int priceColor = 0x229922;
				// A price above calcRating() is shown in red. The slider allows from 1 up to three
				// times that rating.
				if (career.teamRating > career.calcRating()) {
					priceColor = 0x992222;
				}
				menu.addHeader(new Team2("当前", "$" + career.teamRating, 
						0x555555, priceColor));

				menu.addItem(new MenuItem("票价", true, 
						156, null,
						1, 
						career.calcRating()*3,
						career.teamRating,
						1));
				break;

				// ########################################
				// ### MAIN MENU                          #
				// ########################################
			case 1:
				title = "主菜单";
				nextScreenId = 800;
				rightLabel = exitLabel;

				// Set menu background image
				menu.setHeaderImage(frontImage);

				// Empty header row
				menu.addHeader(new Team2("","",
						0x555555, 0));
				// Change labels if there is a league game
				if (hasLeague) {
					menu.addItem(new MenuItem("继续", true, 7, null, 0));
				}
				// With a saved league, "start" goes to the warning screen 6 first. Without one, it
				// resets the career straight away.
				if (hasLeague) {
					menu.addItem(new MenuItem("开始", true, 6, null, 0));
				} else {
					menu.addItem(new MenuItem("开始", true, 500, null, 0));
				}

				// Static menu items
				menu.addItem(new MenuItem("帮助", true, 4, null, 0));
				menu.addItem(new MenuItem("退出", true, 5, null, 0));

				break;

				// ########################################
				// ### TRANSFER MARKET                    #
				// ########################################
			case 37:
				title = "交易";
				nextScreenId = 8;
				selectedPlayer = null;

				menu.addHeader(new Team2("可交易的新队员", "", 0x222299, 0));

				// Create menu items
				labels = new String[]{"队员", "位置", "技能"};

				shift = font.stringWidth("XXXX");
				positions = new int[]{
						15,
						getWidth()-(shift + 18),
						getWidth()-8
				};

				aligns = new int[]{
						Graphics.TOP | Graphics.LEFT,
						Graphics.TOP | Graphics.RIGHT,
						Graphics.TOP | Graphics.RIGHT
				};

				// Set labels
				menu.setLabels(labels, positions, aligns);

				Vector market = career.league.bestPlayers;
				for (int i = 0; i < market.size(); i++) {
					Hero p = (Hero) market.elementAt(i);

					String[] item = new String[]{
							p.name,
							p.getTitle(),
							"" + p.stats.total
					};

					menu.addItem(new MenuItem(item, true, 
							38, p, 0, 
							p.getPortraitTiny()));

				}

				break;
				// ########################################
				// ### PLAYER DETAILS                     #
				// ########################################
			case 38:
				title = "交易";
				nextScreenId = 37;

				// Set custom background image
				menu.setHeaderImage(selectedPlayer.getPortrait());

				menu.addHeader(new Team2("" + selectedPlayer.name, "", 0x222299, 0));
				menu.addHeader(new Team2("位置", "" + selectedPlayer.getTitle()));
				menu.addHeader(new Team2("技能", "" + selectedPlayer.stats.total));
				menu.addHeader(new Team2("总薪", "$" + GameUtils.formatAmount(selectedPlayer.marketWage())));
				menu.addHeader(new Team2("士气", "" 
						+ Ratings.getLevelName(selectedPlayer.stats.morale),
						0x555555, selectedPlayer.stats.getColor()));
				menu.addHeader(new Team2("价格", "$" + GameUtils.formatAmount(selectedPlayer.getPrice())));

				boolean canBuy = true;
				if (career.funds < selectedPlayer.getPrice()) {
					canBuy = false;
				}
				menu.addItem(new MenuItem("队员交易", canBuy, 39, null, 0));
				break;
				// ########################################
				// ### PLAYER EXCHANGE                    #
				// ########################################
			case 39:
				title = "交易";
				nextScreenId = 38;

				menu.addHeader(new Team2("选择队员替换", "", 0x222299, 0));
				menu.addHeader(new Team2("交易", "", 0x222299, 0));

				// Create menu items
				labels = new String[]{"队员", "位置", "技能"};

				shift = font.stringWidth("XXXX");
				positions = new int[]{
						15,
						getWidth()-(shift + 18),
						getWidth()-8
				};

				aligns = new int[]{
						Graphics.TOP | Graphics.LEFT,
						Graphics.TOP | Graphics.RIGHT,
						Graphics.TOP | Graphics.RIGHT
				};

				// Set labels
				menu.setLabels(labels, positions, aligns);

				// Only players of the same position can be exchanged
				market = career.team.playersByPos[selectedPlayer.position];
				for (int i = 0; i < market.size(); i++) {
					Hero p = (Hero) market.elementAt(i);

					String[] item = new String[]{
							p.name,
							p.getTitle(),
							"" + p.stats.total
					};

					menu.addItem(new MenuItem(item, true, 
							306, p, 0, 
							p.getPortraitTiny()));

				}
				break;

				// ########################################
				// ### ERROR DETAILS                      #
				// ########################################
			case 43:

				title = "异常状况";
				leftLabel = null;
				nextScreenId = 1;
				infoPanel.addText(message);
				break;

				// ########################################
				// ### HELP SCREEN                        #
				// ########################################
			case 4:

				title = "帮助";

				// Create new help form
				Form help = new Form("帮助");

				// The label here is the same text as backLabel, which is how commandAction knows
				// to make the canvas current again.
				Command cmdExit = new Command("返回", Command.BACK, 4);
				leftLabel = null;

				// Set exit screen
				nextScreenId = 1;

				help.append("目标:" + "你的目标是建立一支超级球队。"
						+ "达到这个目标你需要平衡合理的利用你的资金，吸引球迷，"
						+ "改建扩大体育场，训练球员，经历乙级，甲级联赛，最终进入超级联赛。");

				help.append("训练:");
				help.append("通过以下的技能来训练队员，提高球队的能力。");
				help.append(" 射门：增加球 员破门能力。");
				help.append("守门：增加守门员的扑救能力");
				help.append("进攻：增加攻击能力。");
				help.append("铲球：增加防守能力。");
				help.append("战术：增加整体能力。");

				help.append("技巧:");
				help.append("1，设置合理的工资来提高和保持队员的情绪，球员的情绪将影响他们的状态。");

				help.append("2，当观众接近球场最大容量时，要升级球场。");
				help.append("3，进入更高的联赛，需要足够的资金和所在联赛的第一名。");
				help.append(" 4，广告将带来更多的球迷，同时票价将影响观众的人数，赢球将带来更多的观众");
				help.append("积分:"
						+ "从乙级联赛升到甲级联赛可以赢得1000分，"
						+ "从甲级联赛升到超级联赛可以赢得2000分，赢得超级联赛冠军可以赢得5000分."
						+ "每赢一场比赛得到10分，每一个进球得到3分，如果本赛季没有升级，失去350分。");

				help.append("指令:"
						+ "在游戏菜单中，点'确定'或者按手机右侧键选择功能，"
						+ "点'返回'退出功能,按手机左侧的上下键或点触摸屏"
						+ "可以移动光标。在帮助中，按手机左侧的上下键或拖动滚动"
						+ "条可以上下翻屏。按左右方向键或点屏幕箭头可以改变球队"
						+ "管理参数设置，但在训练中，只有训练量小于100时右方"
						+ "向键或点屏幕箭头可以逐次增加球员的训练量，点'全部'"
						+ "或者按手机右侧键可以一次加完球员的训练量，每次最多"
						+ "加5个训练量。在比赛中，点'跳过'可以跳过比赛得到比"
						+ "赛结果，在结果页面点'继续'返回到菜单。");

				help.append("客服电话：");
				help.append("010－55501234 ");
				help.append("电子邮件： ");
				help.append("help@support.example");

				// Set form commands
				help.addCommand(cmdExit);
				help.setCommandListener(this);

				// The help Form replaces the canvas on the display until its back command runs.
				Display.getDisplay(midlet).setCurrent(help);
				break;


				// ########################################
				// ### EXIT                               #
				// ########################################
			case 5:

				title = "退出";
				leftLabel = "确定";
				nextScreenId = 1;

				// Create menu
				menu.addHeader(new Team2("      警告:", ""));
				menu.addHeader(new Team2("你要退出", ""));
				menu.addHeader(new Team2("当前游戏吗?", "", 0x222299, 0));
				menu.addItem(new MenuItem("是", true, 800, null, 0));
				menu.addItem(new MenuItem("否", true, 1, null, 0));
				break;

			case 6:
				title = "新游戏";
				nextScreenId = 1;

				// Create menu
				menu.addHeader(new Team2("警告", ""));
				menu.addHeader(new Team2("当前游戏状况", ""));
				menu.addHeader(new Team2("将要丢失，确定?", "", 0x222299, 0));
				menu.addItem(new MenuItem("是", true, 500, null, 0));
				menu.addItem(new MenuItem("否", true, 1, null, 0));
				break;

			default:
				break;
			}

			// Set the new screen ID
			screenId = screenIndex;

			// Restore last position in the menu
			menu.restoreSelection(screenIndex);

			// Remove menu commands
			removeCommand(leftCommand);
			removeCommand(allCommand);
			removeCommand(backCommand);
			removeCommand(continueCommand);
			removeCommand(skipCommand);
			removeCommand(exitCommand);
			leftCommand = null;

			System.gc();

			// Add commands
			if (rightLabel != null) {
				if (rightLabel.equals(backLabel)) {
					addCommand(backCommand);
				}
				if (rightLabel.equals(continueLabel)) {
					addCommand(continueCommand);
				}
				if (rightLabel.equals(skipLabel)) {
					addCommand(skipCommand);
				}
				if (rightLabel.equals(exitLabel)) {
					addCommand(exitCommand);
				}
			}

			if (leftLabel == null) {
				// Empty left command
				leftCommand = new Command("", Command.OK, 1);
				addCommand(leftCommand);
				
			} else if (leftLabel != null) {
				if (leftLabel.equals(confirmLabel)) {
					leftCommand = new Command(confirmLabel, Command.OK, 1);
					addCommand(leftCommand);					
				}
				if (leftLabel.equals(allLabel)) {
					// Kept as the left command: the next screen removes it, and MicroEmulator's
					// removeCommand(null) throws.
					leftCommand = allCommand;
					addCommand(allCommand);
				}
			}

		} catch (Exception ex) {
			// Any failure while building a screen moves to the error screen 43 and shows the
			// exception text.
			message = "SwitchToScreen: " + ex.toString();
			showScreen(43);
		}
	}

	/**
	 * Get color for money in statement.
	 */
	private int colorFor(int amount, int min, int max) {

		// Red below min, green above max, grey otherwise. With min and max both 0, negative
		// amounts are red, positive ones green and zero grey.
		if (amount < min) {
			return 0x992222;
		} else if (amount > max) {
			return 0x229922;
		}

		return 0x555555;
	}

	/**
	 * Pay bonus when the match ends.
	 */
	public void payoutBonus() {
		boolean hasPrize = false;
		// Prize money is paid only when lastResult is 3. It is 2000, raised to 3000 in difficulty
		// 0 or 1. Otherwise prize is cleared to 0 so the result screens show no prize.
		if (career.team.lastResult == 3) {

			career.prize = 2000;

			// Extra bonus in the two highest leagues
			if (career.difficulty == 1) {
				career.prize += 1000;
			}

			if (career.difficulty == 0) {
				career.prize += 1000;
			}

			// Add prize money
			career.funds += career.prize;
			hasPrize = true;

		} else {
			career.prize = 0;
		}

		// Add week
		career.advanceWeek(hasPrize);

		// Display result before moving on
		showScreen(32);

	}
}
