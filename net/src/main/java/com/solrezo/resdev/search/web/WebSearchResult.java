package com.solrezo.resdev.search.web;

import java.util.List;

/**
 * The answer of one search engine to one query.
 */
public class WebSearchResult {
	/**
	 * Holds the given hit list itself, not a copy.
	 */
	private final String searchSource;
	private final String searchURL;
	private final int totalCount;
	private final List<SearchHit> hits;

	public WebSearchResult(String searchSource, String searchURL, int totalCount, List<SearchHit> hits) {
		this.searchSource = searchSource;
		this.searchURL = searchURL;
		this.totalCount = totalCount;
		this.hits = hits;
	}

	/**
	 * @return the engine that answered: google, bing or boss
	 */
	public String getSearchSource() {
		return searchSource;
	}

	public String getSearchURL() {
		return searchURL;
	}

	/**
	 * @return the number of matches the engine reported, beyond the hits it returned
	 */
	public int getTotalCount() {
		return totalCount;
	}

	public List<SearchHit> getHits() {
		return hits;
	}
}
