/*
 * Prints each action a widget reports to standard output, with the source widget and the numeric
 * action code.
 */
package org.calrovio.mgui.test;

import org.calrovio.mgui.ItemListener;

import unnamed.Widget;

public final class ActionLogger implements ItemListener {
    public final void onAction(Widget source, int action) {
        System.out.println("Action Performed from: " + source + " Action: " + action);
    }

}
