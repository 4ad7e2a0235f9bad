/*
 * Wraps a server error code in an exception whose message is that code's error message, and lets
 * callers check whether a status code occurs on the code itself or anywhere in its error stack.
 */
package com.belbelio.libs.xmlapi;

import java.util.Iterator;

/**
 * Exception thrown if the server returns an error.
 */
public class XMLAPIServerAnswerException extends XMLAPIException {

  private static final long serialVersionUID = 1393279956403490834L;

  private static final String LCL_SERVER_RETURNED_ERROR = "server_returned_error";

  private final XMLAPICode _code;

  public XMLAPIServerAnswerException(XMLAPICode code) {
    super(LCL_SERVER_RETURNED_ERROR, new Object[] { code.getErrorMessage() });
    _code = code;
  }

  public XMLAPICode getCode() {
    return _code;
  }

  public int getErrorCode() {
    return getCode().getStatusCode();
  }

  public String getErrorMessage() {
    return getCode().getErrorMessage();
  }

  /**
   * @see java.lang.Throwable#getMessage()
   */
  @Override
  public String getMessage() {
    // Returns the code's own error message rather than text built from the superclass key.
    return getErrorMessage();
  }

  public boolean hasErrorCode(int anErrorCode) {
    boolean hasError = getErrorCode() == anErrorCode;
    // With a null error stack only the top-level status code is compared; otherwise the loop stops
    // at the first matching entry.
    if (!hasError && _code.getErrorStack() != null) {
      Iterator i = _code.getErrorStack().iterator();
      while (!hasError && i.hasNext()) {
        hasError = ((XMLAPICode.ErrorStackEntry) i.next()).getStatusCode() == anErrorCode;
      }
    }
    return hasError;
  }
}
