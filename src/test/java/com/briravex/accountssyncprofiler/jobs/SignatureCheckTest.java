/*
 * Starts the main screen with the inherited start helper rather than startMain, then checks that
 * the invalid signature dialog is shown, that no started service intent targets MainService, and
 * that accepting the dialog finishes the activity.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.ui.MainActivity;

import org.junit.Test;

/** Job 1: the signature check stays in force and stops an unsigned start with its dialog. */
public class SignatureCheckTest extends AppTest {
	@Test
	public void anUnsignedStartShowsTheInvalidSignatureDialogAndGoesNoFurther() {
		MainActivity activity = start(MainActivity.class);
		assertEquals(app.getString(R.string.invalid_app_signature), ((TextView) dialog().findViewById(R.id.description)).getText().toString());
		// The loop also passes when no service was started at all.
		for (Intent started : shadowOf(app).getAllStartedServices())
			assertNotEquals("the service does not start behind the check", new ComponentName(app, MainService.class), started.getComponent());
		// Accepting the dialog is what finishes the activity, as the next assert checks.
		accept();
		assertTrue(activity.isFinishing());
	}
}
