/*
 * Checks that SearchResultManager groups the hits of different engines into one WebPageContext per
 * URL and drops hits whose URL cannot be parsed.
 */
package com.solrezo.resdev.pi.basic;

import static org.junit.Assert.*;

import com.solrezo.resdev.search.web.SearchHit;
import com.solrezo.resdev.search.web.WebSearchResult;

import java.util.Arrays;

import org.junit.Test;

public class SearchResultManagerTest {

	/**
	 * Ranks run from 1 in array order; each hit's display URL is its own URL, and it has no cache
	 * URL.
	 */
	static WebSearchResult result(String source, String... urls) {
		SearchHit[] hits = new SearchHit[urls.length];
		for (int i = 0; i < urls.length; i++) {
			hits[i] = new SearchHit(urls[i], "title", "description", urls[i], null, i + 1);
		}
		return new WebSearchResult(source, "http://" + source + "/?q=jane", 10, Arrays.asList(hits));
	}

	@Test
	public void mergesHitsPerUrlAndSkipsMalformedOnes() {
		SearchResultManager manager = new SearchResultManager();
		String[] terms = {"jane"};
		manager.addSearchResult("google", terms, result("google", "http://x.org/jane", "not a url"));
		// The host and path casing differ from the google hit, yet the test expects one context
		// that keeps the first spelling.
		manager.addSearchResult("bing", terms, result("bing", "http://X.org/Jane"));
		assertEquals(1, manager.getWebPageContexts().size());
		WebPageContext context = manager.getWebPageContexts().iterator().next();
		assertEquals("http://x.org/jane", context.url);
		// Two hits: the valid google hit and the bing hit; "not a url" is skipped.
		assertEquals(2, context.hits.size());
		assertFalse(context.blocked);
	}
}
