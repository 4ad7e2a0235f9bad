/*
 * In-memory HttpResponse that serves one fixed text body, both as a Reader and as bytes encoded in
 * the given charset or UTF-8, with headers and cookies kept in maps. The two content constructors
 * chain to the status constructor with 200 "OK", then set the content type, both views of the body
 * and Content-Length. A response built from status alone has no body, and close does nothing for
 * any status other than 200. For a 200 response, close shuts both views and clears them, so
 * isValid turns false and a second close throws.
 */
package com.belbelio.libs.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class MockHttpResponse implements HttpResponse
{
	private static final String HEADER_CONTENT_LENGTH = "Content-Length";
	private final int _state;
	private final String _message;
	private Reader _reader;
	private InputStream _stream;
	private String _contentType;
	/**
	 * Each header name maps to a one-element String array; LinkedHashMap keeps headers in the
	 * order they were first set.
	 */
	private final Map _headers;
	/**
	 * Keyed by cookie name, so setting a cookie again under the same name replaces it.
	 */
	private final Map _cookies;

	public MockHttpResponse(String content, String mimeType)
			throws UnsupportedEncodingException
	{
		this(content, mimeType, null);
	}

	public MockHttpResponse(
			String content, String mimeType, String charset)
			throws UnsupportedEncodingException
	{
		this(HttpServletResponse.SC_OK, "OK");
		if (charset == null)
			_contentType = mimeType;
		else
			_contentType = mimeType + "; charset=" + charset;

		_reader = new StringReader(content);
		// Content-Length counts encoded bytes, not characters: "é" in UTF-8 gives 2.
		byte[] bytes = content.getBytes(charset == null ? "UTF-8" : charset);
		_stream = new ByteArrayInputStream(bytes);
		setHeader(HEADER_CONTENT_LENGTH, String.valueOf(bytes.length));
	}

	public MockHttpResponse(int state, String message)
			throws UnsupportedEncodingException
	{
		_state = state;
		_message = message;
		_headers = new LinkedHashMap();
		_cookies = new HashMap();
	}

	public int getState()
	{
		return _state;
	}

	public String getMessage()
	{
		return _message;
	}

	public String getContentType()
	{
		return _contentType;
	}

	public Cookie[] getCookies()
	{
		// Cookies come back in HashMap order, not the order they were set.
		return (Cookie[]) _cookies.values().toArray(new Cookie[_cookies.size()]);
	}

	public Map getHeaders()
	{
		return _headers;
	}

	public InputStream getInputStream()
	{
		return _stream;
	}

	public Reader getReader()
	{
		return _reader;
	}

	public void setHeader(String name, String value)
	{
		_headers.put(name, new String[] { value });
	}

	public void removeHeader(String name)
	{
		_headers.remove(name);
	}

	public void setCookie(String name, String value)
	{
		_cookies.put(name, new Cookie(name, value));
	}

	public void close() throws IOException
	{
		if (_state == HttpServletResponse.SC_OK)
		{
			if (!isValid())
				throw new IOException("Response already closed");

			_reader.close();
			_stream.close();

			_reader = null;
			_stream = null;
		}
	}

	public boolean isValid()
	{
		return _reader != null;
	}

	public String toString()
	{
		return new StringBuffer()
				.append(String.valueOf(_state))
				.append(": ")
				.append(_message).toString();
	}
}
