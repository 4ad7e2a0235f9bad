package com.belbelio.libs.htmlgui;

import com.belbelio.libs.page.RequestContext;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestParameters {

	public static final String LOGGING_EXCLUSION = "password";

	private final Map parameters;

	private static Log _log = LogFactory.getLog(RequestParameters.class);

	RequestParameters(HttpServletRequest req, HttpSession session)
		throws ServletException, FatalErrorException
	{
		parameters = getParametersFromRequest(req, session);

		if (_log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("{");
			Iterator it = parameters.keySet().iterator();
			while(it.hasNext()) {
				String key = (String)it.next();
				sb.append(key);
				sb.append("=[");
				if(key.toLowerCase().indexOf(LOGGING_EXCLUSION) == -1) {
					Object[] values = (Object[])parameters.get(key);
					for(int i=0; i < values.length; i++) {
						sb.append(values[i].toString());
						if(i < values.length-1) {
							sb.append(",");
						}
					}
				}else {
					sb.append("XXX");
				}
				sb.append("]");
				if(it.hasNext()) {
					sb.append(", ");
				}
			}
			_log.debug("Initialized with request: "+sb.toString());
		}
	}

	public Object get(String key) {
		Object[] values = (Object[])parameters.get(key);
		return values != null ? values[0] : null;
	}

	public void set(String key, Object value) {
		if(value instanceof Object[]) {
			throw new IllegalArgumentException(
				"Array value not allowed here. Key was "+value);
		}
		parameters.put(key, new Object[] {value});
	}

	public Object[] getAsArray(String key) {
		return (Object[])parameters.get(key);
	}

	/**
	 * Return a map of all parameters that are passed in
	 * via the HTTP request.
	 *
	 * @param req HTTP servlet request
	 *
	 * @return Map a map of parameters
	 */
	private static Map getParametersFromRequest(HttpServletRequest req, HttpSession session)
		throws FatalErrorException, ServletException
    {
    	if (req.getCharacterEncoding() == null) {
	    	try {
		    	req.setCharacterEncoding("UTF-8");
	    	}
	    	catch (UnsupportedEncodingException exception) {
	    		throw new ServletException(exception);
	    	}
    	}
    	
		Map parameters = new HashMap();

		// If the request is a multipart request, we need to
		// decode the content further
		if (isMultiPartRequest(req)) {
			MultipartRequest mreq;
			// decode the request
			try {
				// Create file upload temp dir
				File tempDirectory= RequestContext.getSessionTempDirectory(req, "upload");
				mreq = new MultipartRequest(req, tempDirectory.getAbsolutePath(),RequestContext.MAX_UPLOAD_SIZE,"UTF-8");
			}
			catch (IOException exception) {
				// If an io exception occurs, throw a fatal errorpage exception
				throw new FatalErrorException(exception.toString());
			}

			// Get all parameters of the multipart request
			// Names and values may be huge!
			Enumeration e = mreq.getParameterNames();
			while (e.hasMoreElements()) {
				String param = (String)e.nextElement();
				parameters.put(param, mreq.getParameterValues(param));
			}

			// Get all files of the multipart request
			e = mreq.getFileNames();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				File file = mreq.getFile(key);
				if (file != null) {
					file.deleteOnExit();
					parameters.put (key, new Object[] {file});
				}
			}
		}
		else {
			// Get all parameters of the request
			// Names and values may be huge!
			Enumeration e = req.getParameterNames();
			while (e.hasMoreElements()) {
				String param = (String)e.nextElement();
				parameters.put (param, req.getParameterValues(param));
			}
		}

		return parameters;
    }

	private static boolean isMultiPartRequest(HttpServletRequest req) {
		String contentType = req.getContentType();
		if(req.getMethod().equals("GET")) {
			return false;
		}
		return contentType != null && 
			contentType.toLowerCase().startsWith("multipart/form-data");
	}

	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append("{ ");
		Iterator it = parameters.keySet().iterator();
		while(it.hasNext()) {
			String key = (String)it.next();
			Object[] values = (Object[])parameters.get(key);
			sb.append(key);
			sb.append("=");
			if(key.toLowerCase().indexOf(LOGGING_EXCLUSION) == -1) {
				sb.append(Arrays.asList(values));
			}else {
				sb.append("XXX");
			}
			if(it.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append(" }");
		return sb.toString();
	}
}
