/*
 * Tests SolrIndexer on the same core and client as AsyncSolrServerTest, calling its static start
 * and stop and importing its doc, count and solr helpers. Indexed documents stay invisible until
 * commit, unless auto-commit is on.
 */
package com.solrezo.resdev.net.solr;

import static com.solrezo.resdev.net.solr.AsyncSolrServerTest.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the Solr that ./solr.sh starts.
 */
public class SolrIndexerTest {

	@BeforeClass
	public static void start() throws Exception {
		AsyncSolrServerTest.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		AsyncSolrServerTest.stop();
	}

	@Test
	public void indexedDocumentsShowAfterCommit() throws Exception {
		String task = "indexer-" + System.nanoTime();
		SolrIndexer indexer = new SolrIndexer(client, SOLR + "/searchinfo");
		SolrInputDocument one = doc("one", task);
		// The non-ASCII dash in the title checks that text survives indexing unchanged.
		one.addField("title", "Jane Sample – Home");
		indexer.index(one);
		indexer.index(Arrays.asList(doc("two", task), doc("three", task)));
		// A count of zero here shows that index does not commit on its own.
		assertEquals(0, count("search_id_s:" + task));
		indexer.commit();
		assertEquals(3, count("search_id_s:" + task));
		assertEquals("Jane Sample – Home",
				solr.query(new SolrQuery("search_id_s:" + task + " AND id:one")).getResults().get(0).getFieldValue("title"));

		indexer.setAutoCommit(true);
		indexer.index(doc("four", task));
		assertEquals(4, count("search_id_s:" + task));
	}

	@Test(expected = IOException.class)
	public void missingCoreFails() throws Exception {
		// A core that does not exist must surface from index as an IOException.
		new SolrIndexer(client, SOLR + "/nocore").index(doc("one", "none"));
	}
}
