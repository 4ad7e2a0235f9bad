/*
 * Describes one result field by its name plus an optional format, formatter and timezone. An
 * XStream converter reads and writes it as a single element, with the name as text and the other
 * three values as attributes.
 */
package com.belbelio.libs.search.config;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.basic.AbstractBasicConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ResultField {
	private String _name;
	private String _format;
	private String _formatter;
	private String _timezone;

	public ResultField(String name, String format, String formatter, String timezone) {
		_name = name;
		_format = format;
		_formatter = formatter;
		_timezone = timezone;
	}

	/**
	 * The name is compared directly, so a null name throws NullPointerException; each of the other
	 * three values matches when both are null or both are equal.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof ResultField)) {
			return false;
		} else {
			ResultField other = (ResultField) obj;
			return getName().equals(other.getName())
					&& (getFormat() == null ? other.getFormat() == null : getFormat().equals(
							other.getFormat()))
					&& (getFormatter() == null ? other.getFormatter() == null : getFormatter()
							.equals(other.getFormatter()))
					&& (getTimezone() == null ? other.getTimezone() == null : getTimezone().equals(
							other.getTimezone()));
		}
	}

	/**
	 * Derived from toString, which includes all four values, so objects that are equal under
	 * equals always get equal hash codes.
	 */
	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		return "ResultField: {name='" + getName() + "'" + ", format='" + getFormat() + "'"
				+ ", formatter='" + getFormatter() + "'" + ", timezone='" + getTimezone() + "'}";
	}

	public String getFormat() {
		return _format;
	}

	public String getFormatter() {
		return _formatter;
	}

	public String getTimezone() {
		return _timezone;
	}

	public String getName() {
		return _name;
	}

	public static class Converter extends AbstractBasicConverter {
		public boolean canConvert(Class type) {
			return type.equals(ResultField.classForName("com.belbelio.libs.search.config.ResultField"));
		}

		protected final String toString(Object obj) {
			return ((ResultField) obj).getName();
		}

		/**
		 * Builds a field from text alone and leaves the three optional values null.
		 */
		protected final Object fromString(String str) {
			return new ResultField(str, null, null, null);
		}

		/**
		 * An absent attribute comes back as null; for example, <field format="x">date</field>
		 * gives name date, format x, and a null formatter and timezone.
		 */
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			String formatter = reader.getAttribute("formatter");
			String format = reader.getAttribute("format");
			String timezone = reader.getAttribute("timezone");
			String name = reader.getValue();

			return new ResultField(name, format, formatter, timezone);
		}

		/**
		 * The attributes are added before the value is written; attributes that are null are not
		 * written.
		 */
		public void marshal(Object obj, HierarchicalStreamWriter writer,
				MarshallingContext context) {
			ResultField resultField = (ResultField) obj;
			if (resultField.getFormat() != null) {
				writer.addAttribute("format", resultField.getFormat());
			}
			if (resultField.getFormatter() != null) {
				writer.addAttribute("formatter", resultField.getFormatter());
			}
			if (resultField.getTimezone() != null) {
				writer.addAttribute("timezone", resultField.getTimezone());
			}
			// Calls the converter's own toString, so the element text is only the name.
			writer.setValue(toString(obj));
		}
	}

	/**
	 * Same checked-to-unchecked conversion as in Configurations, used here by the converter's
	 * canConvert.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
