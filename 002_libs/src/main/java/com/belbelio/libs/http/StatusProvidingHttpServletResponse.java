/*
 * Wraps a response and records the last status code set through it, so code running after the
 * chain can read it with getStatus.
 */
package com.belbelio.libs.http;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class StatusProvidingHttpServletResponse extends HttpServletResponseWrapper {
  /**
   * Stays 200 unless one of the overrides below changes it.
   */
  private int _status = SC_OK;
    
  public StatusProvidingHttpServletResponse(HttpServletResponse response) {
    super(response);
  }
  
  @Override
  public void sendError(int code, String message) throws IOException {
    // The delegate is called first, so if it throws, the recorded status is left unchanged.
    super.sendError(code, message);
    _status = code;
  }
  
  @Override
  public void sendError(int code) throws IOException {
    super.sendError(code);
    _status = code;
  }

  @Override
  public void setStatus(int code) {
    super.setStatus(code);
    _status = code;
  }

  @Override
  public void setStatus(int code, String message) {
    super.setStatus(code, message);
    _status = code;
  }
  
  @Override
  public void sendRedirect(String localtion) throws IOException {
    super.sendRedirect(localtion);
    // A redirect is recorded as 302 Found.
    _status = SC_FOUND;
  }

  public int getStatus() {
    return _status;
  }
}
