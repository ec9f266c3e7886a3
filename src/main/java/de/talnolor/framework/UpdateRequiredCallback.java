/*
 * Handles the answer to the update-required dialog. A positive choice launches the updater
 * activity from the same package as a new task and finishes the current activity. A negative
 * choice continues startup with the result item's parent.
 */
package de.talnolor.framework;

import android.content.Intent;

import de.talnolor.main.MenuItem2;
import de.talnolor.main.ToggleListener;

class UpdateRequiredCallback implements ToggleListener {
	final AppStartTask outer;
	final MenuItem2 result;
UpdateRequiredCallback(AppStartTask task, MenuItem2 result) {
		this.outer = task;
		this.result = result;
	}

	public void onToggle(boolean choice, int which) {
if(choice){
	Intent intent = new Intent();
	intent.setClassName(outer.activity.getPackageName(),
			"de.talnolor.updater.MainActivity");
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	outer.activity.startActivity(intent);
	outer.activity.finish();
} else outer.handleStartResult(this.result.getParent());
	}
}
