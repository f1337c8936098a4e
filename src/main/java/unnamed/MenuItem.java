package unnamed;

/**
 * Menu items used in menu screens. Supports RTTI through constructor
 */

public final class MenuItem {
	// members
	protected String label = "null";
	private int indent = 0;
	private int rowHeight = 30;

	// type: 1 = button, 2 = checkbox, 3 = text input
	public int type = 0;
	// state (CHECKBOX)
	public int state = 0;
	
	// user defined data (AND SLOW RTTI)
	public Object data;

	// construct
	public MenuItem(String alabel){
		label = alabel;
	}
	
	public MenuItem(String alabel, Object data){
		this.data=data;
		label = alabel;
	}

	public final int getIndent() {
		return indent;
	}
	/**
	 * Indent also serves as the TextField constraint when the item is edited.
	 */
	public final void setIndent(int indent) {
		this.indent = indent;
	}
	/**
	 * Row height also serves as the TextBox maximum length when the item is edited.
	 */
	public final int getRowHeight() {
		return rowHeight;
	}
	public final String getLabel() {
		return label;
	}
	public final void setLabel(String label) {
		this.label = label;
	}

}
