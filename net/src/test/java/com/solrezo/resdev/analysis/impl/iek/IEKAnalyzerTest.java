/*
 * Checks IEKAnalyzer twice: against the local extraction service, where entities must come back in
 * the service's order with their scores, and against a server that always fails, where the error
 * must reach the handler and the monitor.
 */
package com.solrezo.resdev.analysis.impl.iek;

import static org.junit.Assert.*;

import com.engkraft.IEK.data.IEKEntity;
import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.impl.jetty.Recorder;
import com.solrezo.resdev.stubs.IEKServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IEKAnalyzerTest {

	/**
	 * Blocks until the recorder's monitor reports completion or an exception, so the handler's
	 * results are final on return.
	 */
	static Recorder extract(AsyncHttpClient client, String url, IEKAnalyzerHandler handler) throws Exception {
		Recorder recorder = new Recorder();
		new IEKAnalyzer(client, url).getEntity("Write to Jane Sample in Zürich: jane@example.org, +1 503 555 0142.", handler, recorder);
		recorder.waitForDone();
		return recorder;
	}

	@Test
	public void extractsEntitiesFromTheService() throws Exception {
		HttpServer service = IEKServiceStub.start(0);
		AsyncHttpClient client = new AsyncHttpClient();
		client.start();
		IEKAnalyzerHandler handler = new IEKAnalyzerHandler();
		extract(client, Recorder.url(service, "/iekhandler"), handler);
		List<String> entities = new ArrayList<String>();
		for (IEKEntity entity : handler.getEntities()) {
			entities.add(entity.getentityname() + " " + entity.getmatchedtxt() + " " + entity.getentityscore());
		}
		// The expected order is the order of the service's reply, which the handler's list keeps.
		assertEquals(Arrays.asList("EMAIL jane@example.org 0.9", "PHONE +1 503 555 0142 0.8", "PERSON Jane Sample 0.6",
				"NAME Zürich 0.2"), entities);

		// Replies 500 to every path.
		HttpServer failing = Recorder.server();
		failing.createContext("/", ex -> Recorder.reply(ex, 500, "text/plain", "down"));
		Throwable[] failure = new Throwable[1];
		// This handler overrides handleException to capture the error; the Recorder serves only as
		// the monitor here.
		Recorder recorder = extract(client, Recorder.url(failing, "/iekhandler"), new IEKAnalyzerHandler() {
			public void handleException(Throwable x) {
				failure[0] = x;
			}
		});
		assertEquals("status code: 500", failure[0].getMessage());
		// The monitor must see ready followed by exception, and never completed.
		assertEquals(Arrays.asList("ready", "exception"), recorder.events);
		client.stop();
		service.stop(0);
		failing.stop(0);
	}
}
