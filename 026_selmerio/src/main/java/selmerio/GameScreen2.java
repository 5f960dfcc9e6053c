/*
 * Runs the front end around a game session: a six-item main menu, an options picker, high-score
 * name entry and several full-screen pages, chosen by the integer state. handleKey and paint both
 * dispatch on state, and the per-state key handlers change it, so key input moves the screen
 * between pages. update only advances the frame counter that the blinking and animation are timed
 * from. Scores and names live in a HighScore table that can set storageError back on this object,
 * and options are written straight into canvas.menuScene.
 */
package selmerio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2{

	public GameScreen2(GameCanvas canvas)
	{
		this.canvas=canvas;
		// Cleared before the stores are created, because HighScore's constructor sets it to true
		// through the back reference when the record store fails.
		this.storageError=false;
		frameCounter=0;
		menuIndex=0;
		state=0;
		// Names are 6 bytes long, matching digits and the six cursor positions.
		highScore=new HighScore(StoreDir, 6, this);
		setting=new SettingsStore(StoreDir2, this);
	}
	

	void onMenuKey(int c)
	{
		int k=canvas.getGameAction(c);
		// Up steps back with wrap: (menuIndex+5)%6 turns 0 into 5.
		if (k == GameCanvas.UP)
			menuIndex = (menuIndex+5)%6;
		else
			if (k == GameCanvas.DOWN)
				menuIndex = (menuIndex+1)%6;
			else if (k == GameCanvas.FIRE)
			{
				if (menuIndex==5)
					canvas.midlet.exitApp();
				else if (menuIndex==0)
				{
					// Starting a game: level 1 requests load 2*1-1 = 1, and the 6 stored in
					// startStage also becomes the starting lives. Score and last score are zeroed
					// before the canvas switches to screen 1.
					canvas.stopRequested=true;
					canvas.gameScene.levelNum = 1;
					canvas.transition.requestLoad((byte)(canvas.gameScene.levelNum*2-1));
					canvas.menuScene.startStage = 6;
					canvas.gameScene.world.lastScore = 0;
					canvas.gameScene.world.score = 0;
					canvas.gameScene.world.lives = canvas.menuScene.startStage;
					canvas.pendingStart = true;
					canvas.screen = 1;
					if (canvas.menuScene.vibrateEnabled==1) canvas.display.vibrate(200);
					
				} else if (menuIndex==1) {
					// Options reuse rank as the selected row (0 speedLevel, 1 difficultyLevel, 2
					// vibrateEnabled) and digitIndex as that row's current value.
					state=2;
					rank=0;
					digitIndex=canvas.menuScene.speedLevel;
				} else if (menuIndex==2) {
					// Items 2 to 4 each request a load and move to states 3, 4 and 5, so menu item
					// 3 shows the score table.
					canvas.transition.requestLoad((byte)50);
					state=3;
				} else if (menuIndex==3) {
					canvas.transition.requestLoad((byte)51);
					state=4;
				} else if (menuIndex==4) {
					canvas.transition.requestLoad((byte)52);
					state=5;								
				}
				
			}
	}

	/**
	 * insertScore places the score with a name of six 10s, the same value resetRecords uses for
	 * empty names, and returns its row. A return above 9 means the score missed the ten-entry
	 * table, so the table is shown without name entry. With storageError set, nothing is recorded
	 * and the menu returns.
	 */
	void beginScoreEntry(int p)
	{
		if (storageError==true)
		{
			state=0;
			return;
		}
		state=1;
		for (byte i=0 ; i<6 ; i++) digits[i]=10;
		score=p;
		rank=highScore.insertScore(score, digits);
		digitIndex=0;
		if (rank>9) state=4;
	}
	
	/**
	 * Each name byte is a glyph index in 0..38, and Up and Down cycle it with wrap, so 0 stepped
	 * up gives 38. FIRE overwrites only the name bytes of the row that insertScore already filled,
	 * then shows the table.
	 */
	void onNameEntryKey(int c)
	{
		int k=canvas.getGameAction(c);
		if (k == GameCanvas.FIRE)
		{
			highScore.writeEntry(rank, digits);
			state=4;
		}
		else if (k == GameCanvas.UP)
			digits[digitIndex] = (byte)((digits[digitIndex]+38)%39);
		else if (k == GameCanvas.DOWN)
			digits[digitIndex] = (byte)((digits[digitIndex]+1)%39);
		else if (k == GameCanvas.LEFT)
			digitIndex = (digitIndex+5)%6;
		else if (k == GameCanvas.RIGHT)
			digitIndex = (digitIndex+1)%6;
	}

	/**
	 * LEFT does nothing unless canvas.musicIdle is true, while RIGHT changes speed and difficulty
	 * regardless, and only its vibrate toggle waits on musicIdle. (+2)%3 steps a three-value
	 * setting down with wrap, so 0 becomes 2. digitIndex is recomputed after each change to mirror
	 * the selected row.
	 */
	void onOptionsKey(int c)
	{
		int k=canvas.getGameAction(c);
		if (k == GameCanvas.FIRE)
		{
			state=0;
		}
		else
		{
			if (k == GameCanvas.UP)
			{
				rank = (rank+2)%3;
				digitIndex=(rank==0) ? canvas.menuScene.speedLevel : ((rank==1) ? canvas.menuScene.difficultyLevel : canvas.menuScene.vibrateEnabled);
			}
			else if (k == GameCanvas.DOWN)
			{
				rank = (rank+1)%3;
				digitIndex=(rank==0) ? canvas.menuScene.speedLevel : ((rank==1) ? canvas.menuScene.difficultyLevel : canvas.menuScene.vibrateEnabled);
			}	
			else if (k == GameCanvas.LEFT && canvas.musicIdle)
			{
				if (rank==0) 
					canvas.menuScene.speedLevel=(byte)((canvas.menuScene.speedLevel+2)%3);
				else if (rank==1)
					canvas.menuScene.difficultyLevel=(byte)((canvas.menuScene.difficultyLevel+2)%3);
				else if (rank==2 && canvas.musicIdle)
				{
					// Flips between 0 and 1; turning it on sends music command 3 and requests
					// playback, turning it off sends command 2.
					canvas.menuScene.vibrateEnabled=(byte)(1-canvas.menuScene.vibrateEnabled);
					if (canvas.menuScene.vibrateEnabled==1)
					{	
						canvas.musicCommand(3);
						canvas.playRequested = true;
					}		
					else
						canvas.musicCommand(2);						
				}
				digitIndex=(rank==0) ? canvas.menuScene.speedLevel : ((rank==1) ? canvas.menuScene.difficultyLevel : canvas.menuScene.vibrateEnabled);
			}
			else if (k == GameCanvas.RIGHT)
			{
				if (rank==0) 
					canvas.menuScene.speedLevel=(byte)((canvas.menuScene.speedLevel+1)%3);
				else if (rank==1)
					canvas.menuScene.difficultyLevel=(byte)((canvas.menuScene.difficultyLevel+1)%3);
				else if (rank==2 && canvas.musicIdle)
				{
					canvas.menuScene.vibrateEnabled=(byte)(1-canvas.menuScene.vibrateEnabled);
					if (canvas.menuScene.vibrateEnabled==1)
					{	
						canvas.musicCommand(3);
						canvas.playRequested = true;
					}		
					else
						canvas.musicCommand(2);						
				}
				digitIndex=(rank==0) ? canvas.menuScene.speedLevel : ((rank==1) ? canvas.menuScene.difficultyLevel : canvas.menuScene.vibrateEnabled);
			}
		}
	}

	void onInfoKey(int c)
	{
		int k=canvas.getGameAction(c);
		if (k == GameCanvas.FIRE)
		{
			state=0;
		}
	}
	
	void onResultKey(int c)
	{
		int k=canvas.getGameAction(c);
		if (k == GameCanvas.FIRE)
		{
			state=0;
		}
	}
	void onFinalKey(int c)
	{
		int k=canvas.getGameAction(c);
		if (k == GameCanvas.FIRE)
		{
			state=0;
		}
	}

	public void handleKey(int c)
	{
		if (state==0)
			onMenuKey(c);
		else if (state==1)
			onNameEntryKey(c);
		else if (state==2)
			onOptionsKey(c);
		else if (state==3)
			onInfoKey(c);
		else if (state==4)
			onResultKey(c);
		else if (state==5)
			onFinalKey(c);
	}

	/**
	 * Only frameCounter changes here; paintMenu and paintNameEntry time their blinking from it.
	 */
	public void update()
	{
		frameCounter++;
		if (state==0) {}
		else if (state==1) {}
		else if (state==2) {}
		else if (state==3) {}	
		else if (state==4) {}	
		else if (state==5) {}	
	}

	void paintMenu(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0,0,240,320);
		SpriteDrawer.drawRegion(g, menuImage, 0, 0, 18, 5, 203, 139);
		// Bit 4 of frameCounter flips every 16 updates, moving the source between x 0 and x 96 to
		// alternate two frames.
		SpriteDrawer.drawRegion(g, menuImage, (frameCounter >> 4 & 1) * 96, 139, 71, 40, 96, 58);
		SpriteDrawer.drawRegion(g, menuImage, 0, 197, 57, 307, 179, 10);
		// Items are 14-pixel rows of cursorImage drawn 20 pixels apart from y 163, the same boxes
		// handlePointer tests.
		for (byte i=0 ; i<6 ; i++)
			SpriteDrawer.drawRegion(g, cursorImage, 0, 14*i,
				84, 163+i*20, 73, 14);
		SpriteDrawer.drawRegion(g, menuImage, 192, 186,
				69, 165+menuIndex*20, 6, 11);
		if (storageError==true)
		{
			g.setColor(0x717071);
			g.fillRect(27, 99, 186, 62);
			g.setColor(0xFFF961);
			g.drawString("\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u6e38\u620f\u9000\u51fa",32, 
					104, Graphics.TOP|Graphics.LEFT);
			g.drawString("\u65f6\u65e0\u6cd5\u4fdd\u5b58\u7528\u6237\u6570\u636e\u3002\u8bf7",32, 
					122, Graphics.TOP|Graphics.LEFT);
			g.drawString("\u5220\u9664\u4e0d\u5fc5\u8981\u7684\u5e94\u7528\u7a0b\u5e8f\u3002",32, 
					140, Graphics.TOP|Graphics.LEFT);
		}
		
	}

	void paintNameEntry(Graphics g)
	{
		byte[] tmp=new byte[6];
		g.drawImage(background, 0,0,20);
		int tmpScore;
		// Rows are 19 pixels apart from y 82. Scores end at x 120 because drawNumber works
		// leftward from x, and names start at x 150.
		for (byte i=0 ; i<10 ; i++)
		{
			tmpScore=highScore.getScore(i);
			highScore.readEntry(i, tmp);
			// The row being entered shows the live digits instead of the stored placeholder.
			if (i==rank)
			{
				for (byte j=0 ; j<6 ; j++)
					tmp[j]=digits[j];
			}
			SpriteDrawer.drawNumber(g, digitImage, 10,10,0, tmpScore, 120, 82+i*19, true);
			SpriteDrawer.drawDigits(g, digitImage, 10,10,0,  tmp, 150, 82+i*19);
		}
		byte[] cursor=new byte[1];cursor[0]=38;	
		// Glyph 38 is drawn only while bit 4 of frameCounter is set, giving 16 frames on and 16
		// off. At 10 pixels per glyph it sits over name position digitIndex.
		if (((frameCounter) & 0x10) == 16)
			SpriteDrawer.drawDigits(g, digitImage, 10,10,1, cursor, 150+digitIndex*10, 82+rank*19);
	      g.setColor(0x717071);
	      g.fillRect(24, 39, 192, 40);			
	      g.setColor(0xFFF961);
		g.drawString("\u4e0a\u4e0b\u952e\u9009\u62e9\u5b57\u7b26\uff0c\u5de6\u53f3\u952e\u79fb",24, 42,Graphics.TOP|Graphics.LEFT);
		g.drawString("\u52a8\u5149\u6807\uff0c\u786e\u5b9a\u952e\u7ed3\u675f\u8f93\u5165\u3002",24, 60,Graphics.TOP|Graphics.LEFT);
	}

	void paintOptions(Graphics g)
	{
		SpriteDrawer.drawRegion(g, pickerImage, 0,0, 7,148, 228, 154);
		SpriteDrawer.drawRegion(g, pickerImage, 0, 154, 16, 152+rank*48, 22, 11);
		if (rank==0 || rank==2)
 			SpriteDrawer.drawRegion(g, pickerImage, 22, 154, 71, (rank==0) ? 152 : 248, 70, 11);
		else if (rank==1)
 			SpriteDrawer.drawRegion(g, pickerImage, 92, 154, 95, 200, 46, 11);
		byte value;
		for (byte i=0 ; i<3 ; i++)
		{
  			// The column at source x 228 holds three 12-pixel cells per row, so source y is
  			// 12*value+36*i; difficulty (i 1) at value 2 reads y 60.
  			value=(i==0) ? canvas.menuScene.speedLevel : ((i==1) ? canvas.menuScene.difficultyLevel : canvas.menuScene.vibrateEnabled);
  			SpriteDrawer.drawRegion(g, pickerImage, 228, 12*value+36*i, 151, 174+i*48, 23, 12);
  		}
		// The arrows on the selected row sit at x 123 and x 195, the boxes handlePointer treats as
		// Left and Right.
		SpriteDrawer.drawRegion(g, pickerImage, 228, 96, 123, 173+rank*48, 8, 13);
		SpriteDrawer.drawRegion(g, pickerImage, 236, 96, 195, 173+rank*48, 8, 13);
	}

	void paintInfo(Graphics g)
	{
		g.drawImage(background, 0,0,20);
	}
	
	void paintScoreTable(Graphics g)
	{
		byte[] tmp=new byte[6];
		g.drawImage(background, 0,0,20);
		int tmpScore;
		for (byte i=0 ; i<10 ; i++)
		{
			tmpScore=highScore.getScore(i);
			highScore.readEntry(i, tmp);
			SpriteDrawer.drawNumber(g, digitImage, 10,10,0, tmpScore, 120, 82+i*19, true);
			SpriteDrawer.drawDigits(g, digitImage, 10,10,0,  tmp, 150, 82+i*19);
		}
	}
	
	void paintExit(Graphics g)
	{
		g.drawImage(background, 0, 0, 20);
	}

	public void paint(Graphics g)
	{
		if (state==0)
			paintMenu(g);
		else if (state==1)
			paintNameEntry(g);
		else if (state==2)
			paintOptions(g);
		else if (state==3)
			paintInfo(g);
		else if (state==4)
			paintScoreTable(g);
		else if (state==5)
			paintExit(g);
	}


	/**
	 * Maps taps to key handling. On the options page, fixed boxes reset all settings, confirm, or
	 * pick a row, and a tap on a row's arrow also steps its value via onOptionsKey with -3 or -4.
	 * On the other non-menu pages, any tap goes to handleKey as code -5.
	 */
	void handlePointer(int x, int y)
	{
		if (state>0)
		{
			if (state==2)
			{
				if (MathUtil.inRect(x, y, 175, 195, 224, 211))
				{
					// The reset turns vibrate on, sending the start-music command only if it was
					// off, as the toggle does.
					if (canvas.menuScene.vibrateEnabled==0)
					{
						canvas.musicCommand(3);
						canvas.playRequested = true;
					}
					canvas.menuScene.vibrateEnabled=1;
					canvas.menuScene.difficultyLevel=1;
					canvas.menuScene.speedLevel=1;
					return;
				}
				if (MathUtil.inRect(x, y, 175, 148, 224, 164))
				{
					handleKey(-5);
					return;
				}
				if (MathUtil.inRect(x, y, 16, 163, 224, 198) || MathUtil.inRect(x, y, 15, 151, 147, 163))
				{
					rank=0;
					digitIndex=canvas.menuScene.speedLevel;
					if (MathUtil.inRect(x, y, 123, 173, 131, 186))
					{
						onOptionsKey(-3);
					}
					else if (MathUtil.inRect(x, y, 195, 173, 203, 186))
					{
						onOptionsKey(-4);
					}
					return;
				}
				if (MathUtil.inRect(x, y, 16, 211, 224, 246) || MathUtil.inRect(x, y, 15, 199, 147, 211))
				{
					rank=1;
					digitIndex=canvas.menuScene.difficultyLevel;
					if (MathUtil.inRect(x, y, 123, 221, 131, 234))
					{
						onOptionsKey(-3);
					}
					else if (MathUtil.inRect(x, y, 195, 221, 203, 234))
					{
						onOptionsKey(-4);
					}
					return;
				}
				if (MathUtil.inRect(x, y, 16, 259, 224, 294) || MathUtil.inRect(x, y, 15, 247, 147, 259))
				{
					rank=2;
					digitIndex=canvas.menuScene.vibrateEnabled;
					if (MathUtil.inRect(x, y, 123, 269, 131, 282))
					{
						onOptionsKey(-3);
					}
					else if (MathUtil.inRect(x, y, 195, 269, 203, 282))
					{
						onOptionsKey(-4);
					}
					return;
				}
				return;
			}
			else
			{
				handleKey(-5);
				return;
			}
		}
		// Finds the menu item whose box holds the tap, where 6 means none. Tapping the highlighted
		// item activates it as code -5; tapping another item only moves the highlight.
		byte selidx=0;
		for (; selidx<6; selidx++)
			if (MathUtil.inRect(x, y, 84, 163+selidx*20, 157, 177+selidx*20))
			{
				break;
			}
		if (selidx==6) return;
		if (selidx==menuIndex)
			onMenuKey(-5);		
		else
			menuIndex=selidx;
	}

	GameCanvas canvas;
	byte[] digits=new byte[6];
	int score;
	/**
	 * The high-score row during name entry, and the selected options row on the options page.
	 */
	int rank;
	Image menuImage;
	int menuIndex;
	byte startStage;
	HighScore highScore;
	/**
	 * Page shown: 0 menu, 1 name entry, 2 options, and 3 to 5 the pages reached from menu items 2
	 * to 4. State 4, the score table, also follows a game.
	 */
	int state;
	/**
	 * Cursor position in the name during entry; on the options page, a copy of the selected
	 * setting's value.
	 */
	int digitIndex;
	boolean storageError;
	byte speedLevel;
	byte difficultyLevel;
	byte vibrateEnabled;
	Image cursorImage;
	Image background;
	Image pickerImage;
	int frameCounter;
	SettingsStore setting;
	Image digitImage;
	private static final String StoreDir = "/selmerio";
	private static final String StoreDir2 = "/twshit";
}
