/*
 * Shows one pack image centred on a filled background: light green-grey for mode 3, white
 * otherwise. startWaiting arms the waiting flag, and any key or tap clears it, which releases the
 * wait loop in Hero.startApp.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SplashCanvas extends GameCanvas {
	Image image;			// 画面内容
	volatile boolean waiting = false;// 等待用户操作
	int mode;

	public SplashCanvas(int mode) {
		super(false);
		// mode is also the pack index; entries 2 and 3 are freed after this decode.
		image = Hero.loadImage(mode);
		this.mode = mode;
	}

	public void startWaiting() {
		waiting = true;	  //  准备等待
		this.repaint();
	}

	public void pointerDragged(int x, int y)
	{
		pointerPressed(x, y);
	}

	public void pointerPressed(int x, int y)
	{
		// Taps reuse keyPressed; the key code passed is ignored.
		keyPressed(20);
	}

	protected void keyPressed(int keyCode) {
		// Read by the busy loop in Hero.startApp on another thread.
		waiting = false;	// 结束等待
	}

	public void paint(Graphics g) {
		// 绘制背景
		if (mode == 3) {
			g.setColor(171, 202, 193);
			g.fillRect(0, 0, getWidth(), getHeight());
		} else {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		// 绘制图片
		g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
	}
}
