/*
 * Swaps images and sound between game phases. requestLoad records a numbered step and sets
 * pending, loadNext performs that step and clears pending, and paint draws the loading picture.
 * Step 0 returns to the menu, steps 1 to 12 load level art, 100 and 101 replace the plane sheet,
 * and 50 to 52 replace the menu background. Images about to be replaced are set to null and
 * System.gc is called first, so the old image can be reclaimed before the new one is allocated.
 */
package selmerio;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

public class LoadingScreen {
	GameCanvas midlet;
	Image loadingImage;
	boolean pending;
	byte loadStep;

	public LoadingScreen(GameCanvas midlet_) {
		midlet = midlet_;
		try {
			loadingImage = Image.createImage("/loading.png");
		} catch (Exception e) {
			System.out.println("tmd");
		}
		// -1 matches no step, so the first request is always taken.
		loadStep = -1;
	}

	void requestLoad(byte loadStep_) {
		// Repeating the current step is ignored, so Gameplay.update can request step 0 on every
		// tick after game over without reloading.
		if (loadStep == loadStep_)
			return;
		pending = true;
		loadStep = loadStep_;
	}

	void loadNext() {
		// Releases the game images and both sound players, then loads the five menu images. A
		// failure while closing the players is printed, and the menu images still load.
		if (loadStep == 0) {
			for (byte i = 0; i < 4; i++)
				midlet.gameScene.world.enemyImages[i] = null;
			midlet.gameScene.loader.tiles = null;
			midlet.gameScene.world.numImage = null;
			midlet.gameScene.world.playerImage = null;
			midlet.gameScene.world.bulletImage = null;
			midlet.gameScene.world.shotImage = null;
			midlet.gameScene.world.foodImage = null;
			midlet.gameScene.world.seImage = null;
			midlet.gameScene.world.pauseImage = null;
			midlet.gameScene.world.infoImage= null;
			System.gc();
			try {
				try {
					midlet.sfxPlayer.close();
					midlet.sfxPlayerAlt.close();
					midlet.sfxPlayer.deallocate();
					midlet.sfxPlayerAlt.deallocate();
					midlet.sfxPlayer = midlet.sfxPlayerAlt = null;
					System.gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (midlet.menuScene.vibrateEnabled == 1) {
					midlet.musicCommand(3);
					midlet.stopRequested = false;
					midlet.playRequested = true;
				}
				midlet.menuScene.menuImage = Image.createImage("/opbg.png");
				midlet.menuScene.cursorImage = Image.createImage("/opsel.png");
				midlet.menuScene.pickerImage = Image.createImage("/option.png");
				midlet.menuScene.digitImage = Image.createImage("/char.png");
				midlet.menuScene.background = Image.createImage("/score.png");
			} catch (Exception e) {
				System.out.println("load 0 shit");
			}
		} else if (loadStep <= 12) {
			midlet.menuScene.digitImage = midlet.menuScene.background = null;
			midlet.menuScene.pickerImage = midlet.menuScene.cursorImage = null;
			midlet.menuScene.menuImage = null;
			System.gc();
			try {
				// Only step 1 builds the two WAV players and the images shared by every stage; no
				// later step loads them.
				if (loadStep == 1) {
					try {
						InputStream inputstream = getClass().getResourceAsStream("/bonus.wav");
						midlet.sfxPlayer = Manager.createPlayer(inputstream, "audio/x-wav");
						midlet.sfxPlayer.realize();
						inputstream = getClass().getResourceAsStream("/explosion.wav");
						midlet.sfxPlayerAlt = Manager.createPlayer(inputstream, "audio/x-wav");
						midlet.sfxPlayerAlt.realize();
						VolumeControl volumecontrol = (VolumeControl)((Controllable)midlet.sfxPlayer).getControl("VolumeControl");
						// MicroEmulator's WAV player offers no controls and answers null here.
						if (volumecontrol != null)
							volumecontrol.setLevel(100);
					} catch (IOException ioexception) { 
						
					} catch (MediaException mediaexception) { }
					midlet.gameScene.world.enemyImages[0] = Image.createImage("/cplane.png");
					midlet.gameScene.world.enemyImages[2] = Image.createImage("/cland.png");
					midlet.gameScene.world.numImage = Image.createImage("/num.png");
					midlet.gameScene.world.bulletImage = Image.createImage("/bullets.png");
					midlet.gameScene.world.shotImage = Image.createImage("/myb.png");
					midlet.gameScene.world.foodImage = Image.createImage("/food.png");
					midlet.gameScene.world.seImage = Image.createImage("/se.png");
					midlet.gameScene.world.infoImage = Image.createImage("/info.png");
					midlet.gameScene.world.pauseImage = Image.createImage("/pause.png");
				}
				if ((loadStep & 1) == 1) {
					// Nulls all four references together so the previous stage's sheets can be
					// reclaimed before the new ones load.
					midlet.gameScene.loader.tiles = midlet.gameScene.world.enemyImages[1] = midlet.gameScene.world.enemyImages[3] = midlet.gameScene.world.playerImage = null;
					System.gc();
					midlet.gameScene.loader.tiles = Image.createImage(new StringBuffer().append("/bg").append(loadStep / 2 + 1).append(".png").toString());
					midlet.gameScene.world.enemyImages[1] = Image.createImage(new StringBuffer().append("/plane").append(loadStep / 2 + 1).append(".png").toString());
					midlet.gameScene.world.enemyImages[3] = Image.createImage(new StringBuffer().append("/land").append(loadStep / 2 + 1).append(".png").toString());
					midlet.gameScene.world.playerImage = Image.createImage("/myp.png");
				} else {
					midlet.gameScene.world.enemyImages[1] = midlet.gameScene.world.enemyImages[3] = null;
					System.gc();
					midlet.gameScene.world.enemyImages[1] = Image.createImage(new StringBuffer().append("/boss").append(loadStep / 2).append(".png").toString());
				}
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("load shit, id=").append(loadStep).toString());
			}
		} else if (loadStep == 100) {
			midlet.gameScene.world.playerImage = null;
			try {
				midlet.gameScene.world.playerImage = Image.createImage("/gameover.png");
			} catch (Exception e) {
				System.out.println("load 100 fuck");
			}
		} else if (loadStep == 101) {
			midlet.gameScene.world.playerImage = null;
			try {
				midlet.gameScene.world.playerImage = Image.createImage("/cut.png");
			} catch (Exception e) {
				System.out.println("load 101 fuck");
			}
		} else if (loadStep == 50) {
			midlet.menuScene.background = null;
			System.gc();
			try {
				midlet.menuScene.background = Image.createImage("/help.png");
			} catch (Exception e) {
				System.out.println("asdf0");
			}
		} else if (loadStep == 51) {
			midlet.menuScene.background = null;
			System.gc();
			try {
				midlet.menuScene.background = Image.createImage("/score.png");
			} catch (Exception e) {
				System.out.println("asdf1");
			}
		} else if (loadStep == 52) {
			midlet.menuScene.background = null;
			System.gc();
			try {
				midlet.menuScene.background = Image.createImage("/credit.png");
			} catch (Exception e) {
				System.out.println("asdf2");
			}
		}
		System.gc();
		// Cleared after the step's work, even when a load inside it failed.
		pending = false;
	}

	void paint(Graphics g) {
		if (loadingImage != null)
            g.drawImage(loadingImage, 213, 293, 0x14);
	}
}
