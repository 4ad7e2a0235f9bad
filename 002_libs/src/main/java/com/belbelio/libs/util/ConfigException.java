package com.belbelio.libs.util;

/** Exception to be thrown whenever a configuration error occurs. */
public class ConfigException extends LocalizableException {

  /** Creates a new ConfigException object. */
  public ConfigException(String msg) {
    // The message is a resource key that LocalizableException looks up, not display text.
    super(msg);
  }

  /** Creates a new ConfigException object. */
  public ConfigException(String msg, Object[] args) {
    super(msg, args);
  }

} // ConfigException
