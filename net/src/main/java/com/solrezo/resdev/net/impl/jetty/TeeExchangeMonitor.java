/*
 * Fans each monitor event out to every monitor given at construction, in array order.
 */
package com.solrezo.resdev.net.impl.jetty;

/**
 * Provides a single-monitor interface to multiple monitors.  Sub-monitors all
 * treated equally.
 */
public class TeeExchangeMonitor implements ExchangeMonitor {
	private final ExchangeMonitor exchangeMonitors[];

	public TeeExchangeMonitor(ExchangeMonitor... exchangeMonitors) {
		this.exchangeMonitors = exchangeMonitors;
	}

	@Override
	public void onCompletionHandled() {
		// Every call is guarded separately and its throwable discarded, so a failing monitor
		// neither skips later ones nor reaches the caller; an empty array makes events no-ops.
		for (ExchangeMonitor monitor : this.exchangeMonitors)
			try {
				monitor.onCompletionHandled();
			} catch (Throwable t) {
			}
	}

	@Override
	public void onExceptionHandled(Throwable x) {
		for (ExchangeMonitor monitor : this.exchangeMonitors)
			try {
				monitor.onExceptionHandled(x);
			} catch (Throwable t) {
			}
	}

	@Override
	public void onReadyToSend() {
		for (ExchangeMonitor monitor : this.exchangeMonitors)
			try {
				monitor.onReadyToSend();
			} catch (Throwable t) {
			}
	}
}
