/*
 * Describes a text field edit spec with a display width and a maximum input length, both required
 * to be positive; getters check validity first.
 */
package com.belbelio.libs.oif.cm;

public class CMTextFieldSpec extends CMEditFieldSpec {

	private final int width;

	private final int maximumLength;

	public String getTypeIdentifier() {
		return "textfield";
	}

	CMTextFieldSpec(int width, int maximumLength) {
		if (width <= 0) {
			throw new IllegalArgumentException("The width '" + width + "' is not positive.");
		}
		// Zero fails as well: a maximum length of 0 throws "The maximum length '0' is not
		// positive."
		if (maximumLength <= 0) {
			throw new IllegalArgumentException("The maximum length '" + maximumLength
					+ "' is not positive.");
		}
		this.width = width;
		this.maximumLength = maximumLength;
	}

	public int getWidth() {
		ensureValidity();
		return width;
	}

	public int getMaximumLength() {
		ensureValidity();
		return maximumLength;
	}
}
