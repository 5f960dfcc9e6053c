package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Game-over screen (StateView mode 2), opened when the party falls in a battle it must win;
 * confirm resets the game to the title menu.
 */
public final class DetailLayer extends Screen {

	public DetailLayer(ScriptEngine c) {
		super(c);
	}

	public final void update() {
		// Releasing every key clears this press, so the reset does not see it again.
		if (KeyState.isPressed(4)) {
			KeyState.releaseAll();
			engine.pushStack(new String[] { "reset" }, false);
		}
	}

	public final void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xFFFFFF);
		// Centred on the 176-pixel-wide screen.
		g.drawString("游戏结束", (176 - GameUtil.stringWidth("游戏结束")) / 2, 100, 0);
	}
}
