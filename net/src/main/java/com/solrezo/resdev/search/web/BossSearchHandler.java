/*
 * Builds the BOSS query URL, with the encoded query as a path segment, and parses the
 * ysearchresponse answer.
 */
package com.solrezo.resdev.search.web;

import java.util.Map;

/**
 * Yahoo BOSS v1, web. Endpoint and appid: system properties search.boss.url and search.boss.appid.
 */
public class BossSearchHandler extends WebSearchExchangeHandler {

	@Override
	protected String buildSearchURL(String encodedQuery) {
		// The count parameter is added only when searchCount is not -1.
		return System.getProperty("search.boss.url", "http://boss.yahooapis.com/ysearch/web/v1") + "/" + encodedQuery
				+ "?appid=" + System.getProperty("search.boss.appid", "") + "&format=json"
				+ (searchCount == -1 ? "" : "&count=" + searchCount);
	}

	@Override
	protected WebSearchResult parseSearchResult(Map<?, ?> answer) {
		Map<?, ?> response = (Map<?, ?>) answer.get("ysearchresponse");
		// totalhits is a string, so Integer.parseInt reads it; no cache URL key is passed.
		return new WebSearchResult("boss", searchURL, Integer.parseInt((String) response.get("totalhits")),
				parseHits(response.get("resultset_web"), "url", "title", "abstract", "dispurl", null));
	}
}
