/*
 * Models a classic custom command: a named, titled command that also carries a browser target and
 * a flag telling whether its output is HTML. All three execute overloads end in
 * executeAsynchronously, which passes this command and an argument list to the accessor returned
 * by getAccessor(client) and returns the Reader it yields. The no-argument form sends a null list.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.io.Reader;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a classic custom command.
 */
public class CMClassicCustomCommand extends CMCustomCommand {

  private final String browserTarget;

  /**
   * Not final, unlike browserTarget, though no shown code changes it after construction.
   */
  private boolean outputsHtml;

  public CMClassicCustomCommand(String name, LocalizedString title, String browserTarget, boolean outputsHtml)
        throws IllegalArgumentException {
    super(name, title);
    this.browserTarget = browserTarget;
    this.outputsHtml = outputsHtml;
  }

  public String getBrowserTarget() {
    return browserTarget;
  }

  /**
   * @return whether this command outputs html
   */
  public boolean outputsHtml() {
    return outputsHtml;
  }

  /**
   * {@inheritDoc}
   */
  public Reader execute(XMLAPIClient client) throws LocalizableException {
    return executeAsynchronously(client, null);
  }

  /**
   * {@inheritDoc}
   */
  public Reader execute(XMLAPIClient client, String arg) throws LocalizableException {
    List args = null;
    if (null != arg) {
      // A null arg sends a null list rather than a list holding null, so it behaves like the
      // no-argument execute.
      args = Collections.singletonList(arg);
    }
    return executeAsynchronously(client, args);
  }

  /**
   * {@inheritDoc}
   */
  public Reader execute(XMLAPIClient client, List args) throws LocalizableException {
    return executeAsynchronously(client, args);
  }

  private Reader executeAsynchronously(XMLAPIClient client, List args) throws LocalizableException {
    return getAccessor(client).executeAsynchronously(this, args);
  }

  public String toString() {
    // Appends this class's two fields to the superclass text.
    return super.toString() + ", outputsHtml = " + outputsHtml
          + ", browserTarget = " + this.browserTarget;
  }

}
