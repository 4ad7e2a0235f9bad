/*
 * Holds one shared XStream instance, configured once when the class loads, that converts search
 * Configuration objects to and from XML. The static block maps element names to classes, installs
 * a mapper that turns underscore-prefixed camel-case field names into dashed XML names, and
 * registers converters for And/Or, VQL statements, collections and result fields. asXml and parse
 * delegate to that instance, and parse wraps XStream failures in SearchException.
 */
package com.belbelio.libs.search.config;

import com.belbelio.libs.search.SearchException;
import com.belbelio.libs.search.config.operator.VqlStatement;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.BaseException;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.mapper.MapperWrapper;

public class Configurations {
	private static XStream _xstream;

	static {
		// The anonymous subclass overrides wrapMapper so that field-name lookups go through the
		// nested Mapper below.
		XStream xs = new XStream(new DomDriver()) {
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new Mapper(next);
			}
		};
		// Each alias fills the matching static Class field through classForName on first use; a
		// missing class stops class initialization with NoClassDefFoundError.
		xs.alias("collection", Configurations.collectionClass == null
				? (Configurations.collectionClass = Configurations.classForName("com.belbelio.libs.search.config.Collection"))
				: Configurations.collectionClass);
		xs.alias("criterion", Configurations.sortCriterionClass == null
				? (Configurations.sortCriterionClass = Configurations.classForName("com.belbelio.libs.search.SortCriterion"))
				: Configurations.sortCriterionClass);
		xs.alias("field", Configurations.resultFieldClass == null
				? (Configurations.resultFieldClass = Configurations.classForName("com.belbelio.libs.search.config.ResultField"))
				: Configurations.resultFieldClass);
		xs.alias("query", Configurations.configurationClass == null
				? (Configurations.configurationClass = Configurations.classForName("com.belbelio.libs.search.config.Configuration"))
				: Configurations.configurationClass);
		xs.alias("and", Configurations.andClass == null
				? (Configurations.andClass = Configurations.classForName("com.belbelio.libs.search.config.operator.And"))
				: Configurations.andClass);
		xs.alias("contains", Configurations.containsClass == null
				? (Configurations.containsClass = Configurations.classForName("com.belbelio.libs.search.config.operator.Contains"))
				: Configurations.containsClass);
		xs.alias("contains-match", Configurations.containsMatchClass == null
				? (Configurations.containsMatchClass = Configurations.classForName("com.belbelio.libs.search.config.operator.ContainsMatch"))
				: Configurations.containsMatchClass);
		xs.alias("equals", Configurations.equalsClass == null
				? (Configurations.equalsClass = Configurations.classForName("com.belbelio.libs.search.config.operator.Equals"))
				: Configurations.equalsClass);
		xs.alias("or", Configurations.orClass == null
				? (Configurations.orClass = Configurations.classForName("com.belbelio.libs.search.config.operator.Or"))
				: Configurations.orClass);
		xs.alias("starts-with", Configurations.startsWithClass == null
				? (Configurations.startsWithClass = Configurations.classForName("com.belbelio.libs.search.config.operator.StartsWith"))
				: Configurations.startsWithClass);
		xs.alias("vql-statement", Configurations.vqlStatementClass == null
				? (Configurations.vqlStatementClass = Configurations.classForName("com.belbelio.libs.search.config.operator.VqlStatement"))
				: Configurations.vqlStatementClass);
		// A parser element is read and written as a plain String.
		xs.alias("parser", Configurations.stringClass == null
				? (Configurations.stringClass = Configurations.classForName("java.lang.String"))
				: Configurations.stringClass);
		// Registers a CollectionConverter built on the current mapper for the And and Or classes,
		// so both operator types are read and written through it.
		xs.registerConverter(new CollectionConverter(xs.getMapper(),
				new Class[] {Configurations.andClass == null
					? (Configurations.andClass = Configurations.classForName("com.belbelio.libs.search.config.operator.And"))
					: Configurations.andClass, Configurations.orClass == null
					? (Configurations.orClass = Configurations.classForName("com.belbelio.libs.search.config.operator.Or"))
					: Configurations.orClass
				}));
		xs.registerConverter(new VqlStatement.Converter());
		xs.registerConverter(new Collection.Converter());
		xs.registerConverter(new ResultField.Converter());
		// The field is assigned only after every alias and converter is in place, so asXml and
		// parse see the complete setup.
		_xstream = xs;
	}

	public static String asXml(Configuration configuration) {
		return _xstream.toXML(configuration);
	}

	/**
	 * Both catch blocks give the same SearchException, which carries the whole input text; a
	 * document whose root maps to a type other than Configuration fails at the cast with
	 * ClassCastException.
	 */
	public static Configuration parse(String string) throws SearchException {
		try {
			return (Configuration) _xstream.fromXML(string);
		} catch (CannotResolveClassException e) {
			throw new SearchException("invalid xml: " + string, e);
		} catch (BaseException e) {
			throw new SearchException("invalid xml: " + string, e);
		}
	}

	/**
	 * Translates between Java field names such as _maxResults and XML names such as max-results,
	 * in both directions.
	 */
	private static class Mapper extends MapperWrapper {

		public Mapper(com.thoughtworks.xstream.mapper.Mapper wrapped) {
			super(wrapped);
		}

		/**
		 * Starts at index 1 to drop the leading character, then puts a dash before each uppercase
		 * letter and lowercases it; for example, _maxResults becomes max-results before the
		 * wrapped mapper is asked.
		 */
		public String serializedMember(Class type, String memberName) {
			StringBuffer name = new StringBuffer(memberName.length() + 1);

			// skips the leading '_' and turns camel case into dashes
			for (int i = 1; i < memberName.length(); i++) {
				char c = memberName.charAt(i);
				if (Character.isUpperCase(c)) {
					name.append("-");
				}
				name.append(Character.toLowerCase(c));
			}
			
			return super.serializedMember(type, name.toString());
		}

		/**
		 * Works in the reverse order: the wrapped mapper resolves the name first, then a leading
		 * underscore is added and each dash plus its following letter becomes that letter in
		 * uppercase, so max-results becomes _maxResults.
		 */
		public String realMember(Class type, String serialized) {
			String superMember = super.realMember(type, serialized);
			StringBuffer buf = new StringBuffer(superMember.length() + 1);
			buf.append('_');
			for (int i = 0; i < superMember.length(); i++) {
				char c = superMember.charAt(i);
				if (c == '-') {
					// The pre-increment steps past the dash, so only the capitalised letter is
					// appended.
					c = Character.toUpperCase(superMember.charAt(++i));
				}
				buf.append(c);
			}
			return buf.toString();
		}
	}

	/**
	 * Cached Class objects, filled on first use by the static block.
	 */
	static Class collectionClass;

	static Class sortCriterionClass;

	static Class resultFieldClass;

	static Class configurationClass;

	static Class andClass;

	static Class containsClass;

	static Class containsMatchClass;

	static Class equalsClass;

	static Class orClass;

	static Class startsWithClass;

	static Class vqlStatementClass;

	static Class stringClass;

	/**
	 * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * original exception as its cause, so the static block can call it.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
