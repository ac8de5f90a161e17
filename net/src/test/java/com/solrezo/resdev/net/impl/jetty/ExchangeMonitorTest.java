/*
 * Checks that a FollowerExchangeMonitor passes completion to the next monitor only after every
 * request sent in its stage has finished. A latch holds the slow request until the test has seen
 * that the fast one alone does not release the next stage.
 */
package com.solrezo.resdev.net.impl.jetty;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ExchangeMonitorTest {

	@Test
	public void followerCompletesAfterEveryRequestOfTheStage() throws Exception {
		// Holds the /slow handler until release.countDown(), giving the test a window in which one
		// request is still pending.
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = Recorder.server();
		server.createContext("/fast", ex -> Recorder.reply(ex, 200, "text/plain", "fast"));
		server.createContext("/slow", ex -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			Recorder.reply(ex, 200, "text/plain", "slow");
		});
		AsyncHttpClient client = new AsyncHttpClient();
		client.start();

		Recorder next = new Recorder();
		FollowerExchangeMonitor stage = new FollowerExchangeMonitor(next);
		Recorder fast = new Recorder();
		Recorder slow = new Recorder();
		// The stage is opened before the sends and closed after them. Requests that are sent in
		// between count toward it.
		stage.onReadyToSend();
		// TeeExchangeMonitor forwards every event both to that request's own recorder and to the
		// stage.
		client.send(Recorder.url(server, "/fast"), fast, new TeeExchangeMonitor(fast, stage));
		client.send(Recorder.url(server, "/slow"), slow, new TeeExchangeMonitor(slow, stage));
		stage.onCompletionHandled();

		fast.waitForDone();
		assertEquals("200 fast", fast.content);
		// 300 ms passes without completion because /slow is still held, and the pending count
		// shows exactly that one request.
		assertFalse(next.waitForDone(300));
		assertEquals(Arrays.asList("ready"), next.events);
		assertEquals(1, stage.getPendingRequests());

		release.countDown();
		// Once the slow reply lands, the stage's last request is done and next completes.
		assertTrue(next.waitForDone(5000));
		assertEquals("200 slow", slow.content);
		assertEquals(Arrays.asList("ready", "completed"), next.events);
		client.stop();
		server.stop(0);
	}
}
