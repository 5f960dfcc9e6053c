package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * First-boot screen (StateView mode 0): shows the makers' credit for a moment, or until confirm is
 * pressed, then opens the title menu.
 */
public final class MenuLayer extends Screen {
	private int ticks;

	public MenuLayer(ScriptEngine c) {
		super(c);
	}

	public final void update() {
		// Pre-increment: the layer switches on the 31st update, or sooner on confirm.
		if (++ticks > 30 || KeyState.isPressed(4)) {
			engine.showLayer(0, 1);
		}
	}

	public final void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xFFFFFF);
		g.drawString("示例工作室", (176 - GameUtil.stringWidth("示例工作室")) / 2, 90, 0);
		g.drawString("倾力制作", (176 - GameUtil.stringWidth("倾力制作")) / 2, 110, 0);
	}
}
