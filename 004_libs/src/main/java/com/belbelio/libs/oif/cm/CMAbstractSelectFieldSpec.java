package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.Collections;
import java.util.List;

/**
 * A common abstract base class for all edit field specs that have a list of
 * values.
 */
public abstract class CMAbstractSelectFieldSpec extends CMEditFieldSpec {
	private final List<String> _values;
	private final List<LocalizedString> _titles;

	/**
	 *
	 * Creates a new CMAbstractSelectFieldSpec.
	 *
	 * @param values The list of possible values.
	 * @param titles The list of titles corresponding to the values of
	 *     {@code values}. If {@code null} is used, the list of titles is
	 *     empty.
	 */
	public CMAbstractSelectFieldSpec(
			boolean offersNilValue,
			List<String> values,
			List<LocalizedString> titles) {
		super(offersNilValue);
		// A null argument becomes an empty immutable list; a non-null list is stored as given and
		// not copied.
		_values = values == null ? Collections.<String>emptyList() : values;
		// Titles are matched to values by position; the two lists are not checked to have the same
		// length.
		_titles = titles == null ? Collections.<LocalizedString>emptyList() : titles;
	}

	/** The list of possible values */
	public List<String> getValues() { return _values; }

	/**
	 * The list of titles corresponding to the list of {@linkplain
	 * #getValues() values}.
	 */
	public List<LocalizedString> getTitles() { return _titles; }
}
