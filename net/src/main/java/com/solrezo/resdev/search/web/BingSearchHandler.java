/*
 * Builds the Bing query URL from system properties read on every call and parses its
 * SearchResponse.Web answer. The AppId defaults to empty.
 */
package com.solrezo.resdev.search.web;

import java.util.Map;

/**
 * Bing API 2.0, JSON. Endpoint and AppId: system properties search.bing.url and search.bing.appid.
 */
public class BingSearchHandler extends WebSearchExchangeHandler {

	@Override
	protected String buildSearchURL(String encodedQuery) {
		// Web.Count is added only when a count was set; -1 sends none.
		return System.getProperty("search.bing.url", "http://api.bing.net/json.aspx") + "?AppId="
				+ System.getProperty("search.bing.appid", "") + "&Query=" + encodedQuery + "&Sources=Web&Version=2.0"
				+ (searchCount == -1 ? "" : "&Web.Count=" + searchCount);
	}

	@Override
	protected WebSearchResult parseSearchResult(Map<?, ?> answer) {
		// Total arrives as a JSON number, whereas the Google and Boss handlers parse their totals
		// from strings.
		Map<?, ?> web = (Map<?, ?>) ((Map<?, ?>) answer.get("SearchResponse")).get("Web");
		return new WebSearchResult("bing", searchURL, ((Number) web.get("Total")).intValue(),
				parseHits(web.get("Results"), "Url", "Title", "Description", "DisplayUrl", "CacheUrl"));
	}
}
