package com.solrezo.resdev.search.web;

/**
 * One hit of a web search.
 */
public class SearchHit {
	/**
	 * Set once from one hit of an engine's answer. A field is null when the answer lacks its key,
	 * except the title, whose absence fails the parse.
	 */
	private final String url;
	private final String title;
	private final String description;
	private final String displayURL;
	private final String cachedURL;
	private final int rank;

	/**
	 * @param rank - the 1-based position of the hit in the engine's answer
	 */
	public SearchHit(String url, String title, String description, String displayURL, String cachedURL, int rank) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.displayURL = displayURL;
		this.cachedURL = cachedURL;
		this.rank = rank;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDisplayURL() {
		return displayURL;
	}

	public String getCachedURL() {
		return cachedURL;
	}

	public int getRank() {
		return rank;
	}
}
