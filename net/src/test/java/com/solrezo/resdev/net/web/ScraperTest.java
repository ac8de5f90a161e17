/*
 * Runs Scraper against a local server that serves one HTML page and one 404. A good page must
 * yield its body text, absolute links and its title and description metadata. A failed fetch must
 * yield a page with null text and empty metadata.
 */
package com.solrezo.resdev.net.web;

import static org.junit.Assert.*;

import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.impl.jetty.Recorder;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.Test;

public class ScraperTest {

	@Test
	public void fillsPageWithTextLinksAndMetadata() throws Exception {
		HttpServer server = Recorder.server();
		server.createContext("/home.html", ex -> Recorder.reply(ex, 200, "text/html; charset=UTF-8",
				"<html><head><title>Jane Sample – Home</title><meta name=\"description\" content=\"Jane’s page\"></head>"
				+ "<body><p>Jane Sample lives in Zürich.</p><a href=\"http://example.org/cv.html\">CV</a>"
				+ "<a href=\"/contact.html\">Contact</a></body></html>"));
		server.createContext("/missing.html", ex -> Recorder.reply(ex, 404, "text/html", "gone"));
		AsyncHttpClient client = new AsyncHttpClient();
		client.start();
		Scraper scraper = new Scraper(client);

		ScrapHandler handler = new ScrapHandler();
		scraper.scrap(Recorder.url(server, "/home.html"), handler);
		Page page = handler.getScrapedPage();
		assertTrue(page.getText(), page.getText().contains("Jane Sample lives in Zürich."));
		// The relative href /contact.html must come back resolved against the server's address,
		// and links keep their document order.
		assertEquals(Arrays.asList("http://example.org/cv.html", Recorder.url(server, "/contact.html")), page.getLinks());
		// Metadata values are string arrays keyed by name, and the title element is stored beside
		// meta name=description.
		assertArrayEquals(new String[] {"Jane Sample – Home"}, page.getMetadata().get("title"));
		assertArrayEquals(new String[] {"Jane’s page"}, page.getMetadata().get("description"));

		ScrapHandler missing = new ScrapHandler();
		scraper.scrap(Recorder.url(server, "/missing.html"), missing);
		assertNull(missing.getScrapedPage().getText());
		assertTrue(missing.getScrapedPage().getMetadata().isEmpty());
		client.stop();
		server.stop(0);
	}
}
