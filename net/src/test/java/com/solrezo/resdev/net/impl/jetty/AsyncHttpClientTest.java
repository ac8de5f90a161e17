/*
 * Tests AsyncHttpClient against a local echo server and two raw sockets. The echo reply is the
 * method, the User-Agent and X-Test headers, and the body, joined by spaces, so each assertion
 * shows exactly what reached the server. Redirect contexts chain an absolute 302 to a relative 301
 * that ends at echo. One client is shared by all tests and is started and stopped once.
 */
package com.solrezo.resdev.net.impl.jetty;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AsyncHttpClientTest {
	static HttpServer server;
	static AsyncHttpClient client;

	@BeforeClass
	public static void start() throws Exception {
		server = Recorder.server();
		HttpHandler echo = ex -> Recorder.reply(ex, 200, "text/plain", ex.getRequestMethod() + " "
				+ ex.getRequestHeaders().getFirst("User-Agent") + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
				+ new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
		server.createContext("/echo", echo);
		// Both redirect chains end here, so the final answer comes from echo.
		server.createContext("/moved/page", echo);
		server.createContext("/absolute", ex -> {
			ex.getResponseHeaders().add("Location", Recorder.url(server, "/moved/relative?from=/absolute"));
			Recorder.reply(ex, 302, "text/plain", "");
		});
		server.createContext("/moved/relative", ex -> {
			// The relative "page" resolves against /moved/relative to /moved/page.
			ex.getResponseHeaders().add("Location", "page");
			Recorder.reply(ex, 301, "text/plain", "");
		});
		client = new AsyncHttpClient();
		client.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.stop();
		server.stop(0);
	}

	@Test
	public void getAndPostReachServerWithHeaders() throws Exception {
		Recorder get = new Recorder();
		client.send(Recorder.url(server, "/echo"), Collections.singletonMap("X-Test", new String[] {"yes"}), get, get);
		get.waitForDone();
		// The client sends User-Agent Mozilla/5.0 unprompted; the empty body leaves the trailing
		// space.
		assertEquals("200 GET Mozilla/5.0 yes ", get.content);
		assertEquals(Arrays.asList("ready", "completed"), get.events);

		Recorder post = new Recorder();
		// A byte[] body turns the request into a POST; the InputStream body below does the same.
		client.send(Recorder.url(server, "/echo"), "jane".getBytes(), post, post);
		post.waitForDone();
		assertTrue(post.content, post.content.startsWith("200 POST ") && post.content.endsWith(" jane"));

		Recorder stream = new Recorder();
		client.send(Recorder.url(server, "/echo"), new ByteArrayInputStream("sample".getBytes()), stream, stream);
		stream.waitForDone();
		assertTrue(stream.content, stream.content.startsWith("200 POST ") && stream.content.endsWith(" sample"));
	}

	@Test
	public void followsAbsoluteAndRelativeRedirects() throws Exception {
		Recorder recorder = new Recorder();
		client.send(Recorder.url(server, "/absolute"), recorder, recorder);
		recorder.waitForDone();
		// The final request, after both redirects, carries neither header. The monitor sees a
		// single ready and completed for the whole chain.
		assertEquals("200 GET null null ", recorder.content);
		assertEquals(Arrays.asList("ready", "completed"), recorder.events);
	}

	@Test
	public void refusedConnectionIsReported() throws Exception {
		// Binds a free port and closes it at once, so a connection to that port is refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		Recorder recorder = new Recorder();
		client.send("http://127.0.0.1:" + socket.getLocalPort() + "/", recorder, recorder);
		recorder.waitForDone();
		assertNotNull(recorder.failure);
		assertNull(recorder.content);
		assertEquals(Arrays.asList("ready", "exception"), recorder.events);
	}

	@Test
	public void truncatedReplyIsResentOnce() throws Exception {
		// A raw socket, because the test needs a reply that declares 100 bytes but sends only 7
		// before closing.
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		AtomicInteger requests = new AtomicInteger();
		new Thread(() -> {
			while (true) {
				try (Socket connection = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					while (!in.readLine().isEmpty());
					// Only the second request gets a whole body. Run one gets request 1 partial,
					// resends, and request 2 succeeds. Run two gets requests 3 and 4, both
					// partial, and fails, which proves only one resend.
					String reply = requests.incrementAndGet() != 2
							? "Content-Length: 100\r\n\r\npartial" : "Content-Length: 5\r\n\r\nwhole";
					connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + reply).getBytes());
				} catch (Exception e) {
					// accept() throws once the socket is closed, which ends this thread.
					return;
				}
			}
		}).start();
		String url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		Recorder once = new Recorder();
		client.send(url, once, once);
		once.waitForDone();
		assertEquals("200 whole", once.content);
		assertEquals(2, requests.get());

		Recorder twice = new Recorder();
		client.send(url, twice, twice);
		twice.waitForDone();
		// Closing the socket before the asserts lets the thread exit even if one of them fails.
		socket.close();
		assertNotNull(twice.failure);
		assertEquals(4, requests.get());
		assertEquals(Arrays.asList("ready", "exception"), twice.events);
	}
}
