package com.solrezo.resdev.net.impl.jetty;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An exchange monitor that keeps track of outstanding requests and allows
 * the application to wait for all currently outstanding requests to be complete.
 */
public class WaitableExchangeMonitor implements ExchangeMonitor {
  final Logger logger = LoggerFactory.getLogger(WaitableExchangeMonitor.class);
  
  final Lock lock = new ReentrantLock();
  final Condition cond = lock.newCondition();
  /**
   * Sends not yet matched by a completion or exception callback; read and written only while
   * holding lock.
   */
  int requests = 0;
  
  /**
   * Waits for all currently outstanding requests to complete.
   * 
   * @return false if the wait timed out, true otherwise.
   * @throws InterruptedException
   *   If the thread is interrupted.
   */
  public boolean waitForDone(long timeout_ms) throws InterruptedException {
    lock.lock();
    boolean ret = true;
    try {
      // Loop re-checks the count because await may wake early and signalAll fires on every
      // countDown. Each await restarts the full timeout, so the total wait can exceed timeout_ms.
      while (requests > 0) {
        ret = cond.await(timeout_ms, TimeUnit.MILLISECONDS);
        if (!ret) {
          break;
        }
      }
      
      return ret;
    } finally {
      lock.unlock();
    }
  }
  public void waitForDone() throws InterruptedException {
    lock.lock();
    try {
      while (requests > 0) {
        cond.await();
      }
    } finally {
      lock.unlock();
    }
  }

  public void waitForDoneNoInterruption() {
    lock.lock();
    try {
      // An interrupt is ignored here and the wait simply continues.
      while (requests > 0) {
        try {
          cond.await();
        } catch (InterruptedException e) {
        }
      }
    } finally {
      lock.unlock();
    }
  }
  

  /* (non-Javadoc)
   * @see com.solrezo.resdev.net.impl.jetty.ExchangeMonitor#onReadyToSend()
   */
  @Override
  public void onReadyToSend() {
    countUp();
  }

  /* (non-Javadoc)
   * @see com.solrezo.resdev.net.impl.jetty.ExchangeMonitor#onCompletionHandled()
   */
  @Override
  public void onCompletionHandled() {
    countDown();
  }

  /* (non-Javadoc)
   * @see com.solrezo.resdev.net.impl.jetty.ExchangeMonitor#onExceptionHandled(java.lang.Throwable)
   */
  @Override
  public void onExceptionHandled(Throwable t) {
    countDown();
  }
  
  private void countDown() {
    lock.lock();
    try {
      // Floors at zero, so a completion with no matching send is absorbed.
      if (requests > 0) {
        requests--;
      }
      // Wakes all waiters on every decrement; each re-checks the count itself.
      cond.signalAll();
    } finally {
      lock.unlock();
    }
  }
  
  private void countUp() {
    lock.lock();
    try {
      requests++;
    } finally {
      lock.unlock();
    }
  }
}
