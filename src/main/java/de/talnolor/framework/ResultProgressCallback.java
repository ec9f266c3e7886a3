/*
 * Action listener for the startup connection dialog. Whichever button is chosen, start handling
 * continues with the result item's parent.
 */
package de.talnolor.framework;

import de.talnolor.main.ActionListener;
import de.talnolor.main.MenuItem2;

class ResultProgressCallback implements ActionListener {
	final AppStartTask outer;
	final MenuItem2 result;
	ResultProgressCallback(AppStartTask task, MenuItem2 result) {
outer=task;
this.result=result;	
	}
	@Override
	public void onAction(int choice) {
		outer.handleStartResult(result.getParent());
	}
}
