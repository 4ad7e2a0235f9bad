/*
 * Holds the time, method, URL and optional referrer of one request. It is built either from a live
 * servlet request or by parsing a line written by toExternalForm, which omits a null referrer so
 * that parsing gives null again.
 */
package com.belbelio.libs.tracking;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class Request {

	public static final String LOG_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final Date _timestamp;
	private final String _method;
	private final String _url;
	private final String _referrerUrl;

	public Request(HttpServletRequest request) {
		_timestamp = new Date();
		_method = request.getMethod();
		_url = request.getRequestURL().toString();
		_referrerUrl = request.getHeader("Referer");
	}

	public Request(String logLine) {
		ParsePosition pos = new ParsePosition(0);
		// The parse moves pos past the timestamp, and the remainder is split on single spaces into
		// method, URL and, if present, referrer. For example, "2010-02-23 18:02:09 GET /a /b"
		// yields GET, /a and /b; fewer than two tokens throws an index exception.
		_timestamp = new SimpleDateFormat(LOG_TIMESTAMP_FORMAT).parse(logLine, pos);
		String[] tokens = logLine.substring(pos.getIndex()).trim().split(" ");
		_method = tokens[0];
		_url = tokens[1];
		_referrerUrl = (tokens.length > 2 ? tokens[2] : null);
	}

	public String getMethod() { return _method; }

	public String getReferrerUrl() { return _referrerUrl; }

	public Date getTimestamp() { return _timestamp; }

	public String getUrl() { return _url; }

	public String toExternalForm() {
		return new SimpleDateFormat(LOG_TIMESTAMP_FORMAT).format(_timestamp)
		+ ' ' + _method
		+ ' ' + _url
		+ ( _referrerUrl == null ? "" : (" " + _referrerUrl))
		;
	}

	@Override
	public String toString() {
		return toExternalForm();
	}

}
