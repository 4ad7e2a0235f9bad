/*
 * Velocity Template whose source is a string held in memory rather than a loaded resource; merge
 * evaluates that string against the given context and writes the output to the writer.
 */
package com.belbelio.libs.search.config;

import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

class StringTemplate extends Template {
	public StringTemplate(String template) {
		_template = template;
	}

	public void merge(Context context, Writer writer)
			throws ResourceNotFoundException, ParseErrorException,
			MethodInvocationException, Exception {
		// Velocity.evaluate takes a log tag that names the template source, and here that tag is a
		// class name, resolved once and cached in a static field.
		Velocity.evaluate(context, writer, (TemplateConfigBuilderTest.stringTemplateClass == null
				? (TemplateConfigBuilderTest.stringTemplateClass = TemplateConfigBuilderTest.classForName("com.belbelio.libs.search.config.TemplateConfigBuilderTest$StringTemplate"))
				: TemplateConfigBuilderTest.stringTemplateClass)
				.getName(), _template);
	}

	private String _template;
}
