package com.solrezo.resdev.net.impl.jetty;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Map;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpEventListener;
import org.eclipse.jetty.client.HttpEventListenerWrapper;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.eclipse.jetty.io.EofException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A HTTP client used to send asynchronous requests.  Overrides the default
 * HttpClient so that followed redirects will not only generate events
 * on the original exchange but also on the child exchanges, and more
 * importantly, in the exchanges handler, without manual hooking of
 * those events.
 */
public class AsyncHttpClient extends HttpClient {
	final Logger logger = LoggerFactory.getLogger(AsyncHttpClient.class);
	
	/**
	 * Default user agent used to send asynchronous requests.
	 */
	public static final String DEFAULT_USER_AGENT = "Mozilla/5.0";
	
	/**
	 * Create an empty, basic client with default values
	 */
	public AsyncHttpClient() {
		super();
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, ExchangeHandler handler, ExchangeMonitor monitor) throws MalformedURLException {
		// The cast selects the InputStream overload, because a bare null would be ambiguous
		// between byte[] and InputStream. Every overload ends in one of the two six-argument
		// forms.
		this.send(url, null, (InputStream) null, handler, monitor, false);
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param headers - A map of all request headers and their respective
	 * values.
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, Map<String, String[]> headers, ExchangeHandler handler, ExchangeMonitor monitor) throws MalformedURLException {
		this.send(url, headers, (InputStream) null, handler, monitor, false);
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @param cacheFields - Whether or not headers used in the request are
	 * cached.
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, ExchangeHandler handler, ExchangeMonitor monitor, boolean cacheFields) throws MalformedURLException {
		this.send(url, null, (InputStream) null, handler, monitor, cacheFields);
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param headers - A map of all request headers and their respective
	 * values.
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @param cacheFields - Whether or not headers used in the request are
	 * cached.
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, Map<String, String[]> headers, ExchangeHandler handler, ExchangeMonitor monitor, boolean cacheFields) throws MalformedURLException {
		this.send(url, headers, (InputStream) null, handler, monitor, cacheFields);
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param payload - The content of the request as a byte array
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, byte[] payload, ExchangeHandler handler, ExchangeMonitor monitor) throws MalformedURLException {
		this.send(url, payload, handler, monitor, false);
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param payload - The content of the request as an InputStream
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, InputStream payload, ExchangeHandler handler, ExchangeMonitor monitor) throws MalformedURLException {
		this.send(url, payload, handler, monitor, false);
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param headers - A map of all request headers and their respective
	 * values.
	 * 
	 * @param payload - The content of the request as a byte array.
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, Map<String, String[]> headers, byte[] payload, ExchangeHandler handler, ExchangeMonitor monitor) throws MalformedURLException {
		this.send(url, headers, payload, handler, monitor, false);
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param headers - A map of all request headers and their respective
	 * values.
	 * 
	 * @param payload - The content of the request as an InputStream.
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, Map<String, String[]> headers, InputStream payload, ExchangeHandler handler, ExchangeMonitor monitor) throws MalformedURLException {
		this.send(url, headers, payload, handler, monitor, false);
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param payload - The content of the request as a byte array.
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @param cacheFields - Whether or not headers used in the request are
	 * cached.
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, byte[] payload, ExchangeHandler handler, ExchangeMonitor monitor, boolean cacheFields) throws MalformedURLException {
		this.send(url, null, payload, handler, monitor, cacheFields);
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param payload - The content of the request as an InputStream.
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @param cacheFields - Whether or not headers used in the request are
	 * cached.
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, InputStream payload, ExchangeHandler handler, ExchangeMonitor monitor, boolean cacheFields) throws MalformedURLException {
		this.send(url, null, payload, handler, monitor, cacheFields);
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param headers - A map of all request headers and their respective
	 * values.
	 * 
	 * @param payload - The content of the request as a byte array.
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @param cacheFields - Whether or not headers used in the request are
	 * cached.
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, Map<String, String[]> headers, byte[] payload, ExchangeHandler handler, ExchangeMonitor monitor, boolean cacheFields) throws MalformedURLException {
		// A bad URL throws MalformedURLException to the caller before anything is sent. Later send
		// failures are not thrown.
		final MonitorableHttpExchange ex = this.newExchange(url, headers, handler, monitor, cacheFields);

		// Without a payload the exchange keeps its default method. With one it becomes a POST
		// carrying the bytes as the body.
		if(payload != null) {
			ex.setMethod("POST");
			ex.setRequestContent(new ByteArrayBuffer(payload));
		}
		
		// Failures normally go to the exchange's earlier listener (see send(HttpExchange)). An
		// IOException that still reaches this point is only logged, and the caller is not told.
		try {
			this.send(ex);
		} catch (IOException x) {
			logger.error("Failed to send", x);
		}
	}
	
	/**
	 * Submits an asynchronous request to the given URL through a given
	 * handler and monitor.
	 * 
	 * @param url - URL to submit the request to as a string
	 * 
	 * @param headers - A map of all request headers and their respective
	 * values.
	 * 
	 * @param payload - The content of the request as an InputStream.
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @param cacheFields - Whether or not headers used in the request are
	 * cached.
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	public void send(String url, Map<String, String[]> headers, InputStream payload, ExchangeHandler handler, ExchangeMonitor monitor, boolean cacheFields) throws MalformedURLException {
		final MonitorableHttpExchange ex = this.newExchange(url, headers, handler, monitor, cacheFields);

		if(payload != null) {
			ex.setMethod("POST");
			// The stream is read later, while the request is written, and not here. It must stay
			// readable until the exchange is done.
			ex.setRequestContentSource(payload);
		}

		try {
			this.send(ex);
		} catch (IOException x) {
			logger.error("Failed to send", x);
		}
	}

	@Override
	/**
	 * Used as a low-level method to submit requests to the client.  Other
	 * methods are derivatives/supersets of this one.
	 * 
	 * @param exchange - The exchange to process and send
	 * 
	 * @throws IOException When something goes wrong while sending
	 */
	public void send(final HttpExchange exchange) throws IOException {
		// The listener stays null for exchanges that are not MonitorableHttpExchange, so their
		// failures are thrown instead of reported.
		HttpEventListener listener = null;
		try {
			if (exchange instanceof MonitorableHttpExchange) {
				// The listener is captured before the replacement below, so send failures still
				// reach the original listener and not the wrapper.
				listener = exchange.getEventListener();
				ExchangeMonitor exchangeMonitor = ((MonitorableHttpExchange)exchange).getExchangeMonitor();
				if (exchangeMonitor != null) {
					exchangeMonitor.onReadyToSend();
				}
			}
			// The Listener constructor wraps whatever listener is installed at this moment. That
			// is why this call must come after the capture above and before super.send.
			exchange.setEventListener(new Listener(exchange));
			super.send(exchange);
		} catch (IOException x) {
			if (listener == null) {
				throw x;
			}
			listener.onException(x);
		} catch (Throwable x) {
			if (listener == null) {
				// Other throwables are wrapped so that the method keeps its IOException signature.
				throw new IOException(x);
			}
			listener.onException(x);
		}
	}
	
	/**
	 * Generic method for creating a new exchange.  Processes headers and such
	 * for sending.
	 * 
	 * @param url - URL of the request to be processed
	 * 
	 * @param headers - A map of all request headers and their respective
	 * values.
	 * 
	 * @param handler - The handler used to process the result of the request
	 * 
	 * @param monitor - Used to monitor the progress of the request
	 * 
	 * @param cacheFields - Whether or not headers used in the request are
	 * cached.
	 * 
	 * @throws MalformedURLException When the URL is not well formed according
	 * to the java.net.URL class.
	 */
	private MonitorableHttpExchange newExchange(String url, Map<String, String[]> headers, ExchangeHandler handler, ExchangeMonitor monitor, boolean cacheFields) throws MalformedURLException {
		final MonitorableHttpExchange exchange = new MonitorableHttpExchange(cacheFields);
		try {
			// Any failure while setting the URL becomes a MalformedURLException with the original
			// cause, so callers handle a single checked type.
			exchange.setURL(url);
		} catch(Throwable t) {
			MalformedURLException e = new MalformedURLException(url);
			e.initCause(t);
			throw e;
		}
		exchange.setExchangeHandler(handler);
		exchange.setExchangeMonitor(monitor);
		
		// With a null header map no User-Agent is set here at all. The default is added only when
		// a map is given without that exact key.
		if(headers != null) {
			// If the user hasn't set the user agent, we set a default one
			if(headers.get("User-Agent") == null) {
				exchange.setRequestHeader("User-Agent", DEFAULT_USER_AGENT);
			}
			// Each value array must be non-null, and every element adds a separate header line. A
			// user-supplied User-Agent is added, while the default is set.
			for(Map.Entry<String, String[]> entry : headers.entrySet()) {
				for(String value : entry.getValue()) {
					exchange.addRequestHeader(entry.getKey(), value);
				}
			}
		}
		
		return exchange;
	}
	
	/**
	 * Basically overrides the default method for handling an HTTP request with
	 * one that causes redirects to generate events and what not.  This is the
	 * main reason we override the HttpClient
	 */
	class Listener extends HttpEventListenerWrapper {
		/**
		 * The redirect counter and the EOF flag live as long as this Listener, so they carry
		 * across redirects. The single EOF retry therefore covers the whole redirect chain.
		 * Location holds the last Location header seen.
		 */
		HttpExchange exchange;
		int redirects = 0;
		boolean isRedirect = false;
		boolean retriedOnEof = false;
		String location = null;
		
		Listener(HttpExchange exchange) {
			// Delegation starts enabled, so the wrapped listener sees every event until a redirect
			// turns it off.
			super(exchange.getEventListener(), true);
			this.exchange = exchange;
		}

		@Override
		public void onResponseStatus(Buffer version, int status, Buffer reason) throws IOException {
			// Only 301 and 302 are followed, and only while redirects < maxRedirects(). For
			// example, with a maximum of 3, the fourth 302 goes to the wrapped listener as an
			// ordinary response. Other 3xx codes always pass through.
			isRedirect = (status == HttpStatus.MOVED_PERMANENTLY_301 || status == HttpStatus.MOVED_TEMPORARILY_302) && redirects < maxRedirects();
			// While a redirect is followed, the intermediate response's events are kept from the
			// wrapped listener.
			setDelegatingRequests(!isRedirect);
			setDelegatingResponses(!isRedirect);

			super.onResponseStatus(version, status, reason);
		}

		@Override
		public void onResponseHeader(Buffer name, Buffer value) throws IOException {
			if (isRedirect) {
				// Header names resolve through Jetty's header cache ordinal, and only Location is
				// kept. A second Location header overwrites the first.
				int header = HttpHeaders.CACHE.getOrdinal(name);
				switch (header) {
				case HttpHeaders.LOCATION_ORDINAL :
					location = value.toString();
					break;

				default:
					break;
				}
			}
			super.onResponseHeader(name, value);
		}

		@Override
		public void onException(Throwable ex) {
			/*
			 * A prematurely ended response is resent, but only once, so that a
			 * host that keeps sending truncated replies is not retried forever.
			 */
			if (!retriedOnEof && ex instanceof EofException) {
				logger.debug("Retry on EofException");
				this.retriedOnEof = true;
				// The exchange is reset so that the same object can be resent.
				this.exchange.reset();
				resend();
			} else {
				super.onException(ex);
			}
		}

		@Override
		public void onResponseComplete() throws IOException {
			if (isRedirect && location != null) {
				// Spaces become '+' only in the URL that is set, for example "/a b" becomes
				// "/a+b". The log line and the checks below use the raw value.
				String link = location.replace(' ', '+');
				logger.debug("Redirect to: {}", location);
				// The exchange is reset before its URL changes so that it can be sent again.
				this.exchange.reset();
				// A value containing a scheme replaces host, port and path.
				if (location.contains("://")) {
					this.exchange.setURL(link);
				} else if (!location.startsWith("/")) {
					// A relative path is resolved against the directory of the current URI, and
					// the query is dropped. For example, "/dir/page?x=1" with "next" gives
					// "/dir/next".
					String uri = this.exchange.getURI();
					this.exchange.setURI(uri.substring(0, uri.split("\\?")[0].lastIndexOf('/') + 1) + link);
				} else {
					// An absolute path keeps the current host and port.
					this.exchange.setURI(link);
				}
				// This count feeds the maxRedirects() check in onResponseStatus.
				this.redirects++;
				resend();
			} else {
				super.onResponseComplete();
			}
		}

		@Override
		public void onRetry() {
			// Delegation is restored so that the resent exchange reports to the wrapped listener
			// unless another redirect turns it off again.
			setDelegatingRequests(true);
			setDelegatingResponses(true);
			super.onRetry();
		}

		private void resend() {
			onRetry();
			// This Listener is reinstalled so that the resend keeps its counters.
			this.exchange.setEventListener(this);
			try {
				// The base client is called directly, because this.send would wrap a fresh
				// Listener and restart both the redirect count and the EOF retry.
				AsyncHttpClient.super.send(this.exchange);
			} catch (IOException x) {
				// A failed resend goes straight to the wrapped listener, bypassing this class's
				// EOF retry.
				super.onException(x);
			}
		}
	}
}
