/*
 * Builds Solr input documents from a WebPageContext and sends them to two separate Solr endpoints:
 * one gets a document per search hit, the other a single document per crawled page. Each index and
 * commit operation comes in two forms, one taking no monitor and one taking an ExchangeMonitor
 * that is handed to the server along with a fresh SolrUpdateHandler. Indexing never commits, so
 * callers must call the matching commit method themselves. Every value goes through addField,
 * which skips null or empty values and lower-cases field names.
 */
package com.solrezo.resdev.pi.basic;

import com.engkraft.IEK.data.IEKEntity;
import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.impl.jetty.ExchangeMonitor;
import com.solrezo.resdev.net.solr.AsyncSolrServer;
import com.solrezo.resdev.net.solr.SolrUpdateHandler;
import com.solrezo.resdev.net.web.Page;
import com.solrezo.resdev.pi.basic.WebPageContext.SearchHitContext;
import com.solrezo.resdev.utils.TextSummary;
import com.solrezo.resdev.utils.TextSummary.Segment;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PISolrIndexer {
	
	final Logger logger = LoggerFactory.getLogger(PISolrIndexer.class);
	
	public static final String DATE_FORMAT_NOW = "MM-dd-yyyy";
	
	public static String FIELD_NAME_ID = "id";
	
	public static String FIELD_NAME_URL = "url";
	public static String FIELD_NAME_SEARCH_SOURCE = "search_source";
	public static String FIELD_NAME_SEARCH_URL = "search_url";
	public static String FIELD_NAME_SEARCH_QUERY = "search_query";
	public static String FIELD_NAME_SEARCH_TERMS = "search_terms";
	public static String FIELD_NAME_TOTAL_HITS = "total_hits";
	public static String FIELD_NAME_TITLE = "title";
	public static String FIELD_NAME_DESCRIPTION = "description";
	public static String FIELD_NAME_DISPLAY_URL = "display_url";
	public static String FIELD_NAME_CACHED_URL = "cached_url";
	public static String FIELD_NAME_RANK = "rank";
	
	/**
	 * Carries the taskId on both document kinds, so a task's page documents and hit documents
	 * share the same value.
	 */
	public static String FIELD_NAME_SEARCH_ID = "search_id_s";
	
	public static String FIELD_NAME_PAGE_BLOCKED = "blocked";
	public static String FIELD_NAME_PAGE_TEXT = "text";
	public static String FIELD_NAME_PAGE_SUMMARY = "summary";
	public static String FIELD_NAME_PAGE_LINKS = "links";
	
	/**
	 * Prefixes are joined to a lower-cased metadata key or entity name, so a key "Keywords"
	 * becomes the field meta_keywords.
	 */
	public static String FIELD_NAME_PREFIX_PAGE_META = "meta_";
	public static String FIELD_NAME_PREFIX_PAGE_ENTITY = "entity_";
	
	/**
	 * An entity is kept only if its score is strictly greater than this, so a score of exactly
	 * 0.25 is dropped.
	 */
	private double confidenceScore = 0.25;
	
	private AsyncSolrServer searchInfoIndexer;
	private AsyncSolrServer pageInfoIndexer;

	/**
	 * Both servers use the one HTTP client and differ only in their target URL.
	 */
	public PISolrIndexer(AsyncHttpClient httpClient, String searchinfoIndexUrl, String pageinfoIndexUrl) throws MalformedURLException {
		this.searchInfoIndexer = new AsyncSolrServer(httpClient, searchinfoIndexUrl);
		this.pageInfoIndexer = new AsyncSolrServer(httpClient, pageinfoIndexUrl);
	}
	
	public void setConfidenceScore(double confidenceScore) {
		this.confidenceScore = confidenceScore;
	}
	
	/**
	 * Sends nothing when the context has no hits.
	 */
	public void indexSearchInfo(String taskId, WebPageContext cxt) throws Exception {
		Collection<SolrInputDocument> documents = prepareSearchInfoDocument(taskId, cxt);
		if (documents != null && documents.size() > 0) {
			searchInfoIndexer.add(documents);
		}
	}
	
	/**
	 * The async form of indexSearchInfo; a new handler is made for each call, and nothing is sent
	 * when there are no hits.
	 */
	public void indexSearchInfo(String taskId, WebPageContext cxt, ExchangeMonitor monitor) {
		Collection<SolrInputDocument> documents = prepareSearchInfoDocument(taskId, cxt);
		if (documents != null && documents.size() > 0) {
			SolrUpdateHandler handler = new SolrUpdateHandler();
			searchInfoIndexer.add(documents, handler, monitor);
		}
	}
	
	/**
	 * preparePageInfoDocument never returns null, so this always sends a document.
	 */
	public void indexPageInfo(String taskId, WebPageContext cxt) throws Exception {		
		SolrInputDocument doc = preparePageInfoDocument(taskId, cxt);
		if (doc != null) {
			pageInfoIndexer.add(doc);
		}
	}
	
	public void indexPageInfo(String taskId, WebPageContext cxt, ExchangeMonitor monitor) {
		SolrInputDocument doc = preparePageInfoDocument(taskId, cxt);
		if (doc != null) {
			SolrUpdateHandler handler = new SolrUpdateHandler();
			pageInfoIndexer.add(doc, handler, monitor);
		}
	}
	
	public void commitSearchInfo() throws Exception {
		this.searchInfoIndexer.commit(false, false);
	}
	
	public void commitSearchInfo(ExchangeMonitor monitor) {
		SolrUpdateHandler handler = new SolrUpdateHandler();
		this.searchInfoIndexer.commit(false, false, handler, monitor);
	}
	
	public void commitPageInfo() throws Exception {
		this.pageInfoIndexer.commit(false, false);
	}
	
	public void commitPageInfo(ExchangeMonitor monitor) throws Exception {
		SolrUpdateHandler handler = new SolrUpdateHandler();
		this.pageInfoIndexer.commit(false, false, handler, monitor);
	}
	
	/**
	 * Returns null when there are no hits; otherwise it returns one document per hit, and each hit
	 * must carry a non-null searchHit.
	 */
	private Collection<SolrInputDocument> prepareSearchInfoDocument(String taskId, WebPageContext context) {
		Collection<SearchHitContext> hits = context.hits;
		if (hits == null || hits.size() == 0) { // not existed or empty;
			return null;
		}
		ArrayList<SolrInputDocument> documents = new ArrayList<SolrInputDocument>();
		for (SearchHitContext hit : hits) {
			SolrInputDocument doc = new SolrInputDocument();
			addField(doc, FIELD_NAME_SEARCH_ID, taskId);
			addField(doc, FIELD_NAME_SEARCH_SOURCE, hit.searchEngine);
			addField(doc, FIELD_NAME_SEARCH_URL, hit.searchQueryUrl);
			if (hit.terms != null) {
				// search_terms becomes multi-valued, one value per term, in hit.terms order.
				for (String term : hit.terms) {
					addField(doc, FIELD_NAME_SEARCH_TERMS, term);
				}
			}
			// Numeric values are stored as strings, so a totalHits of 0 is kept as "0" and is not
			// dropped as empty.
			addField(doc, FIELD_NAME_TOTAL_HITS, Integer.toString(hit.totalHits));
			
			addField(doc, FIELD_NAME_TITLE, hit.searchHit.getTitle());
			addField(doc, FIELD_NAME_DESCRIPTION, hit.searchHit.getDescription());
			addField(doc, FIELD_NAME_URL, hit.searchHit.getUrl());
			addField(doc, FIELD_NAME_DISPLAY_URL, hit.searchHit.getDisplayURL());
			addField(doc, FIELD_NAME_CACHED_URL, hit.searchHit.getCachedURL());
			addField(doc, FIELD_NAME_RANK, Integer.toString(hit.searchHit.getRank()));
			documents.add(doc);
		}
		return documents;
	}
	
	private SolrInputDocument preparePageInfoDocument(String taskId, WebPageContext context) {
		// Maps each field name to the values already written, so repeated links or entity matches
		// are added only once.
		Map<String, Set<String>> dedup = new HashMap<String, Set<String>>();
		
		SolrInputDocument doc = new SolrInputDocument();

		addField(doc, FIELD_NAME_SEARCH_ID, taskId);
		// The page URL is used as both the id and the url field.
		addField(doc, FIELD_NAME_ID, context.url);
		addField(doc, FIELD_NAME_URL, context.url);
		addField(doc, FIELD_NAME_PAGE_BLOCKED, Boolean.toString(context.blocked));
		
		Page scrapedPage = context.page;
		// With no page, the document keeps only the search id, id, url, blocked and any entity
		// fields.
		if (scrapedPage != null) {
			String text = scrapedPage.getText();
			if (text != null) {
				addField(doc, FIELD_NAME_PAGE_TEXT, text);
			}
			TextSummary summary = context.summary;
			if (summary != null) {
				for (Segment segment : summary.getSummarySegments()) {
					addField(doc, FIELD_NAME_PAGE_SUMMARY, segment.toString());
				}
			}
			Collection<String> links = scrapedPage.getLinks();
			if (links != null) {
				for (String link : links) {
					addField(doc, FIELD_NAME_PAGE_LINKS, link, dedup);
				}
			}
			// The metadata map must be non-null here; each key can give several values under one
			// meta_ field.
			Map<String, String[]> metas = scrapedPage.getMetadata();
			
			// keys and values
			for (Entry<String, String[]> entry : metas.entrySet()) {
				String fieldName = FIELD_NAME_PREFIX_PAGE_META + entry.getKey().toLowerCase();
				for (String metaValue : entry.getValue()) {
					addField(doc, fieldName, metaValue); 
				}
			}
			
			// check whether title and description meta data are available.
			boolean hasTitle = false;
			// Looks up the exact keys "title" and "description" in the raw metadata, not the
			// lower-cased field names.
			String[] titles = metas.get("title");
			if (titles != null) {
				hasTitle = titles.length > 0;
			}
			boolean hasDescription = false;
			String[] descriptions = metas.get("description");
			if (descriptions != null) {
				hasDescription = descriptions.length > 0;
			}
			
			// Fills in a missing title or description from the search hits. The loop keeps the
			// first non-null value of each, even when they come from different hits. For example,
			// hit 1 has title "A" and no description, and hit 2 has description "B": the result is
			// meta_title A and meta_description B.
			if (!hasTitle || !hasDescription) {
				String title = null;
				String description = null;
				Collection<SearchHitContext> hits = context.hits;
				if (hits != null) {
					for (SearchHitContext hit : hits) {
						// Stops once both values are found; a later hit never replaces an earlier
						// one.
						if (title != null && description != null) {
							break;
						}
						if (title == null) {
							title = hit.searchHit.getTitle();
						}
						if (description == null) {
							description = hit.searchHit.getDescription();
						}
					}
					// Only the missing field is filled in, so a page title from metadata is never
					// duplicated by a hit's title.
					if (!hasTitle && title != null) {
						addField(doc, FIELD_NAME_PREFIX_PAGE_META + "title", title);
					}
					if (!hasDescription && description != null) {
						addField(doc, FIELD_NAME_PREFIX_PAGE_META + "description", description);
					}
				}
			}
		}
		// Entities are added whether or not a page was scraped.
		Collection<IEKEntity> entities = context.entities;
		if (entities != null) {
			// Starts the entity fields with empty sets.
			dedup.clear();
			for (IEKEntity entity : entities) {
				if (entity.getentityscore() > confidenceScore) {
					// Entities with the same name share one field, such as entity_person, and each
					// distinct matched text is stored once.
					String fieldName = FIELD_NAME_PREFIX_PAGE_ENTITY + entity.getentityname().toLowerCase();
					String fieldValue = entity.getmatchedtxt();
					addField(doc, fieldName, fieldValue, dedup);
				}
			}
		}
		return doc;
	}

	private String getCurrentDate() {
		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(now.getTime());
	}
	
	/**
	 * Lower-cases the field name, so "Meta_Title" and "meta_title" end up in the same field.
	 */
	private void addField(SolrInputDocument doc, String name, String value) {
		if (value == null || value.isEmpty()) {
			return;
		}
		doc.addField(name.toLowerCase(), value);
	}
	
	/**
	 * Checks for duplicates by exact, case-sensitive value, using the name as passed in before
	 * lower-casing.
	 */
	private void addField(SolrInputDocument doc, String name, String value, Map<String, Set<String>> dedup) {
		if (value == null || value.isEmpty()) {
			return;
		}
		Set<String> valueSet = dedup.get(name);
		if (valueSet == null) {
			valueSet = new HashSet<String>();
			dedup.put(name, valueSet);
		}
		// HashSet.add returns false for a value already in the set, which is how a repeated value
		// is skipped.
		if (valueSet.add(value)) {
			addField(doc, name, value);
		}
	}
	
}
