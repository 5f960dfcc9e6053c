/*
 * Runs a full-screen sleep timer with a splash page, a settings menu and three animated scenes
 * that play MIDI music until the chosen minutes run out, then exits the MIDlet. The thread started
 * by the constructor loops about every 50 ms: updateState advances the scene counters, then
 * repaint draws the screen that screenState selects. Key and pointer input change screenState and
 * the menu fields. Entering a scene or returning to the menu runs on a separate thread that swaps
 * image sets and music. While loadingProgress is zero or more, paint shows only a progress bar and
 * keys are ignored.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// 定时睡眠类
public class SleepTimerCanvas extends Canvas implements Runnable {
	
	/**
	 * Screen selector used by paint, updateState and keyPressed: 0 splash, 100 menu, 200 track
	 * scene, 300 cat scene, 400 water scene.
	 */
	public int screenState = 0;
	/**
	 * Frame counter that wraps to 0 after 10240; used by modulo for arrow blinking, starfield
	 * refresh and scene pacing.
	 */
	public int frameCount = 0;
  public boolean running = true;
	public Random random = new Random();
  public long accumulatedPause = 0;
	public long totalPausedTime = 0;
	public long pauseStartTime = 0;
	/**
	 * Set by pause and cleared by resume; while it is true the run loop waits on this object's
	 * monitor.
	 */
	public boolean paused = false;
	
	public Image modeImage;
	public Image mainImage;
	public Image buttonImage;
	public Image speedImage;
	public Image firstImage;
	/**
	 * Sleep length in minutes; the menu keys keep it between 1 and 30.
	 */
	public int timerMinutes = 10;
	/**
	 * Speed 0 to 2. The scenes read the stored copy, and a higher value means fewer frames per
	 * animation step.
	 */
	public int speedIndex;
	/**
	 * Highlighted menu row: 0 mode, 1 minutes, 2 speed.
	 */
	public int selectedRow = 0;
	public int spareCounter = 0;
	public boolean scrollForward = true;
	public int modeIndex;
	/**
	 * Pixels the mode strip has slid toward targetMode, 0 to 80 in steps of 4.
	 */
	public int scrollOffset = 0;
	/**
	 * Mode picked with left or right; updateState scrolls the strip until modeIndex catches up.
	 */
	public int targetMode;
	private boolean initialized = true;
	
	public Player musicPlayer;
	public VolumeControl volumeControl;
	/**
	 * Moment the current scene finished loading; the countdown and checkTimeout measure from here.
	 */
	public long startTime;
	/**
	 * Music volume from 0 to 100 in steps of 10.
	 */
	public int volume;
	public int animTick = 0;
	/**
	 * Track-scene sprite x for each animTick from 0 to 12. The last values are -10, -30 and -50,
	 * so the sprite slides off the left edge.
	 */
	public int[] bounceOffsets = {
		0x96, 0x82, 0x6e, 0x5a, 0x46, 0x32, 0x32, 0x32, 0x1e, 0xa, 0xfffffff6, 0xffffffe2, 0xffffffce
	};
	
	/**
	 * Track-scene sprite y for the same animTick index as bounceOffsets.
	 */
	public int[] trackHeights = {
		0x14, 0x1e, 0x28, 0x32, 0x3c, 0x4b, 0x4b, 0x4b, 0x32, 0x1e, 0x14, 0xa, 0
	};
	public Image backgroundImage;
	public Image spriteImage;
	public Image scrollingBgImage;
	
	public Image digitsImage;
	/**
	 * Scrolling background x, from 0 to 203 before it wraps.
	 */
	public int scrollX = 0;
	/**
	 * Cycle count shown as a two-digit number in each scene; the cat scene also uses it to pick
	 * the clock frame.
	 */
	public int phase = 1;
	public Image catImage;
	public Image clockImage;
	public Image waterImage;
	/**
	 * Frames waited in the water scene once its animation reaches tick 6; 0 means the animation is
	 * running.
	 */
	public int waterCounter;
	
	/**
	 * Last ten key codes, newest at index 0.
	 */
	public int keyHistory[] = new int[10];
	/**
	 * Compared index by index with keyHistory, so the keys are typed in reverse: -1, -1, -2, -2,
	 * -3, -4, -3, -4, then 42 and 35 (Canvas KEY_STAR and KEY_POUND).
	 */
	public int cheatCode[] = {
		35, 42, 0xfffffffc, 0xfffffffd, 0xfffffffc, 0xfffffffd, 0xfffffffe, 0xfffffffe, 0xffffffff, 0xffffffff
	};
	public boolean cheatActive;
	public boolean exitRequested;
	/**
	 * -1 means no load is running. Otherwise it is the progress bar width in pixels and blocks
	 * keys and scene drawing.
	 */
	private int loadingProgress;
	/**
	 * True while the help screen is shown, so hideNotify does not send the user back to the menu.
	 */
	private boolean pendingReturn;
	private int offsetY;
	/**
	 * Offsets that center the 176x204 play area; a 240x320 display gives offsetX 32 and offsetY
	 * 58.
	 */
	private int offsetX;
	/**
	 * Non-zero while the unlock popup is open; it also moves touch handling to the popup buttons.
	 */
	public int popupState;
	public String errorMessage;
	public String infoMessage;
	public int starX[];
	public int starY[];

	public SleepTimerCanvas() {
		loadingProgress = -1;
		pendingReturn = false;
		offsetY = 0;
		offsetX = 0;
		popupState = 0;
		errorMessage = null;
		infoMessage = null;
		// Full-screen mode is set first so that the getWidth and getHeight calls below measure the
		// whole display.
		setFullScreenMode(true);
			loadImages();
			starX = new int[20];
			starY = new int[20];
			for (int i = 0; i < 20; i++) {
			  starX[i] = randomInt(getWidth());
			  starY[i] = randomInt(getHeight());
			}
			offsetY = (getHeight() - 204) / 2;
			offsetX = (getWidth() - 176) / 2;
			showSplash();
			// Each setting is written back to the store field it was read from, volume whenever the
			// settings are saved.
			volume = SleepyMIDlet.instance.store.volume;
			timerMinutes = SleepyMIDlet.instance.store.timerMinutes;
			speedIndex = SleepyMIDlet.instance.store.speedIndex;
			modeIndex = SleepyMIDlet.instance.store.modeIndex;
			// Starting with targetMode equal to modeIndex keeps the mode strip from scrolling at
			// startup.
			targetMode = modeIndex;
			(new Thread(this)).start();
	}

	public void loadImages() {
		modeImage = loadImage("mode");
		mainImage = loadImage("main");
		buttonImage = loadImage("button");
		speedImage = loadImage("speed");
		firstImage = loadImage("first");
	}

	/**
	 * Reads /res/<name>.png; on IOException it logs the name and returns null.
	 */
	private Image loadImage(String s) {
		Image image = null;
		try {
		  image = Image.createImage((new StringBuffer()).append("/res/").append(s).append(".png").toString());
		} catch (IOException ioexception) {
		  System.out.println((new StringBuffer()).append("err:").append(s).toString());
		  ioexception.printStackTrace();
		}
		return image;
	}
	
	public void paint(Graphics g) {
		g.setColor(0);
		// On displays wider than 176 px, the border is cleared and its stars redrawn only every
		// 20th frame, each star jittered by 0 to 2 px.
		if(getWidth() > 176) {
			if (frameCount % 20 == 0) {
			  g.fillRect(0, 0, getWidth(), getHeight());
			  g.setColor(0xffffff);
			  for (int i = 0; i < 20; i++) {
				g.fillRect(starX[i] + randomInt(3), starY[i] + randomInt(3), 1, 1);
			  }
			}
		} else {
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
		}
		// After the clip and translate, every drawing routine works in the 176x204 coordinate
		// space.
		g.setClip(offsetX, offsetY, 176, 204);
		g.translate(offsetX, offsetY);
		g.setFont(Fonts.font);
		// While a load thread runs, only the progress bar is drawn.
		if (loadingProgress < 0) {
		  switch (screenState) {
		    default:
			  break;
			
		    case 0:
			  drawSplashScreen(g);
			  break;
			
		    case 100:
			  drawMenuScreen(g);
			  break;
			
		    case 200:
			  drawTrackScene(g);
			  break;
			
		    case 300:
			  drawCatScene(g);
			  break;
			
		    case 400:
			  drawWaterScene(g);
			  break;
		  }
		} else {
			drawLoadingBar(g);
		}
	}

	private void drawWaterScene(Graphics g) {
		g.setColor(0xff0000);
		g.drawImage(backgroundImage, 0, 0, 20);
		// The volume bar is volume*4/10 px wide, so 100 gives 40 px.
		g.fillRect(49, 184, volume * 4 / 10, 2);
		drawNumber(digitsImage, phase, g, 99, 173);
		g.setClip(23, 39, 70, 45);
		// waterImage is a strip of 70-px frames; animTick n shifts it left by n*70 inside the
		// 70x45 clip.
		g.drawImage(waterImage, 23 - animTick * 70, 39, 20);
		drawCountdown(digitsImage, g, 33, 25);
	}

	private void drawCatScene(Graphics g) {
		g.setColor(0xff0000);
		g.drawImage(backgroundImage, 0, 0, 20);
		drawCountdown(digitsImage, g, 44, 25);
		g.fillRect(49, 185, volume * 4 / 10, 2);
		drawNumber(digitsImage, phase, g, 127, 166);
		g.setClip(17, 149, 26, 28);
		// animTick%3 picks one of three 26-px cat frames, and phase%12 picks one of twelve 32-px
		// clock frames.
		g.drawImage(catImage, 17 - animTick % 3 * 26, 149, 20);
		g.setClip(102, 167, 32, 32);
		g.drawImage(clockImage, 102 - phase % 12 * 32, 167, 20);
	}

	private void drawTrackScene(Graphics g) {
		int clippedX = 0;
		int clippedY = 0;
		// The background is drawn twice, 203 px apart, so the band stays seamless as scrollX runs
		// from 0 to 203.
		g.drawImage(scrollingBgImage, scrollX, 18, 20);
		g.drawImage(scrollingBgImage, scrollX - 203, 18, 20);
		g.setColor(0xff0000);
		// For animTick 13 to 15 no sprite is drawn, which leaves a pause before the next cycle.
		if (animTick < 13) {
		  int width = 83;
		  clippedX = bounceOffsets[animTick];
		  // keep the sprite clip inside the 176 pixel wide screen
		  if (clippedX < 0) {
			clippedX = 0;
			// Example: at animTick 12 the x is -50, so the clip starts at 0 and is 83-50 = 33 px
			// wide.
			width += bounceOffsets[animTick];
		  } else
			if (clippedX + 83 > 176) {
			  // Example: at animTick 0 the x is 150, and 150+83 = 233 exceeds 176, so the width
			  // becomes 26.
			  width = 176 - clippedX;
			if (width < 0) {
			  width = 0;
			}
		  }
		  int height = 62;
		  clippedY = trackHeights[animTick];
		  g.setClip(clippedX, clippedY, width, height);
		  // From animTick 5 on, the source is shifted 83 px to show the sprite's second frame.
		  g.drawImage(spriteImage, bounceOffsets[animTick] - (animTick >= 5 ? 1 : 0) * 83, clippedY, 20);
		  // The full clip is restored before the background and the numbers are drawn.
		  setClip(g);
		}
		g.drawImage(backgroundImage, 0, 0, 20);
		g.fillRect(48, 185, (volume * 4) / 10, 2);
		drawCountdown(digitsImage, g, 102, 183);
		drawNumber(digitsImage, phase, g, 21, 16);
	}

	public void resetToMenu(boolean flag) {
		(new Thread() {
			public void run() {
				// Runs on its own thread. Each setLoadingProgress sleeps 100 ms, so the bar is
				// visible for about a second.
				setLoadingProgress(0);
				stopMusic();
				setLoadingProgress(5);
				SleepyMIDlet.instance.store.volume = volume;
				SleepyMIDlet.instance.store.saveSettings();
				setLoadingProgress(20);
				// Scene images are dropped before the menu images are reloaded, so both sets are
				// not held at once.
				backgroundImage = spriteImage = digitsImage = scrollingBgImage = catImage = clockImage = waterImage = null;
				setLoadingProgress(40);
				// screenState changes while the bar still covers the screen; the menu appears only
				// once progress returns to -1.
				screenState = 100;
				System.gc();
				setLoadingProgress(50);
				releaseImages();
				setLoadingProgress(60);
				loadImages();
				setLoadingProgress(95);
				System.gc();
				setLoadingProgress(-1);
			}
		}).start();
	}

	public void stopMusic() {
		try{
  		// Nulling the player lets later calls see that no music is loaded.
  		if (musicPlayer != null) {
  		  musicPlayer.stop();
  		  musicPlayer.deallocate();
  		  musicPlayer = null;
  		}
		}catch(Exception e){
		  e.printStackTrace();
		}
	}

	public void playMusic(int i) {
		// Any previous player is stopped, deallocated and closed before a new one is created.
		if (musicPlayer != null) {
		  try {
			musicPlayer.stop();
		  } catch (MediaException mediaexception) {
			mediaexception.printStackTrace();
		  }
		  musicPlayer.deallocate();
		  musicPlayer.close();
		}
		try {
		  switch (i) {
			case 0:
			  musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/0.mid"), "audio/midi");
			  break;
			case 1:
			  musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/clock.mid"), "audio/midi");
			  break;
			case 2:
			  musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/water.mid"), "audio/midi");
			  break;
		  }
		  musicPlayer.realize();
		  volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
		  volumeControl.setLevel(volume);
		  // Only track 0 loops forever and starts here. Tracks 1 and 2 play once, and updateState
		  // starts them again at each cycle.
		  if(i==0){
			musicPlayer.setLoopCount(-1);
			musicPlayer.start();
		  }else{
		    musicPlayer.setLoopCount(1);
		  }
		} catch (IOException ioexception) {
		  ioexception.printStackTrace();
		} catch (MediaException mediaexception1) {
		  mediaexception1.printStackTrace();
		}
	}
	

	public void drawNumber(Image image, int i, Graphics g, int x, int y) {
		if (i < 0) {
		  return;
		}
		// Pads the number to two digits, so 7 becomes "07".
		String text = (new StringBuffer(String.valueOf(i))).toString();
		if (i < 10) {
		  text = (new StringBuffer("0")).append(i).toString();
		}
		byte[] values = text.getBytes();
		for (int j = 0; j < values.length; j++) {
		  g.setClip(x + j * 6, y, 6, 7);
		  // Each digit shows one 6-px glyph from a 0-9 strip. Example: digit 7 at column x+6 draws
		  // the strip at x+6-42 = x-36, exposing glyph 7.
		  g.drawImage(image, (x + j * 6) - (values[j] - 48) * 6, y, 20);
		}
		setClip(g);
	}

	private void setClip(Graphics g) {
		g.setClip(0, 0, 176, 204);
	}

	public void drawCountdown(Image image, Graphics g, int x, int y) {
		// Remaining whole seconds. Example: 10 minutes with 125 s elapsed gives
		// (600000-125000)/1000 = 475, shown as 07 and 55.
		long timeDiff = (timerMinutes * 1000 * 60 - System.currentTimeMillis() + startTime) / 1000L;
		int minutes = (int)(timeDiff / 60L);
		// After the time is up, for example at -5 s, minutes becomes 0 and seconds -5, and
		// drawNumber skips the negative seconds.
		int seconds = (int)(timeDiff % 60L);
		drawNumber(image, minutes, g, x, y);
		drawNumber(image, seconds, g, x + 14, y);
	}

	private boolean sendSms(String s, String s1) {
		boolean flag = false;
		errorMessage = null;
		infoMessage = "正在发送购买短信";
		String s2 = "";
		// The prefix stays empty unless the current time is past a fixed millisecond constant.
		if(System.currentTimeMillis()>1193846400359L)
			s2 = "1066";
		String s3 = (new StringBuffer("sms://")).append(s2).append(s).toString();
		System.out.println(s1);
		MessageConnection messageconnection = null;
		try {
		  messageconnection = (MessageConnection)Connector.open(s3);
		  TextMessage textmessage = (TextMessage)messageconnection.newMessage("text");
		  textmessage.setPayloadText(s1);
		  messageconnection.send(textmessage);
		  // Success means only that send returned without throwing; the connection is closed in
		  // finally either way.
		  flag = true;
		} catch (Exception exception) {
		  errorMessage = "发送购买短信失败";
		} finally {
			try {
			if (messageconnection != null) {
			  messageconnection.close();
			}
			} catch (IOException ioexception) {
			  ioexception.printStackTrace();
			}
		}
		// Clearing the status lets the popup show its Send label again.
		infoMessage = null;
		return flag;
	}

	public void drawMenuScreen(Graphics g) {
		g.drawImage(mainImage, 0, 0, 20);
		g.setColor(0xff0000);
		// The minutes bar is timerMinutes*5/2 px, so the range 1 to 30 gives 2 to 75 px.
		g.fillRect(50, 102, timerMinutes * 5 / 2, 7);
		g.setClip(72, 142, 32, 32);
		g.drawImage(speedImage, 72 - speedIndex * 32, 142, 20);
		if (selectedRow == 1) {
		  // frameCount/10%2 flips every 10 frames (about half a second) and moves both arrows 10
		  // px outward.
		  g.setClip(25 - frameCount / 10 % 2 * 10, 98, 16, 16);
		  g.drawImage(buttonImage, 25 - frameCount / 10 % 2 * 10, 98, 20);
		  g.setClip(136 + frameCount / 10 % 2 * 10, 98, 16, 16);
		  // The right arrow is the second 16-px half of buttonImage, so the strip is drawn 16 px
		  // further left.
		  g.drawImage(buttonImage, (136 + frameCount / 10 % 2 * 10) - 16, 98, 20);
		}
		if (selectedRow == 2) {
		  g.setClip(45 - frameCount / 10 % 2 * 10, 150, 16, 16);
		  g.drawImage(buttonImage, 45 - frameCount / 10 % 2 * 10, 150, 20);
		  g.setClip(116 + frameCount / 10 % 2 * 10, 150, 16, 16);
		  g.drawImage(buttonImage, (116 + frameCount / 10 % 2 * 10) - 16, 150, 20);
		}
		if (selectedRow == 0) {
		  g.setClip(25 - frameCount / 10 % 2 * 10, 52, 16, 16);
		  g.drawImage(buttonImage, 25 - frameCount / 10 % 2 * 10, 52, 20);
		  g.setClip(136 + frameCount / 10 % 2 * 10, 52, 16, 16);
		  g.drawImage(buttonImage, (136 + frameCount / 10 % 2 * 10) - 16, 52, 20);
		}
		g.setClip(48, 37, 80, 40);
		// Modes are 80-px frames; during a scroll the strip moves by scrollOffset toward the
		// target frame.
		g.drawImage(modeImage, 48 - modeIndex * 80 + (scrollForward ? -1 : 1) * scrollOffset, 37, 20);
		setClip(g);
		if (popupState > 0) {
			int width = 100;
			int height = 55;
		  // White rounded panel at (10,55), 156 wide and 100 high, holding the unlock text.
		  drawRoundedPanel(g, 10, height, 156, width);
		  g.drawString("本模式需发送短信", 88, 60, 17);
	      g.drawString("开启，一次发送", 88, 80, 17);
		  g.drawString("永久可用，资费2元", 88, 100, 17);
		  if (infoMessage != null) {
			g.drawString(infoMessage, 88, 120, 17);
		  } else if (errorMessage != null) {
			g.setColor(0xff0000);
			g.drawString(errorMessage, 88, 120, 17);
			g.setColor(0);
		  }
		  // Send is offered only while the mode is locked and no send is in progress. Anchors 36
		  // and 40 put both labels' bottoms at y 153, at the left and right edges.
		  if (!SleepyMIDlet.instance.store.options[modeIndex] && infoMessage == null) {
			 g.drawString("发送", 15, height + width - 2, 36);
		  }
		  g.drawString("关闭", 161, height + width - 2, 40);
		}
	}

	private void drawRoundedPanel(Graphics g, int x, int y, int width, int height) {
		g.setColor(0);
		g.drawRoundRect(x, y, width, height, 10, 10);
		g.setColor(0xffffff);
		g.fillRoundRect(x + 1, y + 1, width - 1, height - 1, 10, 10);
		g.setColor(0);
	}

	/**
	 * Converts screen coordinates to play-area coordinates; the bounds are strict, so edge pixels
	 * do not count.
	 */
	public boolean hitTest(int i, int j, int x, int y, int x0, int y2) {
		int x1 = i - offsetX;
		int y1 = j - offsetY;
		return x1 > x && x1 < x0 && y1 > y && y1 < y2;
	}

	public void pointerPressed(int i, int j) {
		if (popupState == 0) {
		  // The bottom-corner soft-key zones work only when no popup is open.
		  if (hitTest(i, j, 0, 174, 40, 204)) {
			keyPressed(-6);
			return;
		  }
		  if (hitTest(i, j, 136, 174, 176, 204)) {
			keyPressed(-7);
			return;
		  }
		}
		switch (screenState) {
		  case 0:
			if (hitTest(i, j, 68, 174, 108, 204)) {
			  keyPressed(23);
			}
			break;
		  case 100:
			if (popupState > 0) {
			if (hitTest(i, j, 9, 135, 45, 158)) {
			  keyPressed(-6);
			  return;
			}
		    if (hitTest(i, j, 127, 136, 166, 158)) {
			  keyPressed(-7);
			}
			}
			break;
		  default:
			break;
		}
	}

	public void drawSplashScreen(Graphics g) {
		g.drawImage(firstImage, 0, 0, 20);
	}

	public void keyPressed(int i) {
		// Keys are ignored while a load thread runs.
		if (loadingProgress >= 0) {
		  return;
		}
		pushKey(i);
		// A matching sequence toggles cheatActive and consumes the key.
		if (matchesCheatCode()) {
		  cheatActive = !cheatActive;
		  return;
		}
		switch (screenState) {
		  case 0:
			switch (i) {
		      case -7:
			    screenState = 100;
			    break;
				
		      case -6:
			    SleepyMIDlet.instance.exit();
			    break;
				
		      case -5: 
		      case -1:
		      case 23: 
			    // Set before showHelp so that the hideNotify caused by leaving the screen does not
			    // reset to the menu.
			    pendingReturn = true;
			    SleepyMIDlet.instance.showHelp(this);
			    break;
		    }
		    break;
		  case 100: 
		    if (popupState == 0) {
			  switch (i) {
			    case -3:
			      switch (selectedRow) {
				    case 0:
				      // -3 lowers and -4 raises the value on the highlighted row, within its
				      // limits.
				      if (modeIndex > 0) {
					   targetMode = modeIndex - 1;
					   scrollForward = false;
				      }
				      break;

				    case 1:
				      if (timerMinutes > 1) {
					   timerMinutes--;
				      }
				      break;

				    case 2:
				      if (speedIndex > 0) {
					   speedIndex--;
				      }
				      break;
			      }
			      break;

			    case -4:
			      switch (selectedRow) {
				    case 0:
				      if (modeIndex < 2) {
					   targetMode = modeIndex + 1;
					   scrollForward = true;
				      }
				      break;

				    case 1:
				      if (timerMinutes < 30) {
					   timerMinutes++;
				       }
				      break;
				      
				    case 2:
				      if (speedIndex < 2) {
					   speedIndex++;
				      }
				      break;
				}
		        break;

			    case -6:
			      showSplash();
			      break;

			    case -5:
			    case -7:
			      // Confirming during a scroll jumps straight to the target mode.
			      if (modeIndex != targetMode) {
					 modeIndex = targetMode;
					 scrollOffset = 0;
			      }
			      // A locked mode opens the unlock popup instead of starting.
			      if (!SleepyMIDlet.instance.store.options[modeIndex]) {
			        popupState = 1;
			      } else {
					 // Settings are saved before the scene loads.
					 SleepyMIDlet.instance.store.timerMinutes = timerMinutes;
					 SleepyMIDlet.instance.store.speedIndex = speedIndex;
					 SleepyMIDlet.instance.store.modeIndex = modeIndex;
					 SleepyMIDlet.instance.store.saveSettings();
					 volume = SleepyMIDlet.instance.store.volume;
					// Mode 0 runs the track scene (200), 1 the cat scene (300) and 2 the water
					// scene (400).
					switch (modeIndex) {
					  case 0:
						enterClockScreen();
						break;
					  case 2:
						enterWaterScreen();
						break;
					  case 1:
						enterCatScreen();
						break;
					}
			      }
			      break;

			    // 上下方向键
			    case -2:
			      if (selectedRow < 2) {
				    selectedRow++;
			      }
			      break;

			    case -1: 
			      if (selectedRow > 0) {
				    selectedRow--;
			      }
			      break;
			  }
			} else {
					if (i == -6) {
						// The message is sent on its own thread so the UI keeps painting the
						// status while it sends.
						if (!SleepyMIDlet.instance.store.options[modeIndex] && infoMessage == null) {
							final int target = modeIndex;
							new Thread() {
								public void run() {
										boolean sendSuccess = sendSms("9191927", (new StringBuffer("4503TJ-000-"))
											.append(SleepyMIDlet.instance.channel)
											.append("-31-")
											.append(SleepyMIDlet.instance.console)
											.append("-").append(target).toString());
								if (sendSuccess) {
											// The mode is marked unlocked and saved only after a
											// successful send.
											SleepyMIDlet.instance.store.options[target] = true;
								SleepyMIDlet.instance.store.saveSettings();
											errorMessage = "成功开启";
								} else {
										errorMessage = "发送短信失败";
								}
								}
							}.start();
						}
							// This break leaves case 100, so a -6 never reaches the -7 check
							// below.
							break;
					}
					if(i == -7){
							// Closing the popup also clears any result message.
							popupState = 0;
							errorMessage = null;
					}
			}
			break;

		case 200: 
		case 300: 
		case 400: 
		  switch (i) {
			case -4:
			  // Volume moves in steps of 10 within 0 to 100 and is applied to the live player.
			  if (volume < 100) {
				volume += 10;
				volumeControl.setLevel(volume);
			  }
			  break;
				
			case -3:
			  if (volume > 0) {
				volume -= 10;
				volumeControl.setLevel(volume);
			  }
			  break;
				
			case -6:
			  resetToMenu(false);
			  break;
				
			case -7:
			  // Setting exitRequested first keeps the hideNotify caused by exiting from starting a
			  // menu reload.
			  exitRequested = true;
			  SleepyMIDlet.instance.store.volume = volume;
			  SleepyMIDlet.instance.store.saveSettings();
			  SleepyMIDlet.instance.exit();
			  break;
		  }
	}
  }

	public void showSplash() {
		screenState = 0;
	}

	public void run() {
		long frameTime = 0;
		long elapsed = 0;
		while (running) {
		  if (paused) {
			  try {
					synchronized (this) {
					  while (paused) {
						// Loops on paused so the thread waits until resume sets it false and
						// notifies.
						this.wait();
					  }
					}
			  } catch (InterruptedException interruptedexception) {
					interruptedexception.printStackTrace();
			  }
		  }
		  frameTime = System.currentTimeMillis();
		  updateState();
		  repaint();
		  frameCount++;
		  if (frameCount > 10240) {
			  frameCount = 0;
		  }
		  elapsed = System.currentTimeMillis() - frameTime;
		  // Each frame is padded to 50 ms, about 20 frames per second.
		  if (elapsed < 50L) {
			  try {
				Thread.sleep(50L - elapsed);
			  } catch (InterruptedException interruptedexception) {
			  }
		  }
		}
	}

	private void updateState() {
		switch (screenState) {
		  case 400: 
			// Tick 0 marks a new water cycle: the music restarts, phase increases and the timer is
			// checked.
			if (animTick == 0) {
				try {
				  if (musicPlayer != null)
					musicPlayer.start();
				} catch (Exception exception) {
				  exception.printStackTrace();
				}
				phase++;
				checkTimeout();
			}
			// Ticks advance every frame until tick 6, then waterCounter counts frames until it
			// resets the cycle.
			if(waterCounter == 0){
				animTick++;
			}else{
				waterCounter++;
				// Example: at speed 0 the wait is 300 frames, about 15 s, and at speed 2 it is 100
				// frames.
				if(waterCounter == (3-SleepyMIDlet.instance.store.speedIndex)*100){
					waterCounter = 0;
					animTick = 0;
				}
			}
			if(animTick==6) {
				waterCounter++;
			}
			break;
		  case 200: 
			// The track advances every (3 - speed) frames: every 3rd frame at speed 0, every frame
			// at speed 2.
			if (frameCount % (3 - SleepyMIDlet.instance.store.speedIndex) == 0) {
				animTick++;
				// One cycle is 16 ticks (0 to 15), after which phase increases and the timer is
				// checked.
				if (animTick > 15) {
				  animTick = 0;
				  phase++;
				  checkTimeout();
				}
				scrollX++;
				if (scrollX > 203) {
				  scrollX = 0;
				}
			}
			break;
			
		  case 300: 
			if (frameCount % 15 == 0) {
				// The cat scene ticks every 15 frames, and every (9 - 3*speed) ticks it counts a
				// phase and restarts the music.
				if (animTick % (9 - SleepyMIDlet.instance.store.speedIndex * 3) == 0) {
			  phase++;
			  try {
				musicPlayer.start();
			  } catch (Exception exception1) {
				exception1.printStackTrace();
			  }
				}
				animTick++;
				if (animTick > 1200) {
			  animTick = 0;
			}
				checkTimeout();
			}
			break;
			
		  case 100: 
			// Both directions add 4 px per frame; after 21 frames the offset passes 80 and the new
			// mode is committed.
			if (targetMode != modeIndex) {
				if (targetMode > modeIndex) {
				  scrollOffset += 4;
				  if (scrollOffset > 80) {
					scrollOffset = 0;
					modeIndex = targetMode;
				  }
				} else {
				  scrollOffset += 4;
				  if (scrollOffset > 80) {
					scrollOffset = 0;
					modeIndex = targetMode;
				  }
				}
			}
			break;
		}
	}

	public void checkTimeout() {
		// Exits once more than timerMinutes minutes have passed; for 10 minutes that is after
		// 600000 ms.
		if (System.currentTimeMillis() - startTime > timerMinutes * 1000 * 60) {
		  SleepyMIDlet.instance.exit();
		}
	}

	private int randomInt(int i) {
		// Returns 0 to i-1; i must not be 0.
		return Math.abs(random.nextInt() % i);
	}

	private boolean matchesCheatCode() {
		boolean matched = true;
		for (int i = 0; i < cheatCode.length; i++) {
		  if (keyHistory[i] != cheatCode[i]) {
			matched = false;
			break;
		  }
		}
		return matched;
	}

	private void pushKey(int key) {
		// Shifts the history one place toward the end, dropping the oldest key.
		for (int i = 8; i > -1; i--) {
		  keyHistory[i + 1] = keyHistory[i];
		}
		keyHistory[0] = key;
	}

	public void pause() {
		paused = true;
		pauseStartTime = System.currentTimeMillis();
	}

	public void resume() {
		// The time spent paused is added to both running totals.
		long l = System.currentTimeMillis() - pauseStartTime;
		totalPausedTime += l;
		accumulatedPause += l;
		paused = false;
		// Wakes the run loop, which waits on this same monitor.
		synchronized (this) {
		  notify();
		}
	}

	public void showNotify() {
		if (paused) {
		  resume();
		}
		pendingReturn = false;
	}

	public void hideNotify() {
		// Leaving the screen pauses the loop and sends the user back to the menu, except during
		// exit or while help is shown.
		if (!paused) {
		  pause();
		}
		if (!exitRequested && !pendingReturn) {
		  resetToMenu(false);
		}
	}

	private void enterClockScreen() {
		(new Thread() {
			public void run() {
				setLoadingProgress(0);
				// The menu images are freed before the scene images load.
				releaseImages();
				setLoadingProgress(5);
				playMusic(0);
				setLoadingProgress(20);
				backgroundImage = loadImage("bg1");
				setLoadingProgress(40);
				spriteImage = loadImage("s");
				setLoadingProgress(60);
				digitsImage = loadImage("10");
				setLoadingProgress(80);
				scrollingBgImage = loadImage("movebg1");
				setLoadingProgress(95);
				// startTime is set after loading, so the countdown starts when the scene appears.
				startTime = System.currentTimeMillis();
				// The scene state is set before progress returns to -1, so the first frame drawn
				// is the new scene.
				screenState = 200;
				phase = 1;
				setLoadingProgress(-1);
			}
		}).start();
	}

	private void enterCatScreen() {
		(new Thread() {
			public void run() {
				setLoadingProgress(0);
				releaseImages();
				setLoadingProgress(5);
				playMusic(1);
				setLoadingProgress(20);
				backgroundImage = loadImage("bg2");
				setLoadingProgress(40);
				catImage = loadImage("cat");
				setLoadingProgress(60);
				clockImage = loadImage("clock");
				setLoadingProgress(80);
				digitsImage = loadImage("10");
				setLoadingProgress(95);
				startTime = System.currentTimeMillis();
				screenState = 300;
				phase = 0;
				animTick = 0;
				setLoadingProgress(-1);
			}
		}).start();
	}

	private void enterWaterScreen() {
		(new Thread() {
			public void run() {
				setLoadingProgress(0);
				releaseImages();
				setLoadingProgress(5);
				playMusic(2);
				// The field is set directly, so this step has no 100 ms pause.
				loadingProgress = 20;
				backgroundImage = loadImage("bg3");
				setLoadingProgress(40);
				waterImage = loadImage("water");
				setLoadingProgress(60);
				digitsImage = loadImage("10");
				setLoadingProgress(95);
				startTime = System.currentTimeMillis();
				phase = 0;
				animTick = 0;
				waterCounter = 0;
				screenState = 400;
				setLoadingProgress(-1);
			}
		}).start();
	}

	private void releaseImages() {
		modeImage = mainImage = buttonImage = speedImage = firstImage = null;
		System.gc();
	}

	private void drawLoadingBar(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(37, 184, 102, 15);
		g.setColor(0);
		// The fill width equals the progress value, up to 95 px inside a 102-px frame.
		g.fillRect(38, 185, loadingProgress, 13);
	}

	private void setLoadingProgress(int i) {
		loadingProgress = i;
		try {
		  // The sleep lets each step show on the bar before the next one runs.
		  Thread.sleep(100L);
		} catch (InterruptedException interruptedexception) {
		  interruptedexception.printStackTrace();
		}
	}

}
