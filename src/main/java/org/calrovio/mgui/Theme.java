/*
 * Holds one shared set of RGB colours and fonts, created eagerly and reached through getInstance.
 * The fields are public and mutable, so a change to the shared instance is seen by every caller of
 * getInstance.
 */
package org.calrovio.mgui;

import javax.microedition.lcdui.Font;

public final class Theme {
	private static Theme instance = new Theme();
	
	public int background = 0xd5ded9;

	public int foreground = 0x7a6a53;
	
	public int textColor = 0xd9ceb2;

	public int highlightBackground = 0x7a6a53;

	public int highlight = 0xd5ded9;

	public int shadow = 0x948c75;

	public int highlightForeground = 0xd5ded9;

	public int fillColor = 0x948c75;
	
	public Font font;
	public Font highlightFont;
	public Font labelFont;
	
	public Theme() {
		// All three fonts start as the same medium bold proportional font.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		highlightFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}
	
	public static Theme getInstance() {
		return instance;
	}
}
