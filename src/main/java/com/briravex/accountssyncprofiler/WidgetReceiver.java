/*
 * App widget provider that hands all work to WidgetService. The active-profile-changed broadcast
 * updates every widget, since null ids are passed. super.onReceive routes the standard widget
 * broadcasts to onUpdate.
 */
package com.briravex.accountssyncprofiler;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class WidgetReceiver extends AppWidgetProvider {
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (MainService.ACTIVE_PROFILES_HAS_CHANGED.equals(action)) WidgetService.updateWidgets(context, null);
		super.onReceive(context, intent);
	}
	
	public void onUpdate(Context context, AppWidgetManager app_widget_manager, int[] widgets_ids) {
		WidgetService.updateWidgets(context, widgets_ids);
	}
}
