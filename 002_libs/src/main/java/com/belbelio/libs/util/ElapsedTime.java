package com.belbelio.libs.util;

import com.belbelio.libs.i18n.LocalizedMessage;

import java.util.Date;
import java.util.List;

/**
 * This class converts a difference between two dates into a more human readable
 * format.
 */
@SuppressWarnings("unchecked")
public class ElapsedTime implements Comparable {

	public static final String UNIT_DAYS = "days";

	public static final String UNIT_HOURS = "hours";

	public static final String UNIT_MINUTES = "minutes";

	private final Date _past;

	private List _locales;

	private Date _present;

	/**
	 * A null present means "now", read anew on every comparison, so results change over time; a
	 * null past means the elapsed time is unknown.
	 */
	public ElapsedTime(final Date past, final Date present, final List locales) {
		super();
		_past = past;
		_present = present;
		_locales = locales;
	}

	public ElapsedTime(final Date past, final List locales) {
		this(past, null, locales);
	}

	/**
	 * Ordering is by whole minutes; an unknown past sorts after every known one because it counts
	 * as Integer.MAX_VALUE.
	 */
	public int compareTo(final Object o) {
		final int diff = getDiffMinutes();
		final int otherDiff = ((ElapsedTime)o).getDiffMinutes();
		return diff == otherDiff ? 0 : diff < otherDiff ? -1 : 1;
	}

	/**
	 * @return the difference between the present time and the "past" in minutes
	 *         (rounded to the smaller integer value). Dates in the future
	 *         yield 0, a missing "past" yields Integer.MAX_VALUE.
	 */
	private int getDiffMinutes() {
		if(_past == null) {
			return Integer.MAX_VALUE;
		}
		long diff = getPresentTime() - _past.getTime();
		if (diff < 0) {
			diff = 0;
		}
		// Truncates toward zero, e.g. 119999 ms gives 1 minute; the int cast overflows for spans
		// over about 4000 years.
		return(int)(diff / 1000 / 60);
	}

	/**
	 * @return the given present time, or the current time if none was given.
	 */
	private long getPresentTime() {
		return _present == null ? System.currentTimeMillis() : _present.getTime();
	}

	/**
	 * Units switch at 60 minutes and 24 hours, with truncation, e.g. 1500 minutes gives 25 hours,
	 * then 1 day; returns null only when past is null.
	 */
	Value getValue() {
		if(_past == null) {
			return null;
		}
		int minutes = getDiffMinutes();
		String unit = UNIT_MINUTES;
		int value = minutes;
		if(Math.abs(value) > 59) {
			unit = UNIT_HOURS;
			value = value / 60;
			if(Math.abs(value) > 23) {
				unit = UNIT_DAYS;
				value = value / 24;
			}
		}
		return new Value(value, unit);
	}

	/**
	 * Equality compares the displayed value and unit, not the dates, so 61 and 119 minutes are
	 * both "1 hours" and equal, while compareTo still orders them.
	 */
	public boolean equals(final Object o) {
		if(this == o) {
			return true;
		}
		if((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		final Value value = getValue();
		final Value other = ((ElapsedTime)o).getValue();
		// this or other null
		return value == null ? other == null : value.equals(other);
	}

	public int hashCode() {
		final Value value = getValue();
		return value == null ? Integer.MIN_VALUE : value.hashCode();
	}

	public String toString() {
		final Value value = getValue();
		// The resource key is built from the unit, so each of the unit constants needs a matching
		// "elapsedTimeSince_" entry.
		return value == null ? "" : new LocalizedMessage(
				"elapsedTimeSince_" + value.getUnit(), "com.belbelio.libs.util.localizer",
				new Object[] { new Integer(value.getValue()) }).get(_locales);
	}

	static class Value {
		private final int _value;
		private final String _unit;

		Value(int value, String unit) {
			_value = value;
			_unit = unit;
		}

		public String getUnit() {
			return _unit;
		}

		public int getValue() {
			return _value;
		}

		public boolean equals(final Object o) {
			if(this == o) {
				return true;
			}
			if((o == null) || (getClass() != o.getClass())) {
				return false;
			}
			final Value value = (Value)o;
			if(_value != value._value) {
				return false;
			}
			if(!_unit.equals(value._unit)) {
				return false;
			}
			return true;
		}

		public int hashCode() {
			int result = _value;
			result = 29 * result + _unit.hashCode();
			return result;
		}
	}
}
// vim: sts=4 ts=4 sw=4 nocin ai expandtab
