package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.ListUtils;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.util.StringUtils;
import com.belbelio.libs.xmlapi.XMLAPICalendar;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A static class which has some utility methods. Most of them are for
 * returning a HTML representation of some value.
 */
public class HtmlDisplayValue {
	
	// public class methods ------------------------------------------------------------------------
	
	/**
	 * Escapes special chars in <code>string</code>.
	 */
	public static String htmlDisplayValue(String string) {
		// The localizer is passed along only to match the other overloads; plain string escaping
		// does not use it.
		return htmlDisplayValue(string, Localizer.getLocalizer());
	}
	
	/**
	 * @see #htmlDisplayValue(String)
	 */
	public static String htmlDisplayValue(String string, Localizer localizer) {
		// The localizer argument is ignored; the result depends only on the string.
		return StringUtils.getEncodedHTMLString(string);
	}
	
	/**
	 * Returns the elements of <code>list</code> as a
	 * comma-sepperated list (e.g. <code>"foo, bar"</code>). Each
	 * elements <code>string</code> representation is escaped by
	 * <code>htmlDisplayValue(Object)</code> and can therefore also be
	 * of type <code>Calendar</code> or <code>Boolean</code>.
	 *
	 * @see #htmlDisplayValue(Object)
	 */
	public static String htmlDisplayValue(List list) {
		return htmlDisplayValue(list, Localizer.getLocalizer());
	}
	
	/**
	 * @see #htmlDisplayValue(List)
	 */
	public static String htmlDisplayValue(List list, Localizer localizer) {
		// Each element goes through the Object overload, so nested lists, Calendars and Booleans
		// are rendered and escaped individually; null elements become empty strings. An empty list
		// gives an empty string.
		Iterator iterator = list.iterator();
		List safeValue = new Vector(list.size());
		while (iterator.hasNext()) {
			safeValue.add(htmlDisplayValue(iterator.next(), localizer));
		}
		// Example: ["a<b", Boolean.TRUE] joins to the escaped "a<b", then ", ", then the localized
		// text for "true".
		return ListUtils.join(safeValue, ", ");
	}
	
	/**
	 * Returns localized representation of <code>calendar</code>
	 * using the default <code>Localizer</code> (which can be
	 * accessed via <code>Localizer.getLocalizer</code>). Returns an
	 * empty string if <code>calendar</code> is <code>null</code>.
	 *
	 * @see Localizer
	 */
	public static String htmlDisplayValue(Calendar calendar) {
		// Null is checked here as well, so the default localizer is fetched only for a real
		// calendar.
		return (calendar != null) ? htmlDisplayValue(calendar, Localizer.getLocalizer()) : "";
	}
	
	/**
	 * Returns the user time string for die given xml api calendar.
	 * Returns an empty string if <code>calendar</code> is <code>
	 * null</code>.
	 */
	public static String htmlDisplayValue(XMLAPICalendar calendar) {
		// XMLAPICalendar formats itself from the user configuration; no localizer is involved.
		return (calendar != null) ? calendar.getUserConfigFormatted() : "";
	}
	
	/**
	 * Returns localized representation of <code>calendar</code>
	 * using the given <code>localizer</code>. Returns an empty
	 * string if <code>calendar</code> is <code>null</code>.
	 *
	 * @see Localizer
	 */
	public static String htmlDisplayValue(Calendar calendar, Localizer localizer) {
		return (calendar != null) ? localizer.getLocalizedCalendar(calendar) : "";
	}
	
	/**
	 * Returns localized representation of <code>boolean</code>
	 * using the given <code>localizer</code>. Returns an empty
	 * string if <code>boolean</code> is <code>null</code>.
	 *
	 * @see Localizer
	 */
	public static String htmlDisplayValue(Boolean booleanObject, Localizer localizer) {
		// The key looked up is "true" or "false", in the context of this class, so both keys must
		// exist in its resources.
		return (booleanObject != null) ?
			localizer.getLocalizedString(
				booleanObject.toString(), HtmlDisplayValue.class) : "";
	}
	
	/**
	 * Escapes <code>object</code>s string representation. Allows
	 * overloaded methods to be called from JSPs.
	 * <code>Calendar</code> and <code>List</code> types are handled
	 * specially when calling the corresponding variant of
	 * <code>htmlDisplayValue</code>.
	 */
	public static String htmlDisplayValue(Object object) {
		return htmlDisplayValue(object, Localizer.getLocalizer());
	}
	
	/**
	 * @see #htmlDisplayValue(Object)
	 */
	public static String htmlDisplayValue(Object object, Localizer localizer) {
		String result = "";
		if (object != null) {
			// Order matters only for types that match several branches; String and List are
			// separated here so that lists get the joined form.
			if (object instanceof Calendar) {
				result = htmlDisplayValue((Calendar) object, localizer);
			} else if (object instanceof Boolean) {
				result = htmlDisplayValue((Boolean) object, localizer);
			} else if (object instanceof String) {
				result = htmlDisplayValue((String) object, localizer);
			} else if (object instanceof List) {
				result = htmlDisplayValue((List) object, localizer);
			} else {
				// Any other type is shown through toString() and then escaped, so the same
				// escaping applies as for strings.
				result = htmlDisplayValue(object.toString(), localizer);
			}
		}
		return result;
	}
	
	/**
	 * Currently the same as <code>htmlDisplayValue</code>.
	 *
	 * @see #htmlDisplayValue(String)
	 */
	public static String htmlEditValue(String string) { return htmlDisplayValue(string); }
	
	/**
	 * @see #htmlEditValue(String)
	 */
	public static String htmlEditValue(Object object) { return htmlDisplayValue(object); }
	
	// disable constructors ------------------------------------------------------------------------
	
	/**
	 * @ignore
	 */
	private HtmlDisplayValue() {}
	
}
