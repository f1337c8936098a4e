package unnamed;

import javax.microedition.lcdui.Graphics;

import org.calrovio.mgui.Theme;

/**
 * This widget shows a progress bar with a centered label.
 * 
 */
public final class ProgressBar extends Widget {
	// Constraints of the currently set data.
	private int minValue = 0;
	private int maxValue = 100;
	private int value = 0;
	private String label = "";
	
	private Theme colors;

	public ProgressBar() {
		super();
		colors = Theme.getInstance();
	}
	
	/**
	 * Resets the minimum, which is always 0.
	 * 
	 * @param newMinimum ignored.
	 */
	public void setMinimum(int newMinimum) {
		// The argument is ignored, so the range always stays 0..100 and the division in paint
		// never divides by zero.
		this.minValue = 0;
	}
	
	/**
	 * Resets the maximum, which is always 100.
	 * 
	 * @param newMaximum ignored.
	 */
	public void setMaximum(int newMaximum) {
		this.maxValue = 100;
	}
	
	/**
	 * Sets the Label that is drawn on the bar. A null label is shown as
	 * "null".
	 * 
	 * @param label The text to render.
	 */
	public void setLabel(String label) {
		if (label != null) {
			this.label = label;
		} else {
			this.label = "null";			
		}		
	}
	
	/**
	 * Modify the Progress bar to a new Position.
	 * 
	 * @param value The position (in the current range scale) of the bar to
	 * 			render.
	 */
	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Draws the bar and the label. Values out of range show an empty bar.
	 */
	public void paint(Graphics g) {
		g.setColor(colors.background);
		g.fillRect(0, 0, width, height);

		int progress = 0;
		if ((value >= minValue) && (value <= maxValue)) {
			// Fill width is proportional to the position in the range. For example, width 200 and
			// value 25 gives 50 px.
			progress = (width) * (value - minValue) / (maxValue - minValue);
		}
		g.setColor(colors.fillColor);
		g.fillRect(0, 0, progress, height);
		
		// Draw a line around the possible progress area:
		g.setColor(colors.highlight);
		g.drawRect(0, 0, width - 1, height - 1);

		// When the text color would match the background, a fixed light gray is used so the label
		// stays visible.
		if (colors.textColor != colors.background) {
			g.setColor(colors.textColor);
		} else {
			g.setColor(0x00d0d0d0);
		}
		// Draw the label centered, with its baseline just above the bottom
		g.setFont(colors.labelFont);
		g.drawString(label, width / 2, height - 4, Graphics.BASELINE | Graphics.HCENTER);
	}
}
