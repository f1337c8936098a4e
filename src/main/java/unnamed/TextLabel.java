/*
 * A widget that fills its area with the theme background and draws its text at the top-left corner
 * in the theme font and text color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import org.calrovio.mgui.Theme;

public final class TextLabel extends Widget {
    // --- private members ---
    private String text;
    private Theme theme;

    public TextLabel(String text) {
        // A null text leaves the field null.
        if (text != null) {
            this.text = text;
        }
        this.theme = Theme.getInstance();
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(this.theme.background);
        graphics.setFont(this.theme.font);
        graphics.fillRect(0, 0, super.width, super.height);
        graphics.setColor(this.theme.textColor);
        // MIDP treats anchor 0 as TOP | LEFT, so the text's top-left corner sits at the widget
        // origin.
        graphics.drawString(this.text, 0, 0, 0);
    }
}
