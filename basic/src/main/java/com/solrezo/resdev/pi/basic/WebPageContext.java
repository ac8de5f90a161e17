/*
 * Mutable per-URL record filled in along the pipeline: search hits first, then the scraped page,
 * its term summary and extracted entities, each set only when that step succeeded.
 */
package com.solrezo.resdev.pi.basic;

import com.engkraft.IEK.data.IEKEntity;
import com.solrezo.resdev.net.web.Page;
import com.solrezo.resdev.search.web.SearchHit;
import com.solrezo.resdev.utils.TextSummary;

import java.util.Collection;
import java.util.HashSet;

public class WebPageContext {
	
	public String url;
	public Page page;
	public TextSummary summary;
	/**
	 * Set once by SearchResultManager from the link filter; blocked pages skip scraping and are
	 * indexed from hits only.
	 */
	boolean blocked = false;
	public Collection<IEKEntity> entities;
	/**
	 * SearchHitContext keeps Object equality, so this set never merges two hit records, even
	 * identical ones.
	 */
	public Collection<SearchHitContext> hits = new HashSet<SearchHitContext>();

	public WebPageContext(String url) {
		this.url = url;
	}
		
	public static class SearchHitContext {
		public String searchEngine;
		public String searchQueryUrl;
		public String[] terms;
		public SearchHit searchHit;
		int totalHits;
		
		public SearchHitContext(String searchEngine, String searchQueryUrl, String[] terms, SearchHit searchHit, int totalHits) {
			this.searchEngine = searchEngine;
			this.searchQueryUrl = searchQueryUrl;
			this.terms = terms;
			this.searchHit = searchHit;
			this.totalHits = totalHits;
		}
	}
}
