/*
 * Sort-order values whose only instances are the two constants, newest and oldest.
 */
package com.belbelio.libs.search;

public class Direction {

    public static final Direction NEWEST = new Direction("newest");
    
    public static final Direction OLDEST = new Direction("oldest");
    
    private final String _name;

	/**
	 * Private, so callers can compare directions by identity.
	 */
	private Direction(String name)
	{
		_name = name;
	}
	
    public String toString()
    {
        return "Direction[" + _name + "]";
    }

}
