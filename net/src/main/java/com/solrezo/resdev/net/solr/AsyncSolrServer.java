/*
 * Sends Solr update and query requests through an AsyncHttpClient. Each operation has a blocking
 * form that creates a WaitableExchangeMonitor and a handler, calls the asynchronous form, waits
 * until the monitor has no outstanding requests, and returns handler.getResponse(). The
 * asynchronous form picks the parser and hands it to the handler. It then builds the URL from the
 * base URL, the request path and the parser's wt and version parameters, and sends through the
 * shared client with the caller's handler and monitor.
 */
package com.solrezo.resdev.net.solr;

import com.solrezo.resdev.net.impl.jetty.AsyncHttpClient;
import com.solrezo.resdev.net.impl.jetty.ExchangeMonitor;
import com.solrezo.resdev.net.impl.jetty.WaitableExchangeMonitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.impl.BinaryResponseParser;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.DefaultSolrParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous SolrServer API using MonitorableHttpExchange
 * It is not fully solid/robust as SolrJ SolrSever but suitable for now.
 * @see org.apache.solr.client.solrj.SolrServer
 */
public class AsyncSolrServer {

  final Logger logger = LoggerFactory.getLogger(AsyncSolrServer.class);
  private AsyncHttpClient httpClient;
  private String baseUrl;
  /**
   * Used whenever a request carries no parser of its own. Its writer type and version also go into
   * every request URL.
   */
  private ResponseParser responseParser = new BinaryResponseParser();
  
  public AsyncSolrServer(AsyncHttpClient httpclient, String solrUrl) throws MalformedURLException {
    // Only checks the syntax so that a bad URL fails here with MalformedURLException. The URL
    // object is discarded and the string is kept as given.
    new URL(solrUrl); // Invoke this to check URL;
    httpClient = httpclient;
    baseUrl = solrUrl;
  }
  
  public UpdateResponse add(SolrInputDocument doc)
          throws Exception {
    UpdateRequest req = new UpdateRequest();
    req.add(doc);
    return update(req);
  }
  
  public void add(SolrInputDocument doc, SolrUpdateHandler handler, ExchangeMonitor monitor) {
    UpdateRequest req = new UpdateRequest();
    req.add(doc);
    update(req, handler, monitor);
  }
  
  public UpdateResponse add(Collection<SolrInputDocument> docs)
          throws Exception {
    UpdateRequest req = new UpdateRequest();
    req.add(docs);
    return update(req);
  }
  
  public void add(Collection<SolrInputDocument> docs, SolrUpdateHandler handler, ExchangeMonitor monitor) {
    UpdateRequest req = new UpdateRequest();
    req.add(docs);
    update(req, handler, monitor);
  }

  public UpdateResponse deleteByQuery(String query)
          throws Exception {
    UpdateRequest req = new UpdateRequest();
    req.deleteByQuery(query);
    return update(req);
  }
  
  public void deleteByQuery(String query, SolrUpdateHandler handler, ExchangeMonitor monitor) {
    UpdateRequest req = new UpdateRequest();
    req.deleteByQuery(query);
    update(req, handler, monitor);
  }

  public UpdateResponse commit( boolean waitFlush, boolean waitSearcher)
          throws Exception {
    UpdateRequest req = new UpdateRequest();
    // setAction stores the commit and wait flags as request parameters, which getRequestUrl places
    // in the query string.
    req.setAction(AbstractUpdateRequest.ACTION.COMMIT, waitFlush, waitSearcher);
    return update(req);
  }

  public void commit( boolean waitFlush, boolean waitSearcher, SolrUpdateHandler handler, ExchangeMonitor monitor) {
    UpdateRequest req = new UpdateRequest();
    req.setAction(AbstractUpdateRequest.ACTION.COMMIT, waitFlush, waitSearcher);
    update(req, handler, monitor);
  }
  
  public UpdateResponse update(UpdateRequest req)  
      throws Exception {
      WaitableExchangeMonitor monitor = new WaitableExchangeMonitor();
      SolrUpdateHandler handler = new SolrUpdateHandler();
      update(req, handler, monitor);
      // Interrupts are swallowed while waiting, so this blocks until the monitor's count of
      // outstanding requests drops to zero.
      monitor.waitForDoneNoInterruption();
      // Throws a wrapping Exception if the exchange failed; otherwise returns the parsed
      // UpdateResponse.
      return handler.getResponse();
  }
  
  /**
   * Sends the update request asynchronously; the result is delivered to the handler.
   * Send failures are only logged.
   */
  public void update(UpdateRequest req, SolrUpdateHandler handler, ExchangeMonitor monitor) {
    // The parser is set on the handler before sending, so it is in place when the response
    // arrives. getRequestUrl looks up the same parser, so the wt parameter matches the format
    // being parsed.
    handler.setResponseParser(getParser(req));
    String url = getRequestUrl(req);
    
    try {
      String payloadXML = req.getXML();
      logger.trace("update: {} {}", url, payloadXML);

      // A request with no XML payload is sent without a body.
      if (payloadXML != null) {
        // getBytes with a charset name can throw UnsupportedEncodingException, an IOException,
        // which is handled by the catch below.
        InputStream payload = new ByteArrayInputStream(payloadXML.getBytes("UTF-8"));
        httpClient.send(url, payload, handler, monitor);
      } else {
        // a call with empty body.
        httpClient.send(url, handler, monitor);
      }
    } catch (MalformedURLException e) {
      // Send errors are logged and not rethrown. The caller's handler and monitor then receive no
      // notification from this method.
      logger.error("Exception index: ", e);
    } catch (IOException e) {
      logger.error("Exception index: ", e);
    }
  }
  
  public QueryResponse query(SolrQuery query) throws Exception {
    WaitableExchangeMonitor monitor = new WaitableExchangeMonitor();
    SolrQueryHandler handler = new SolrQueryHandler();
    query(query,  handler, monitor);
    monitor.waitForDoneNoInterruption();
    return handler.getResponse();
  }

  public void query(SolrQuery query, SolrQueryHandler handler, ExchangeMonitor monitor) {
    // The query's parameters become the request parameters, and its path decides the URL path.
    final SolrRequest req = new QueryRequest(query);
    handler.setResponseParser(getParser(req));
    String url = getRequestUrl(req);
    
    try {
      logger.trace("query: {}", url);
      httpClient.send(url, handler, monitor);
    } catch (MalformedURLException e) {
      logger.error("Exception index: ", e);
    }
  }
  
  protected String getRequestUrl(SolrRequest request) {
    SolrParams params = request.getParams();
    
    String path = request.getPath();
    // A null path, or one not starting with "/", falls back to "/select". For example, "select" or
    // null both give baseUrl + "/select".
    if (path == null || !path.startsWith("/")) {
      path = "/select";
    }

    ResponseParser parser = getParser(request);
    ModifiableSolrParams wparams = new ModifiableSolrParams();
    wparams.set(CommonParams.WT, parser.getWriterType());
    wparams.set(CommonParams.VERSION, parser.getVersion());

    SolrParams combinedParams;
    if (params == null) {
      combinedParams = wparams;
    } else {
      // wparams comes first, so its wt and version take precedence over same-named request
      // parameters. All other request parameters are read from params.
      combinedParams = new DefaultSolrParams(wparams, params);
    }
    
    // wparams is never empty, so the query string always carries at least wt and version.
    return baseUrl + path + ClientUtils.toQueryString(combinedParams, false);
  }
  
  /**
   * Gets request/response parser. If request has a parser, returns it.
   * Otherwise, returns the default (binary).
   * @param request   SolrRequest
   * @return parser   ResponseParser 
   */
  protected ResponseParser getParser(SolrRequest request) {
    // A parser set on the request takes priority over the default binary parser.
    ResponseParser parser = request.getResponseParser();
    if (parser == null) {
      parser = responseParser;
    }
    
    return parser;
  }
  
  public static void main(String[] args) throws Exception {
    AsyncHttpClient httpClient = new AsyncHttpClient();
    httpClient.setMaxConnectionsPerAddress(1);
    httpClient.setTimeout(600000);
    httpClient.setConnectTimeout(20000);
    // The client must be started before any send.
    httpClient.start();
    
    AsyncSolrServer solr = new AsyncSolrServer(httpClient, "http://localhost:8983/solr/searchinfo");

    // Blocks until the delete exchange finishes and then prints the parsed response.
    UpdateResponse ursp = solr.deleteByQuery("id:mytest");
    System.out.println(ursp.toString());

    // Also blocks, but the returned response is discarded. The client is stopped only after both
    // calls return.
    solr.commit(false, false);

    httpClient.stop();
  }
}
