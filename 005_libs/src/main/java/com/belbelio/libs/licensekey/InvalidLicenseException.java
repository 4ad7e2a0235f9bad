package com.belbelio.libs.licensekey;

/**
 * The superclass for all exceptions thrown by the licensekey package.
 *
 * This exception is also thrown if the license is valid but not acceptable
 * for the requiring application.
 *
 */
public class InvalidLicenseException extends Exception {
  private static final long serialVersionUID = 1817768140959941517L;

  /**
   * Constructs an InvalidLicenseException with the specified detail
   * message.
   */
  InvalidLicenseException (String message) {
    // Package-private constructors mean that only the licensekey package creates these exceptions.
    super(message);
  }

  /**
   * Constructs an InvalidLicenseException with the specified detail
   * message and cause.
   */
  InvalidLicenseException (String message, Throwable cause) {
    super(message, cause);
  }
}
