package com.briravex.utilities;

import java.util.concurrent.Semaphore;

/**
 * A semaphore whose permits are held by a thread: the holder may acquire again (acquire or
 * tryAcquire succeed at once) and frees the permit with as many releases. acquire() waits without
 * being interrupted, so callers need no InterruptedException handling.
 */
public class EnhancedSemaphore extends Semaphore {
	private static final long serialVersionUID = 1L;

	private final ThreadLocal<Integer> iHolds = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() { return 0; }
	};

	public EnhancedSemaphore(int permits) {
		super(permits);
	}

	@Override
	public void acquire() {
		if (iHolds.get() == 0) acquireUninterruptibly();
		iHolds.set(iHolds.get() + 1);
	}

	@Override
	public boolean tryAcquire() {
		if ((iHolds.get() == 0) && !super.tryAcquire()) return false;
		iHolds.set(iHolds.get() + 1);
		return true;
	}

	@Override
	public void release() {
		int holds = iHolds.get() - 1;
		iHolds.set(holds);
		if (holds == 0) super.release();
	}
}
