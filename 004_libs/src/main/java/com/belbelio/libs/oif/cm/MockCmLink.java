/*
 * Builds a CMLink whose constructor arguments are all fixed literals, nulls, false flags and zero.
 */
package com.belbelio.libs.oif.cm;

public class MockCmLink extends CMLink {

	public MockCmLink() {
		// Passes the parent constructor eight false flags and a final zero, alongside nulls and
		// fixed strings.
		super(null, "id", null, null, "attributeName", "destinationUri", null, 
				"title", "displayTitle", false, false, false, false, false, false,
				false, false, "targetFrame", "sourceTagName", "sourceTagAttribute", 0);
	}

}
