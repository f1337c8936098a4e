/*
 * Paints a splash screen: a filled background and the fixed label lines, each centred horizontally
 * and stacked one font height apart from the top.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends Screen
{
	private final static String[] labels = {
		"Skyline GPS Map",
		"For more information visit",
		"",
		"skyline.example",
		"",
		"Press '1' to switch view",
		"",
		"Full Version"
	};
	private AppConfig settings;

	public SplashCanvas()
	{
		settings = AppConfig.getInstance();
	}

	protected final void paintContent(Graphics g)
	{
		g.setColor(settings.colors.background);
		g.setFont(settings.colors.font);
		g.fillRect(0, 0, width, height);
		g.setColor(settings.colors.foreground);
		int y = 0;
		Font f = g.getFont();
		int fh = f.getHeight();
		int cx = width / 2;

		for (int i = 0; i < labels.length; i++)
		{
			g.drawString(labels[i], cx, y, Graphics.TOP | Graphics.HCENTER);
			// Empty labels still advance y, which leaves blank lines between groups.
			y += fh;
		}
	}
}
