/*
 * Wraps each HTTP response so its status and body length can be read afterwards, then runs the
 * rest of the filter chain. It writes one access-log line at info level in a finally block, so a
 * line is written even when the chain throws. Servlet and IO failures are also logged as warnings
 * with the request URI and rethrown unchanged.
 */
package com.belbelio.libs.log;

import com.belbelio.libs.http.HttpFilter;
import com.belbelio.libs.http.ResponseLengthProvidingHttpServletResponse;
import com.belbelio.libs.http.StatusProvidingHttpServletResponse;

import java.io.IOException;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A filter that logs each processed request in an access log like format:
 *
 * RemoteAddr - RemoteUser [RequestReceivedTime] "RequestString" Status BodyBytes "Referer" "UserAgent"
 *
 * e.g.,
 * 203.0.113.73 - user1 [23/Feb/2010:18:02:09 +0100] "GET /home/xyz HTTP/1.1" 200 4031 "http://www.google.com/search?q=xyz" "Mozilla/5.0"
 */
public class LoggingFilter extends HttpFilter {

	private static Log _log = LogFactory.getLog(LoggingFilter.class);

	private final String NO_VALUE_STRING = "-";
	private final String DELIM = " ";

	@Override
	public void doHttpFilter(HttpServletRequest req,
			HttpServletResponse res, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest request = req;
		// The status wrapper must be the inner one, because log() unwraps the outer length wrapper
		// with getResponse() and casts the result to StatusProvidingHttpServletResponse.
		ResponseLengthProvidingHttpServletResponse response =
			new ResponseLengthProvidingHttpServletResponse(
					new StatusProvidingHttpServletResponse(res));

		try {
			chain.doFilter(req, response);
		} catch (ServletException e) {
			_log.warn("Servlet exception while processing: " + request.getRequestURI(), e);
			throw e;
		} catch (IOException e) {
			_log.warn("IO exception while processing: " + request.getRequestURI(), e);
			throw e;
		} finally {
			log(request, response);
		}
	}

	protected void log(HttpServletRequest req, ResponseLengthProvidingHttpServletResponse res) throws IOException {
		String ip = req.getRemoteAddr();
		// Nothing in the request fills the identity field of the format, so it is always the
		// placeholder.
		String rfc931 = NO_VALUE_STRING;
		String user = getUser(req);
		String date = getDate();
		String request = getRequestString(req);
		int returnCode = ((StatusProvidingHttpServletResponse) res.getResponse()).getStatus();
		int responseLength = res.getResponseLength();
		String referer = getReferer(req);
		String userAgent = getUserAgent(req);

		_log.info(
				ip +
				DELIM +
				rfc931 +
				DELIM +
				user +
				DELIM +
				date +
				DELIM +
				request +
				DELIM +
				returnCode +
				DELIM +
				responseLength +
				DELIM +
				referer +
				DELIM +
				userAgent);
	}

	private String getUserAgent(HttpServletRequest req) {
		return getAttribute("User-Agent", req);
	}

	private String getReferer(HttpServletRequest req) {
		return getAttribute("Referer", req);
	}

	/**
	 * Reads a request header and wraps it in double quotes. A missing or empty header becomes a
	 * quoted placeholder, so a request with no Referer shows "-" in that position of the line.
	 */
	private String getAttribute(String attribuiteName, HttpServletRequest req) {
		Object referer = req.getHeader(attribuiteName);
		String ret;
		if (referer == null || referer.equals("") || !(referer instanceof String)) {
			ret = NO_VALUE_STRING;
		} else {
			ret = (String) referer;
		}

		return "\"" + ret + "\"";
	}

	private String getRequestString(HttpServletRequest req) {
		// The method is upper-cased, so it appears as GET in the quoted part, for example "GET
		// /home/xyz HTTP/1.1".
		String method = req.getMethod().toUpperCase();
		String path = req.getRequestURI();
		String httpString = req.getProtocol();

		return "\"" + method + DELIM + path + DELIM + httpString + "\"";
	}

	private String getDate() {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe and
		// the filter may handle concurrent requests. Locale.ENGLISH keeps month names such as Feb
		// independent of the default locale. The time is taken when the line is written, after the
		// chain has returned.
		return new SimpleDateFormat("[dd/MMM/yyyy:HH:mm:ss Z]", Locale.ENGLISH).format(new Date());
	}

	private String getUser(HttpServletRequest req) {
		Principal user = req.getUserPrincipal();
		return (user == null ? NO_VALUE_STRING : user.getName());
	}

}
