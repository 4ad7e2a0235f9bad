/*
 * Describes a text area edit field with column and row counts, both checked at construction to be
 * positive, and a resizable flag; getters check validity first.
 */
package com.belbelio.libs.oif.cm;

public class CMTextAreaSpec extends CMEditFieldSpec {

	private final int columns;

	private final int rows;

    private final boolean resizable;

	public String getTypeIdentifier() {
		return "textarea";
	}

	CMTextAreaSpec(int columns, int rows, boolean resizable) {
		// Zero is rejected too: columns 0 throws "The number of columns '0' is not positive."
		if (columns <= 0) {
			throw new IllegalArgumentException("The number of columns '" + columns + "' is not "
					+ "positive.");
		}
		if (rows <= 0) {
			throw new IllegalArgumentException("The number of rows '" + rows + "' is not "
					+ "positive.");
		}
		this.columns = columns;
		this.rows = rows;
        this.resizable = resizable;
	}

	public int getColumns() {
		ensureValidity();
		return columns;
	}

	public int getRows() {
		ensureValidity();
		return rows;
	}

    public boolean isResizable() {
        ensureValidity();
        return resizable;
    }
}
