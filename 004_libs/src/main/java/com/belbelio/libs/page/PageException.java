package com.belbelio.libs.page;

/**
 * <p>This class represents an application specific page error.</p>
 */
public class PageException extends Exception {

  /**
   * Constructs this object.
   */
  public PageException(String s) {
    super(s);
  }

  /**
   * Constructs this object.
   */
  public PageException(String s, Throwable t) {
    this(s);
    // initCause throws IllegalStateException if a cause was already set, which the constructor
    // called here does not do.
    initCause(t);
  }

  /**
   * Constructs this object.
   */
  public PageException(Throwable t) {
    // A null throwable makes this throw NullPointerException. A cause without a message yields a
    // null message.
    this(t.getMessage(), t);
  }

}
