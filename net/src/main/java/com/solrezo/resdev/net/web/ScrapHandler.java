/*
 * Fetches one page's response into a single Page object. On a 200 response with a body, it runs
 * the body through Tika's auto-detecting parser. Tika's body filter forwards SAX events to the
 * inner ScrapContentHandler, which collects anchor hrefs as links and gathers character data into
 * the page text. Afterwards, every metadata entry is copied onto the page. Other statuses are only
 * logged.
 */
package com.solrezo.resdev.net.web;

import com.solrezo.resdev.net.impl.jetty.ExchangeHandler;
import com.solrezo.resdev.net.impl.jetty.MonitorableHttpExchange;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.eclipse.jetty.http.HttpFields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ScrapHandler implements ExchangeHandler {

	final Logger logger = LoggerFactory.getLogger(ScrapHandler.class);
	/**
	 * Captures the first type/subtype word pair; a header value with no slash-separated pair does
	 * not match.
	 */
	private static final Pattern contentTypePattern = Pattern.compile("([\\w-]+/[\\w-]+)");
	/**
	 * The URL is set on this page before the request is sent, so log lines and the Tika resource
	 * name can use it.
	 */
	protected Page scrapedPage = new Page();

	/**
	 * Return the representation of the scrapped data.
	 * 
	 * @return scrapedPage object
	 */
	public Page getScrapedPage() {
		return scrapedPage;
	}

	@Override
	public void handleException(Throwable x) {
		logger.warn("Exception scrap: "+scrapedPage.getUrl(), x);
	}

	/**
	 * Returns a mime type from the first match of regular expression in the HTTP
	 * header value of "Content-Type". Ex: if Content-Type is text/html;
	 * charset=UTF-8, then the match content is text/html.
	 * 
	 * @param contentType
	 * @return the mimetype or null if no match.
	 */
	private String getMimeType(String contentType) {
		if (contentType != null) {
			Matcher matcher = contentTypePattern.matcher(contentType);
			if (matcher.find())
				return matcher.group();
		}
		return null;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void handleResponse(MonitorableHttpExchange exchange) throws Exception {
		logger.debug("Done scrap: {}", scrapedPage.getUrl());
		int respStatus = exchange.getResponseStatus();
		String content = exchange.getResponseContent();
		if (respStatus == 200) {
			if (content != null) {
				AutoDetectParser parser = new AutoDetectParser();
				ParseContext context = new ParseContext();
				// Registers the same parser in the context so that embedded documents are parsed
				// with auto-detection too.
				context.set(Parser.class, parser);
				Metadata metadata = new Metadata();
				HttpFields fields = exchange.getResponseFields();
				// The MIME type and resource name are only hints. When the header is absent or
				// unmatched, both stay unset and Tika detects the type from the bytes.
				if (fields!=null) {
					String mimetype = getMimeType(fields.getStringField("Content-Type"));
					if (mimetype!=null) {
						metadata.set(Metadata.CONTENT_TYPE, mimetype);
						metadata.set(Metadata.RESOURCE_NAME_KEY, scrapedPage.getUrl());
					}
				}
				ScrapContentHandler contentHandler = new ScrapContentHandler(scrapedPage);
				BodyContentHandler bodyHandler = new BodyContentHandler(contentHandler);
				try {
					parser.parse(new ByteArrayInputStream(content.getBytes("UTF-8")), bodyHandler, metadata, context);
				}
				catch(Throwable x) {	// fall back to the raw response bytes
					// Any failure of the first parse, including an Error, falls back to the raw
					// response bytes. A failure here propagates out of handleResponse.
					parser.parse(new ByteArrayInputStream(exchange.getResponseContentBytes()), bodyHandler, metadata, context);
				}
				// Copying runs after parsing, so entries the parser added, not just the hints,
				// reach the page.
				for (String name: metadata.names()) {
					scrapedPage.addMetadata(name, metadata.getValues(name));
				}
			}
		}
		else {
			logger.warn("Failed to scrap: {} {}", respStatus, scrapedPage.getUrl());
			logger.trace("Failed to scrap: {} {}",respStatus, content);
		}
	}

	protected class ScrapContentHandler extends DefaultHandler {

		protected StringWriter writer = new StringWriter();
		protected Page scrapedPage;

		ScrapContentHandler(Page scrapedPage) throws UnsupportedEncodingException {
			this.scrapedPage = scrapedPage;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

			// Only non-empty href values are recorded, and each is passed to the page exactly as
			// written.
			if ("a".equalsIgnoreCase(localName)) {
				String link = atts.getValue("href");
				if (link != null && link.length() > 0) {
					scrapedPage.addLinks(link);
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int len) throws SAXException {
			writer.write(ch, start, len);
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int len) throws SAXException {
			writer.write(ch, start, len);
		}

		@Override
		public void endDocument() throws SAXException {
			// The page text is set only here, so a parse that stops before the document end leaves
			// it unset by this handler.
			scrapedPage.setText(writer.toString());
		}
	}
}
