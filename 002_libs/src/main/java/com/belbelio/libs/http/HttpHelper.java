package com.belbelio.libs.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.Cookie;

public interface HttpHelper {

  /**
   * Shared empty array for calls that send no cookies. Implementations loop over the cookies
   * parameter, so null is not allowed.
   */
  public static final Cookie[] NO_COOKIES = new Cookie[0];
  public static final String CONTENT_TYPE_WWW_FORM_URLENCODED
      = "application/x-www-form-urlencoded";

  /**
   * Führt einen http-GET aus.
   *
   * @param url Die URL, auf die die Anfrage gesendet wird.
   * @param cookies Die Cookies, die gesendet werden.
   * @param headers Zusätzliche HTTP-Header (ausser Cookies).
   * @param followRedirects Gibt an, ob der HttpHelper einem evtl. erhaltenen Redirect folgen soll
   * oder die Funktion mit der HTTP-Antwort 3xx sofort zurückkehren soll.
   * @return Die Antwort auf den http-GET.
   */
  public HttpResponse get(URL url, Cookie[] cookies, Map headers, boolean followRedirects)
      throws IOException;

  /**
   * Führt einen http-POST aus.
   *
   * @param url Die URL, auf die die Anfrage gesendet wird.
   * @param parameter Map mit den POST-Parametern, die gesendet werden
   *   sollen, wobei als Key der Parametername (String) anzugeben ist, als
   *   Value ein String-Array mit den Parameterwerten.
   * @param charset Charset für das POST-Request oder null für einen default-Charset.
   * @param cookies Die Cookies, die gesendet werden.
   * @param headers Zusätzliche HTTP-Header (ausser Cookies).
   */
  public HttpResponse post( URL url, Map parameter, String charset, Cookie[] cookies, Map headers)
      throws IOException;

  /**
   * Führt einen http-POST aus.
   *
   * @param url Die URL, auf die die Anfrage gesendet wird.
   * @param postData Inhalt, der gesendet werden soll.
   * @param contentType MIME Content Type, der verwendet werden soll.
   * @param cookies Die Cookies, die gesendet werden.
   * @param headers Zusätzliche HTTP-Header (ausser Cookies).
   */
  public HttpResponse post(URL url, InputStream postData, String contentType,
      Cookie[] cookies, Map headers) throws IOException;

}
