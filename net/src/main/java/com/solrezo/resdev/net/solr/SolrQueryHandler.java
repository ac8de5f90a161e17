/*
 * Builds a QueryResponse from the NamedList parsed by the base handler, for use by query callers
 * in AsyncSolrServer.
 */
package com.solrezo.resdev.net.solr;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.util.NamedList;

public class SolrQueryHandler
        extends AbstractSolrResponseHandler<QueryResponse> {

  @Override
  protected QueryResponse getResponse(NamedList<Object> namedList) {
    QueryResponse resp = new QueryResponse();
    resp.setResponse(namedList);
    return resp;
  }

}
