package com.belbelio.libs.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Extends HttpHelper with a per-host connection limit and POST variants that take a per-request
 * read timeout in seconds.
 */
public interface ConfigurableHttpHelper extends HttpHelper {

  /**
   * Setzt die maximale Anzahl von gleichzeitigen Verbindungen zu einem
   * bestimmten Server.
   *
   * @param host       Servername (bzw. IP-Adresse).
   * @param port       Port des Servers.
   * @param maxConnections Maximale Anzahl von gleichzeitigen Verbindungen zu
   *                       diesem Server.
   */
  public void setMaxConnections(String host, int port, int maxConnections);

  /**
   * Post Methode
   * @param timeout Timeout in Sekunden. Defaultwert wenn <0
   */
  public HttpResponse post(URL url, Map parameter, String chareset, Cookie[] cookies, Map headers, int timeout)
      throws IOException;

  /**
   * Post Methode
   * @param timeout Timeout in Sekunden. Defaultwert wenn <0
   */
  public HttpResponse post(URL url, InputStream stream, String contentType, Cookie[] cookies, Map headers, int timeout)
      throws IOException;

}
