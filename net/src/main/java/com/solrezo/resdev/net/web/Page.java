/*
 * Mutable holder for one scraped page, filled through setters and add methods. Links keep their
 * insertion order and their duplicates; metadata keeps the order of its names, and adding a name a
 * second time replaces its values.
 */
package com.solrezo.resdev.net.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A scraped web page: its url, text, links and metadata.
 */
public class Page {
	private String url;
	private String text;
	private Collection<String> links = new ArrayList<String>();
	private Map<String, String[]> metadata = new LinkedHashMap<String, String[]>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Collection<String> getLinks() {
		return links;
	}

	/**
	 * Adds a single link, despite the plural name.
	 */
	public void addLinks(String link) {
		links.add(link);
	}

	public Map<String, String[]> getMetadata() {
		return metadata;
	}

	/**
	 * An existing name keeps its place in the order but gets the new values.
	 */
	public void addMetadata(String name, String[] values) {
		metadata.put(name, values);
	}

	@Override
	public String toString() {
		// Arrays.toString is needed below because a String[] would otherwise print as a type and
		// hash code.
		StringBuilder sb = new StringBuilder("url: ").append(url).append("\ntext: ").append(text).append("\nlinks: ").append(links).append("\nmetadata:");
		for (Map.Entry<String, String[]> entry : metadata.entrySet()) {
			sb.append("\n  ").append(entry.getKey()).append(": ").append(Arrays.toString(entry.getValue()));
		}
		return sb.toString();
	}
}
