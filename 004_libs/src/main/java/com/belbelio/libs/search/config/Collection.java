/*
 * Wraps a single collection name so XStream can read and write it as plain element text, with the
 * nested converter mapping that text to and from the wrapped value.
 */
package com.belbelio.libs.search.config;

import com.thoughtworks.xstream.converters.basic.AbstractBasicConverter;

public class Collection {
	private final String _value;

	Collection(String name) {
		_value = name;
	}

	final String getName() {
		return _value;
	}

	public static class Converter extends AbstractBasicConverter {

		public boolean canConvert(Class type) {
			return type.equals(Configurations.classForName(
					"com.belbelio.libs.search.config.Collection"));
		}

		protected final String toString(Object obj) {
			return ((Collection) obj)._value;
		}

		protected Object fromString(String str) {
			return new Collection(str);
		}

	}
}
