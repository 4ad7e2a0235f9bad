package com.belbelio.libs.http;

import java.io.IOException;
import java.io.InputStream;

public interface Upload {

  String getFieldname();

  String getFilename();

  InputStream getInputStream() throws IOException;

  byte[] getBytes();

  String getContentType();

  long getSize();

  /**
   * Hier wird erwartet, dass sich dieser Upload dann selber um sein
   * Cleanup kümmert
   */
  void delete();

}
