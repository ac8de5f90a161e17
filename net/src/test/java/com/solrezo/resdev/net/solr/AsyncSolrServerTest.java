/*
 * Integration tests of AsyncSolrServer against a live Solr core named searchinfo, whose static
 * client, server and helpers SolrIndexerTest reuses. Each test tags its documents with a fresh
 * search_id_s value built from System.nanoTime, so it counts only its own documents.
 */
package com.solrezo.resdev.net.solr;

import static org.junit.Assert.*;

import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.impl.jetty.Recorder;

import java.util.Arrays;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the Solr that ./solr.sh starts.
 */
public class AsyncSolrServerTest {
	static final String SOLR = "http://localhost:8983/solr";
	static AsyncHttpClient client;
	static AsyncSolrServer solr;

	@BeforeClass
	public static void start() throws Exception {
		client = new AsyncHttpClient();
		client.start();
		solr = new AsyncSolrServer(client, SOLR + "/searchinfo");
	}

	@AfterClass
	public static void stop() throws Exception {
		client.stop();
	}

	static SolrInputDocument doc(String id, String searchId) {
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("id", id);
		doc.addField("search_id_s", searchId);
		return doc;
	}

	/**
	 * Returns numFound, the total number of matches, not the size of the returned page.
	 */
	static long count(String query) throws Exception {
		return solr.query(new SolrQuery(query)).getResults().getNumFound();
	}

	@Test
	public void addCommitQueryAndDelete() throws Exception {
		String task = "server-" + System.nanoTime();
		assertEquals(0, solr.add(doc("one", task)).getStatus());
		solr.add(Arrays.asList(doc("two", task), doc("three", task)));
		Recorder recorder = new Recorder();
		SolrUpdateHandler handler = new SolrUpdateHandler();
		// The three-argument add gives the response to the handler and its events to the recorder,
		// which must see ready and then completed.
		solr.add(doc("four", task), handler, recorder);
		recorder.waitForDone();
		assertEquals(0, handler.getResponse().getStatus());
		assertEquals(Arrays.asList("ready", "completed"), recorder.events);
		// Commits before counting so the four added documents are visible to the query.
		solr.commit(true, true);
		assertEquals(4, count("search_id_s:" + task));
		assertEquals(1, count("search_id_s:" + task + " AND id:two"));

		solr.deleteByQuery("search_id_s:" + task);
		solr.commit(true, true);
		assertEquals(0, count("search_id_s:" + task));
	}

	@Test(expected = Exception.class)
	public void rejectedQueryThrows() throws Exception {
		// Solr rejects the unbalanced parenthesis, and the test expects that to come back as an
		// exception.
		count("search_id_s:(unbalanced");
	}
}
