/*
 * Signals a reply that breaks the expected client/server exchange.
 */
package com.belbelio.libs.tclclient;

public class TclProtocolException extends Exception {

  public TclProtocolException(String message) {
    super(message);
  }

}
