package com.belbelio.libs.util;

/**
 * All Localizable classes must implement this interface.
 */
public interface Localizing {

  /**
   * Returns the translation of the passed key for the current locale.
   * @param key the key of the translation
   * @return the translation
   */
  public String getLocalizedString(String key);

  /**
   * Returns the translation of the passed key for the current locale.
   * If the resulting string contains placeholders (i.e. '{0}', '{1}', ...)
   * they will be replaced with the appropriate values in the 'args' array
   * (position 0 for {0}, 1 for {1}, ...).
   * @param key the key of the translation
   * @param args an array of context-dependent values for the placeholders
   * @return the translation
   */
  public String getLocalizedString(String key, Object args[]);

} // Localizing
