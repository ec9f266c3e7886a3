/*
 * Relays a yes/no answer from the startup choice dialog to the result item's own action. Start
 * handling then continues with that item's parent.
 */
package de.talnolor.framework;

import de.talnolor.main.MenuItem2;
import de.talnolor.main.ToggleListener;

class ChoiceResultCallback implements ToggleListener {
	final AppStartTask outer;
	final MenuItem2 result;
	ChoiceResultCallback(AppStartTask task, MenuItem2 result) {
	this.outer = task;
	this.result=result;
	}
	@Override
	public void onToggle(boolean choice, int which) {
		result.getAction().onToggle(choice,which);
		outer.handleStartResult(result.getParent());		
	}
}
