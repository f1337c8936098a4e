package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.calrovio.mgui.DisplayManager;
import org.calrovio.mgui.KeyMapper;
import org.calrovio.mgui.Theme;

// Text-Input
public final class TextInputItem extends Widget implements CommandListener {
	// text
	private String text = "";
	private String title = "Input";
	private int maxLength = 20;
	private int cursor = 0;	
	private TextBox input;
	
	private Theme theme;
	
	/**
	 * The caret position is unused; editing happens in a system TextBox, so this widget only
	 * displays the text.
	 */
	public TextInputItem(String defaultText) {
		super();
		markReady(true);
		if (defaultText == null) {
			text = "";
		} else {
			text = defaultText;
		}
		theme = Theme.getInstance();
	}
	
	public final String getText() { return text; }
	
	public final void paint(Graphics g) {
		// background
		g.setColor(focused ? theme.highlightBackground : theme.background);
		g.setFont(focused ? theme.highlightFont : theme.font);
		g.fillRect(0,0, width, height);
		g.setColor(focused ? theme.highlightForeground : theme.foreground);
		g.drawString(text, 1, 1, 0); 
	}

	// When a key is pressed
	public final boolean handleKey (int keycode) {
		switch (KeyMapper.map(keycode)) {
			case -1003:
				// action key: enter input (system input)
				// The TextBox is rebuilt on every activation from the current text, capped at
				// maxLength characters or the text's own length if that is longer, since the system
				// box throws for a text longer than its maximum.
				input = new TextBox(title, text, Math.max(maxLength, text.length()), TextField.ANY);
				DisplayManager.getInstance().show(input);
				
		 		input.addCommand(new Command("Ok", Command.OK, 1));
				input.addCommand(new Command("Cancel", Command.CANCEL, 1));
				input.setCommandListener(this);
				break;
				
			default:
				break;
		}
		// Always false even after opening the box, so the key is never reported as consumed.
		return false;
	}
	

	public final void commandAction(Command command, Displayable displayable) {
		if (command == null) {
			System.out.println("Error: Command arg0 == null in MInputField");
			return;
		}

		if (command.getCommandType() == Command.OK) {
			if (input != null) {
				text = input.getString();
			} else {
				System.out.println("Error: Textbox == null");
			}
		}
		
		// Runs for OK and Cancel alike, so both close the box and both notify the owner with 1,
		// even when the text did not change.
		input = null;
		DisplayManager.getInstance().restore();
		if (owner != null) {
			// 1: input changed
			owner.onAction(this, 1);
		}
	}

}
