package com.briravex.utilities;

import android.util.Log;

/**
 * Writes the app's messages to android.util.Log under one tag. The source is an instance or a
 * Class, and its simple name leads each message. A log mode of 0 writes nothing.
 */
public class LogUtilities {
	private static String iTag = "LogUtilities";
	private static boolean iShowTimeStamps = false;
	private static int iLogMode = 0;

	public static void setTag(String tag) { iTag = tag; }

	public static void setShowTimeStamps(boolean show_time_stamps) { iShowTimeStamps = show_time_stamps; }

	public static void setLogMode(int log_mode) { iLogMode = log_mode; }

	private static String getMessage(Object source, String message) {
		Class<?> source_class = (source instanceof Class) ? (Class<?>) source : ((source != null) ? source.getClass() : LogUtilities.class);
		String text = String.format("%s: %s", source_class.getSimpleName(), message);
		return iShowTimeStamps ? String.format("%s %s", TimeUtilities.getNowString(), text) : text;
	}

	public static void show(Object source, String message) {
		if (iLogMode > 0) Log.d(iTag, getMessage(source, message));
	}

	public static void show(Object source, Exception exception) {
		if (iLogMode > 0) Log.e(iTag, getMessage(source, String.valueOf(exception)), exception);
	}
}
