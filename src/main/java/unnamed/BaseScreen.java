/*
 * Base for menu screens: subclasses supply reset, exit, layout, painting and a per-frame tick,
 * while the static helpers forward key queries to Screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// abstract screen: layout, painting, per-frame update and key state queries
public abstract class BaseScreen extends Drawable {
	public Listener listener;

	/**
	 * Per-frame update only reruns the subclass layout; drawing and input are handled in paint and
	 * tick.
	 */
	public final void update() {
		this.updateLayout();
	}

	public abstract void reset();

	public abstract void onExit();

	public abstract void updateLayout();

	public abstract void paint(Graphics g);

	public abstract void tick();

	public static final boolean isKeyDown(int keyCode) {
		return Screen.keyDown(keyCode);
	}

	public static final boolean isKeyPressed(int keyCode) {
		return Screen.keyPressed(keyCode);
	}

	public static final boolean isKeyReleased(int keyCode) {
		return Screen.keyReleased(keyCode);
	}
}
