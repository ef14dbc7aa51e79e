package com.briravex.utilities;

public class ThreadUtilities {
	/**
	 * An interruption ends the wait early and is logged.
	 */
	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) { LogUtilities.show(ThreadUtilities.class, e); }
	}
}
