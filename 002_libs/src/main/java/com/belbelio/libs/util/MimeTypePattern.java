/*
 * Matches MIME types against a pattern whose primary type or subtype may be the wildcard "*". Both
 * sides are parsed with javax.activation.MimeType, and parse failures surface as
 * IllegalArgumentException; only primary type and subtype are compared, so parameters play no
 * part.
 */
package com.belbelio.libs.util;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

public class MimeTypePattern {
	public static final String WILDCARD = "*";

	private MimeType _type;

	public MimeTypePattern(String pattern) {
		try {
			_type = new MimeType(pattern);
		} catch (MimeTypeParseException e) {
			throw new IllegalArgumentException("Illegal MIME Type pattern: "
					+ pattern);
		}
	}

	public boolean matches(String mimeType) {
		try {
			return matches(new MimeType(mimeType));
		} catch (MimeTypeParseException e) {
			throw new IllegalArgumentException("Illegal MIME Type: " + mimeType);
		}
	}

	public boolean matches(MimeType mimeType) {
		return (_type.getPrimaryType().equals(WILDCARD) || _type
				.getPrimaryType().equals(mimeType.getPrimaryType()))
				&& (_type.getSubType().equals(WILDCARD) || _type.getSubType()
						.equals(mimeType.getSubType()));
	}

	public String toString() {
		return _type.getPrimaryType();
	}
}

/* vim: set et ts=4 sts=4 si sw=4: */
/*
 * Local Variables: 
 * mode:java 
 * c-basic-offset:4 
 * tab-width:4 
 * indent-tabs-mode:nil 
 * End:
 */
