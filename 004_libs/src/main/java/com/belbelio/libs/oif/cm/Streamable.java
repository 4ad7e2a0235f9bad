package com.belbelio.libs.oif.cm;

/**
 * Common interface for field-values that can be downloaded/uploaded via streams.
 */
public interface Streamable {

  /**
   * Returns the id of the upload/download ticket or <code>null</code> if this
   * value references no ticket.
   *
   * @return The id of the upload/download ticket or <code>null</code> if this
   * value references no ticket.
   */
  public String getTicketId();

}
