/*
 * Byte stream over a response's input stream whose close first closes the stream and then the
 * response itself.
 */
package com.belbelio.libs.http;

import java.io.FilterInputStream;
import java.io.IOException;

public class ReleasingInputStream extends FilterInputStream
{
	private final HttpResponse _response;

	public ReleasingInputStream(HttpResponse response) throws IOException
	{
		super(response.getInputStream());
		_response = response;
	}

	public void close() throws IOException
	{
		super.close();
		_response.close();
	}
}
