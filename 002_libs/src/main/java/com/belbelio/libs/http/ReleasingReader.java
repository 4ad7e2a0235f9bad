/*
 * Reader over a response's reader whose close first closes the reader and then releases the
 * response as well.
 */
package com.belbelio.libs.http;

import java.io.FilterReader;
import java.io.IOException;

public class ReleasingReader extends FilterReader
{
	private final HttpResponse _response;

	public ReleasingReader(HttpResponse response) throws IOException
	{
		super(response.getReader());
		_response = response;
	}

	public void close() throws IOException
	{
		super.close();
		_response.close();
	}
}
