package com.belbelio.libs.xmlapi;

/**
 * A remote access exception.
 *
 */
public class XMLAPIRemoteAccessException extends XMLAPIException {

  /**
   * Creates a new <c>XMLAPIRemoteAccessException</c>.
   * @param key Used to retrieve the localized message.
   */
  public XMLAPIRemoteAccessException(String key) {
    super(key);
  }

  /**
   * Creates a new <c>XMLAPIRemoteAccessException</c>.
   * @param key used to retrieve the localized message.
   * @param argument replaces the parameter ({0}) within the message.
   */
  public XMLAPIRemoteAccessException(String key, String argument) {
    // The single argument is wrapped in an array so it fills placeholder {0} of the localized
    // message.
    super(key, new Object[] {argument});
  }
  
}
