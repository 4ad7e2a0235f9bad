/*
 * Page exception that keeps a localized description, the request context and a flag telling
 * whether the user must log in again; the plain exception message is the description's English
 * text, and the cause is attached after construction.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.Locale;

public class PageErrorException extends PageException {

  private LocalizedString _description;

  private boolean _mustRelogin;

  private RequestContext _context;

  public PageErrorException(RequestContext context, LocalizedString description, Throwable cause,
                            boolean mustRelogin) {
    // The message is resolved with Locale.ENGLISH, so a null description fails here with a
    // NullPointerException.
    super(description.get(Locale.ENGLISH));
    this._description = description;
    this._mustRelogin = mustRelogin;
    this._context = context;
    this.initCause(cause);
  }

  public LocalizedString getDescription() {
    return this._description;
  }

  public boolean mustRelogin() {
    return this._mustRelogin;
  }

  public RequestContext getContext() {
    return this._context;
  }

}
