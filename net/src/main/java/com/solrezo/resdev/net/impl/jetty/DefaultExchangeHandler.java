/*
 * Implements ExchangeHandler by only logging: each exception at warn level with its stack trace,
 * and each handled response at debug level as scheme, address and URI.
 */
package com.solrezo.resdev.net.impl.jetty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExchangeHandler implements ExchangeHandler {
	final Logger logger = LoggerFactory.getLogger(DefaultExchangeHandler.class);
	
	@Override
	public void handleException(Throwable x) {
		logger.warn("Handle exception", x);
	}

	@Override
	public void handleResponse(MonitorableHttpExchange exchange) throws Exception {
		logger.debug("Handle response: {}://{}/{}", new Object[]{exchange.getScheme(), exchange.getAddress(), exchange.getURI()});
	}
}
