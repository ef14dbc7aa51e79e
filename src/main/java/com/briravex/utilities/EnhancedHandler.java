package com.briravex.utilities;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main looper, whatever thread creates it, that can drop several message kinds
 * at once.
 */
public class EnhancedHandler extends Handler {
	public EnhancedHandler() {
		super(Looper.getMainLooper());
	}

	public void removeMessages(int[] whats) {
		for (int what : whats) removeMessages(what);
	}
}
