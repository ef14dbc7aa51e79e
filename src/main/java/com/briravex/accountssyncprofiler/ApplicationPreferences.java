package com.briravex.accountssyncprofiler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings: the default SharedPreferences, which the settings screen writes too.
 * Profiles, rules and conditions live apart, in UserDataPreferences.
 */
@SuppressWarnings("deprecation")
public class ApplicationPreferences {
	private static final String PREFERENCES_VERSION_KEY = "preferences-version";
	private static final int PREFERENCES_VERSION = 1;

	public static final int ACTIVE_TAB_DEFAULT = 0;
	public static final int MANUAL_TEST_RULES_PERIOD_DEFAULT = 5;
	public static final int PING_LIVE_PERIOD_DEFAULT = 15;
	public static final boolean SET_FOREGROUND_SERVICE_DEFAULT = true;
	public static final boolean SHOW_TOAST_MESSAGES_DEFAULT = true;
	public static final boolean START_ON_BOOT_DEFAULT = true;
	public static final boolean STATUS_BAR_SHORTCUT_DEFAULT = false;

	/**
	 * Writes the settings screen's defaults once and records the settings version.
	 */
	public static void initialize(Context context) {
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		if (getInteger(context, PREFERENCES_VERSION_KEY, 0) != PREFERENCES_VERSION) putInteger(context, PREFERENCES_VERSION_KEY, PREFERENCES_VERSION);
	}

	public static int getPreferencesVersion(Context context) { return getInteger(context, PREFERENCES_VERSION_KEY, 0); }

	public static SharedPreferences getPreferences(Context context) { return PreferenceManager.getDefaultSharedPreferences(context); }

	public static boolean getBoolean(Context context, String key, boolean default_value) { return getPreferences(context).getBoolean(key, default_value); }
	public static int getInteger(Context context, String key, int default_value) { return getPreferences(context).getInt(key, default_value); }
	public static long getLong(Context context, String key, long default_value) { return getPreferences(context).getLong(key, default_value); }
	public static String getString(Context context, String key, String default_value) { return getPreferences(context).getString(key, default_value); }

	public static void putBoolean(Context context, String key, boolean value) { getPreferences(context).edit().putBoolean(key, value).commit(); }
	public static void putInteger(Context context, String key, int value) { getPreferences(context).edit().putInt(key, value).commit(); }
	public static void putLong(Context context, String key, long value) { getPreferences(context).edit().putLong(key, value).commit(); }
	public static void putString(Context context, String key, String value) { getPreferences(context).edit().putString(key, value).commit(); }

	public static void removeKey(Context context, String key) { getPreferences(context).edit().remove(key).commit(); }

	/**
	 * The profile a home-screen widget is bound to, 0 for none.
	 */
	public static class WidgetSettings {
		private static final String PROFILE_ID_KEY_FORMAT = "widget-%d-profile-id";

		private final long iProfileId;

		private WidgetSettings(long profile_id) { iProfileId = profile_id; }

		public long getProfileId() { return iProfileId; }

		public static void create(Context context, int widget_id, long profile_id) {
			putLong(context, String.format(PROFILE_ID_KEY_FORMAT, widget_id), profile_id);
		}

		/**
		 * Null for a widget that was never configured.
		 */
		public static WidgetSettings get(Context context, int widget_id) {
			String key = String.format(PROFILE_ID_KEY_FORMAT, widget_id);
			return getPreferences(context).contains(key) ? new WidgetSettings(getLong(context, key, 0)) : null;
		}
	}
}
