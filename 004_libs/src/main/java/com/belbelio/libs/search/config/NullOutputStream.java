/*
 * OutputStream that discards every byte written and keeps a reference to the given test object.
 */
package com.belbelio.libs.search.config;

import java.io.OutputStream;

class NullOutputStream extends OutputStream {
	NullOutputStream(TemplateConfigBuilderTest templateConfigBuilderTest) {
		test = templateConfigBuilderTest;
	}

	public void write(int b) {
	}

	final TemplateConfigBuilderTest test;
}
