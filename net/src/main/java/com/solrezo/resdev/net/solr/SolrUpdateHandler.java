/*
 * Builds an UpdateResponse from the NamedList parsed by the base handler, for use by update
 * callers in AsyncSolrServer.
 */
package com.solrezo.resdev.net.solr;

import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.util.NamedList;

public class SolrUpdateHandler
        extends AbstractSolrResponseHandler<UpdateResponse> {

  @Override
  protected UpdateResponse getResponse(NamedList<Object> namedList) {
    UpdateResponse resp = new UpdateResponse();
    resp.setResponse(namedList);
    return resp;
  }

}
