/*
 * Builds one sub-screen, picked by the inherited mode value, each time the view becomes active,
 * then passes update and render calls to it; on deactivation it forwards the change and drops the
 * layer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/* picks a sub-screen by mode when activated and
 * forwards updates and rendering to it.
 */
public final class StateView extends Screen {
	private Screen activeLayer;
	
	public StateView(ScriptEngine p) {
		super(p);
	}
	
	public final void onActiveChanged(boolean b) {
		if(b) {
			switch(mode) {
				case 0:
				activeLayer = new MenuLayer(engine);
				break;
				case 1:
				activeLayer = new MainMenuScreen(engine);
				break;
				case 2:
				activeLayer = new DetailLayer(engine);
				break;
			}
			activeLayer.onActiveChanged(b);
		} else {
			activeLayer.onActiveChanged(b);
			activeLayer = null;
		}
	}
	
	public final void update() {
		// Between deactivation and the next activation no layer exists, so updates and renders do
		// nothing.
		if(activeLayer!=null) {
			activeLayer.update();
		}
	}
	
	public final void render(Graphics g) {
		if(activeLayer!=null){
			activeLayer.render(g);
		}
	}
}
