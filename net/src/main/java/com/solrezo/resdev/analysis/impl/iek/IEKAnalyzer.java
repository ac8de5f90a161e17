package com.solrezo.resdev.analysis.impl.iek;

import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.impl.jetty.ExchangeMonitor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts entities from a text through the IEK service, asynchronously.
 */
public class IEKAnalyzer {
	final Logger logger = LoggerFactory.getLogger(IEKAnalyzer.class);
	AsyncHttpClient httpClient;
	String url;

	/**
	 * @param url - the IEK service's handler, e.g. http://host:10000/iekhandler
	 */
	public IEKAnalyzer(AsyncHttpClient httpClient, String url) {
		this.httpClient = httpClient;
		this.url = url;
	}

	/**
	 * POSTs the text (UTF-8) to the service; the handler gets the entities.
	 * Send failures are only logged.
	 */
	public void getEntity(String text, IEKAnalyzerHandler handler, ExchangeMonitor monitor) {
		try {
			// A non-null body makes the client send a POST. The call returns before any answer,
			// and the entities reach the caller only through the handler. A bad url and the
			// encoding exception are both IOExceptions, so they are only logged.
			httpClient.send(url, text.getBytes("UTF-8"), handler, monitor);
		} catch (IOException e) {
			logger.error("Exception extract: ", e);
		}
	}
}
