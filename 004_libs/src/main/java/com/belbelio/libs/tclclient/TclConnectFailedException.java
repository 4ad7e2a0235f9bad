/*
 * Signals a connection failure, optionally keeping the IOException that caused it.
 */
package com.belbelio.libs.tclclient;

import java.io.IOException;

public class TclConnectFailedException extends IOException {

  public TclConnectFailedException(String message, IOException e) {
    super(message);
    initCause(e);
  }

  public TclConnectFailedException(String message) {
    super(message);
  }
}
