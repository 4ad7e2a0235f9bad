package com.belbelio.libs.jif.cm;

import java.util.Arrays;

/**
 * A {@link JobScheduleEntry} (also known as <em>crontab</em>) defines timepoints in which the FW
 * job behind this schedule shall be executed recursively.
 * An entry represents one line of the crontab file.
 *
 */
public class JobScheduleEntry {

	/**
	 * Each field is null (meaning any value) or a non-empty sorted array.
	 */
	private final int[] _minutes;

	private final int[] _hours;

	private final int[] _weekdays;

	private final int[] _days;

	private final int[] _months;

	private final int[] _years;

	/** precomputed hashCode for speed */
	private final int _hashCode;

	/**
	 * @return zero or more minutes (0 - 59), may be <code>null</code>
	 */
	public int[] getMinutes() {
		return _minutes;
	}

	/**
	 * @return zero or more hours (0 - 23), may be <code>null</code>
	 */
	public int[] getHours() {
		return _hours;
	}

	/**
	 * @return zero or more weekdays (1 = Monday, 7 = Sunday), may be <code>null</code>
	 */
	public int[] getWeekdays() {
		return _weekdays;
	}

	/**
	 * @return zero or more days (1 - 31), may be <code>null</code>
	 */
	public int[] getDays() {
		return _days;
	}

	/**
	 * @return zero or more months (1 = January, 12 = December), may be <code>null</code>
	 */
	public int[] getMonths() {
		return _months;
	}

	/**
	 * @return zero or more years (1970 - ...), may be <code>null</code>
	 */
	public int[] getYears() {
		return _years;
	}

	/**
	 * Constructor for a {@link JobScheduleEntry}. Empty arrays are stored as <code>null</code>,
	 * the others are sorted in place.
	 */
	public JobScheduleEntry(
		int[] minutes, int[] hours, int[] weekdays, int[] days, int[] months, int[] years) {
            // the values have to be sorted for the equality check & hashCode
            int[][] all = { minutes, hours, weekdays, days, months, years };
            // Sorting lets equals and hashCode ignore the caller's order; turning empty arrays
            // into null makes empty and null compare equal. The caller's arrays are sorted in
            // place and kept, not copied.
            for (int i = 0; i < all.length; i++) {
                if (all[i] != null) {
                    if (all[i].length == 0) {
                        all[i] = null;
                    } else {
                        Arrays.sort(all[i]);
                    }
                }
            }
            _minutes = all[0];
            _hours = all[1];
            _weekdays = all[2];
            _days = all[3];
            _months = all[4];
            _years = all[5];
            // Must run after all fields are set, since it reads them.
            _hashCode = computeHashCode();
	};

    /**
     * toString in crontab notation (plus '-'-expression for ranges): [min(s) hour(s) weekday(s)
     * day(s) month(s) year(s)]
     */
    public String toString() {
        // Index 0 is null so that values 1 to 7 and 1 to 12 index the names directly.
        String[] weekdayStrings = {
                null, "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
        };
        String[] monthStrings = {
                null, "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
        };
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        formatArray(sb, _minutes, null);
        sb.append(" ");
        formatArray(sb, _hours, null);
        sb.append(" ");
        formatArray(sb, _weekdays, weekdayStrings);
        sb.append(" ");
        formatArray(sb, _days, null);
        sb.append(" ");
        formatArray(sb, _months, monthStrings);
        sb.append(" ");
        formatArray(sb, _years, null);
        sb.append("]");
        return sb.toString();
    }

    /**
     * detect ranges in the array and write in crontab notation to StringBuffer
     * @param names defines the expression for the array: {a, b, c} => {names[a], names[b], names[c]}
     */
    protected static void formatArray(StringBuffer sb, final int[] array, final String[] names)
        throws IndexOutOfBoundsException {

        // A null field is printed as the wildcard "*".
        if (array == null) {
            sb.append("*");
            return;
        }
        sb.append("{");
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            // v is the value expected next if the run of consecutive numbers goes on.
            int v = array[i] + 1;
            int j;
            for (j = i; ((j + 1) < array.length) && (array[j + 1] == v); j++, v++);
            // Only runs of three or more values are shown as ranges; {1, 2, 3, 5} prints as {1 -
            // 3, 5}, while {1, 2} prints as {1, 2}.
            if ((j - i) >= 2) {
                // A value outside the names array throws IndexOutOfBoundsException.
                if (names != null) {
                    sb.append(names[array[i]] + " - " +  names[array[j]]);
                } else {
                    sb.append(array[i] + " - " + array[j]);
                }
                // Skips past the run; the loop's increment then moves to the first value after it.
                i = j;
            } else {
                if (names != null) {
                    sb.append(names[array[i]]);
                } else {
                    sb.append(Integer.toString(array[i]));
                }
            }
        }
        sb.append("}");
    }


    public boolean equals(Object o) {
        if (!(o instanceof JobScheduleEntry)) {
            return false;
        }
        JobScheduleEntry e = (JobScheduleEntry) o;
        return Arrays.equals(_minutes, e._minutes) && Arrays.equals(_hours, e._hours) &&
            Arrays.equals(_weekdays, e._weekdays) && Arrays.equals(_days, e._days) &&
            Arrays.equals(_months, e._months) && Arrays.equals(_years, e._years);
    }

    public int hashCode() {
        return _hashCode;
    }
    
    /**
     * XOR of all values in every field: equal entries always hash alike, but which field holds a
     * value is not taken into account, and a value appearing twice in one field cancels itself.
     */
    private int computeHashCode() {
        int hash = 0;
        if (_minutes != null) {
            for (int i = 0; i < _minutes.length; i++) {
                hash ^= _minutes[i];
            }
        }
        if (_hours != null) {
            for (int i = 0; i < _hours.length; i++) {
                hash ^= _hours[i];
            }
        }
        if (_weekdays != null) {
            for (int i = 0; i < _weekdays.length; i++) {
                hash ^= _weekdays[i];
            }
        }
        if (_days != null) {
            for (int i = 0; i < _days.length; i++) {
                hash ^= _days[i];
            }
        }
        if (_months != null) {
            for (int i = 0; i < _months.length; i++) {
                hash ^= _months[i];
            }
        }
        if (_years != null) {
            for (int i = 0; i < _years.length; i++) {
                hash ^= _years[i];
            }
        }
        return hash;
    }
    
}
