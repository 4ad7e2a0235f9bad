/*
 * Exception raised when more than one filter is available for an upload. It carries the candidate
 * filter specs and their titles so the catching code can offer a choice.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.util.LocalizableException;

import java.util.List;

public class CMObjectUploadMultipleFiltersAvailableException
								extends LocalizableException {

	private static final String LCL_MULTIPLE_FILTERS_AVAILABLE =
		"multiple_filters_available";
	
	/**
	 * Both lists are kept as passed, not copied. They are read as pairs by index, so entry n of
	 * filterSpecTitles labels entry n of filterSpecs.
	 */
	private List filterSpecs;
	private List filterSpecTitles;

	public CMObjectUploadMultipleFiltersAvailableException(
				List filterSpecs, List filterSpecTitles) {
		
		super(LCL_MULTIPLE_FILTERS_AVAILABLE);
		
		this.filterSpecs = filterSpecs;
		this.filterSpecTitles = filterSpecTitles;
	}

	/**
	 * Returns parallel list to getFilterSpecTitles.
	 */
	public List getFilterSpecs() {

		return filterSpecs;
	}

	/**
	 * Returns parallel list to getFilterSpecs
	 */
	public List getFilterSpecTitles() {

		return filterSpecTitles;
	}
}
