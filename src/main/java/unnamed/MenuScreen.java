/*
 * Draws a scrolling list of MenuItems inside a widget and turns mapped keys into callbacks to its
 * owner. The codes are 1 for choosing a plain row, 2 for cancel, 3 after a button or checkbox is
 * activated, and 4 when editing a text row ends. Text rows are edited in a system TextBox, which
 * activateSelected shows through DisplayManager and commandAction closes, with this screen as its
 * command listener. selected indexes items, and paint moves scrollTop so that row stays visible.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import org.calrovio.mgui.DisplayManager;
import org.calrovio.mgui.KeyMapper;
import org.calrovio.mgui.Theme;

public class MenuScreen extends Widget implements CommandListener {
	// items
	private Vector items = new Vector();

	// view
	private int selected = 0;
	/**
	 * Index of the first row drawn; only paint changes it.
	 */
	private int scrollTop = 0;

	// config
	private Theme theme = Theme.getInstance();

	/**
	 * The text box and the item it edits, set while a text row is open and cleared by
	 * commandAction.
	 */
	private TextBox input;
	private MenuItem editedItem;

	// constructor
	public MenuScreen() {
		super();
		markReady(true);
	}

	// add item
	public final void addItem(MenuItem item) {
		items.addElement(item);
	}

	public final void clear() {
		selected = 0;
		items.removeAllElements();
	}

	public final void resetSelection(int top) {
		selected = 0;
	}

	/**
	 * Returns null instead of throwing when the list is empty or selected is past its end.
	 */
	public final MenuItem getSelected() {
		try {
			return (MenuItem) items.elementAt(selected);
		} catch (Throwable aioobe) {
			return null;
		}
	}

	
	// paint me
	public final void paint(Graphics g) {
		// draw
		int ypos = 0;
		// background
		g.setColor(theme.background);
		g.fillRect(0, 0, width, height);

		// getHeight
		Font f = g.getFont();
		int lh = f.getHeight();

		// scroll selection, if needed
		if (selected >= 0) {
			if (selected < scrollTop) {
				scrollTop = selected;
			}			
			// Scrolls when the selected row's bottom passes the bottom edge, e.g. height 100, lh
			// 20, selected 7, scrollTop 0 gives 160 > 100, so scrollTop becomes 7 - 5 + 1 = 3 and
			// the row is drawn at 80, its bottom on the edge.
			if ((1 + (selected - scrollTop)) * lh > height) {
				scrollTop = selected - height / lh + 1;
				if (scrollTop < 0) {
					scrollTop = 0;
				}
			}
		}
		
		// items, copied under the list's lock: a background file listing may refill it meanwhile
		Object[] rows;
		synchronized (items) {
			rows = new Object[items.size()];
			items.copyInto(rows);
		}
		// set end
		int max = 1 + scrollTop + height / lh;
		// max allows one row beyond the whole rows that fit, so a partly visible row is drawn:
		// height 110 and lh 20 give 5 whole rows and max = scrollTop + 6, capped at the row count.
		if (max > rows.length) {
			max = rows.length;
		}
		// set color
		g.setColor(theme.foreground);
		// iterate them
		for (int idx=scrollTop; idx<max; idx++) {
			MenuItem item = (MenuItem) rows[idx];
			// highlighted?
			if (idx == selected) {
				g.setColor(theme.highlightBackground);
				g.fillRect(0,ypos, width, lh);
				g.setColor(theme.highlightForeground);
				g.setFont(theme.highlightFont);
			} else {
				g.setColor(theme.foreground);
				g.setFont(theme.font);
			}
			// draw prolog according to type
			int controll = 0;
			// Checkbox and text rows get an lh-wide control before the label, which moves right by
			// that amount.
			switch (item.type) {
				case 2:
					// checkbox
					controll = lh;
					drawCheckbox(g, lh, ypos, 0, item.state == 1);
					break;
					
				case 3:
					// text input
					controll = lh;
					drawInput(g, lh, ypos, 0);
					break;
				default: 
					break;
			}
			
			g.drawString(item.getLabel(), controll+2, ypos, 0);
			ypos += lh;
		}
		
		// draw scrollsigns
		boolean up = scrollTop > 0;
		// Triangles at the right edge show that rows are hidden above or below.
		boolean dn = max < rows.length;
		int trs = lh/2;
		drawSigns(g, trs, trs/2, up, dn);
		
		
		// border
		if (focused) {
			g.drawRect(0,0, width-1, height-1);
		}
	}
	
	
	// small controls drawn in front of an item label, centered in the row
	private void drawCheckbox(Graphics g, int h, int ypos, int border, boolean checked) {
		// The control is half the row height and centred: h 20 gives a 10 pixel box starting 5
		// pixels in, and a checked box gets both diagonals.
		int size = h/2;
		int off = (h - size)/2;
		int x = off + border;
		int y = ypos + off;
		g.drawRect(x, y, size, size);
		// draw check?
		if (checked) {
			g.drawLine(x, y, x+size, y+size);
			g.drawLine(x, y+size, x+size, y);			
		}
	}
	private void drawInput(Graphics g, int h, int ypos, int border) {
		int size = h/2;
		int off = (h - size)/2;
		int x = off + border;
		int y = ypos + off;
		g.drawLine(x, y, x+size, y+size);
		g.drawLine(x+size, y, x, y+size);	
	}
	private void drawSigns(Graphics g, int trs, int marg, boolean up, boolean dn) {
		g.setColor(theme.foreground);
		if (up) {
			g.fillTriangle(width-trs, trs,
					width-marg, 0,
					width, trs);
		}
		if (dn) {
			g.fillTriangle(width-trs, height-trs,
					width-marg, height,
					width, height-trs);
		}
	}
	
	

	/**
	 * Buttons and checkboxes return true, with checkboxes flipping state between 0 and 1. Text
	 * rows open the TextBox prefilled with the label and return true. Other types, an empty list
	 * or any exception return false, which handleKey turns into action 1.
	 */
	private boolean activateSelected() {
        try {
        	MenuItem item = (MenuItem) items.elementAt(selected);
        	switch (item.type) {
        	case 1:
        		// button
        		return true; // action
        	case 2:
        		// checkbox
        		if (item.state == 1) {
        			item.state=0;
        		} else {
        			item.state=1;
        		}
        		return true; // action
        	case 3:
        		// enter input (system input)
				input = new TextBox("Input", item.getLabel(), item.getMaxLength(), item.getInputMode());
				editedItem = item;
				DisplayManager.getInstance().show(input);
				
		 		input.addCommand(new Command("Ok", Command.OK, 1));
				input.addCommand(new Command("Cancel", Command.CANCEL, 1));
				input.setCommandListener(this);
				return true;
        			
			default:
				return false;
        	}
        	
        } catch (Throwable ex) {
        	// don't care
        }
        return false;
    }

	// keys
	public final boolean handleKey (int key) {
		// Up and down stop at the ends and then return false, leaving the key to the caller.
		switch (KeyMapper.map(key)) {
			case -1002:
				// up
				if (selected > 0) {
					selected--;
					requestRepaint();
					return true;
				}
				break;

			case -1001:
				// down
				if (selected < items.size()-1) {
					selected++;
					requestRepaint();
					return true;
				}
				break;
			case -1003:
				// action: 3 = menu item activated
				if (activateSelected()) {
					if (owner != null) {
						owner.onAction(this, 3);
					}
					return true;
				} 
				
				// otherwise report the plain selection (1)
				if (owner != null) {
					owner.onAction(this, 1);
					return true;
				}
				
				break;
			case -1004:
				// cancel (2)
				if (owner != null) {
					owner.onAction(this, 2);
					return true;
				}
				break;
				
			default:
				break;
		}
		return false;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == null) {
			System.out.println("Error: Command arg0 == null in MInputField");
			return;
		}

		// Only Ok copies the box text into the item's label; Ok and Cancel both drop the box,
		// restore the previous display and report 4.
		if (command.getCommandType() == Command.OK) {
			if (input != null && editedItem != null) {
				editedItem.setLabel(input.getString());
				
			} else {
				System.out.println("Error: Textbox == null");
			}
		}
		input = null;
		editedItem = null;
		DisplayManager.getInstance().restore();
		if (owner != null) {
			// 4: text input finished
			owner.onAction(this, 4);
		}
	
	}
}
