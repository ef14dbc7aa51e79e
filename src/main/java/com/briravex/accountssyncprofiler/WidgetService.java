/*
 * IntentService that handles two actions on its worker thread: refreshing widget labels and
 * handling widget clicks. A widget bound to a profile shows that profile's name; otherwise it
 * shows the active profile name, or the app name. A click activates the bound profile or opens the
 * profile selector. Static helpers start the service with the update action.
 */
package com.briravex.accountssyncprofiler;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.briravex.accountssyncprofiler.ui.ProfileSelectorActivity;
import com.briravex.accountssyncprofiler.ui.tasks.ProfilesTabLoader;
import com.briravex.utilities.LogUtilities;

import java.util.HashMap;
import java.util.List;

public class WidgetService extends IntentService {
	public static final String ACTION_UPDATE_WIDGETS = WidgetService.class.getName() + ".UPDATE_WIDGETS";
	public static final String ACTION_ON_CLICK = WidgetReceiver.class.getName() + ".ON_CLICK";
	
	/**
	 * Loaded once per service instance by loadProfilesData, then reused.
	 */
	List<HashMap<String, Object>> iProfilesData = null;

	public WidgetService(String name) { super(name); }

	@SuppressWarnings("deprecation")
	public WidgetService() { this(WidgetService.class.getName()); }
	    
    private void loadProfilesData() {	
    	if (iProfilesData == null) {
    		// Locked so that the profile list is read in one consistent step.
    		UserDataPreferences.ProfilePreferences.lock();
    		iProfilesData = UserDataPreferences.ProfilePreferences.get();
    		UserDataPreferences.ProfilePreferences.unlock();
    	}
    }
    
    /**
     * An id of 0 means no profile is bound. When no entry matches, default_name is returned
     * unchanged.
     */
    private String getProfileLabel(long immutable_name, String default_name) {
    	if ((immutable_name != 0) && (iProfilesData != null)) {
    		for (HashMap<String, Object> profile_data : iProfilesData)
    			if ((Long) profile_data.get("immutable-name") == immutable_name) {
    				default_name = ProfilesTabLoader.getProfileName(this, profile_data);
    				break;
    			}
    	}
    	return default_name;
    }
    
	@SuppressWarnings("deprecation")
	private void updateWidget(AppWidgetManager app_widget_manager, int widget_id, String default_label) {
		RemoteViews view = new RemoteViews(getPackageName(), R.layout.widget);
		ApplicationPreferences.WidgetSettings widget_settings = ApplicationPreferences.WidgetSettings.get(this, widget_id);
		// Widgets without stored settings are left untouched.
		if (widget_settings != null) {
			// The widget id is the request code, so each widget gets its own PendingIntent;
			// FLAG_UPDATE_CURRENT refreshes its extras.
			view.setOnClickPendingIntent(R.id.layout, PendingIntent.getService(this, widget_id, new Intent(this, getClass()).setAction(ACTION_ON_CLICK).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id), PendingIntent.FLAG_UPDATE_CURRENT));
			view.setTextViewText(R.id.text, getProfileLabel(widget_settings.getProfileId(), default_label));
			app_widget_manager.updateAppWidget(widget_id, view);
		}
	}
	
	private void updateWidgets(Intent intent) {
		// Without explicit identifiers in the intent, every widget of this provider is updated
		AppWidgetManager app_widget_manager = AppWidgetManager.getInstance(this);
		int[] widget_ids;
		if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
			widget_ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		else
			widget_ids = app_widget_manager.getAppWidgetIds(new ComponentName(this, WidgetReceiver.class));
		if ((widget_ids != null) && (widget_ids.length > 0)) {
			loadProfilesData();
			String active_profiles_label = MainService.getActiveProfileName();
			if (active_profiles_label == null) active_profiles_label = getString(R.string.app_name);
	        for (int widget_id : widget_ids)
	        	updateWidget(app_widget_manager, widget_id, active_profiles_label);
		}
	}
    
    private void onWidgetClick(Intent intent) {
    	boolean started = false;
    	int widget_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    	// Without an id, the click falls through to the profile selector.
    	if (widget_id != AppWidgetManager.INVALID_APPWIDGET_ID) {
    		ApplicationPreferences.WidgetSettings widget_settings = ApplicationPreferences.WidgetSettings.get(this, widget_id);
    		if ((widget_settings != null) &&
    			(widget_settings.getProfileId() != 0)) {
    			MainService.activateProfile(this, widget_settings.getProfileId());
    			started = true;
    		}
    	}
    	// If widget is not bound to a profile, clicking on it shows the profiles selection menu
    	if (!started) startActivity(new Intent(this, ProfileSelectorActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event '%s'", action));
		// Any other action is only logged.
		if (ACTION_UPDATE_WIDGETS.equals(action))
			updateWidgets(intent);
		else if (ACTION_ON_CLICK.equals(intent.getAction()))
			onWidgetClick(intent);
	}
	
	/**
	 * Updates just the given widget by passing a one-element id array.
	 */
	public static void updateWidget(Context context, int widgetId) {
    	context.startService(new Intent(context, WidgetService.class).setAction(ACTION_UPDATE_WIDGETS).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
	}
	
	public static void updateWidgets(Context context, int[] widgets_ids) {
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction(ACTION_UPDATE_WIDGETS);
		// With null ids no extra is added, and updateWidgets then refreshes every widget of this
		// provider.
		if (widgets_ids != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgets_ids);
    	context.startService(intent);
	}
}
