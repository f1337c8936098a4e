package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This is a very simple "debug" screen. It is not meant to be viewed by users,
 * but only used during development to check which key codes the phone
 * reports.
 */
public final class LastKeyOverlay extends Screen {
	/**
	 * Taken once at construction, so the overlay keeps drawing with whatever theme object
	 * AppConfig held at that moment.
	 */
	private AppConfig settings = AppConfig.getInstance();
	public int lastKey;

	public boolean handleKey(int keyCode) {
		// Consumes no key, so every key code falls through to the caller.
		return false;
	}

	public void paintContent(Graphics g) {
		g.setColor(settings.colors.background);
		g.setFont(settings.colors.font);
		g.fillRect(0, 0, width, height);

		g.setColor(settings.colors.foreground);
		g.drawString("LastKey: " + lastKey, 0, 0, 0);
	}
}
