package com.belbelio.libs.id;

import java.io.Serializable;

/**
 * Implementations must keep equals, hashCode and compareTo consistent, since ids are used as map
 * keys and sorted.
 */
public interface Id extends Comparable, Serializable {
	/**
	 * Return equality of two IDs. IDs are equal if they are from the same
	 * kind and have the same string representation.
	 * It is implicitly assumed that all IDs from the same factory have the
	 * same kind.
	 */
	public boolean equals(Object o);

	/**
	 * Return hash code.
	 */
	public int hashCode();

	/**
	 * Compare two IDs. The exact sorting criterion depends on the concrete
	 * implementation.
	 */
	public int compareTo(Object o) throws ClassCastException ;

	/**
	 * Return string representation
	 */
	public String toString();
}
