/*
 * Extends ContentExchange so that each way an exchange ends (a completed response, an exception, a
 * failed connection or expiry) reaches one ExchangeHandler and then one ExchangeMonitor.
 * Completion runs the superclass step, then handleResponse; if either throws, handleException and
 * onExceptionHandled run instead of onCompletionHandled. The other three endings call
 * handleException then onExceptionHandled whether or not the superclass step throws. Throwables
 * from the handler and monitor are logged, never propagated, and both default to no-op objects
 * until the setters replace them.
 */
package com.solrezo.resdev.net.impl.jetty;

import java.io.IOException;

import org.eclipse.jetty.client.ContentExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a monitorable extension of the ContentExchange class.
 */
public final class MonitorableHttpExchange extends ContentExchange {
	final Logger logger = LoggerFactory.getLogger(MonitorableHttpExchange.class);

	/**
	 * Default, do nothing construction.
	 */
	public MonitorableHttpExchange() {
		super(false);
	}

	/**
	 * Enable or disable field caching.
	 * 
	 * @param cacheFields - Whether or not to enable cache fields.
	 */
	public MonitorableHttpExchange(boolean cacheFields) {
		super(cacheFields);
	}

	@Override
	public void setURL(String url) {
		// Stored before the superclass parses the URL, and used only in the trace messages of the
		// callbacks below.
		location = url;
		super.setURL(url);
	}

	public void setExchangeHandler(ExchangeHandler handler) {
		this.exchangeHandler = handler;
	}

	public void setExchangeMonitor(ExchangeMonitor monitor) {
		this.exchangeMonitor = monitor;
	}

	public ExchangeMonitor getExchangeMonitor() {
		return this.exchangeMonitor;
	}

	@Override
	protected final void onResponseComplete() {
		logger.trace("onResponseComplete {}", location);
		// x holds the first failure; exactly one of the two monitor branches below runs per call,
		// so a counting monitor such as PendingExchangeMonitor is decremented once per completion.
		Throwable x = null;
		try {
			super.onResponseComplete();
		} catch (Throwable t) {
			x = t;
		}

		if (x == null) {
			try {
				// Skipped when the superclass step failed, so the handler never sees a response
				// whose completion threw.
				this.exchangeHandler.handleResponse(this);
			} catch (Throwable t) {
				x = t;
			}
		}

		if (x == null) {
			try {
				this.exchangeMonitor.onCompletionHandled();
			} catch (Throwable t) {
				logger.error("Exception thrown from ExchangeMonitor::onCompletionHandled()", t);
			}
		} else {
			// Each call has its own guard, so a handler that throws still lets the monitor be
			// told.
			try {
				this.exchangeHandler.handleException(x);
			} catch (Throwable t) {
				logger.error("Exception thrown from ExchangeHandler::handleException()", t);
			}
			try {
				this.exchangeMonitor.onExceptionHandled(x);
			} catch (Throwable t) {
				logger.error("Exception thrown from ExchangeMonitor::onExceptionHandled()", t);
			}
		}
	}

	@Override
	protected final void onException(Throwable x) {
		logger.trace("onException {}", location);
		// If the superclass throws, its throwable is dropped and the original x is still reported
		// to handler and monitor before returning; otherwise the same two calls run afterwards.
		try {
			super.onException(x);
		} catch (Throwable t) {
			try {
				this.exchangeHandler.handleException(x);
			} catch (Throwable t2) {
				logger.error("Exception thrown from ExchangeHandler::handleException()", t2);
			}
			try {
				this.exchangeMonitor.onExceptionHandled(x);
			} catch (Throwable t2) {
				logger.error("Exception thrown from ExchangeMonitor::onExceptionHandled()", t2);
			}
			return;
		}

		try {
			this.exchangeHandler.handleException(x);
		} catch (Throwable t) {
			logger.error("Exception thrown from ExchangeHandler::handleException()", t);
		}
		try {
			this.exchangeMonitor.onExceptionHandled(x);
		} catch (Throwable t) {
			logger.error("Exception thrown from ExchangeMonitor::onExceptionHandled()", t);
		}
	}

	@Override
	protected final void onConnectionFailed(Throwable x) {
		logger.trace("onConnectionFailed {}", location);
		
		// Same reporting as onException: on both paths x reaches the handler and then the monitor.
		try {
			super.onConnectionFailed(x);
		} catch (Throwable t) {
			try {
				this.exchangeHandler.handleException(x);
			} catch (Throwable t2) {
				logger.error("Exception thrown from ExchangeHandler::handleException()", t2);
			}
			try {
				this.exchangeMonitor.onExceptionHandled(x);
			} catch (Throwable t2) {
				logger.error("Exception thrown from ExchangeMonitor::onExceptionHandled()", t2);
			}
			return;
		}

		try {
			this.exchangeHandler.handleException(x);
		} catch (Throwable t) {
			logger.error("Exception thrown from ExchangeHandler::handleException()", t);
		}
		try {
			this.exchangeMonitor.onExceptionHandled(x);
		} catch (Throwable t) {
			logger.error("Exception thrown from ExchangeMonitor::onExceptionHandled()", t);
		}
	}

	@Override
	protected final void onExpire() {
		logger.trace("onExpire {}", location);
		// Expiry carries no throwable, so a new IOException is built on each call for the handler
		// and monitor.
		Throwable x = new IOException("Request Expired");
		
		try {
			super.onExpire();
		} catch (Throwable t) {
			try {
				this.exchangeHandler.handleException(x);
			} catch (Throwable t2) {
				logger.error("Exception thrown from ExchangeHandler::handleException()", t2);
			}
			try {
				this.exchangeMonitor.onExceptionHandled(x);
			} catch (Throwable t2) {
				logger.error("Exception thrown from ExchangeMonitor::onExceptionHandled()", t2);
			}
			return;
		}

		try {
			this.exchangeHandler.handleException(x);
		} catch (Throwable t) {
			logger.error("Exception thrown from ExchangeHandler::handleException()", t);
		}
		try {
			this.exchangeMonitor.onExceptionHandled(x);
		} catch (Throwable t) {
			logger.error("Exception thrown from ExchangeMonitor::onExceptionHandled()", t);
		}
	}

	/**
	 * These no-op defaults let every callback run without null checks when no setter was called.
	 */
	private class DummyExchangeHandler implements ExchangeHandler {
		public void handleException(Throwable x) {
		}

		public void handleResponse(MonitorableHttpExchange exchange) {
		}
	}

	private class DummyExchangeMonitor implements ExchangeMonitor {
		public void onCompletionHandled() {
		}

		public void onExceptionHandled(Throwable t) {
		}

		public void onReadyToSend() {
		}
	}

	private ExchangeHandler exchangeHandler = new DummyExchangeHandler();
	private ExchangeMonitor exchangeMonitor = new DummyExchangeMonitor();
	private String location = "";
}
