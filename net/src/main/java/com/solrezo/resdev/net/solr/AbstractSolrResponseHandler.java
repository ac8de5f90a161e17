/*
 * Collects the outcome of one asynchronous Solr HTTP exchange. A failure passed to handleException
 * is kept, and a 200 response body is parsed with the configured ResponseParser into a NamedList.
 * Later, getResponse either rethrows the kept failure wrapped in an Exception or lets the subclass
 * turn the NamedList into a typed response.
 */
package com.solrezo.resdev.net.solr;

import com.solrezo.resdev.net.impl.jetty.DefaultExchangeHandler;
import com.solrezo.resdev.net.impl.jetty.MonitorableHttpExchange;

import java.io.ByteArrayInputStream;

import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSolrResponseHandler<T extends SolrResponseBase>
        extends DefaultExchangeHandler {

  final Logger logger = LoggerFactory.getLogger(AbstractSolrResponseHandler.class);

  /**
   * Set by handleException. When non-null, getResponse throws instead of building a response.
   */
  Throwable exception = null;
  NamedList<Object> responseNamedList = null;
  ResponseParser parser = null;

  public void setResponseParser(ResponseParser parser) {
    this.parser = parser;
  }

  /**
   * Read this only after the exchange has finished. If neither a failure nor a response was
   * recorded, the subclass receives a null NamedList.
   */
  public T getResponse() throws Exception {
    if (exception != null) {
      throw new Exception(exception);
    }

    return getResponse(responseNamedList);
  }

  protected abstract T getResponse(NamedList<Object> nl);

  @Override
  public void handleException(Throwable x) {
    exception = x;
    super.handleException(x);
  }

  @Override
  public void handleResponse(MonitorableHttpExchange exchange) throws Exception {
    int statusCode = exchange.getResponseStatus();
    String responseContent = exchange.getResponseContent();

    // Any status other than 200 throws with the status and body in the message, and
    // responseNamedList stays unset.
    if (statusCode != 200) {
      StringBuilder msg = new StringBuilder();
      msg.append("status code: ").append(statusCode);
      msg.append("\n\n").append(responseContent);
      throw new Exception(msg.toString());
    }

    // setResponseParser must be called before a successful response arrives. The parser reads the
    // raw body bytes as UTF-8.
    responseNamedList = parser.processResponse(
            new ByteArrayInputStream( exchange.getResponseContentBytes() ), "UTF-8");
  }
}
