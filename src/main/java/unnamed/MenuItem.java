package unnamed;

/**
 * Menu items used in menu screens. Supports RTTI through constructor
 */

public final class MenuItem {
	// members
	protected String label = "null";
	// TextField constraint and TextBox maximum length when the item is edited
	private int inputMode = 0;
	private int maxLength = 30;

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

	public final int getInputMode() {
		return inputMode;
	}
	public final void setInputMode(int inputMode) {
		this.inputMode = inputMode;
	}
	public final int getMaxLength() {
		return maxLength;
	}
	public final String getLabel() {
		return label;
	}
	public final void setLabel(String label) {
		this.label = label;
	}

}
