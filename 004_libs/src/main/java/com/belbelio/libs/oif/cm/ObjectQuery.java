/*
 * Query variant that carries a settable last error as a localized string, plus a queryType key
 * constant.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

public interface ObjectQuery extends Query {

  public static final String QUERY_TYPE = "queryType";

  public LocalizedString getLastError();

  public void setLastError(LocalizedString lastError);

}
