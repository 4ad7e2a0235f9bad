package com.belbelio.libs.i18n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Localizes strings.
 */
public class Localizer {
  private static Log _log = LogFactory.getLog(Localizer.class);

  private ResourceBundle _bundle;
  private Locale _locale;

  /**
   * A missing bundle is logged, not thrown, and leaves _bundle null, so every localize call then
   * returns its key unchanged.
   */
  private Localizer(String baseName, Locale locale) {
    try {
      _bundle = ResourceBundle.getBundle(baseName, locale);
    } catch (MissingResourceException e) {
      _log.fatal("Missing ressources '" + baseName + "' for '" + locale.getLanguage() + "'");
    }
    _locale = locale;
  }

  /**
   * Creates a Localizer for the given base name and Locale. The
   * created Localizer knows all localized string of the Locale based
   * ResourceBundle.
   *
   * @see java.util.ResourceBundle#getBundle(java.lang.String,
   *      java.util.Locale)
   */
  static public Localizer getLocalizer(String baseName, Locale locale) {
    return new Localizer(baseName, locale);
  }

  /**
   * Gets this Localizers locale.
   */
  public Locale getLocale() {
    return _locale;
  }

  /**
   * Checks if the given key exists in resource.
   */
  public boolean isLocalizable(String key) {
    try {
      return (_bundle != null) && (_bundle.getString(key) != null);
    }
    catch (MissingResourceException e) {
      return false;
    }
  }

  /**
   * Gets localized string. Leaves string unchanged if there is no
   * localized equivalent.
   */
  public String localize(String key) {
    // Without a bundle the key itself is the result, so keys should read as usable fallback text.
    if (_bundle == null) {
      return key;
    }
    try {
      return _bundle.getString(key);
    }
    catch (MissingResourceException e) {
      _log.warn("Missing localization '" + _locale.getLanguage() + "' of '" + key + "'");
      return key;
    }
  }

  /**
   * Gets localized MessageFormat string. Leaves string unchanged if
   * there is no localized equivalent.
   */
  public String localize(String key, Object[] args) {
    // If the key has no translation, the key itself becomes the pattern, so braces and apostrophes
    // in it are read as MessageFormat syntax.
    return (new MessageFormat(localize(key), _locale)).format(localizeArgs(args));
  }

  /**
   * args must not be null. LocalizedString arguments are resolved for the given locale and all
   * other arguments are passed through as is.
   */
  static Object[] localizeArgs(Object[] args, Locale locale) {
    Object[] newArgs = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      Object arg = args[i];
      if (arg instanceof LocalizedString) {
        newArgs[i] = ((LocalizedString) arg).get(locale);
      } else {
        newArgs[i] = args[i];
      }
    }
    return newArgs;
  }

  Object[] localizeArgs(Object[] args) {
    return localizeArgs(args, _locale);
  }

  /**
   * Gets all localized string. Leaves string unchanged if there is no
   * localized equivalent.
   */
  public List localize(List keys) {
    if (_bundle == null) {
      // Without a bundle the list is copied without casting, so non-String elements only fail when
      // a bundle exists.
      return new ArrayList(keys);
    }
    List results = new ArrayList(keys.size());
    for (Iterator i = keys.iterator(); i.hasNext();) {
      results.add(localize((String)i.next()));
    }
    return results;
  }

}
