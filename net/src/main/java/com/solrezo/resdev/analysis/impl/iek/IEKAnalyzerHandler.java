/*
 * Turns the extraction service's JSON reply into IEKEntity objects and collects them in a list
 * that callers read after the exchange ends.
 */
package com.solrezo.resdev.analysis.impl.iek;

import com.engkraft.IEK.data.IEKEntity;
import com.solrezo.resdev.net.impl.jetty.DefaultExchangeHandler;
import com.solrezo.resdev.net.impl.jetty.MonitorableHttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Reads the IEK service's JSON answer into IEKEntity objects.
 */
public class IEKAnalyzerHandler extends DefaultExchangeHandler {
	/**
	 * Entities accumulate across responses and are never cleared, so each request needs a new
	 * handler.
	 */
	private Collection<IEKEntity> entities = new ArrayList<IEKEntity>();

	public Collection<IEKEntity> getEntities() {
		return entities;
	}

	@Override
	public void handleResponse(MonitorableHttpExchange exchange) throws Exception {
		super.handleResponse(exchange);
		// Any status other than 200 becomes an IOException; IEKAnalyzerTest expects the message
		// "status code: 500" to reach handleException.
		if (exchange.getResponseStatus() != 200) {
			throw new IOException("status code: " + exchange.getResponseStatus());
		}
		Map<?, ?> answer = (Map<?, ?>) JSON.parse(exchange.getResponseContent());
		// The reply must hold an "entities" array, which Jetty's JSON parser returns as Object[].
		// The score is read through Number because JSON numbers may come back as Long or Double.
		for (Object found : (Object[]) answer.get("entities")) {
			Map<?, ?> entity = (Map<?, ?>) found;
			entities.add(new IEKEntity((String) entity.get("entityname"), (String) entity.get("matchedtxt"),
					((Number) entity.get("entityscore")).doubleValue()));
		}
	}
}
