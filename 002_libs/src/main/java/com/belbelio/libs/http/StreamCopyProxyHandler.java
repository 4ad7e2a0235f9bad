package com.belbelio.libs.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.util.FileCopyUtils;

/**
 * a proxy handler which copies the response stream from the proxied
 * http response to this outputstream
 */
public class StreamCopyProxyHandler extends AbstractProxyHandler {

  @Override
  protected void createResponseBody(HttpResponse proxyResponse, Map<String, Object> model,
      String contextPath, HttpServletResponse response) throws IOException {
    // The proxied body is copied unchanged; FileCopyUtils.copy closes both streams when it is
    // done.
    InputStream in = proxyResponse.getInputStream();
    OutputStream out = response.getOutputStream();
    FileCopyUtils.copy(in, out);
  }
}
