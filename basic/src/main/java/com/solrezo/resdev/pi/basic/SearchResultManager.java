/*
 * Merges search hits from all engines and term sets into one WebPageContext per URL. Contexts are
 * keyed by the trimmed, lower-cased URL, so case-only variants combine. Each context collects
 * every hit that pointed at it and is checked against the link filter once, when it is created.
 * PITask reads the merged contexts when search is done.
 */
package com.solrezo.resdev.pi.basic;

import com.solrezo.resdev.search.web.SearchHit;
import com.solrezo.resdev.search.web.WebSearchResult;
import com.solrezo.resdev.utils.RegexLinkFilter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchResultManager {

	final Logger logger = LoggerFactory.getLogger(SearchResultManager.class);

	/**
	 * Not synchronized itself; PITask locks this manager around addSearchResult.
	 */
	HashMap<String, WebPageContext> webContexts = new HashMap<String, WebPageContext>();
	RegexLinkFilter linkFilter;
	
	public void setLinkFilter(RegexLinkFilter linkFilter) {
		this.linkFilter = linkFilter;
	}
	public void addSearchResult(String searchEngine, String[] terms, WebSearchResult searchResult) {
		int totalCount = searchResult.getTotalCount();
		Collection<SearchHit> hits = searchResult.getHits();
		// A result with no hit list adds nothing.
		if (hits == null) {
			return;
		}
		for (SearchHit hit : hits) {
			String key = this.getKey(hit.getUrl());
			if (key == null) {
				continue;
			}

			WebPageContext webCxt = webContexts.get(key);
			if (webCxt == null) {
				webCxt = new WebPageContext(hit.getUrl());
				webCxt.blocked = isBlocked(webCxt.url);
				webContexts.put(key, webCxt);
			}
			webCxt.hits.add(new WebPageContext.SearchHitContext(searchEngine, searchResult.getSearchURL(), terms, hit, totalCount));
		}
	}

	/**
	 * Returns the map's live values view, so removals through its iterator empty the manager.
	 */
	public Collection<WebPageContext> getWebPageContexts() {
		return this.webContexts.values();
	}
	private boolean isBlocked(String url) {
		if (this.linkFilter == null) {
			return false;
		}
		return this.linkFilter.isBlocked(url);
	}
	/**
	 * Returns null for a null or malformed URL, and addSearchResult then skips that hit.
	 */
	private String getKey(String url) {
		if (url == null) {
			return null;
		}
		String key = null;
		try {
			// parsed only to reject malformed URLs
			new URL(url);
			key = url.trim().toLowerCase();
		} catch (MalformedURLException e) {
			logger.debug("MalFormed url: {}", url);
		}

		return key;
	}
}
