/*
 * Builds the Google AJAX query URL from a system property read on each call and parses the
 * responseData answer.
 */
package com.solrezo.resdev.search.web;

import java.util.Map;

/**
 * Google AJAX Search API, web, v1.0. Endpoint: system property search.google.url.
 */
public class GoogleSearchHandler extends WebSearchExchangeHandler {

	@Override
	protected String buildSearchURL(String encodedQuery) {
		// rsz carries the requested hit count and is left out when searchCount is -1.
		return System.getProperty("search.google.url", "http://ajax.googleapis.com/ajax/services/search/web")
				+ "?v=1.0&q=" + encodedQuery + (searchCount == -1 ? "" : "&rsz=" + searchCount);
	}

	@Override
	protected WebSearchResult parseSearchResult(Map<?, ?> answer) {
		Map<?, ?> data = (Map<?, ?>) answer.get("responseData");
		Map<?, ?> cursor = (Map<?, ?>) data.get("cursor");
		// estimatedResultCount arrives as a string inside responseData.cursor, so Integer.parseInt
		// reads it.
		return new WebSearchResult("google", searchURL, Integer.parseInt((String) cursor.get("estimatedResultCount")),
				parseHits(data.get("results"), "unescapedUrl", "titleNoFormatting", "content", "visibleUrl", "cacheUrl"));
	}
}
