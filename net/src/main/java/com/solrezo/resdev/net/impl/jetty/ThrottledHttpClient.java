/*
 * Limits how many exchanges run at once with a fair semaphore: send takes a permit and wraps the
 * exchange's listener so the permit comes back when the exchange completes, fails to connect,
 * throws or expires. Until setMaxConcurrentExchanges is called there is no throttle and send
 * passes straight through. waitForCompletion blocks until every permit is free, and a stop
 * listener returns permits still held.
 */
package com.solrezo.resdev.net.impl.jetty;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpEventListener;
import org.eclipse.jetty.client.HttpEventListenerWrapper;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.util.component.LifeCycle;

/**
 * Http client that allows throttling exchanges.
 */
public class ThrottledHttpClient extends HttpClient {
	private Semaphore throttle = null;
	private int maxConcurrentExchanges = 0;

	public ThrottledHttpClient() {
		super();
		super.addLifeCycleListener(new StopListener());
	}

	@Override
	public void send(HttpExchange exchange) throws IOException {
		if(throttle == null) {
			super.send(exchange);
			return;
		}

		// release stays true only if super.send throws after the permit was taken, so the finally
		// returns it; on success the proxy listener owns the permit.
		boolean release = false;
		try {
			this.throttle.acquire();
			release = true;
	
			HttpEventListener listener = exchange.getEventListener();
			ProxyHttpEventListener proxyListener = new ProxyHttpEventListener(listener);
			exchange.setEventListener(proxyListener);
	
			super.send(exchange);
			release = false;
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			if(release) {
				this.throttle.release();
			}
		}
	}
	
	/**
	 * With max 4, a fifth concurrent send blocks in acquire until one of the four exchanges ends.
	 */
	public void setMaxConcurrentExchanges(int max) {
		this.throttle = new Semaphore(max, true);
		this.maxConcurrentExchanges = max;
	}
	
	public final void waitForCompletion() throws InterruptedException {
		if(this.throttle != null) {
			// Taking all permits succeeds only once every in-flight exchange has released its own;
			// they are returned at once so later sends are not blocked.
			this.throttle.acquire(this.maxConcurrentExchanges);
			this.throttle.release(this.maxConcurrentExchanges);
		}
	}
	
	private final void onExchangeDone() {
		if(this.throttle != null) {
			this.throttle.release();
		}
	}
	
	protected class ProxyHttpEventListener extends HttpEventListenerWrapper {
		ProxyHttpEventListener(HttpEventListener listener) {
			// Forwarding to the wrapped listener is enabled only when one exists.
			super(listener, listener != null);
		}
		
		public void onResponseComplete() {
			// The finally returns the permit even when the wrapped listener throws.
			try {
				super.onResponseComplete();
			} catch (IOException e) {
			} finally {
				ThrottledHttpClient.this.onExchangeDone();
			}
		}

		public void onConnectionFailed(Throwable ex) {
			try {
				super.onConnectionFailed(ex);
			} finally {
				ThrottledHttpClient.this.onExchangeDone();
			}
		}

		public void onException(Throwable ex) {
			try {
				super.onException(ex);
			} finally {
				ThrottledHttpClient.this.onExchangeDone();
			}
		}

		public void onExpire() {
			try {
				super.onExpire();
			} finally {
				ThrottledHttpClient.this.onExchangeDone();
			}
		}
	}

	protected class StopListener implements LifeCycle.Listener {
		public void lifeCycleFailure(LifeCycle event, Throwable cause) {
		}

		public void lifeCycleStarting(LifeCycle event) {
		}

		public void lifeCycleStarted(LifeCycle event) {
		}

		public void lifeCycleStopping(LifeCycle event) {
		}

		public void lifeCycleStopped(LifeCycle event) {
			if(ThrottledHttpClient.this.throttle != null) {
				// Releases exactly the permits still taken, for example 3 when max is 4 and 1 is
				// available, so threads blocked in send or waitForCompletion can go on.
				ThrottledHttpClient.this.throttle.release(ThrottledHttpClient.this.maxConcurrentExchanges - ThrottledHttpClient.this.throttle.availablePermits());
			}
		}
	}
}
