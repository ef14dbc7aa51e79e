/*
 * Starts the service and reads the text of its last foreground notification, checking that it
 * reports master sync enabled, then disabled after master sync is switched off, along with the
 * sync-disabled icon. The text helper pulls EXTRA_TEXT from the notification the service shadow
 * last posted in the foreground.
 */
package com.briravex.accountssyncprofiler.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.R;

import org.junit.Test;

/** Job 15: the service's notification shows master sync and follows its changes. */
public class ServiceNotificationTest extends AppTest {
	private static String text(MainService service) {
		Notification notification = shadowOf(service).getLastForegroundNotification();
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void theNotificationFollowsMasterSync() {
		ContentResolver.setMasterSyncAutomatically(true);
		MainService service = runService(false);
		assertEquals(app.getString(R.string.master_sync_is_enabled), text(service));
		// No call on the service follows this change, so the service has to refresh its
		// notification on its own when master sync changes.
		ContentResolver.setMasterSyncAutomatically(false);
		assertEquals(app.getString(R.string.master_sync_is_disabled), text(service));
		assertEquals(R.drawable.stat_notify_sync_disabled, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
	}
}
