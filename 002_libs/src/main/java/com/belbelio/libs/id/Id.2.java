/*
 * Ordered, serializable identifier type; equals, hashCode and toString are redeclared from Object.
 */
package com.belbelio.libs.id;

import java.io.Serializable;

public interface Id extends Comparable<Id>, Serializable {
  
  public boolean equals(Object o);

  public int hashCode();

  public String toString();
}
