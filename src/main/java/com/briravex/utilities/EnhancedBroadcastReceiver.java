/*
 * Base receiver that registers itself on a context for a list of actions and tracks whether it is
 * registered, so repeated enable or disable calls do not register twice or unregister an
 * unregistered receiver.
 */
package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.List;

public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	private Context iContext;
	private boolean iEnabled;
	
	public EnhancedBroadcastReceiver(Context context) {
		iContext = context;
		iEnabled = false;
	}
	
	public boolean isEnabled() { return iEnabled; }
	
	public void enable(List<String> actions) {
		if (!iEnabled) {
			// One IntentFilter per action. While enabled, further enable calls are ignored, even
			// with other actions.
			for (String action : actions) iContext.registerReceiver(this,new IntentFilter(action));
			iEnabled = true;
		}
	}
	
	public void enable(String[] actions) {
		if (!iEnabled) {
			for (String action : actions) iContext.registerReceiver(this,new IntentFilter(action));
			iEnabled = true;
		}
	}

	public void disable() {
		if (iEnabled) {
			// A single unregister removes every filter registered for this receiver.
			iContext.unregisterReceiver(this);
			iEnabled = false;
		}
	}
}
