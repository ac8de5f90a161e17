package com.solrezo.resdev.net.impl.jetty;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An ExchangeMonitor class that keeps track of whether its follower has
 * been notified by the process that it's tracking.
 */
public class FollowerExchangeMonitor extends PendingExchangeMonitor {
	ExchangeMonitor follower;
	AtomicBoolean flag;
	
	/**
	 * Create a notifier with a follower monitor in place.
	 * 
	 * @param follower - The follower to bind this notifier to.
	 */
	public FollowerExchangeMonitor(ExchangeMonitor follower) {
		// A null follower, or this monitor itself, is ignored. The flag then stays null, which the
		// follower checks guard against.
		if (follower != null && follower != this) {
			this.follower = follower;
			this.flag = new AtomicBoolean(false);
		}
	}

	@Override
	public void onReadyToSend() {
		super.onReadyToSend();
		// The flag lets the follower see only one onReadyToSend per batch. Its exceptions are
		// swallowed after this count is already updated.
		if (this.follower != null && this.flag.compareAndSet(false, true)) {
			try {
				follower.onReadyToSend();
			} catch (Throwable t) {
			}
		}
	}

	@Override
	protected final void onZeroCount() {
		try {
			super.onZeroCount();
		} finally {
			// Resetting the flag lets the next batch notify the follower again. It sits in
			// finally, so the follower completes even if onDone throws.
			if (this.follower != null && this.flag.compareAndSet(true, false)) {
				follower.onCompletionHandled();
			}
		}
	}
}
