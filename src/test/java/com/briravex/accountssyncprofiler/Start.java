package com.briravex.accountssyncprofiler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.briravex.accountssyncprofiler.notificationsaddon.Receiver;
import com.briravex.accountssyncprofiler.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: Robolectric creates Main from the manifest and launches
 * MainActivity as the launcher does, with the store's billing stand-in and the notifications
 * add-on stand-in installed. It prints the texts on the screen and writes target/start.png.
 * Run with: mvn -B -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		installDevice();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
		printTexts(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog over it:");
			printTexts(dialog.getWindow().getDecorView(), "  ");
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		if (dialog != null && dialog.isShowing()) {
			View dialog_view = dialog.getWindow().getDecorView();
			Canvas canvas = new Canvas(bitmap);
			canvas.translate((bitmap.getWidth() - dialog_view.getWidth()) / 2f, (bitmap.getHeight() - dialog_view.getHeight()) / 2f);
			dialog_view.draw(canvas);
		}
		File file = new File("target/start.png");
		try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/** The notifications add-on as installed on the device. */
	static Receiver iAddOn;

	/** The device as a user has it: the store's billing service and the notifications add-on. */
	static void installDevice() {
		installStore(new InAppBillingService());
		RuntimeEnvironment.getApplication().registerReceiver(iAddOn = new Receiver(), Receiver.getIntentFilter());
	}

	/** Puts a store on the device; Main connects to it again, as to one there from the start. */
	static void installStore(IBinder store) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		Main.getInstance().setInAppPurchasesAvailability(false);
		Main.getInstance().setInAppPurchasesAvailability(true);
	}

	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), indent);
	}
}
