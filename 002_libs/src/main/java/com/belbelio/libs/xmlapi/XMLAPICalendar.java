package com.belbelio.libs.xmlapi;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * All body parts that support calendar informaton, use this class to transfer it. The different
 * forms of representation must be provided by the xmlapi.
 * 
 * Date (creation date, modification date, end date, etc) can be entered and modified in the user's
 * locale. This data then has to be converted into ISO-8601 format (German standard: "DIN EN
 * 28601") and transmitted and stored in this global format. Finally, date data that is read and
 * displayed by the user, must be output again in the user's locale.
 */
public class XMLAPICalendar implements Comparable {

    /** representation of the given date/time in ISO-8601 format. Example: "20031027141336" */
    private String _canonicalForm;

    /**
     * representation of the given date/time in the format of the user's account settings. Example:
     * "27.10.2003 14:13:36"
     */
    private String _userConfigFormatted;

    /**
     * representation of the given date/time in the format of the system's default format. Example:
     * "27.10.2003"
     */
    private String _systemConfigFormatted;

    private Date _date;

    public XMLAPICalendar(String canonicalForm,
            String userConfigFormatted, String systemConfigFormatted) {
        this._canonicalForm = canonicalForm;
        this._userConfigFormatted = userConfigFormatted;
        this._systemConfigFormatted = systemConfigFormatted;
    }

    private void initDate() throws NumberFormatException, IndexOutOfBoundsException {
        if (_canonicalForm != null && _canonicalForm.length() > 0) {
            int year, month, day, hour, minute, second;

            // Expects at least 14 digits, yyyyMMddHHmmss, for example "20031027141336"; a shorter
            // string throws IndexOutOfBoundsException and non-digits throw NumberFormatException.
            year = Integer.parseInt(_canonicalForm.substring(0, 4));
            // Calendar months are zero-based, so "10" becomes 9 (October).
            month = Integer.parseInt(_canonicalForm.substring(4, 6)) - 1;
            day = Integer.parseInt(_canonicalForm.substring(6, 8));

            hour = Integer.parseInt(_canonicalForm.substring(8, 10));
            minute = Integer.parseInt(_canonicalForm.substring(10, 12));
            second = Integer.parseInt(_canonicalForm.substring(12, 14));

            Calendar cal = Calendar.getInstance();
            // Clears the current time so that milliseconds come out as 0, making equal strings
            // give equal Dates.
            cal.clear();
            // The canonical form is read as GMT, not as the JVM's zone.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.set(year, month, day, hour, minute, second);
            this._date = cal.getTime();
        }
    }

    /**
     * Parsed lazily and cached; returns null when the canonical form is null or empty, because
     * _date then stays unset.
     */
    public Date getDate() throws NumberFormatException, IndexOutOfBoundsException {
        if (_date == null) {
            initDate();
        }

        return _date;
    }

    public String getCanonicalForm() {
        return _canonicalForm;
    }

    public String getUserConfigFormatted() {
        return _userConfigFormatted;
    }

    public String getSystemConfigFormatted() {
        return _systemConfigFormatted;
    }

    /**
     * @return the calendar in user date format
     */
    public String toString() {
        return _userConfigFormatted;
    }

    public boolean equals(Object obj) {
        boolean result;
        if (obj == null) {
            result = false;
        }
        else if (this.getClass() != obj.getClass()) {
            result = false;
        }
        else if (((XMLAPICalendar)obj)._canonicalForm == null) {
            // Two calendars with a null canonical form are equal, which matches hashCode returning
            // 0.
            result = _canonicalForm == null;
        }
        else {
            result = ((XMLAPICalendar)obj)._canonicalForm.equals(_canonicalForm)
                && this.getClass() == obj.getClass();
        }

        return result;
    }

    public int hashCode() {
        return _canonicalForm == null ? 0 : _canonicalForm.hashCode();
    }

    public boolean isEmpty() {
        return _canonicalForm == null || _canonicalForm.length() == 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        // A null Date from an empty calendar on either side makes this throw NullPointerException.
        Date d1 = getDate();
        Date d2 = ((XMLAPICalendar)o).getDate();
        return d1.compareTo(d2);
    }
}
