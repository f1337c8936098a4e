/*
 * Callback taking the acting widget and an integer action code.
 */
package org.calrovio.mgui;

import unnamed.Widget;

public interface ItemListener {
	public void onAction(Widget object, int action);
}
