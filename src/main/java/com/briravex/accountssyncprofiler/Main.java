/*
 * Process-wide application object that the rest of the app reaches through getInstance, set in
 * onCreate. onCreate builds a toast handler, a promo-code verifier (loading the device account
 * list first) and an in-app purchase observer. It then sets up logging, preferences and the
 * startup task. Activities call checkRunnable before running; it enforces a pending terminate,
 * checks the signing certificate and shows the cookie consent dialog. Paid status combines a
 * stored promo code with the purchase observer. Static methods drive the periodic alarm that keeps
 * MainService alive.
 */
package com.briravex.accountssyncprofiler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import com.briravex.accountssyncprofiler.ui.tasks.ApplicationInitializer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.RSA;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

public class Main extends Application {
    private static final String TAG = "AccountsSyncProfiler";
    
    /**
     * Accepted values of Signature.hashCode for the signing certificates, matched by
     * testSignatures.
     */
    private static final int[] VALID_SIGNS = new int[] { 90925382, 971007396 };
	
	/**
	 * Null until onCreate runs; getInstance returns this field.
	 */
	private static Main iInstance = null;
	
	private MainHandler iHandler;
	private PromoCodeVerifier iPromoCodeVerifier;
	private InAppPurchaseObserver iInAppPurchaseObserver;
	
	/**
	 * Once true, checkRunnable skips the signature and consent checks for the rest of the process.
	 */
	private boolean iRunnableChecked = false;
	private boolean iTerminated = false;
	
	public void onCreate() {
		super.onCreate();
		// Assigned first, so that objects built below and MainHandler's toasts can already reach
		// the instance.
		iInstance = this;
		iHandler = new MainHandler();
		iPromoCodeVerifier = new PromoCodeVerifier();
		// Must run before any isRegistered call, because registration requires the stored account
		// to be in this list.
		iPromoCodeVerifier.loadAccountsData();
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
		iInAppPurchaseObserver.connect();
		LogUtilities.setTag(TAG);
		LogUtilities.setShowTimeStamps(false);
		LogUtilities.setLogMode(99);
		ApplicationPreferences.initialize(this);
		ApplicationInitializer.start(this);
		LogUtilities.show(this, "Settings version is " + ApplicationPreferences.getPreferencesVersion(this));
	}
	
	public void setInAppPurchasesAvailability(boolean available) {
		if (available) iInAppPurchaseObserver.connect(); else iInAppPurchaseObserver.disconnect();
	}
    		
    /**
     * True as soon as any certificate's hashCode equals any VALID_SIGNS entry. A match is never
     * reset by later certificates, and a null signature array gives false.
     */
    private boolean testSignatures() {
        boolean valid_signature = false;
        Signature[] signatures = PackageManagerUtilities.getSignature(this, getPackageName());
        if (signatures != null) {
        	for (Signature signature : signatures) {
        		for (int i = 0; !valid_signature && (i < VALID_SIGNS.length); i ++)
        			if (signature.hashCode() == VALID_SIGNS[i]) valid_signature = true;
        	}
        }
        return valid_signature;
    }
    
	/**
	 * Checks run in order: terminated, cached, signature, consent. False means the activity must
	 * not continue. A failed signature shows a non-cancelable dialog whose button finishes the
	 * activity.
	 */
	public boolean checkRunnable(final Activity activity) {
		if (iTerminated) { activity.finish(); Process.killProcess(Process.myPid()); return false; }
		if (iRunnableChecked) return true;
		// Check signatures
		if (!testSignatures()) {
			ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.invalid_app_signature));
			dialog.setCancelable(false);
	    	dialog.setTitle(R.string.error_title);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
			dialog.show();
			return false;
		}
		// While the consent dialog is shown the result is true but not cached, so the next call
		// checks again.
		if (AdsUtilities.showCookiesConsentDialogIfNeeded(activity)) return true;
		return (iRunnableChecked = true);
	}

	public boolean isRunnableChecked() { return iRunnableChecked; }
	
	public void terminate() { iTerminated = true; }
	
	public boolean terminated() { return iTerminated; }

	/**
	 * A valid promo code wins. Otherwise a purchase counts only when billing is supported, and
	 * without billing the result is false.
	 */
	public boolean hasPayedFor() {
		return iPromoCodeVerifier.isRegistered() ? true : (iInAppPurchaseObserver.isBillingSupported() ? iInAppPurchaseObserver.hasPayedFor() : false);
	}

	public boolean isShowingAds() { return !hasPayedFor(); }
	
	public void clearRegistrationData() { iPromoCodeVerifier.clear(); }
	
	public String[] getRegistrationAvailableAccounts() { return iPromoCodeVerifier.getAccounts(); }
	
	/**
	 * clear reloads the accounts and drops the cached result, so isRegistered decodes the stored
	 * key again.
	 */
	public boolean isRegistrationKeyValid() { iPromoCodeVerifier.clear(); return iPromoCodeVerifier.isRegistered(); }

	/**
	 * An alarm named after Main restarts the service only while "running-service" is true, and
	 * re-arms the periodic alarm. An alarm named after MainService restarts the service in its
	 * current demo mode.
	 */
	public static void OnUnknownAlarm(Context context, String alarm) {
		if (Main.class.getName().equals(alarm) && ApplicationPreferences.getBoolean(context, "running-service", false)) {
			initializePingLivePeriod(context);
			if (!MainService.isRunning(context)) MainService.startService(context, false);
		} else if (MainService.class.getName().equals(alarm)) {
			MainService.startService(context, MainService.isRunningInDemoMode());
		}
	}
	
	/**
	 * Schedules one alarm only if none is pending. The period is stored in minutes, so 15 becomes
	 * 900000 ms. When the service is not meant to run, the alarm is cancelled.
	 */
	public static void initializePingLivePeriod(Context context) {
		if (ApplicationPreferences.getBoolean(context, "running-service", false)) {
			String action = Main.class.getName();
			if (!AlarmsReceiver.hasPendingAlarms(action))
				AlarmsReceiver.schedule(context, null, action, ((long) ApplicationPreferences.getInteger(context, "ping-live-period", ApplicationPreferences.PING_LIVE_PERIOD_DEFAULT)) * 60000L);
		} else
			AlarmsReceiver.cancel(context, Main.class.getName());
	}
	
	
	public boolean isBillingSupported() {
		return iInAppPurchaseObserver.isBillingSupported();
	}
	
	public void buyProVersion(Activity activity) {
		iInAppPurchaseObserver.buyProVersion(activity);
	}
	
	public synchronized boolean onActivityResult(int request_code, int result_code, Intent intent) {
		return iInAppPurchaseObserver.onActivityResult(request_code,  result_code, intent);
	}
	
	public void showToast(String text, int duration) {
		iHandler.showToast(text, duration);
	}
	
	public static Main getInstance() { return iInstance; } 
	
	/**
	 * A promo code is stored in preferences, RSA-decrypted with a key from raw resources, and must
	 * read "package,account,time".
	 */
	private class PromoCodeVerifier {
        public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
        
		/**
		 * Names of the device accounts whose type is ACCOUNT_TYPE_GOOGLE.
		 */
		private final List<String> iAccounts = new ArrayList<>();
		/**
		 * iRegistered holds a meaningful value only while iVerified is true.
		 */
		private boolean iVerified = false;
		private boolean iRegistered;

		private void loadAccountsData() {
	        Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();
	        iAccounts.clear();
	        for (Account account : accounts)
	        	if (account.type.equals(ACCOUNT_TYPE_GOOGLE)) iAccounts.add(account.name);
		}
		
		/**
		 * Null for a null code or for any failure while reading the key or decrypting; failures
		 * are logged.
		 */
		private String decodeKey(String promo_code) {
			if (promo_code != null) {
				try {
					PrivateKey private_key = RSA.readPrivateKeyFromFile(getResources().openRawResource(R.raw.promo_codes_key));
					return RSA.rsaDecrypt(private_key, promo_code.trim());
				} catch (Exception e) {
					LogUtilities.show(this, e);
				}
			}
			return null;
		}

		/**
		 * Computed on the first call and cached until clear.
		 */
		public boolean isRegistered() {
			String promo_code;
			
			if (!iVerified) {
				iVerified = true;
				iRegistered = false;
				String account = ApplicationPreferences.getString(getBaseContext(), "pro-account", "");
				if ((account != null) && iAccounts.contains(account) &&
					((promo_code = decodeKey(ApplicationPreferences.getString(getBaseContext(), "pro-key", null))) != null)) {
					// For example, "*,acct,0" with stored account "acct" registers: the package
					// part may be this package or "*", and the account part must equal the stored
					// account.
					String[] key_parts = promo_code.split(",");
				    if ((key_parts.length == 3) &&
				    	(key_parts[0].equals(getPackageName()) || key_parts[0].equals("*")) &&
				    	key_parts[1].equals(account)) {
				    	long time = Long.parseLong(key_parts[2]);
				    	// A time of 0 or any time before now is accepted.
				    	if ((time == 0) || (time < System.currentTimeMillis()))
				    		iRegistered = true;
				    }
				}
			}
			return iRegistered;
		}
		
		public void clear() {
			loadAccountsData();
			iVerified = false;
		}
		
		public String[] getAccounts() {
			return iAccounts.toArray(new String[iAccounts.size()]);
		}
	}
	
    /**
     * Created in onCreate, so toasts are posted to the thread that ran onCreate, whichever thread
     * calls showToast.
     */
    private class MainHandler extends Handler {
        private static final int SHOW_TOAST       = 1;

        public MainHandler() { super(); }

        @Override
        public void handleMessage(Message msg) {
             if (msg.what == SHOW_TOAST)
                Toast.makeText(Main.getInstance(), (String) msg.obj, msg.arg1).show();
        }
        
        public void showToast(String text, int duration) {
			// The duration travels in arg1 and the text in obj, matching what handleMessage reads.
			sendMessage(obtainMessage(SHOW_TOAST, duration, 0, text));
        }
    }
}
