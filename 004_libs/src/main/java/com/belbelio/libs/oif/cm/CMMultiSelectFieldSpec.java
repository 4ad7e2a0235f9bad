/*
 * Edit field spec for a multiple-selection field with a row count and an input-required flag; its
 * type identifier is "multiselect".
 */
package com.belbelio.libs.oif.cm;

/**
 * Used for select fields that allow multiple selection.
 */
public class CMMultiSelectFieldSpec extends CMEditFieldSpec {

	public String getTypeIdentifier() {
		return "multiselect";
	}

	private final int rows;

	private final boolean isInputRequired;

	CMMultiSelectFieldSpec(final int rows, final boolean isInputRequired) {

		// A count of 0 or less is rejected at construction, so getRows returns at least 1.
		if (rows <= 0) {
			throw new IllegalArgumentException("The number of rows '" + rows + "' is not positive.");
		}

		this.rows = rows;
		this.isInputRequired = isInputRequired;
	}

	public int getRows() {
		ensureValidity();
		return rows;
	}

	public boolean isInputRequired() {
		return isInputRequired;
	}

}
