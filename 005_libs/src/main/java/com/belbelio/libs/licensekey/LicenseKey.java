package com.belbelio.libs.licensekey;

import com.belbelio.libs.util.ByteArrayUtil;
import com.belbelio.libs.util.MissingDefaultImplementationError;
import com.belbelio.libs.xml.ElementNotFoundException;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provide validation and selected access to license keypackage. Which of
 * these capabilities are available depends on the subclass.
 *
 */
public class LicenseKey {
  private static final String SIGNATURE_ELEMENT_NAME = "signature";
  private static final String EXPIRATION_ELEMENT_NAME = "expirationDate";
  private static final String LICENSE_ELEMENT_NAME = "license";
  private static final String APPLICATIONS_ELEMENT_NAME = "applications";
  private static final String EXTENSIONS_ELEMENT_NAME = "extensions";
  private static final String VERSION_ELEMENT_NAME = "version";
  private static final String TYPE_ELEMENT_NAME = "type";
  private static final String TYPE_FULL = "full";

  // Placeholder key material
  private static byte[] cryptKeyArray = {
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0
  };

  // Signature and license element are only null if the license could not
  // be loaded.
  private final Element _licenseElement;
  private final byte[] _signature;
  private final String _expirationTimestamp;

  private InvalidLicenseException _exception;
  private Boolean _isValid;

  /**
   * Represents a license that could not be loaded: validate() then always throws the given
   * exception and no signature check runs.
   */
  LicenseKey(InvalidLicenseException exception) {
    _exception = exception;
    _licenseElement = null;
    _signature = null;
    _expirationTimestamp = null;
    _isValid = Boolean.FALSE;
  }

  /**
   * Creates a new License object by parsing the given file.
   *
   * @param licenseFile File to parse
   * @exception IOException Error reading file
   * @exception ParseException If file cannot be interpreted as a license
   */
  public LicenseKey(File licenseFile) throws IOException, ParseException {
    this(new FileInputStream(licenseFile));
  }

  /**
   * Creates a new License object by parsing the given stream.
   *
   * @param licenseFileStream Stream to parse
   * @exception IOException Error reading stream
   * @exception ParseException If stream cannot be interpreted as a license
   *
   * @see com.belbelio.libs.xml.XmlUtil#parse(InputStream)
   */
  public LicenseKey(InputStream licenseFileStream)
      throws IOException, ParseException {
    // XmlUtil.parse is handed the stream; this constructor does not close it.
    this(XmlUtil.parse(licenseFileStream));
  }

  /**
   * Creates a new License object by parsing the document.
   *
   * @param licenseDocument License document
   * @exception ParseException Error parsing the document
   */
  protected LicenseKey(Document licenseDocument) throws ParseException {
    Element rootElement = licenseDocument.getDocumentElement();

    _licenseElement = XmlUtil.getExistingChild(rootElement, LICENSE_ELEMENT_NAME);
    _signature = ByteArrayUtil.hexStringToByteArray(
        XmlUtil.getText(rootElement, SIGNATURE_ELEMENT_NAME));

    // Only type "full" has no expiration. Any other type, or no type, requires an expirationDate
    // element.
    Element typeElement = XmlUtil.getChild(_licenseElement, TYPE_ELEMENT_NAME);
    String type = null;
    if (typeElement != null) {
      type = XmlUtil.getExistingText(typeElement);
    }
    if (TYPE_FULL.equals(type)) {
      _expirationTimestamp = null;
    } else {
      Element expirationElement =
          XmlUtil.getExistingChild(_licenseElement, EXPIRATION_ELEMENT_NAME);
      _expirationTimestamp = XmlUtil.getText(expirationElement);
    }

    // null means the signature has not been checked yet; isValid() fills this in on first use.
    _isValid = null;
  }

  /**
   * Returns the license section of the XML document this license is read from.
   */
  Element getLicenseElement() {
    return _licenseElement;
  }

  /**
   * Validates the license without checking expiration date and application
   * restrictions.
   *
   * @throws IOException
   */
  final boolean isValid() throws IOException {
    // check for previous exception
    if (_exception != null) {
      // A stored exception is sticky: once set, this object never reports a valid license again.
      return false;
    }

    // check for already validated signature
    if (_isValid == null) {
      _isValid = hasValidSignature();
    }

    return _isValid.booleanValue();
  }

  /**
   * This method is thread save.
   */
  private boolean hasValidSignature() throws IOException {
    return isValidSignature(_licenseElement, _signature);
  }

  private InvalidLicenseException checkExpiration() {
    if (_expirationTimestamp != null) {
      try {
        if (checkExpirationDate(_expirationTimestamp)) {
          return null;
        } else {
          return new InvalidLicenseException("The license has already expired.");
        }
      } catch (java.text.ParseException ex) {
        return new InvalidLicenseException(
            "The license has an malformatted expiration date");
      }
    } else {
      return null;
    }
  }

  /**
   * Checks if license is valid without checking application restriction
   */
  public final void validate() throws InvalidLicenseException {
    // The signature is checked before expiration, so a forged expiration date is never trusted.
    // The first failure is stored, and every later call rethrows that same exception.
    if (_exception == null) {
      try {
        if (!isValid()) {
          _exception = new InvalidLicenseException(
              "The license has no valid signature.");
        } else {
          _exception = checkExpiration();
        }
      } catch (IOException ex) {
        _exception = new InvalidLicenseException(
            "The license cannot be verified.", ex);
      }
    }

    if (_exception != null) {
      throw _exception;
    }
  }

  /**
   * Validates the given application for usage with this license.
   *
   * @param appName name of application to check
   * @param appVersion version of application to check
   *
   * @exception InvalidLicenseException If the license is not valid for the
   *    application and version
   */
  public final void validate(String appName, String appVersion)
      throws InvalidLicenseException {
    validate(new String[]{ appName }, appVersion);
  }

  /**
   * Validates one of the given applications for usage with this license.
   *
   * @param appNames array with names of the applications to check
   * @param appVersion version of application to check
   *
   * @exception InvalidLicenseException If the license is not valid for the
   *     version of one of the applications
   * @return The application for which this license is valid.
   */
  final String validate(String[] appNames, String appVersion)
      throws InvalidLicenseException {
    if (appNames.length == 0) {
      throw new IllegalArgumentException("No application names passed");
    }

    validate();

    try {
      // DOM reads are not thread-safe, so all access to the license element locks on it, as
      // getSortedText does.
      synchronized (_licenseElement) {
        for (int i = 0; i < appNames.length; i++) {
          if (validateApp(appNames[i], appVersion)) {
            // the application was found but its version may not be licensed
            if (_exception != null) {
              // validateApp returns true for a matching name whose version is not licensed and
              // leaves the reason in _exception.
              throw _exception;
            }
            return appNames[i];
          }
        }
        _exception = new InvalidLicenseException(
            "The license does not include any of the applications: "
            + Arrays.asList(appNames));
        throw _exception;
      }
    } catch (Exception ex) {
      _exception = new InvalidLicenseException(
          "The license could not be verified.", ex);
      throw _exception;
    }
  }

  /**
   * Checks whether the license is valid for the given application.
   *
   * This method is *not* thread save, see validate(appNames, appVersion).
   */
  private boolean validateApp(String appName, String appVersion) throws ElementNotFoundException {
    Element appElement =
        XmlUtil.getChild(XmlUtil.getExistingChild(_licenseElement, APPLICATIONS_ELEMENT_NAME),
            appName);
    if (appElement == null) {
      // name does not match, try next one
      return false;
    }

    // A missing version element or an empty version makes isValidFor fail with an unchecked
    // exception, which the caller wraps.
    String licensedVersion = XmlUtil.getText(appElement, VERSION_ELEMENT_NAME);

    // check the licensed version
    if (!isValidFor(licensedVersion, appVersion)) {
      _exception = new InvalidLicenseException(
          "The license is not valid for version " + appVersion +
          " of application " + appName);
      return true;
    }

    // everything is ok for this application
    return true;
  }

  /**
   * Checks whether the license is valid for the given extension.
   *
   * @param extensionName
   *
   * @throws InvalidLicenseException if license is not valid for extensionName
   *
   * @see #validate(String, String)
   */
  public final void validate(String extensionName) throws InvalidLicenseException {
    validate();

    synchronized (_licenseElement) {
      Element extensions =
          XmlUtil.getChild(_licenseElement, EXTENSIONS_ELEMENT_NAME);
      // If there is no extensions element, extensions is passed to getChild as null.
      Element extension =
          XmlUtil.getChild(extensions, extensionName);

      if (extension == null) {
        // This failure is not stored in _exception, so other extensions can still be checked
        // afterwards.
        throw new InvalidLicenseException(
            "The license does not include extension: " + extensionName);
      }
    }

    if (_exception != null) {
      throw _exception;
    }
  }

  /**
   * Returns the decrypted signature.
   *
   * @return decrypted signature
   */
  public final String getSerial() throws IOException {
    return _signature == null ? null : decrypt(_signature);
  }

  /**
   * Parses the given timeStamp to date and checks this date against the
   * current date
   *
   * @param timeStamp timestamp string
   * @return false when the timeStamp date expired
   * @exception java.text.ParseException when timeStamp is not parseable
   */
  private static boolean checkExpirationDate(String timeStamp)
      throws java.text.ParseException {
     // "unlimited" never expires and is never parsed as a date.
     if ("unlimited".equals(timeStamp)) {
      return true;
    }

    // The value must be 14 digits: year, month, day, hour, minute, second. It is read in the
    // default time zone. Non-lenient parsing rejects out-of-range fields such as month 13.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    format.setLenient(false);
    Date expirationDate = format.parse(timeStamp);

    // The check is inclusive: a license is still valid at the exact expiration second.
    return new Date().getTime() <= expirationDate.getTime();
  }

  /**
   * Parses version String as digits separated by dots.
   *
   * @param version String to parse
   * @return Array of the version numbers
   */
  private static int[] parseVersion(String version) {
    // StringTokenizer skips empty tokens, so "2..1" gives {2, 1}. Non-numeric parts throw
    // NumberFormatException.
    StringTokenizer tokens = new StringTokenizer(version, ".");
    int result[] = new int[tokens.countTokens()];

    for (int i = 0; i < result.length; i++) {
      result[i] = Integer.parseInt(tokens.nextToken());
    }

    return result;
  }

  /**
   * Compares two version numbers which should match to the comparison of
   * two equal length integer arrays.
   * The version numbers consist of digits seperated by dots.
   * e.g. "2.0.4".
   * To be valid
   * each element of the array for the more detailed version has to
   * be greater or equal to the corresponding element of the licensed version.
   *
   * @param licensedVersion the version number of the licensed application
   * @param appVersion the version number of the requested application
   * @return true if the requested application is valid
   */
  private static boolean isValidFor(String licensedVersion, String appVersion) {
    int[] licensed = parseVersion(licensedVersion);
    int[] app = parseVersion(appVersion);

    // check the major version
    if (licensed[0] !=app[0]) {
      return false;
    }

    // licensed major versions match
    for (int i = 1; i < app.length && i < licensed.length; i++) {
      if (licensed[i] < app[i]) {
        return false;
      }

      // if comparison is bigger then licensed version is granted for
      // all requests of lesser quality.
      if (licensed[i] > app[i]) {
        return true;
      }
    }

    return true;
  }

  /**
   * Builds the MD5-Sum of the given license element and compares this sum
   * with the decrypted signature.
   *
   * @param licenseElement License element
   * @param signature Signature for licenseElement
   * @return true if signature is valid
   */
  protected static boolean isValidSignature(Element licenseElement,
      byte[] signature) {

    // The decrypted signature holds the hex MD5 of the license element. Case is ignored so the hex
    // spelling of either side does not matter.
    return decrypt(signature).equalsIgnoreCase(getDigest(licenseElement));
  }

  /**
   * Encrypt a string. NOTE: This method must be thread save.
   */
  protected static byte[] encrypt(String digest) {
    try {
      // ISO-8859-1 maps each hex character to one byte, so decrypt() gets back exactly this
      // string.
      return BlowFish.encrypt(
          digest.getBytes("ISO-8859-1"),
          createCryptKey());
    } catch (UnsupportedEncodingException ex) {
      throw new MissingDefaultImplementationError("Encoding ISO-8859-1 not supported");
    }
  }

  /**
   * Decrypts a bytearray. NOTE: This method must be thread save.
   */
  static String decrypt(byte[] signature) {
    try {
      return new String(
          BlowFish.decrypt(signature, createCryptKey()),
          "ISO-8859-1");
    } catch (UnsupportedEncodingException ex) {
      throw new MissingDefaultImplementationError("Encoding ISO-8859-1 not supported");
    }
  }

  /**
   * Calculates the MD5 digest of the given element as hex string.
   * Element names and contents are concatenated in an arbitrary but
   * reproductible order.
   */
  protected static String getDigest(Element licenseElement) {
    MessageDigest msgDigest = createMd5();

    try {
      // Signing and checking must both use UTF-8 and the same concatenation, or the digests differ
      // for non-ASCII content.
      msgDigest.update(getSortedText(licenseElement).getBytes("UTF-8"));
    } catch (UnsupportedEncodingException ex) {
      throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
    }

    return ByteArrayUtil.byteArrayToHexString(msgDigest.digest());
  }

  private static String getSortedText(Element element) {
    String allElementNamesAndTextValuesConcatenated;
    // Locks on the element like validate() does, so the digest is not computed while another
    // thread reads the same DOM.
    synchronized (element) {
        allElementNamesAndTextValuesConcatenated = XmlUtil.getAllElementNamesAndTextValuesConcatenated(element);
    }
    return allElementNamesAndTextValuesConcatenated;
  }

  /**
   * Creates a MD5MessageDigest.
   */
  private static MessageDigest createMd5() {
    MessageDigest msgDigest;

    try {
      // A new instance is created per call because MessageDigest objects are not thread-safe.
      msgDigest = MessageDigest.getInstance("MD5");
      msgDigest.reset();
    } catch (NoSuchAlgorithmException ex) {
      throw new MissingDefaultImplementationError("Algorithm MD5 not found");
    }

    return msgDigest;
  }

  /**
   * Build key for blowfish cryption
   */
  private static byte[] createCryptKey() {
    // A new array on every call keeps the static source bytes from being shared between threads.
    // 28 source bytes give a 56-byte key.
    byte[] cryptKey = new byte[cryptKeyArray.length * 2];

    for (int i = 0; i < cryptKeyArray.length; i++) {
      cryptKey[2 * i] = (byte)(cryptKeyArray[i] & 0xFF);
      // Each byte is followed by its complement: source 0x5A yields 0x5A, 0xA5.
      cryptKey[2 * i + 1] = (byte)((cryptKeyArray[i] & 0xFF) ^ 0xFF);
    }
    return cryptKey;
  }

  public static String createSerial(Element element) {
    // The returned hex digest is the value that, encrypted, forms the signature isValidSignature
    // checks.
    return getDigest(element);
  }
}
