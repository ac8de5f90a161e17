/*
 * Provides a thin front end over the asynchronous HTTP client that fetches a URL into a
 * ScrapHandler. It either blocks until the exchange finishes or returns at once with a
 * caller-supplied monitor. The blocking form creates its own waitable monitor and delegates to the
 * asynchronous form. The asynchronous form sets the URL on the handler's page before sending. main
 * wires up a client, fetches one URL, prints the page and stops the client.
 */
package com.solrezo.resdev.net.web;

import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.impl.jetty.ExchangeMonitor;
import com.solrezo.resdev.net.impl.jetty.WaitableExchangeMonitor;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple web scraper. Can wait for the result or take a monitor for asynchronous use.
 * 
 * @see ScrapHandler
 *
 */
public class Scraper {

	final Logger logger = LoggerFactory.getLogger(Scraper.class);
	AsyncHttpClient httpClient;

	public Scraper(AsyncHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public void scrap(String url, ScrapHandler handler) {
		WaitableExchangeMonitor monitor = new WaitableExchangeMonitor();
		scrap(url, handler, monitor);
		// Blocks on the monitor until it reports the exchange done.
		monitor.waitForDoneNoInterruption();
	}
	
	public void scrap(String url, ScrapHandler handler, ExchangeMonitor monitor) {
		logger.debug("Scrap: {}", url);
		try {
			handler.getScrapedPage().setUrl(url);
			httpClient.send(url, handler, monitor, true);
		} catch (Throwable t) {
			logger.error("Exception scrap: "+url, t);
		}
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure(new WriterAppender(new SimpleLayout(), System.err));
		org.apache.log4j.Logger.getRootLogger().setLevel(Level.INFO);
		org.apache.log4j.Logger.getLogger("com.solrezo.net.web").setLevel(Level.TRACE);
		org.apache.log4j.Logger.getLogger("com.solrezo.net.impl.jetty.AsyncHttpClient").setLevel(Level.DEBUG);
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setMaxConnectionsPerAddress(1);
		httpClient.setTimeout(600000L);
		httpClient.setConnectTimeout(20000);
		httpClient.start();
		Scraper scraper = new Scraper(httpClient);
		ScrapHandler handler = new ScrapHandler();
		// Expects the URL as the first command-line argument.
		scraper.scrap(args[0], handler);
		System.out.println(handler.getScrapedPage().toString());
		httpClient.stop();
	}
}
