/*
 * Hosts the profile selection dialog as a standalone screen and keeps a status-bar shortcut that
 * reopens it. onCreate shows the dialog. Accept activates the checked profile through MainService,
 * and any dismissal finishes the activity and then refreshes the shortcut. createStatusBarShortcut
 * posts or cancels the notification depending on the "add-status-bar-shortcut" preference.
 */
package com.briravex.accountssyncprofiler.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.NotificationDispatcher;
import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.LogUtilities;

public class ProfileSelectorActivity extends Activity {
	/**
	 * Both notify and cancel use this id, so cancel removes the same shortcut that notify posted.
	 */
	private static final int NOTIFICATION_IDENTIFIER = 1001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtilities.show(this,  "Class created");
		// Shown once per activity; the dialog stays up across pause and resume.
		showSelectionDialog();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtilities.show(this,  "Class destroyed");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void showSelectionDialog() {
		ProfileSelectionDialog dialog = new ProfileSelectionDialog(this, R.string.select_profile, null);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				long id = ((ProfileSelectionDialog) dialog).getSelectedId();
				// An id of 0 means no row was checked, so no profile is activated.
				if (id != 0) MainService.activateProfile(getBaseContext(), id);
		    }
		});
		// A null listener lets Cancel just close the dialog, and the dismiss listener still runs.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Every way of closing the dialog ends here, so the activity finishes together
				// with it and the shortcut, which tapping removed, is posted again.
				finish();
				createStatusBarShortcut(getBaseContext());
			}
		});
		dialog.show();		
	}
	
	public static void createStatusBarShortcut(Context context) {
		if (ApplicationPreferences.getBoolean(context, "add-status-bar-shortcut", ApplicationPreferences.STATUS_BAR_SHORTCUT_DEFAULT)) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		    builder.setContentTitle(context.getString(R.string.app_name));
		    builder.setContentText(context.getString(R.string.click_to_manually_set_profile));
		    builder.setSmallIcon(R.drawable.stat_notify_sync_enabled);
		    // Tapping removes the notification and opens this activity through the content intent;
		    // clearing it sends the NO_ACTION broadcast to NotificationDispatcher.
		    builder.setAutoCancel(true);
		    builder.setOngoing(false);
		    builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationDispatcher.class).setAction(NotificationDispatcher.NO_ACTION), PendingIntent.FLAG_UPDATE_CURRENT));
	    	builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, ProfileSelectorActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
	    	builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
	    	((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(null, NOTIFICATION_IDENTIFIER, builder.build());
		}else ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_IDENTIFIER);
	}
}
