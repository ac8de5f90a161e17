package com.solrezo.resdev.net.impl.jetty;

/**
 * Interface for creating generic event handlers.  Monitors events during the
 * running of an exchange.
 */
public interface ExchangeMonitor {
	
	/**
	 * Called when a request is ready to be sent.
	 */
	public void onReadyToSend();
	
	/**
	 * Called after the handler has processed a successful response.
	 */
	public void onCompletionHandled();

	/**
	 * Called after the handler has been notified of an exception.
	 * 
	 * @param t - The throwable received during processing.
	 */
	public void onExceptionHandled(Throwable t);
}
