/*
 * Draws a framed chart with a centre cross of axes, tick marks, range labels and up to two cursor
 * lines: a horizontal bar placed by the vertical value and a vertical bar placed by the horizontal
 * value. Callers set the bounds and the value ranges, feed values through the setters, then call
 * paint; a NaN value hides its cursor. Each paint maps a value linearly from its min–max range
 * onto the pixel box. Each paint also plays tones, at most once per tone interval, so tones only
 * sound while paint keeps being called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

import org.calrovio.mgui.Theme;

public final class ChartView {


	/**
	 * Value range of the horizontal axis; min and max must differ, because paint divides by their
	 * difference.
	 */
	private double minHorizontal;
	private double maxHorizontal;

	/**
	 * Value range of the vertical axis, with the same rule that min and max must differ.
	 */
	private double minVertical;
	private double maxVertical;

	/**
	 * Tick counts per half axis; the constructor sets both to 10 and nothing shown changes them.
	 */
	private int horizontalDivisions;
	private int verticalDivisions;

	private boolean showLabels = true;

	/**
	 * Tone flags and throttle: paint plays at most one round of tones per 800 ms, measured from
	 * lastToneTime.
	 */
	private boolean verticalToneOn = false;
	private boolean horizontalToneOn = false;
	private long lastToneTime = 0L;
	private long toneIntervalMs = 800L;

	/**
	 * Cursor values; NaN, the start value, means no cursor and no tone for that axis.
	 */
	private double horizontalValue = Double.NaN;
	private double verticalValue = Double.NaN;

	private Theme palette = Theme.getInstance();

	public ChartView(double minHoriz, double maxHoriz, int initialMinScale,
			double minVert, double maxVert, int initialMaxScale) {
		super();

		this.minHorizontal = minHoriz;
		this.maxHorizontal = maxHoriz;

		this.maxVertical = maxVert;
		this.minVertical = minVert;

		this.verticalDivisions = 10;
		this.horizontalDivisions = 10;

	}

	/**
	 * Pixel box of the chart, set by setBounds before painting; until then all four are 0.
	 */
	private int left, top, width, height;

	public final void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.height = height;
		this.width = width;
	}

	public final void setHorizontalValue(double v) {
		this.horizontalValue = v;
	}

	public final void setVerticalValue(double v) {
		this.verticalValue = v;
	}

	public final boolean isVerticalToneOn() {
		return verticalToneOn;
	}

	public final void setVerticalToneOn(boolean verticalToneOn) {
		this.verticalToneOn = verticalToneOn;
	}

	public final boolean isHorizontalToneOn() {
		return horizontalToneOn;
	}

	public final void setHorizontalToneOn(boolean horizontalToneOn) {
		this.horizontalToneOn = horizontalToneOn;
	}

	public final double getMaxVertical() {
		return maxVertical;
	}

	public final void setMaxVertical(double maxVertical) {
		this.maxVertical = maxVertical;
	}

	public final double getMinVertical() {
		return minVertical;
	}

	public final void setMinVertical(double minVertical) {
		this.minVertical = minVertical;
	}

	public final double getMaxHorizontal() {
		return maxHorizontal;
	}

	public final void setMaxHorizontal(double maxHorizontal) {
		this.maxHorizontal = maxHorizontal;
	}

	public final double getMinHorizontal() {
		return minHorizontal;
	}

	public final void setMinHorizontal(double minHorizontal) {
		this.minHorizontal = minHorizontal;
	}

	/**
	 * Plays the note for 300 ms at volume 100 through the MIDP tone player; any failure is only
	 * printed, so painting goes on.
	 */
	private static void playTone(int note) {
		try {
			System.out.println("Playing: Note: " + note);
			Manager.playTone(note, 300, 100);
		} catch (Exception e) {
			System.out.println("Warning: Unable to play tone: "
					+ e.getMessage());
		}
	}

	/**
	 * Refreshed from the current font at the start of each paint, and used to place labels
	 * relative to the top and bottom edges.
	 */
	private int fontHeight = 10;

	public final void paint(Graphics g) {

		fontHeight = g.getFont().getHeight();

		g.setColor(palette.foreground);
		g.drawRect(left, top, width, height);

		// ********** Vertical Cursor ***********

		if (!Double.isNaN(this.verticalValue)) {
			// The cursor is clamped into the range so it stays inside the box, while the label
			// still shows the unclamped value. Pixel rows grow downward, so the value is measured
			// up from the bottom: with top 0, height 100, range 0 to 10 and value 2.5, pos is 100
			// - 25 = 75.
			double realV = this.verticalValue;
			if (realV > this.maxVertical)
				realV = this.maxVertical;
			if (realV < this.minVertical)
				realV = this.minVertical;
			int pos = (int) (top + height - (height * (realV - this.minVertical) / (this.maxVertical - this.minVertical)));

			g.setColor(palette.foreground);
			// A 3 px thick bar centred on pos.
			g.fillRect(left, pos - 1, width, 3);

			if (showLabels) {

				String ss;
				// Values under 2 in magnitude keep their decimals, e.g. "1.5"; larger ones are
				// truncated toward zero, so 12.7 shows as "12".
				if (Math.abs(this.verticalValue) < 2)
					ss = Double.toString(this.verticalValue);
				else
					ss = Integer.toString((int) this.verticalValue);
				int displacement;
				int anchor;
				// In the lower half the label sits 3 px above the bar, otherwise 3 px below it, so
				// it leans toward the centre.
				if (pos > (height / 2 + top)) {
					anchor = Graphics.BOTTOM | Graphics.LEFT;
					displacement = -3;
				} else {
					anchor = Graphics.TOP | Graphics.LEFT;
					displacement = 3;
				}
				g.drawString(ss, left + 3 + 40, pos + displacement, anchor);

			}
		} /////////// Vertical Cursor

		// ********** Horizontal Cursor ***********

		if (!Double.isNaN(this.horizontalValue)) {
			// Same clamping as the vertical cursor, but x grows to the right: with left 0, width
			// 200, range 0 to 100 and value 25, pos is 50.
			double realV = this.horizontalValue;
			if (realV > this.maxHorizontal)
				realV = this.maxHorizontal;
			if (realV < this.minHorizontal)
				realV = this.minHorizontal;
			int pos = (int) (left + (width * (realV - this.minHorizontal) / (this.maxHorizontal - this.minHorizontal)));

			g.setColor(palette.foreground);
			g.fillRect(pos - 1, top, 3, height);

			if (showLabels) {
				String ss;
				if (Math.abs(this.horizontalValue) < 2)
					ss = Double.toString(this.horizontalValue);
				else
					ss = Integer.toString((int) this.horizontalValue);

				int displacement;
				int anchor;

				// Right of centre the label is right-anchored 3 px left of the bar, otherwise
				// left-anchored 3 px right of it. It hangs one font height plus 3 px below the
				// top, under the max-vertical label.
				if (pos > (width / 2 + left)) {
					anchor = Graphics.TOP | Graphics.RIGHT;
					displacement = -3;
				} else {
					anchor = Graphics.TOP | Graphics.LEFT;
					displacement = 3;
				}
				g.drawString(ss, pos + displacement, top + 3 + fontHeight,
						anchor);

			}
		} /////////// Horizontal Cursor

		// ******* Axes ********

		int centerX = width / 2 + left;
		// The axes cross at the centre of the box, not at the zero of either range.
		int centerY = height / 2 + top;

		g.setColor(palette.foreground);
		g.drawLine(left, centerY, left + width, centerY);
		g.drawLine(centerX, top, centerX, top + height);

		g.setColor(palette.foreground);
		int scaleDivSizeHoriz = 10;
		// The step is computed in integer arithmetic before the cast, so width 205 with 10
		// divisions gives 205 / 20 = 10 px. The loop starts at i = 0, so the first tick lies on
		// the vertical axis; ticks rise 10 px above the horizontal axis on both sides.
		float leftStep = (float) (width / (2 * horizontalDivisions));
		for (int i = 0; i < horizontalDivisions; i++) {
			int tickOffset = (int) (i * leftStep);

			g.drawLine(centerX + tickOffset, centerY, centerX + tickOffset,
					centerY - scaleDivSizeHoriz);
			g.drawLine(centerX - tickOffset, centerY, centerX - tickOffset,
					centerY - scaleDivSizeHoriz);
		}

		int scaleDivSizeVertical = 10;
		// Same stepping for the vertical axis, with ticks reaching 10 px left of it.
		float yStep = (float) (height / (2 * verticalDivisions));
		for (int i = 0; i < verticalDivisions; i++) {
			int yTickOffset = (int) (i * yStep);

			g.drawLine(centerX, centerY + yTickOffset, centerX
					- scaleDivSizeVertical, centerY + yTickOffset);
			g.drawLine(centerX, centerY - yTickOffset, centerX
					- scaleDivSizeVertical, centerY - yTickOffset);
		}

		// ******** Labels ********

		centerX = width / 2 + left;
		centerY = height / 2 + top;

		g.setColor(palette.foreground);
		int anchor = Graphics.TOP | Graphics.LEFT;
		// Range limits are printed truncated to int. Max sits at the top and min one font height
		// plus 3 px above the bottom, both beside the vertical axis. Then min goes at the left and
		// max right-anchored at the right end of the horizontal axis.
		g.drawString(Integer.toString((int) maxVertical), centerX + 3, top,
				anchor);
		g.drawString(Integer.toString((int) minVertical), centerX + 3, top
				+ height - fontHeight - 3, anchor);
		g.drawString(Integer.toString((int) minHorizontal), left + 3, centerY,
				anchor);

		anchor = Graphics.TOP | Graphics.RIGHT;
		g.drawString(Integer.toString((int) maxHorizontal), left + width,
				centerY, anchor);

		// *********** playtone *******

		if ((verticalToneOn || horizontalToneOn)
				&& (System.currentTimeMillis() - this.lastToneTime) >= this.toneIntervalMs) {
			// The timestamp is taken before either tone, so both cursors share one throttle and
			// may sound together in the same paint.
			lastToneTime = System.currentTimeMillis();

			if (verticalToneOn && !Double.isNaN(this.verticalValue)) {
				// The value's fraction of the range spans 24 notes above 69, clamped to 69..93: at
				// mid range the note is 69 + 12 = 81.
				int note = (int) (24 * ((verticalValue - minVertical) / (maxVertical - minVertical))) + 69;
				if (note < 69)
					note = 69;
				if (note > (45 + 48))
					note = (45 + 48);
				playTone(note);
			}
			if (horizontalToneOn && !Double.isNaN(this.horizontalValue)) {
				// Horizontal tones use the same mapping starting from 33, clamped to 33..57, so
				// they stay below the vertical ones.
				int note = (int) (24 * ((horizontalValue - minHorizontal) / (maxHorizontal - minHorizontal))) + 33;
				if (note < 33)
					note = 33;
				if (note > 57)
					note = 57;
				playTone(note);
			}
		} // playTone

	}

} // ChartView
