/*
 * Passes each ExchangeHandler call straight to the handler given at construction, with the same
 * argument and any exception it throws; a null handler fails on the first call.
 */
package com.solrezo.resdev.net.impl.jetty;

public class ExchangeHandlerWrapper implements ExchangeHandler {
	ExchangeHandler exchangeHandler;

	public ExchangeHandlerWrapper(ExchangeHandler exchangeHandler) {
		this.exchangeHandler = exchangeHandler;
	}
	
	@Override
	public void handleException(Throwable x) {
		this.exchangeHandler.handleException(x);
	}

	@Override
	public void handleResponse(MonitorableHttpExchange exchange) throws Exception {
		this.exchangeHandler.handleResponse(exchange);
	}
}
