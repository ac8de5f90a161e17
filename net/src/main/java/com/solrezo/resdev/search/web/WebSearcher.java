package com.solrezo.resdev.search.web;

import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.impl.jetty.ExchangeMonitor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends web searches asynchronously; each engine's handler builds the query
 * and reads the answer.
 */
public class WebSearcher {
	final Logger logger = LoggerFactory.getLogger(WebSearcher.class);
	AsyncHttpClient httpClient;

	public WebSearcher(AsyncHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Sends the handler's query for the terms. Send failures are only logged.
	 */
	public void search(String[] terms, WebSearchExchangeHandler handler, ExchangeMonitor monitor) {
		// getSearchURL runs before the send, so searchURL is set for the handler. Only IOException
		// is caught and logged; anything else propagates.
		try {
			httpClient.send(handler.getSearchURL(terms), handler, monitor);
		} catch (IOException e) {
			logger.error("Exception search: ", e);
		}
	}
}
