package com.solrezo.resdev.net.impl.jetty;

/**
 * Interface used to describe generic handlers for asynchronous
 * requests.
 */
public interface ExchangeHandler {
	
	/*
	 * It is important to recognize that this may be called for both exceptions and failures.  For instance, this will
	 * work for a timeout.
	 */
	
	/**
	 * Issued on exception in the exchange.
	 * 
	 * @param x - The throwable that was thrown while processing the exchange.
	 */
	public void handleException(Throwable x);
	
	/**
	 * Called when a successful response is received.
	 * 
	 * @param exchange - The exchange being handled
	 * 
	 * @throws Exception If something goes wrong during processing.
	 */
	public void handleResponse(MonitorableHttpExchange exchange) throws Exception;
}
