/*
 * Forwards every uncaught exception, with its thread, to the handler given at construction and
 * adds no behavior of its own.
 */
package com.raltero.android.util;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Delegating {@link UncaughtExceptionHandler}.
 */
public class DelegatingExceptionHandler implements UncaughtExceptionHandler {

  private UncaughtExceptionHandler delegate;


  /**
   * Constructor to set a delegate {@link UncaughtExceptionHandler}.
   * 
   * @param delegate Delegate.
   */
  public DelegatingExceptionHandler( final UncaughtExceptionHandler delegate) {
    this.delegate = delegate;
  }


  @Override
  public void uncaughtException( final Thread thread, final Throwable ex) {
    // A null delegate makes this throw NullPointerException.
    delegate.uncaughtException(thread, ex);
  }
}
