/*
 * Sends six exchanges through a client capped at two and uses a local server that holds each
 * request for 100 ms; it checks that all six reach the recorder and that no more than two ran at
 * once.
 */
package com.solrezo.resdev.net.impl.jetty;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThrottledHttpClientTest {

	@Test
	public void keepsExchangesUnderCapAndWaitsForCompletion() throws Exception {
		AtomicInteger inFlight = new AtomicInteger();
		AtomicInteger most = new AtomicInteger();
		HttpServer server = Recorder.server();
		server.createContext("/", ex -> {
			// Raises the peak to the current in-flight count; the 100 ms sleep below makes
			// requests overlap, so the peak reaches the cap.
			most.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			inFlight.decrementAndGet();
			Recorder.reply(ex, 200, "text/plain", "ok");
		});
		ThrottledHttpClient client = new ThrottledHttpClient();
		client.setMaxConcurrentExchanges(2);
		client.start();
		Recorder recorder = new Recorder();
		for (int i = 0; i < 6; i++) {
			MonitorableHttpExchange exchange = new MonitorableHttpExchange();
			exchange.setURL(Recorder.url(server, "/"));
			exchange.setExchangeHandler(recorder);
			exchange.setExchangeMonitor(recorder);
			client.send(exchange);
		}
		client.waitForCompletion();
		assertEquals(6, recorder.events.size());
		assertEquals(2, most.get());
		client.stop();
		server.stop(0);
	}
}
