/*
 * Wraps a response so the number of bytes written through its writer or output stream can be read
 * afterwards via getResponseLength.
 */
package com.belbelio.libs.http;

import com.belbelio.libs.fileutil.ByteCountingPrintWriter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ResponseLengthProvidingHttpServletResponse extends HttpServletResponseWrapper {
  private ByteCountingPrintWriter _writer;
  private CountBytesServletOutputStream _outputStream;

  public ResponseLengthProvidingHttpServletResponse(HttpServletResponse res) throws IOException {
    super(res);
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    // Created once and reused, so every caller writes through the same counting writer and the
    // count covers all output.
    if(_writer == null) {
      _writer = new ByteCountingPrintWriter(super.getWriter());
    }
    return _writer;
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    if(_outputStream == null) {
      _outputStream = new CountBytesServletOutputStream(super.getOutputStream());
    }
    return _outputStream;
  }

  /**
   * The writer's count is checked first; if neither getWriter nor getOutputStream was called, the
   * length is 0.
   */
  public int getResponseLength() throws IOException {
    if(_writer != null) {
      return _writer.getWrittenBytes();
    } else if(_outputStream != null) {
      return _outputStream.getContentLength();
    } else {
      return 0;
    }
  }

}
