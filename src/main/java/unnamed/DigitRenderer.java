package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class defines a simple Wrapper-Class around an 
 * Image that contains 0..9 in a horizontal row.
 */
public final class DigitRenderer {
	private Image image;
		
	private int glyphWidth;
	private int glyphHeight;

	/**
	 * Initializes a new Digit-Image from a tabular image source
	 * and specific colours to use to tint the digits.
	 * The source image MUST contain the digits 0-9 horizontally.
	 * 
	 * @param imageName The resource from which to load the image.
	 */
	public DigitRenderer(String imageName, int black, int white) throws IOException {
		// Initialize the Image used as source to display the digits
		image = Image.createImage(imageName);
		
		// Tint this image with the given colours
		TintedImage tintedImage = new TintedImage(image);
		tintedImage.tint(white, black, 0x00000000);
		image = tintedImage.toImage();
		
		// The strip holds ten equal glyphs. For example, a 120 px wide image gives 12 px per
		// digit.
		glyphWidth = image.getWidth() / 10;
		glyphHeight = image.getHeight();

	}
	
	public void drawAligned(Graphics g, int x, int y, String text, int align) {
		char[] chars = text.toCharArray();
		
		// Align the text according to the parameter: 1 = right, 2 = bottom
		if ((align & 1) > 0) {
			// Right alignment counts every character, including skipped non-digits, so text
			// containing them ends short of x.
			x -= chars.length * glyphWidth;  
		}
		if ((align & 2) > 0) {
			y -= glyphHeight;  
		}
		
		for (int i = 0; i < chars.length; i++) {
			// Any character other than 0 through 9 is skipped and does not advance x.
			int digit = chars[i] - '0';
			
			if ((digit < 0) || (digit > 9)) {
				// Out of range. Just ignore...
				continue;
			}
			// OK now, we have the digit, so draw it...
			g.drawRegion(image, glyphWidth * digit, 0, glyphWidth, glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += glyphWidth;
		}
	}

	public void drawText(Graphics g, int x, int y, String text) {
		drawAligned(g, x, y, text, 0);
	}
}
