/*
 * Runs the whole PI task against a Solr server on localhost and two local HTTP servers that
 * start() brings up: one answers the three engines' search queries and serves the pages written to
 * a temp folder, the other answers entity extraction. start() points the engines' URL system
 * properties at the local server and builds the one client and indexer that every test shares.
 * stop() closes them. The Solr cores keep documents from earlier runs, so each test tags its run
 * with a task id built from System.nanoTime() and counts only documents carrying that id. query()
 * and page() read the results back.
 */
package com.solrezo.resdev.pi.basic;

import static org.junit.Assert.*;

import com.solrezo.resdev.analysis.impl.iek.IEKAnalyzer;
import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.solr.AsyncSolrServer;
import com.solrezo.resdev.net.web.Scraper;
import com.solrezo.resdev.search.web.GoogleSearchHandler;
import com.solrezo.resdev.search.web.WebSearcher;
import com.solrezo.resdev.stubs.IEKServiceStub;
import com.solrezo.resdev.stubs.WebSearchStub;
import com.solrezo.resdev.utils.RegexLinkFilter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PI task against the Solr that ./solr.sh starts, and both stand-ins started here on pages made here.
 */
public class PITaskTest {
	/**
	 * One term list holding one phrase; the double quotes are part of the term itself.
	 */
	static final List<String[]> TERMS = Collections.singletonList(new String[] {"\"jane sample\""});
	static HttpServer engines;
	static HttpServer iek;
	static String pages;
	static AsyncHttpClient client;
	static PISolrIndexer indexer;

	@BeforeClass
	public static void start() throws Exception {
		// Four pages: home.html links cv.html twice, photo.jpg holds HTML under an image name, and
		// other.html mentions a different person.
		File folder = Files.createTempDirectory("pages").toFile();
		Files.writeString(new File(folder, "home.html").toPath(), "<html><head><title>Jane Sample – Home</title>"
				+ "<meta name=\"description\" content=\"Home of Jane\"></head><body><p>I am Jane Sample, friend of Robert Miller."
				+ " Mail jane@example.org or call 503 555 0142, in Boston.</p>"
				+ "<a href=\"cv.html\">CV</a> <a href=\"cv.html\">Vita</a></body></html>");
		Files.writeString(new File(folder, "cv.html").toPath(), "<html><body><p>Jane Sample studied here.</p></body></html>");
		Files.writeString(new File(folder, "photo.jpg").toPath(), "<html><body>Jane Sample</body></html>");
		Files.writeString(new File(folder, "other.html").toPath(), "<html><body>Jane Doe</body></html>");
		// Port 0 lets the OS pick a free port; the chosen port is read back through getAddress().
		engines = WebSearchStub.start(0, folder);
		iek = IEKServiceStub.start(0);
		String base = "http://127.0.0.1:" + engines.getAddress().getPort();
		pages = base + "/pages/";
		// The engine handlers read these properties each time they build a URL, so setting them
		// here sends all three engines to the local server.
		System.setProperty("search.google.url", base + "/ajax/services/search/web");
		System.setProperty("search.bing.url", base + "/json.aspx");
		System.setProperty("search.boss.url", base + "/ysearch/web/v1");
		client = new AsyncHttpClient();
		client.start();
		// Hits go to the searchinfo core and scraped pages to the pageinfo core.
		indexer = new PISolrIndexer(client, "http://localhost:8983/solr/searchinfo", "http://localhost:8983/solr/pageinfo");
	}

	@AfterClass
	public static void stop() throws Exception {
		client.stop();
		engines.stop(0);
		iek.stop(0);
	}

	/**
	 * Without setRows Solr returns only 10 rows by default, which would cap the counts the tests
	 * assert on.
	 */
	static SolrDocumentList query(String core, String query) throws Exception {
		SolrQuery solrQuery = new SolrQuery(query);
		solrQuery.setRows(100);
		return new AsyncSolrServer(client, "http://localhost:8983/solr/" + core).query(solrQuery).getResults();
	}

	static SolrDocument page(String taskId, String file) throws Exception {
		// The page id is its URL and is quoted because its colons and slashes would otherwise be
		// parsed as query syntax; the file name serves as the assertion message.
		SolrDocumentList found = query("pageinfo", "search_id_s:" + taskId + " AND id:\"" + pages + file + "\"");
		assertEquals(file, 1, found.size());
		return found.get(0);
	}

	@Test
	public void wholeTaskIndexesHitsAndPages() throws Exception {
		String taskId = "whole-" + System.nanoTime();
		PITask task = new PITask(new WebSearcher(client), new Scraper(client),
				new IEKAnalyzer(client, "http://127.0.0.1:" + iek.getAddress().getPort() + "/iekhandler"), indexer);
		task.setTaskId(taskId);
		task.setLinkFilter(new RegexLinkFilter());
		final List<String> events = new Vector<String>();
		// Records each stage in arrival order; a Vector is used because the callbacks may run on
		// client threads. onDone must call super, or waitForDone would never return.
		PITaskProgressMonitor monitor = new PITaskProgressMonitor() {
			public void onSearchDone() {
				events.add("search");
			}
			public void onScrapDone() {
				events.add("scrap");
			}
			public void onExtractDone() {
				events.add("extract");
			}
			public void onDone(Throwable e) {
				events.add("done " + e);
				super.onDone(e);
			}
		};
		task.search(TERMS, monitor);
		monitor.waitForDone();
		// Each stage must report exactly once and in this order, and a null throwable marks
		// success.
		assertEquals(Arrays.asList("search", "scrap", "extract", "done null"), events);

		// Three engines are configured in start(); the run must store 9 hits in all, 3 of them
		// from boss, and 3 pages.
		assertEquals(9, query("searchinfo", "search_id_s:" + taskId).size());
		assertEquals(3, query("searchinfo", "search_id_s:" + taskId + " AND search_source:boss").size());
		assertEquals(3, query("pageinfo", "search_id_s:" + taskId).size());

		SolrDocument home = page(taskId, "home.html");
		assertTrue(((String) home.getFieldValue("text")).contains("friend of Robert Miller"));
		assertTrue(((String) home.getFirstValue("summary")).startsWith("I am Jane Sample"));
		// The two links to cv.html collapse into one and are made absolute against the pages base.
		assertEquals(Arrays.asList(pages + "cv.html"), home.getFieldValues("links"));
		assertEquals(Arrays.asList("Jane Sample – Home"), home.getFieldValues("meta_title"));
		assertEquals(Arrays.asList("Home of Jane"), home.getFieldValues("meta_description"));
		assertEquals(Arrays.asList("jane@example.org"), home.getFieldValues("entity_email"));
		assertEquals(Arrays.asList("503 555 0142"), home.getFieldValues("entity_phone"));
		assertEquals(Arrays.asList("Jane Sample", "Robert Miller"), home.getFieldValues("entity_person"));
		assertNull(home.getFieldValues("entity_name"));

		SolrDocument cv = page(taskId, "cv.html");
		// cv.html has no title or meta tags, so the expected title is the file name and the
		// expected description is the page's text.
		assertEquals(Arrays.asList("cv.html"), cv.getFieldValues("meta_title"));
		assertEquals(Arrays.asList("Jane Sample studied here."), cv.getFieldValues("meta_description"));

		// photo.jpg is expected to keep a pageinfo document flagged as blocked, with no text
		// stored.
		SolrDocument photo = page(taskId, "photo.jpg");
		assertEquals(true, photo.getFieldValue("blocked"));
		assertNull(photo.getFieldValue("text"));
	}

	/**
	 * The timeout stops a wait that never returns from hanging the build.
	 */
	@Test(timeout = 5000)
	public void timedWaitGivesUpWhileNotDone() throws Exception {
		PITaskProgressMonitor monitor = new PITaskProgressMonitor();
		monitor.onStart();
		// After onStart and before onDone, a timed wait must give up and return false; once onDone
		// has run it must return true.
		assertFalse(monitor.waitForDone(50, TimeUnit.MILLISECONDS));
		monitor.onDone(null);
		assertTrue(monitor.waitForDone(50, TimeUnit.MILLISECONDS));
	}

	@Test
	public void withoutScraperIndexesSearchInfoOnly() throws Exception {
		String taskId = "searchonly-" + System.nanoTime();
		// Built without a scraper or analyzer, and searched with Google alone and no monitor. The
		// queries run straight after search returns, so the test relies on this overload finishing
		// indexing before it returns.
		PITask task = new PITask(new WebSearcher(client), indexer);
		task.setTaskId(taskId);
		task.search(TERMS, Collections.singletonList(GoogleSearchHandler.class));
		SolrDocumentList hits = query("searchinfo", "search_id_s:" + taskId + " AND url:\"" + pages + "home.html\"");
		assertEquals(1, hits.size());
		assertEquals("google", hits.get(0).getFieldValue("search_source"));
		// Three hits from one engine and no pages, since nothing is scraped.
		assertEquals(3, query("searchinfo", "search_id_s:" + taskId).size());
		assertEquals(0, query("pageinfo", "search_id_s:" + taskId).size());
	}
}
