/*
 * Lightweight reference to a link by id plus its manager, letting callers fetch the current link,
 * or a modifiable wrapper, from the manager when needed. Equality and hash code use only the link
 * id, so two handles with the same id are equal even if their managers differ.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

public class CMLinkHandle {

  private final String linkId;
  private final CMObjectManager manager;

  CMLinkHandle(CMObjectManager manager, String linkId) {
    this.manager = manager;
    this.linkId = linkId;
  }

  public String getLinkId() {
    return linkId;
  }

  /**
   * Fetches the represented link.
   */
  public CMLink fetchLink()
      throws LinkDoesNotExistException, OifException {
    return manager.fetchLink(linkId);
  }

  /**
   * Fetches the represented link and wraps it in a modifiable link.
   */
  public CMModifiableLink createModifiableLink()
      throws LinkDoesNotExistException, OifException {
    CMLink link = fetchLink();
    // A null link from fetchLink is passed through as null instead of being wrapped.
    return (link == null ? null : new CMModifiableLink(link));
  }

  public boolean equals(Object object) {
    return object != null && object instanceof CMLinkHandle && ((CMLinkHandle)object).linkId.equals(linkId);
  }

  public int hashCode() {
    return linkId.hashCode();
  }

  public String toString() {
    return new StringBuffer().append("LinkTool: ").append(linkId).toString();
  }
}
