package com.solrezo.resdev.search.web;

import com.solrezo.resdev.net.impl.jetty.DefaultExchangeHandler;
import com.solrezo.resdev.net.impl.jetty.MonitorableHttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Base of the handlers of one search engine: builds its query URL and turns
 * its JSON answer into a WebSearchResult.
 */
public abstract class WebSearchExchangeHandler extends DefaultExchangeHandler {
	/**
	 * -1 means no count parameter is sent.
	 */
	protected int searchCount = -1;
	/**
	 * Set by getSearchURL and copied into results and error messages, so getSearchURL must run
	 * before the exchange is sent.
	 */
	protected String searchURL;
	protected WebSearchResult searchResult;

	/**
	 * @param searchCount - the number of hits to ask for; -1 sends no count
	 */
	public void setSearchCount(int searchCount) {
		this.searchCount = searchCount;
	}

	public WebSearchResult getSearchResult() {
		return searchResult;
	}

	/**
	 * @return the query URL for the terms joined by spaces
	 */
	public String getSearchURL(String[] terms) throws UnsupportedEncodingException {
		// Terms are joined by spaces and form-encoded in UTF-8: {"solar", "cell"} gives
		// "solar+cell", and "é" gives "%C3%A9".
		searchURL = buildSearchURL(URLEncoder.encode(String.join(" ", terms), "UTF-8"));
		return searchURL;
	}

	protected abstract String buildSearchURL(String encodedQuery);

	protected abstract WebSearchResult parseSearchResult(Map<?, ?> answer);

	@Override
	public void handleResponse(MonitorableHttpExchange exchange) throws Exception {
		super.handleResponse(exchange);
		if (exchange.getResponseStatus() != 200) {
			// Any status other than 200 fails the exchange and leaves searchResult null.
			throw new IOException("status code: " + exchange.getResponseStatus() + " " + searchURL);
		}
		// The answer must be a JSON object. Anything else fails the cast.
		searchResult = parseSearchResult((Map<?, ?>) JSON.parse(exchange.getResponseContent()));
	}

	/**
	 * @return the hits of a JSON array of results, ranked by their position
	 */
	protected List<SearchHit> parseHits(Object results, String url, String title, String description, String displayURL, String cachedURL) {
		List<SearchHit> hits = new ArrayList<SearchHit>();
		if (results != null) {
			// results must be a JSON array. When it is absent the hit list is empty.
			for (Object result : (Object[]) results) {
				Map<?, ?> hit = (Map<?, ?>) result;
				// Tags are stripped from the title: "<b>solar</b> cells" gives "solar cells". The
				// rank is the count before adding, plus 1, so hits are ranked 1, 2, 3 and so on.
				hits.add(new SearchHit((String) hit.get(url), ((String) hit.get(title)).replaceAll("<[^>]*>", ""),
						(String) hit.get(description), (String) hit.get(displayURL), (String) hit.get(cachedURL), hits.size() + 1));
			}
		}
		return hits;
	}
}
