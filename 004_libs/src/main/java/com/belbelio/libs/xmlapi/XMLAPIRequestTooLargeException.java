/*
 * Signals an HTTP request that was too large by handing XMLAPIException one fixed key string.
 */
package com.belbelio.libs.xmlapi;

import com.belbelio.libs.http.HttpResponse;

public class XMLAPIRequestTooLargeException extends XMLAPIException {
  private static final String LCL_KEY = "http_request_too_large";

  public XMLAPIRequestTooLargeException(HttpResponse response) {
    super(LCL_KEY);
  }
}
