package com.solrezo.resdev.net.impl.jetty;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.continuation.Continuation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors a pending HTTP exchange using a counter that directly corresponds
 * to the current number of requests, and a state that is done when all have
 * finished
 */
public class PendingExchangeMonitor implements ExchangeMonitor {
	final Logger logger = LoggerFactory.getLogger(PendingExchangeMonitor.class);

	private AtomicInteger asyncRequests;
	private Continuation continuation;
	private String name = "";

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Monitors a pending HTTP exchange using a counter that directly corresponds
	 * to the current number of requests, and a state that is done when all have
	 * finished
	 */
	public PendingExchangeMonitor() {
		// Counting mode: each onReadyToSend adds one, and each completion or exception removes
		// one.
		this.asyncRequests = new AtomicInteger();
		this.incrementAsyncRequests = true;
	}

	/**
	 * Fixed mode: the count starts at pendingRequests, and onReadyToSend leaves it alone. With 2,
	 * two completions give 1 and then 0, which fires onZeroCount.
	 */
	public PendingExchangeMonitor(int pendingRequests) {
		this.asyncRequests = new AtomicInteger(pendingRequests);
		this.incrementAsyncRequests = false;
	}

	public PendingExchangeMonitor(Continuation continuation) {
		// This constructor uses counting mode.
		this();
		this.continuation = continuation;
	}

	public Continuation getContinuation() {
		return this.continuation;
	}

	public void setContinuation(Continuation continuation) {
		this.continuation = continuation;
	}

	public int getPendingRequests() {
		return this.asyncRequests.get();
	}
	
	boolean incrementAsyncRequests;

	protected void onDone() {
	}

	@Override
	public void onReadyToSend() {
		if (incrementAsyncRequests) {
			int i = this.asyncRequests.incrementAndGet();
			logger.trace("onReadyToSend(): {} {}", this.name, i);
		} else {
			logger.trace("onReadyToSend(): {} {}", this.name, this.asyncRequests.get());
		}
	}

	@Override
	public void onCompletionHandled() {
		// Only the decrement that lands exactly on 0 calls onZeroCount. Extra events push the
		// count below zero without firing again.
		int i = this.asyncRequests.decrementAndGet();
		logger.trace("onCompletionHandled(): {} {}", this.name, i);
		if (i == 0)
			onZeroCount();
	}

	@Override
	public void onExceptionHandled(Throwable t) {
		int i = this.asyncRequests.decrementAndGet();
		logger.trace("onExceptionHandled(): {} {}", this.name, i);
		if (i == 0)
			onZeroCount();
	}

	/**
	 * The continuation is resumed in finally, so a throwing onDone still resumes it before the
	 * exception propagates.
	 */
	protected void onZeroCount() {
		try {
			onDone();
		} catch (RuntimeException e) {
			throw e;
		} finally {
			if (this.continuation != null) {
				this.continuation.resume();
			}
		}
	}
}
