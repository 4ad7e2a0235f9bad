package com.belbelio.libs.xmlapi;

/**
 * Exception thrown if the server sent a corrupt or illegal XML document and this document cannot be
 * parsed or the elements are not consistent.
 */
public class XMLAPISyntaxException extends XMLAPIException {

  private static final long serialVersionUID = 4902347013891643076L;

  /**
   * The message is a localization key such as "illegal_value_of_success", not display text.
   */
  public XMLAPISyntaxException(String message) {
    super(message);
  }

  /**
   * The arguments fill placeholders in the localized message for the key.
   */
  public XMLAPISyntaxException(String message, Object[] arguments) {
    super(message, arguments);
  }
}
