/*
 * Implements ExchangeMonitor by writing one debug line per event and keeping no state; the
 * throwable passed to onExceptionHandled is not logged.
 */
package com.solrezo.resdev.net.impl.jetty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExchangeMonitor implements ExchangeMonitor {
	final Logger logger = LoggerFactory.getLogger(DefaultExchangeMonitor.class);

	@Override
	public void onCompletionHandled() {
		logger.debug("Completion handled");
	}

	@Override
	public void onExceptionHandled(Throwable t) {
		logger.debug("Exception handled");
	}

	@Override
	public void onReadyToSend() {
		logger.debug("Ready to issue asynchronous request");
	}
}
