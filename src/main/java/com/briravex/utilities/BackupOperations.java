package com.briravex.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file of the application's data folder to a backup path and back.
 */
public class BackupOperations {
	public static String getApplicationDataDirectory(Context context) {
		return context.getApplicationInfo().dataDir;
	}

	public static boolean createBackup(Context context, String relative_source, String destination_path) {
		return copy(new File(getApplicationDataDirectory(context), relative_source), new File(destination_path));
	}

	public static boolean restoreBackup(Context context, String relative_destination, String source_path) {
		return copy(new File(source_path), new File(getApplicationDataDirectory(context), relative_destination));
	}

	/**
	 * Creates the destination's folder when needed. False when the source is missing or any step
	 * fails; the error is logged.
	 */
	private static boolean copy(File source, File destination) {
		try {
			File folder = destination.getParentFile();
			if ((folder != null) && !folder.isDirectory() && !folder.mkdirs()) return false;
			try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(destination)) {
				byte[] buffer = new byte[4096];
				for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
			}
			return true;
		} catch (Exception e) { LogUtilities.show(BackupOperations.class, e); }
		return false;
	}
}
