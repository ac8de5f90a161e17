/*
 * Runs the Google, Bing and BOSS handlers through WebSearcher against a local search server built
 * from three temporary pages. The start method sets each engine's endpoint as a system property,
 * so every handler reaches that server. The check method verifies the source, request URL, total,
 * ranking, titles and snippet, and it checks that a count of 1 trims the hits but not the total.
 */
package com.solrezo.resdev.search.web;

import static org.junit.Assert.*;

import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.impl.jetty.Recorder;
import com.solrezo.resdev.stubs.WebSearchStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each engine's handler against the web search stand-in, on three pages of which two hold "jane sample".
 */
public class WebSearcherTest {
	static HttpServer engines;
	static String base;
	static AsyncHttpClient client;

	@BeforeClass
	public static void start() throws Exception {
		File folder = Files.createTempDirectory("pages").toFile();
		Files.writeString(new File(folder, "once.html").toPath(), "<title>Jane Sample – Notes</title><p>Notes by Jane Sample.</p>");
		// Once tags are stripped and whitespace is folded, twice.html holds the phrase three
		// times, ignoring case and counting its title, and once.html holds it twice. other.html
		// never holds it, so the expected total is 2 and twice.html ranks first.
		Files.writeString(new File(folder, "twice.html").toPath(), "<title>Jane Sample</title><p>JANE SAMPLE, or Jane\n Sample.</p>");
		Files.writeString(new File(folder, "other.html").toPath(), "<title>Jane Doe</title><p>A sample by Jane Doe.</p>");
		engines = WebSearchStub.start(0, folder);
		// Port 0 lets the system pick a free port, and base is read back from the bound address.
		base = "http://127.0.0.1:" + engines.getAddress().getPort();
		System.setProperty("search.google.url", base + "/ajax/services/search/web");
		System.setProperty("search.bing.url", base + "/json.aspx");
		System.setProperty("search.bing.appid", "app");
		System.setProperty("search.boss.url", base + "/ysearch/web/v1");
		client = new AsyncHttpClient();
		client.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.stop();
		engines.stop(0);
	}

	/**
	 * check passes -1 and expects every hit and a request URL with no count parameter, so -1 acts
	 * as no limit.
	 */
	static Recorder search(WebSearchExchangeHandler handler, int count) throws Exception {
		Recorder recorder = new Recorder();
		handler.setSearchCount(count);
		new WebSearcher(client).search(new String[] {"\"jane sample\""}, handler, recorder);
		recorder.waitForDone();
		return recorder;
	}

	static void check(WebSearchExchangeHandler handler, String source, String searchURL) throws Exception {
		search(handler, -1);
		WebSearchResult result = handler.getSearchResult();
		assertEquals(source, result.getSearchSource());
		assertEquals(searchURL, result.getSearchURL());
		assertEquals(2, result.getTotalCount());
		List<String> hits = new ArrayList<String>();
		for (SearchHit hit : result.getHits()) {
			hits.add(hit.getRank() + " " + hit.getUrl() + " " + hit.getTitle());
		}
		assertEquals(Arrays.asList("1 " + base + "/pages/twice.html Jane Sample",
				"2 " + base + "/pages/once.html Jane Sample – Notes"), hits);
		assertTrue(result.getHits().get(1).getDescription().contains("Notes by Jane Sample."));

		search(handler, 1);
		assertEquals(1, handler.getSearchResult().getHits().size());
		assertEquals(2, handler.getSearchResult().getTotalCount());
	}

	@Test
	public void google() throws Exception {
		check(new GoogleSearchHandler(), "google", base + "/ajax/services/search/web?v=1.0&q=%22jane+sample%22");
	}

	@Test
	public void bing() throws Exception {
		check(new BingSearchHandler(), "bing", base + "/json.aspx?AppId=app&Query=%22jane+sample%22&Sources=Web&Version=2.0");
	}

	@Test
	public void boss() throws Exception {
		// The BOSS query travels in the path, and appid is empty because only the Bing appid
		// property is set.
		check(new BossSearchHandler(), "boss", base + "/ysearch/web/v1/%22jane+sample%22?appid=&format=json");
	}

	@Test
	public void failingEngineIsReported() throws Exception {
		HttpServer failing = Recorder.server();
		failing.createContext("/", ex -> Recorder.reply(ex, 500, "text/plain", "down"));
		// Points the Google handler at a server that always answers 500. The finally block
		// restores the URL so that later tests still reach the search server.
		System.setProperty("search.google.url", Recorder.url(failing, "/search"));
		try {
			Throwable[] failure = new Throwable[1];
			Recorder recorder = search(new GoogleSearchHandler() {
				public void handleException(Throwable x) {
					failure[0] = x;
				}
			}, -1);
			// The failure reaches handleException with a message that starts with the status. The
			// recorder then sees exception in place of completed.
			assertTrue(failure[0].getMessage().startsWith("status code: 500"));
			assertEquals(Arrays.asList("ready", "exception"), recorder.events);
		} finally {
			System.setProperty("search.google.url", base + "/ajax/services/search/web");
			failing.stop(0);
		}
	}
}
