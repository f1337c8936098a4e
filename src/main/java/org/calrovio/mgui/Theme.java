package org.calrovio.mgui;

import javax.microedition.lcdui.Font;

/**
 * Shared colours as 0xRRGGBB values, plus fonts. All three fonts are currently identical: bold,
 * proportional, medium.
 */
public final class Theme {
	private static Theme instance = new Theme();
	
	public int panelColor = 0xd5ded9;

	public int borderColor = 0x7a6a53;
	
	public int textColor = 0xd9ceb2;

	public int focusColor = 0x7a6a53;

	public int highlightColor = 0xd5ded9;

	public int shadowColor = 0x948c75;
	
	public Font smallFont;
	public Font mediumFont;
	public Font largeFont;
	
	public Theme() {
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}
	
	public static Theme getInstance() {
		return instance;
	}
}
