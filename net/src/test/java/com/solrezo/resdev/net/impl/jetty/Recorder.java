/*
 * Serves as both the exchange handler and the monitor for tests: it keeps the response as "status
 * body", keeps any failure, and lists the monitor events in order. The super calls release the
 * wait methods of WaitableExchangeMonitor. Its static helpers start a loopback HTTP server on a
 * free port, build URLs to it and send simple replies.
 */
package com.solrezo.resdev.net.impl.jetty;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;

/**
 * Test helper: a handler and monitor in one that records what it is told,
 * and a local HTTP server.
 */
public class Recorder extends WaitableExchangeMonitor implements ExchangeHandler {
	/**
	 * A Vector, because events are added from client threads while the test thread reads them.
	 */
	public final List<String> events = new Vector<String>();
	public String content;
	public Throwable failure;

	public void handleResponse(MonitorableHttpExchange exchange) throws Exception {
		content = exchange.getResponseStatus() + " " + exchange.getResponseContent();
	}

	public void handleException(Throwable x) {
		failure = x;
	}

	public void onReadyToSend() {
		events.add("ready");
		// Events are recorded before super, so the list is complete by the time a waiting test
		// wakes.
		super.onReadyToSend();
	}

	public void onCompletionHandled() {
		events.add("completed");
		super.onCompletionHandled();
	}

	public void onExceptionHandled(Throwable t) {
		events.add("exception");
		super.onExceptionHandled(t);
	}

	public static HttpServer server() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets a blocked handler, such as /slow in ExchangeMonitorTest, run without
		// stalling other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", type);
		// -1 tells HttpExchange there is no body; 0 would mean a chunked body of unknown length.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
