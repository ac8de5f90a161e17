/*
 * Runs a web research pipeline: each term array goes to a set of search handlers, the hits are
 * merged per URL, and each page is scraped. A summary is built around the search terms, entities
 * are optionally extracted from that summary, and the results are indexed and committed. Progress
 * runs through a chain of follower monitors built in initSearch (search, then scrape, extraction,
 * index and commit), whose onDone hooks start the next step. Search completion dispatches scraping
 * or direct indexing, index completion triggers commit, and commit completion reports to the
 * caller's PITaskProgressMonitor. The result manager and stage monitors are fields replaced by
 * every search call, so concurrent searches on one instance would share and overwrite them.
 */
package com.solrezo.resdev.pi.basic;

import com.solrezo.resdev.analysis.impl.iek.IEKAnalyzer;
import com.solrezo.resdev.analysis.impl.iek.IEKAnalyzerHandler;
import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.impl.jetty.DefaultExchangeMonitor;
import com.solrezo.resdev.net.impl.jetty.ExchangeMonitor;
import com.solrezo.resdev.net.impl.jetty.FollowerExchangeMonitor;
import com.solrezo.resdev.net.impl.jetty.PendingExchangeMonitor;
import com.solrezo.resdev.net.impl.jetty.TeeExchangeMonitor;
import com.solrezo.resdev.net.web.ScrapHandler;
import com.solrezo.resdev.net.web.Scraper;
import com.solrezo.resdev.search.web.BingSearchHandler;
import com.solrezo.resdev.search.web.BossSearchHandler;
import com.solrezo.resdev.search.web.GoogleSearchHandler;
import com.solrezo.resdev.search.web.WebSearchExchangeHandler;
import com.solrezo.resdev.search.web.WebSearchResult;
import com.solrezo.resdev.search.web.WebSearcher;
import com.solrezo.resdev.utils.RegexLinkFilter;
import com.solrezo.resdev.utils.TextSummary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PITask {
	final Logger logger = LoggerFactory.getLogger(PITask.class);
	/**
	 * Matches either a quoted phrase, optionally preceded by '+', with its inner text in group 2,
	 * or a run of non-space characters in group 3; for example +"a b" c yields the terms a b and
	 * c.
	 */
	private static Pattern termPattern = Pattern.compile("\\+?(\"([^\"]+)\")|(\\S+)");
	
	/**
	 * Default handler classes, used whenever a caller passes null; every dispatch instantiates
	 * fresh handlers from them.
	 */
	protected static Collection<Class<? extends WebSearchExchangeHandler>> searchHandlerClazzes = new Vector<Class<? extends WebSearchExchangeHandler>>();
	
	static {
		searchHandlerClazzes.add(GoogleSearchHandler.class);
		searchHandlerClazzes.add(BingSearchHandler.class);
		searchHandlerClazzes.add(BossSearchHandler.class);
	}
	
	WebSearcher webSearcher;
	Scraper scraper;
	IEKAnalyzer analyzer;
	PISolrIndexer indexer;
	RegexLinkFilter linkFilter;
	SearchResultManager searchResultManager;
	/**
	 * Leading and trailing values passed unchanged to TextSummary.termsSummarization;
	 * setSummaryRange replaces both defaults.
	 */
	int summaryLeading = 10;
	int summaryTrailing = 100;
	/**
	 * Handed to each handler through setSearchCount before dispatch; stays -1 unless
	 * setSearchCount is called.
	 */
	int searchCount = -1;
	PITaskProgressMonitor progressMonitor;
	FollowerExchangeMonitor searchProgressMonitor;
	FollowerExchangeMonitor scrapProgressMonitor;
	FollowerExchangeMonitor extractionProgressMonitor;
	FollowerExchangeMonitor indexProgressMonitor;
	CommitProgressMonitor commitProgressMonitor;

	String taskId;
	
	/**
	 * With no scraper, every result is indexed straight from its search hits, and index and commit
	 * skip page info.
	 */
	public PITask(WebSearcher webSearcher, PISolrIndexer indexer) {
		this.webSearcher = webSearcher;
		this.scraper = null;
		this.analyzer = null;
		this.indexer = indexer;
	}

	/**
	 * With no analyzer, scraped pages go to indexing with their summary but no entities.
	 */
	public PITask(WebSearcher webSearcher, Scraper scraper, PISolrIndexer indexer) {
		this.webSearcher = webSearcher;
		this.scraper = scraper;
		this.analyzer = null;
		this.indexer = indexer;
	}

	public PITask(WebSearcher webSearcher, Scraper scraper, IEKAnalyzer analyzer, PISolrIndexer indexer) {
		this.webSearcher = webSearcher;
		this.scraper = scraper;
		this.analyzer = analyzer;
		this.indexer = indexer;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public void setSearchCount(int searchCount) {
		this.searchCount = searchCount;
	}
	
	public void setSummaryRange(int leading, int trailing) {
		this.summaryLeading = leading;
		this.summaryTrailing = trailing;
	}
	
	public void setLinkFilter(RegexLinkFilter linkFilter) {
		this.linkFilter = linkFilter;
	}

	/**
	 * Blocking run with the default handlers: it waits until the commit step reports done and
	 * retries the wait after an interrupt. Any recorded exception is rethrown wrapped in
	 * IOException.
	 */
	public void search(Collection<String[]> searchTerms) throws IOException {
		PITaskProgressMonitor monitor = new PITaskProgressMonitor();
		search(searchTerms, monitor, searchHandlerClazzes);

		while (true) {
			try {
				monitor.waitForDone();
				break;
			} catch (InterruptedException e) {}
		}
		if (monitor.getException() != null) {
			throw new IOException(monitor.getException());
		}
	}

	/**
	 * Returns without waiting; completion and any error arrive through the monitor's onDone.
	 */
	public void search(Collection<String[]> searchTerms, PITaskProgressMonitor monitor) {
		search(searchTerms, monitor, searchHandlerClazzes);
	}

	/**
	 * Same blocking behaviour as the one-argument form, but with a caller-chosen handler list;
	 * null falls back to the defaults.
	 */
	public void search(Collection<String[]> searchTerms, Collection<Class<? extends WebSearchExchangeHandler>> searchHandlerClazzes)  throws IOException {
		PITaskProgressMonitor monitor = new PITaskProgressMonitor();
		searchHandlerClazzes = searchHandlerClazzes != null ? searchHandlerClazzes : PITask.searchHandlerClazzes;
		search(searchTerms, monitor, searchHandlerClazzes);

		while (true) {
			try {
				monitor.waitForDone();
				break;
			} catch (InterruptedException e) {}
		}
		if (monitor.getException() != null) {
			throw new IOException(monitor.getException());
		}
	}
	
	/**
	 * Resets all per-run state and sets the monitor's wait flag through onStart, so waitForDone
	 * blocks until commit finishes. It then dispatches every term array. The outer ready/complete
	 * pair spans the whole loop, and the finally keeps the pair balanced even when a dispatch
	 * throws.
	 */
	public void search(Collection<String[]> searchTerms, PITaskProgressMonitor monitor, Collection<Class<? extends WebSearchExchangeHandler>> searchHandlerClazzes) {
		// Must come first: it creates the monitors and result manager that the dispatch and
		// callbacks use.
		initSearch();
		searchHandlerClazzes = searchHandlerClazzes != null ? searchHandlerClazzes : PITask.searchHandlerClazzes;
		this.progressMonitor = monitor != null ? monitor : new PITaskProgressMonitor();
		this.progressMonitor.onStart();
		this.searchProgressMonitor.onReadyToSend();
		try {
			for (String[] terms : searchTerms) {
				search(terms, monitor, searchHandlerClazzes);
			}
		}
		finally {
			this.searchProgressMonitor.onCompletionHandled();
		}
	}
	/**
	 * Sends one term array to a fresh instance of each handler class. Each exchange reports
	 * through a tee to its own SearchMonitor, which stores the result, and to the shared search
	 * monitor.
	 */
	protected void search(String[] terms, PITaskProgressMonitor monitor, Collection<Class<? extends WebSearchExchangeHandler>> searchHandlerClazzes) {
		this.searchProgressMonitor.onReadyToSend();
		try {
			for (WebSearchExchangeHandler searchHandler : getSearchHandlers(searchHandlerClazzes)) {
				searchHandler.setSearchCount(this.searchCount);
				this.webSearcher.search(terms, searchHandler, new TeeExchangeMonitor(new SearchMonitor(terms, searchHandler), this.searchProgressMonitor));
			}
		}
		finally {
			this.searchProgressMonitor.onCompletionHandled();
		}
	}
	/**
	 * Classes that cannot be built through their no-argument constructor are logged and skipped,
	 * so one bad class reduces the set of handlers instead of aborting the search.
	 */
	private Collection<WebSearchExchangeHandler> getSearchHandlers(Collection<Class<? extends WebSearchExchangeHandler>> searchHandlerclazzes) {
		searchHandlerclazzes = searchHandlerclazzes != null ? searchHandlerclazzes : PITask.searchHandlerClazzes;
		Vector<WebSearchExchangeHandler> handlers = new Vector<WebSearchExchangeHandler>();
		for (Class<? extends WebSearchExchangeHandler> clazz : searchHandlerclazzes) {
			try {
				handlers.add(clazz.newInstance());
			}
			catch (Exception e) {
				logger.error("Failed to instantiate {} {}", clazz.getName(), e);
			}
		}
		return handlers;
	}
	/**
	 * Monitors are built from the last step back, because each constructor takes the next step as
	 * its follower. The link filter is copied here, so setLinkFilter must be called before search
	 * to take effect.
	 */
	private void initSearch() {
		commitProgressMonitor = new CommitProgressMonitor();
		indexProgressMonitor = new IndexProgressMonitor(commitProgressMonitor);
		extractionProgressMonitor = new EntityExtractionProgressMonitor(indexProgressMonitor);
		scrapProgressMonitor = new ScrapProgressMonitor(extractionProgressMonitor);
		searchProgressMonitor = new SearchProgressMonitor(scrapProgressMonitor);
		searchResultManager = new SearchResultManager();
		searchResultManager.setLinkFilter(linkFilter);
	}

	/**
	 * Synchronized on the result manager so that exchanges completing concurrently do not
	 * interleave updates to its map.
	 */
	private void postSearch(String[] terms, WebSearchResult searchResult) {
		logger.debug("{} hits from searching {}", searchResult.getHits().size(), searchResult.getSearchURL());
		synchronized (this.searchResultManager) {
			this.searchResultManager.addSearchResult(searchResult.getSearchSource(), terms, searchResult);
		}
	}
	/**
	 * Only onCompletionHandled is overridden, so a failed search exchange adds no hits.
	 */
	class SearchMonitor extends DefaultExchangeMonitor {
		String[] terms;
		WebSearchExchangeHandler searchHandler;
		SearchMonitor(String[] terms, WebSearchExchangeHandler searchHandler) {
			this.terms = terms;
			this.searchHandler = searchHandler;
		}

		public void onCompletionHandled() {
			postSearch(this.terms, this.searchHandler.getSearchResult());
		}
	}

	/**
	 * Indexes at once when there is no summary or no analyzer. Otherwise it joins the summary
	 * segments one per line and sends that text to the analyzer; EntityExtractionMonitor indexes
	 * the page on either outcome.
	 */
	private void postScrap(WebPageContext context) {
		context.summary = getSummary(context);
		if (context.summary == null || this.analyzer == null) {
			index(context);
		}
		else {
			StringBuilder sb = new StringBuilder();
			for (TextSummary.Segment segment : context.summary.getSummarySegments()) {
				sb.append(segment.toString()).append("\n");
			}
			IEKAnalyzerHandler extractHandler = new IEKAnalyzerHandler();
			this.analyzer.getEntity(
					sb.toString(), 
					extractHandler, 
					new TeeExchangeMonitor(new EntityExtractionMonitor(context, extractHandler), this.extractionProgressMonitor));
		}
	}
	/**
	 * Returns null when the page was not scraped, has no hits, or has blank text. Otherwise it
	 * collects distinct terms from every hit: for example, primary terms "a b" x and "a b" y give
	 * the set {a b, x, y}. These terms are then passed with the summary range to
	 * termsSummarization.
	 */
	private TextSummary getSummary(WebPageContext context) {
		if (context.page == null || context.hits == null || context.hits.size() == 0)
			return null;

		String text = context.page.getText();
		if (text != null && (text = text.trim()).length() > 0) {
			Set<String> uniqueTerms = new HashSet<String>();
			for (WebPageContext.SearchHitContext hit : context.hits) {
				// Only the first element of each term array is tokenized; later elements do not
				// affect the summary.
				String primarySearchterm = hit.terms[0];
				Matcher m = termPattern.matcher(primarySearchterm);
				while (m.find()) {
					// Group 3 holds an unquoted token; when it is null, the quoted alternative
					// matched and group 2 holds the phrase without its quotes.
					String termGroup = m.group(3) != null ? m.group(3) : m.group(2);
					if (!(termGroup = termGroup.trim()).isEmpty()) {
						uniqueTerms.add(termGroup);
					}
				}
			}
			return TextSummary.termsSummarization(text, uniqueTerms.toArray(new String[0]), this.summaryLeading, this.summaryTrailing);
		}
		else {
			return null;
		}
	}

	/**
	 * On failure the context goes on with a null page, so getSummary returns null and the URL is
	 * indexed from its search hits alone.
	 */
	class ScrapMonitor extends DefaultExchangeMonitor {
		WebPageContext context;
		ScrapHandler scrapHandler;

		ScrapMonitor(WebPageContext context, ScrapHandler scrapHandler) {
			this.context = context;
			this.scrapHandler = scrapHandler;
		}
		public void onExceptionHandled(Throwable t) {
			postScrap(this.context);
		}

		public void onCompletionHandled() {
			this.context.page = scrapHandler.getScrapedPage();
			postScrap(this.context);
		}
	}

	private void postEntityExtraction(WebPageContext context) {
		index(context);
	}
	
	/**
	 * Indexes whether or not extraction succeeded; entities are set only on success.
	 */
	class EntityExtractionMonitor extends DefaultExchangeMonitor {
		WebPageContext context;
		IEKAnalyzerHandler extractHandler;
		EntityExtractionMonitor(WebPageContext context, IEKAnalyzerHandler extractHandler) {
			this.context = context;
			this.extractHandler = extractHandler;
		}
		public void onExceptionHandled(Throwable t) {
			postEntityExtraction(this.context);
		}
		public void onCompletionHandled() {
			this.context.entities = this.extractHandler.getEntities();
			postEntityExtraction(this.context);
		}
	}

	/**
	 * Search info is always attempted; page info only when a scraper is configured. Failures are
	 * logged, not thrown, so one page cannot stop the rest.
	 */
	private void index(WebPageContext context) {
		try {
			this.indexer.indexSearchInfo(this.taskId, context, this.indexProgressMonitor);
		} catch (Exception e) {
			logger.error("Failed to index search info:", e);
		}

		if (this.scraper != null) {
			try {
				this.indexer.indexPageInfo(this.taskId, context, this.indexProgressMonitor);
			} catch (Exception e) {
				logger.error("Failed to index page info:", e);
			}
		}
	}
	/**
	 * Errors are recorded on the commit monitor instead of thrown, and a later error replaces an
	 * earlier one. That monitor's onDone hands the error to the task monitor, and the blocking
	 * search rethrows it.
	 */
	private void commit() {
		try {
			this.indexer.commitSearchInfo(this.commitProgressMonitor);
		}
		catch (Exception e) {
			this.commitProgressMonitor.setException(e);
		}

		if (this.scraper != null) {
			try {
				this.indexer.commitPageInfo(this.commitProgressMonitor);
			}
			catch (Exception e) {
				this.commitProgressMonitor.setException(e);
			}
		}
	}
	class SearchProgressMonitor extends FollowerExchangeMonitor {
		
		SearchProgressMonitor(ExchangeMonitor follower) {
			super(follower);
			this.setName("SearchProgressMonitor");
		}

		/**
		 * Search step's done hook. It hands each unique URL to the scraper, or indexes it directly
		 * when there is no scraper or the link filter blocked it. Exceptions from the caller's
		 * onSearchDone are swallowed so that dispatch still happens.
		 */
		protected void onDone() {
			Iterator<WebPageContext> itr;
			WebPageContext cxt;
			Collection<WebPageContext> contexts = PITask.this.searchResultManager.getWebPageContexts();

			itr = contexts.iterator();
			PITask.this.logger.info("Search done: {} unique results", contexts.size());
			PITask.this.logger.debug("Search done. {}", scrapProgressMonitor.getPendingRequests());
			try {
				PITask.this.progressMonitor.onSearchDone();
			}
			catch (Throwable e) {
				//just ignore
			}
			while (itr.hasNext()) {
				cxt = itr.next();
				// Removing through the values-view iterator deletes the entry from the manager's
				// map, so each context is dispatched once.
				itr.remove();
				if (scraper == null || cxt.blocked) {
					if (cxt.blocked) {
						PITask.this.logger.debug("Block link: {}", cxt.url);
					}
					index(cxt);
				}
				else {
					ScrapHandler scrapHandler = new ScrapHandler();
					scraper.scrap(cxt.url, scrapHandler, new TeeExchangeMonitor(new ScrapMonitor(cxt, scrapHandler), scrapProgressMonitor));
				}
			}
		}
	}

	class ScrapProgressMonitor extends FollowerExchangeMonitor {
		
		ScrapProgressMonitor(ExchangeMonitor follower) {
			super(follower);
			this.setName("ScrapProgressMonitor");
		}

		/**
		 * Logs the pending count of whichever step follows scraping in this run: extraction when
		 * an analyzer exists, indexing otherwise.
		 */
		protected void onDone() {
			if (PITask.this.analyzer != null)
				PITask.this.logger.debug("Scraping done. {}", extractionProgressMonitor.getPendingRequests());
			else
				PITask.this.logger.debug("Scraping done. {}", indexProgressMonitor.getPendingRequests());
			
			PITask.this.progressMonitor.onScrapDone();
		}
	}
	class EntityExtractionProgressMonitor extends FollowerExchangeMonitor {
		
		EntityExtractionProgressMonitor(ExchangeMonitor follower) {
			super(follower);
			this.setName("EntityExtractionProgressMonitor");
		}

		protected void onDone() {
			if (PITask.this.analyzer != null)
				PITask.this.logger.debug("Extraction done. {}", indexProgressMonitor.getPendingRequests());
			
			PITask.this.progressMonitor.onExtractDone();
		}
	}
	class IndexProgressMonitor extends FollowerExchangeMonitor {
		
		IndexProgressMonitor(ExchangeMonitor follower) {
			super(follower);
			this.setName("IndexProgressMonitor");
		}

		/**
		 * Commit is driven by index completion, so it runs once after indexing rather than per
		 * page.
		 */
		protected void onDone() {
			PITask.this.commit();
		}
	}
	/**
	 * Last step: keeps the error from the commit calls or a failed commit exchange. Its onDone
	 * passes that error, null if none, to the task monitor, which releases waiters.
	 */
	class CommitProgressMonitor extends PendingExchangeMonitor {
		Throwable exception;

		void setException(Throwable e) {
			this.exception = e;
		}
		public void onExceptionHandled(Throwable t) {
			this.exception = t;
			super.onExceptionHandled(t);
		}
		protected void onDone() {
			PITask.this.progressMonitor.onDone(this.exception);
		}
	}
	/**
	 * Sample run: configures logging and starts one async HTTP client with connection limits and
	 * timeouts. It wires all four components to that client, with the analyzer address taken from
	 * the iek.url property. It then runs one blocking search with a single handler class and a
	 * search count of 10, and prints the elapsed time.
	 */
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure(new WriterAppender(new SimpleLayout(), System.err));
		org.apache.log4j.Logger.getRootLogger().setLevel(Level.INFO);
		org.apache.log4j.Logger.getLogger("com.solrezo").setLevel(Level.DEBUG);

		
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setMaxConnectionsPerAddress(100);
		httpClient.setTimeout(30*1000);
		httpClient.setConnectTimeout(10*1000);
		httpClient.start();
		
		WebSearcher searcher = new WebSearcher(httpClient);
		Scraper scraper = new Scraper(httpClient);
		IEKAnalyzer analyzer = new IEKAnalyzer(httpClient, System.getProperty("iek.url", "http://10.40.40.79:10000/iekhandler"));
		PISolrIndexer indexer = new PISolrIndexer(httpClient, "http://localhost:8983/solr/searchinfo", 
				"http://localhost:8983/solr/pageinfo");
		RegexLinkFilter filter = new RegexLinkFilter();

		long start = System.nanoTime();
		PITask hunter = new PITask(searcher, scraper, analyzer, indexer);
		hunter.setTaskId("my_test");
		hunter.setSearchCount(10);
		hunter.setLinkFilter(filter);
		ArrayList<Class<? extends WebSearchExchangeHandler>> searchHandlerClazzes = new ArrayList<Class<? extends WebSearchExchangeHandler>>();
		searchHandlerClazzes.add(GoogleSearchHandler.class);
		Vector<String[]> terms = new Vector<String[]>();
		terms.add(new String[]{"\"jane sample\""});
		hunter.search(terms, searchHandlerClazzes);
		// Nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000,000 ns prints 2500
		// ms.
		System.out.println("done in " + (System.nanoTime() - start) / 1000000 + " ms");
		httpClient.stop();
	}
}
