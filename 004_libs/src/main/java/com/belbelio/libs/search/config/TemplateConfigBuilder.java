/*
 * Builds a search Configuration by merging a Velocity template with caller properties into XML
 * text, then parsing that text through Configurations.parse. Any exception thrown during the merge
 * is wrapped in SearchException.
 */
package com.belbelio.libs.search.config;

import com.belbelio.libs.search.SearchException;
import com.belbelio.libs.util.StringUtils;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class TemplateConfigBuilder implements ConfigurationBuilder {

	private Template _template;

	public TemplateConfigBuilder(Template template) {
		_template = template;
	}

	public Configuration build(Map properties) throws SearchException {
		String xml = processTemplate(properties);

		return Configurations.parse(xml);
	}

	private String processTemplate(Map properties) throws SearchException {
		try {
			StringWriter out = new StringWriter();
			_template.merge(createVelocityContext(properties), out);
			return out.toString();
		} catch (Exception e) {
			throw new SearchException("cannot process condition template", e);
		}
	}

	/**
	 * Every key is cast to String, and null values are skipped. String values go through
	 * StringUtils.encodeXmlEntities and other values pass through unchanged. The util helper is
	 * put in last, so it replaces any property with that name.
	 */
	private VelocityContext createVelocityContext(Map properties) {
		VelocityContext context = new VelocityContext();

		for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			Object value = properties.get(key);
			if (value != null) {
				if (value instanceof String) {
					context.put(key, StringUtils.encodeXmlEntities((String) value));
				} else {
					context.put(key, value);
				}

			}
		}

		context.put("util", new ConfigTool());
		return context;
	}
}
