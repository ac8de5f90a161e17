/*
 * Lets a caller block until an asynchronous task ends. onStart raises a wait flag under a lock;
 * onDone records the task's error, clears the flag and wakes every waiter; waitForDone sleeps on
 * the condition until the flag drops. The step callbacks in between only log, and subclasses can
 * override them.
 */
package com.solrezo.resdev.pi.basic;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PITaskProgressMonitor {
	final Logger logger = LoggerFactory.getLogger(PITaskProgressMonitor.class);
	
	private Throwable exception;
	final Lock lock = new ReentrantLock();  
	final Condition cond = lock.newCondition();
	/**
	 * Starts false, so waiting before onStart returns at once.
	 */
	boolean shouldWait = false;

	public void onStart() {
		this.logger.debug("=========> onStart");
		lock.lock();
		try {
			shouldWait = true;
		}
		finally {
			lock.unlock();
		}
	}
	public void onSearchDone() {
		this.logger.debug("=========> onSearchDone");
	}
	public void onScrapDone() {
		this.logger.debug("=========> onScrapDone");
	}
	public void onExtractDone() {
		this.logger.debug("=========> onExtractDone");
	}
	public void onDone(Throwable e) {
		this.logger.debug("=========> onDone");
		this.exception = e;
		lock.lock();
		try {
			shouldWait = false;
			cond.signalAll();
		}
		finally {
			lock.unlock();
		}
	}

	public Throwable getException() {
		return this.exception;
	}
	
	public void waitForDone() throws InterruptedException {
		lock.lock();
		try {
			while (shouldWait) {
				cond.await();
			}
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Returns true once onDone has run, or false when one await call times out first.
	 */
	public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
		lock.lock();
		boolean ret = true;
		try {
			while (shouldWait && ret) {
				ret = cond.await(timeout, unit);
			}
		}
		finally {
			lock.unlock();
		}
		return ret;
	}
}
