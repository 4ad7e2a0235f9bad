package com.belbelio.libs.page;

import com.belbelio.libs.fileutil.UploadedFile;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Request parameters, that were transmitted in an HTTP request.
 *
 * @see com.belbelio.libs.page.RequestContext
 */
public class RequestParameters {
  /** passwords will not be printed in {@link #toString() toString()}. */
  public static final String LOGGING_EXCLUSION = "password";

  /** The actual parameter container. */
  private final Map parameters;

  /**
   * Creates a new request parameters objects which contains the request
   * parameters that are set in the specified request. The parameters will
   * be read from the request while constructing this object.
   *
   * @param request the HTTP request.
   * @param encoding the parameter encoding. Usually ISO-8859-1 or UTF-8
   * @throws IOException if the {@linkplain HttpServletRequest#getReader reader}
   * of the
   * request cannot be generated.
   */
  public RequestParameters(HttpServletRequest request, String encoding)
    throws IOException
  {
    parameters = getParametersFromRequest(request, encoding);
  }

  /**
   * Checks whether this object contains any parameters. {@link #remove} may
   * be used to conditionally remove parameters.
   *
   * @return <code>true</code> if this object does not contain any parameters,
   * <code>false</code> otherwise.
   */
  public boolean isEmpty() {
    return parameters.isEmpty();
  }

  /**
   * Gets the first parameter value with the given parameter name.
   *
   * @param name the name of the parameter.
   * @return the parameter value, or <code>null</code> if the parameter is not
   * contained in this object.
   */
  public Object get(String name) {
    Object[] r = (Object[])parameters.get(name);
    return r != null ? r[0] : null;
  }

  /**
   * Gets all parameter names.
   *
   * @return the parameter names as an unmodifiable iterator of strings.
   */
  public Iterator getParameterNames() {
    return Collections.unmodifiableSet(parameters.keySet()).iterator();
  }

  /**
   * Gets a request parameter whose name starts with the specified string.
   * If multiple parameters match, an arbitrary one is returned.
   *
   * @param startsWith the string a parameter name must start with in
   * order to be returned.
   * @return the first parameter name found that starts with the given string,
   * or <code>null</code> if none was found.
   */
  public String findMatch(String startsWith) {
    for (Iterator iterator = parameters.keySet().iterator();
         iterator.hasNext();)
    {
      String key = (String)iterator.next();
      if (key.startsWith(startsWith)) {
        return key;
      }
    }

    return null;
  }

  /**
   * Removes a request parameter. Nothing is done if the parameter is
   * not set in this object.
   *
   * @param name the name of the parameter to remove.
   */
  public void remove(String name) {
    parameters.remove(name);
  }

  /**
   * Sets the value of a request parameter. Existing parameters with
   * the same name are replaced.
   *
   * @param name the name of the request parameter.
   * @param value the value of the request parameter.
   */
  public void set(String name, Object value) {
    parameters.put(name, new Object[] { value });
  }

  /**
   * Gets an array of all values associated with the specified request
   * parameter.
   *
   * @param name the name of the request parameter.
   * @return an array representing all values associated with the parameter
   * with the given name. <code>null</code> is a valid return value.
   */
  public Object[] getAsArray(String name) {
    return (Object[])parameters.get(name);
  }

  /**
   * Extracts the request parameters from the specified request.
   * @param request the request.
   * @param encoding the request encoding.
   * @return a map of request parameter names to the corresponding values.
   * @throws IOException if the {@linkplain HttpServletRequest#getReader reader}
   * of the
   * request cannot be generated.
   */
  private static final Map getParametersFromRequest(
      HttpServletRequest request, String encoding)
    throws IOException
  {
    Enumeration enumeration;
    String parameter;
    if (request.getCharacterEncoding() == null) {
      // This will set the character _decoding_.
      request.setCharacterEncoding(encoding);
    }

    Map parameters = new HashMap();
    if (isMultiPartRequest(request)) {
      File uploadDirectory =
        RequestContext.getSessionTempDirectory(request, "upload");
      MultipartRequest multiPartRequest =
        new MultipartRequest(request, uploadDirectory.getAbsolutePath(),
            RequestContext.MAX_UPLOAD_SIZE, encoding);
      for (enumeration = multiPartRequest.getParameterNames();
           enumeration.hasMoreElements();)
      {
        parameter = (String)enumeration.nextElement();
        parameters.put(parameter,
            multiPartRequest.getParameterValues(parameter));
      }
      for (enumeration = multiPartRequest.getFileNames();
           enumeration.hasMoreElements();)
      {
        parameter = (String)enumeration.nextElement();
        File file = multiPartRequest.getFile(parameter);
        String fileName = multiPartRequest.getFilesystemName(parameter);
        if (file != null) {
          file.deleteOnExit();
          parameters.put(parameter,
              new Object[] { new UploadedFile(fileName, file) });
        }
      }
    } else {
      for (enumeration = request.getParameterNames();
           enumeration.hasMoreElements();)
      {
        parameter = (String)enumeration.nextElement();
        parameters.put(parameter, request.getParameterValues(parameter));
      }
    }

    return parameters;
  }

  private static boolean isMultiPartRequest(HttpServletRequest request) {
    String contentType = request.getContentType();
    if (request.getMethod().equals("GET")) {
      // GET requests are never treated as multipart, whatever the content type.
      return false;
    }
    return contentType != null
      && contentType.toLowerCase().startsWith("multipart/form-data");
  }

  /**
   * Generates a <code>String</code> representation of this object. The password
   * value, identified by the {@link #LOGGING_EXCLUSION} String will be
   * replaced by "XXX".
   *
   * @return The <code>String</code> representation of this object.
   * @see #LOGGING_EXCLUSION
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{ ");
    for (Iterator iterator = parameters.keySet().iterator();
         iterator.hasNext();)
    {
      String key = (String)iterator.next();
      Object[] values = (Object[])parameters.get(key);
      sb.append(key);
      sb.append("=");
      if (key.toLowerCase().indexOf(LOGGING_EXCLUSION) == -1) {
        sb.append(Arrays.asList(values));
      } else {
        sb.append("XXX");
      }
      if (iterator.hasNext()) {
        sb.append(", ");
      }
    }
    sb.append(" }");
    return sb.toString();
  }
}
