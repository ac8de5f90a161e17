package com.solrezo.resdev.net.solr;

import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.impl.jetty.ExchangeHandler;
import com.solrezo.resdev.net.impl.jetty.ExchangeMonitor;
import com.solrezo.resdev.net.impl.jetty.MonitorableHttpExchange;
import com.solrezo.resdev.net.impl.jetty.WaitableExchangeMonitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collection;

import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SolrIndexer for indexing documents to Solr asynchronously
 *
 */
public class SolrIndexer {
  /**
   * The operation type selects the log message in SolrIndexHandler.
   */
  enum OP_TYPE {INDEX, COMMIT};
  final Logger logger = LoggerFactory.getLogger(SolrIndexer.class);

  AsyncHttpClient httpClient;
  String solrUrl;
  String updateUrl;
  boolean autoCommit = false;

  /**
   * Creates an instance with an AsyncHttpClient and Solr base URL.
   * @param httpClient AsyncHttpClient
   * @param solrUrl Solr base URL (e.g., http://localhost:8983/solr)
   */
  public SolrIndexer(AsyncHttpClient httpClient, String solrUrl) {
    this.httpClient = httpClient;
    this.solrUrl = solrUrl;

    // The trailing "?" keeps the URL well formed whether or not "commit=true" follows it.
    this.updateUrl = solrUrl + "/update?";
  }

  /**
   * Tells if auto commit is enabled.
   * @return true if the flag is set, false otherwise.
   */
  public boolean isAutoCommit() {
    return autoCommit;
  }
  
  /**
   * Enables auto commit.
   * @param autoCommit set to true to enable it, and false to disable.
   */
  public void setAutoCommit(boolean autoCommit) {
    this.autoCommit = autoCommit;
    if (autoCommit) {
      // With autoCommit on, every index request also commits. Explicit commits do not depend on
      // this flag.
      updateUrl = solrUrl + "/update?commit=true";
    } else {
      updateUrl = solrUrl + "/update?";
    }
  }
  
  /**
   * Schedules a document to be indexed and waits for it to be done.
   * @param document document to be indexed
   * @throws InterruptedException
   *          If an exception occurs.
   * @throws IOException
   *          If an exception occurs.
   */
  public void index(SolrInputDocument document) throws InterruptedException, IOException {
    WaitableExchangeMonitor monitor = new WaitableExchangeMonitor();
    SolrIndexHandler handler = new SolrIndexHandler(OP_TYPE.INDEX);
    index(document, handler, monitor);
    // After the wait, a failure recorded by handleException is rethrown as an IOException.
    monitor.waitForDone();
    if (handler.exception != null) {
      throw new IOException(handler.exception);
    }
  }
    
  /**
   * Schedules a document to be indexed and waits for it to be done.
   * @param document document to be indexed
   * @param handler handler to be notified of the result
   * @throws InterruptedException
   *          If an exception occurs.
   * @throws IOException
   *          If an exception occurs.
   */
  public void index(SolrInputDocument document, ExchangeHandler handler) throws InterruptedException, IOException {
    // With a caller's handler, errors are not checked here. The caller must inspect its own
    // handler.
    WaitableExchangeMonitor monitor = new WaitableExchangeMonitor();
    index(document, handler, monitor);
    monitor.waitForDone();
  }
    
  /**
   * Schedules a document to be indexed.
   * @param document document to be indexed
   * @param monitor monitor to be notified
   */
  public void index(SolrInputDocument document, ExchangeMonitor monitor) throws IOException {
    SolrIndexHandler handler = new SolrIndexHandler(OP_TYPE.INDEX);
    index(document, handler, monitor);
  }
    
  /**
   * Schedules a document to be indexed.
   * @param document document to be indexed
   * @param handler handler to be notified of the result
   * @param monitor monitor to be notified of request status
   */
  public void index(SolrInputDocument document, ExchangeHandler handler, ExchangeMonitor monitor) throws IOException {
    UpdateRequest req = new UpdateRequest();
    req.add(document);
    index(req, handler, monitor);
  }

    /**
   * Schedules documents to be indexed and waits for it to be done.
   * @param documents documents to be indexed
   * @throws InterruptedException
   *          If an exception occurs.
   * @throws IOException
   *          If an exception occurs.
   */
  public void index(Collection<SolrInputDocument> documents) throws InterruptedException, IOException {
    WaitableExchangeMonitor monitor = new WaitableExchangeMonitor();
    SolrIndexHandler handler = new SolrIndexHandler(OP_TYPE.INDEX);
    UpdateRequest req = new UpdateRequest();
    req.add(documents);
    index(req, handler, monitor);
    monitor.waitForDone();
    if (handler.exception != null) {
      throw new IOException(handler.exception);
    }
  }
    
  /**
   * Schedules documents to be indexed.
   * @param documents documents to be indexed
   * @param monitor monitor to be notified
   */
  public void index(Collection<SolrInputDocument> documents, ExchangeMonitor monitor) throws IOException {
    SolrIndexHandler handler = new SolrIndexHandler(OP_TYPE.INDEX);
    UpdateRequest req = new UpdateRequest();
    req.add(documents);
    index(req, handler, monitor);
  }
    
  protected void index(UpdateRequest req, ExchangeHandler handler, ExchangeMonitor monitor) throws IOException {
    logger.debug("Index:");

    try {
      String payloadXML = req.getXML();
      // The XML is stored before sending so that the handler can log it if the request fails.
      if (handler instanceof SolrIndexHandler) {
        ((SolrIndexHandler)handler).payload = payloadXML;
      }
      
      logger.trace("Index: {}", payloadXML);
      InputStream payload = new ByteArrayInputStream(payloadXML.getBytes("UTF-8"));
      // Only failures to build the exchange reach the catch blocks below. Send failures are logged
      // inside the client or reported to the handler.
      httpClient.send(updateUrl, payload, handler, monitor);
    } catch (MalformedURLException e) {
      logger.error("Exception index: ", e);
      // Unlike AsyncSolrServer, the error is rethrown after logging.
      throw e;
    } catch (IOException e) {
      logger.error("Exception index: ", e);
      throw e;
    }
  }

  public void commit() throws InterruptedException, IOException {
    SolrIndexHandler handler = new SolrIndexHandler(OP_TYPE.COMMIT);
    WaitableExchangeMonitor monitor = new WaitableExchangeMonitor();
    commit(handler, monitor);
    monitor.waitForDone();
    if (handler.exception != null) {
      throw new IOException(handler.exception);
    }
  }

  public void commit(ExchangeMonitor monitor) throws MalformedURLException {
    commit(new SolrIndexHandler(OP_TYPE.COMMIT), monitor);
  }
  
  protected void commit(ExchangeHandler handler, ExchangeMonitor monitor) 
      throws MalformedURLException {
    logger.debug("Commit:");

    try {
      // This always uses commit=true with no body, whatever autoCommit says.
      httpClient.send(solrUrl + "/update?commit=true",
          handler, monitor);
    } catch (MalformedURLException e) {
      logger.error("Exception commit: ", e);
      throw e;
    }
  }
  
  /**
   * Solr index and commit operations handler. 
   * Currently we don't have much to do except for logging.
   */
  protected class SolrIndexHandler implements ExchangeHandler {
    OP_TYPE opType;
    String payload;
    Throwable exception;

    SolrIndexHandler(OP_TYPE opType) {
      this.opType = opType;
    }

    @Override
    public void handleException(Throwable x) {
      exception = x;
      switch (opType) {
        case INDEX:
          // Both placeholders are filled, so x is printed as text and not with a stack trace.
          logger.error("Exception index: {} {}", payload, x); 
          break;
        case COMMIT:
          logger.error("Exception commit:", x); 
          break;
      }
    }

    @Override
    public void handleResponse(MonitorableHttpExchange exchange)
            throws Exception {
      int statusCode = exchange.getResponseStatus();
      // The body is read before the status check so that it can become the exception message.
      String response = exchange.getResponseContent();
      
      // Only status 200 counts as success. Any other status throws with the response body as the
      // message.
      if (statusCode == 200) {
        switch (opType) {
        case INDEX:
          logger.debug("Done index");
          break;
        case COMMIT:
          logger.debug("Done commit");
          break;
        }
      } else {
        throw new IOException(response);
      }
    }
  }
}
