package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen {
	
	private Image[] logos;
	private byte stage;
	public boolean pendingTransition = false;
	
	public int logoCount = 0;
	public int frameTicks = 0;

	public static final int[] BASE_DURATIONS = { 15, 15, 15, 15 }; // in update ticks
	public int[] durations = new int[4];

	/*
	 * Scales the durations, loads the logos and initialises instance variables.
	 */
	public final void init() {
		try {
			for (int i = 0; i < durations.length; i++)
				durations[i] = (BASE_DURATIONS[i] * 14) / 10;
			stage = 0;
			logos = new Image[4]; // up to four logos
			for(int i=0;i<4;i++){
				logos[i] = null;
				try{
					// Missing logos are skipped, so the loaded ones sit packed at the front of the
					// array and logoCount counts only those.
					logos[logoCount] = Image.createImage("/logo" + (i + 1) + ".png");
					if (logos[logoCount] != null)
						logoCount++;
				} catch(Exception e) {}
			}
			pendingTransition = false;
			frameTicks = 0;
		} catch (Exception e) {
			
		}
	}

	/*
	 * Check if transition is pending and go to following screen if true;
	 * otherwise check if it is time to change logo and update properly the
	 * stage.
	 */
	public final void update() {
		
		// The screen change happens one update after the flag is set, so the last stage still gets
		// one more frame.
		if (pendingTransition) {
			pendingTransition = false;
			canvas.setScreen(canvas.world);
			return;
		}
		final boolean endOfStage = ++frameTicks >= durations[stage];
		if (endOfStage) {
			++stage;
			frameTicks = 0;
			// With no logos loaded, the first stage end already triggers the transition.
			if (stage >= logoCount) {
				pendingTransition = true;
			}
		}
	}

	public final void leave() {
		logos = null;
	}

	public final void onKeyDown(int keyCode) {
		// Key and pointer presses only end the splash once the first logo has run its full
		// duration.
		if (stage < 1) // logo1 cannot be "skipped"
			return;
		pendingTransition = true;
	}

	public final void onPointerPressed(int x, int y) {
		if (stage < 1) // logo1 cannot be "skipped"
			return;
		pendingTransition = true;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 240, 320);
		if (stage < logoCount) {
			g.drawImage(logos[stage], 240/2, 320/2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

}
