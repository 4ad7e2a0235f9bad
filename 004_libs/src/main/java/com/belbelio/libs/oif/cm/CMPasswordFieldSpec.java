package com.belbelio.libs.oif.cm;

public class CMPasswordFieldSpec extends CMEditFieldSpec {

    public String getTypeIdentifier() {
        return "password";
    }

    /** Guaranteed to be positive. */
    private final int width;

    /** Guaranteed to be positive. */
    private final int maximumLength;

    /**
     * Throws an <code>IllegalArgumentException</code> unless
     * <code>width</code> and <code>maximumLength</code> are positive.
     */
    CMPasswordFieldSpec(int width, int maximumLength) {
        // Both limits are validated once here; the getters additionally call ensureValidity before
        // returning.
        if (width <= 0) {
            throw new IllegalArgumentException(
                "The width '" + width + "' is not positive.");
        }
        if (maximumLength <= 0) {
            throw new IllegalArgumentException(
                "The maximum length '" + maximumLength + "' is not positive.");
        }
        this.width = width;
        this.maximumLength = maximumLength;
    }

    /** Guaranteed to be positive. */
    public int getWidth() {
        ensureValidity();
        return width;
    }

    /** Guaranteed to be positive. */
    public int getMaximumLength() {
        ensureValidity();
        return maximumLength;
    }
}
