/*
 * A SearchCallback that closes the widget configuration activity. reset finishes with
 * RESULT_CANCELED. applyRequest stores the serialized request under the widget id, starts
 * WidgetService for that one widget and finishes with RESULT_OK.
 */
package de.talnolor.framework;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import de.talnolor.main.SearchCallback;
import de.talnolor.main.SearchRequest;

/**
 * Ends the widget configuration: the chosen request is stored for the widget (PrefStore
 * "widgetdata"), the widget is drawn and the activity finishes.
 */
class WidgetConfigCallback implements SearchCallback {
	final TalnolorBaseApp app;
	final int widgetId;

	WidgetConfigCallback(TalnolorBaseApp app, Bundle extras) {
		this.app = app;
		// Missing extras or a missing id both give INVALID_APPWIDGET_ID.
		this.widgetId = extras == null ? AppWidgetManager.INVALID_APPWIDGET_ID
				: extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void reset() {
		app.setResult(Activity.RESULT_CANCELED);
		app.finish();
	}

	@Override
	public void applyRequest(SearchRequest query) {
		// The key is the id as text, so widget 42 is stored under "42".
		PrefStore.open(app, "widgetdata").put(String.valueOf(widgetId), query.serialize());
		Intent update = new Intent(app, de.talnolor.android.WidgetService.class);
		update.putExtra("widget.appwidgetid", new int[] { widgetId });
		app.startService(update);
		// The widget id goes back in the result intent, as an app widget configuration activity
		// must return it.
		app.setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		app.finish();
	}
}
