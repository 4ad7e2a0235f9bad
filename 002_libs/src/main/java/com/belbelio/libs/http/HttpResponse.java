package com.belbelio.libs.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Result of a request. Callers must call close() so the underlying connection is released.
 */
public interface HttpResponse {

  public static final String HEADER_CONTENT_TYPE = "Content-Type";
  public static final String CONTENT_TYPE_APPLICATION_OCTETSTREAM = "application/octet-stream";

  /**
   * Liefert den Response-Code des http-Requests.
   *
   * @return Der Response-Code.
   */
  public int getState();

  /**
   * Liefert den Statustext der Antwort.
   *
   * @return Der Statustext
   */
  public String getMessage();

  /**
   * Liefert den Content-Type der Antwort.
   *
   * @return Content-Type.
   */
  public String getContentType();

  /**
   * Liefert die Cookies, die in der Antwort vom Server gesetzt wurden.
   *
   * @return Die Cookies, die in der Antwort vom Server gesetzt wurden.
   */
  public Cookie[] getCookies();

  /**
   * Liefert die Header, die vom Server gesendet wurden.
   * Der Key in der Map entspricht dem Namen des Headers, der Value einem
   * String-Array mit dem Wert des Headers.
   */
  public Map getHeaders();

  /**
   * Liefert einen Reader, der auf dem Inhalt der Antwort arbeitet.
   *
   * @return Reader
   * @throws IOException Kommt vor, wenn der InputStream der HTTP-Response nicht ins character-reading-Paradigma
   * übertragen werden konnte.
   */
  public Reader getReader() throws IOException;

  /**
   * Liefert einen InputStream, über den die Antwort transportiert wird.
   *
   * @return InputStream, mit dem die Antwort gelesen werden kann.
   * @throws IOException Kommt vor, wenn beim Aufbau des InputStreams
   * ein Fehler auftritt.
   */
  public InputStream getInputStream() throws IOException;

  /**
   * Wenn der HttpHelper einen Reader bzw. InputStream für das Senden des Inhalts zur Verfügung
   * stellen muss, bleibt die Verbindung solange offen, bis entweder alle Daten
   * gelesen wurden, oder bis diese Methode aufgerufen wird.
   *
   * @throws IOException Kommt gewöhnlich vor, wenn die Verbindung zum Server schon
   * geschlossen wurde.
   */
  public void close() throws IOException;

  /**
   * Gibt an, ob die http-Verbindung korrekt initiert wurde.
   * Der ContentReader ist erst verfügbar, wenn diese Methode true zurückgibt.
   *
   * @return true, wenn die Server-Verbindung korrekt initiert wurde.<br>
   * false, sonst.
   */
  public boolean isValid();

}
