package com.belbelio.libs.tracking;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstraction of one track-entry in the user-history log.
 */
public class Track implements Log {

  private static final String HEADER_SEPARATOR = ": ";

  /**
   * Header name to value; HashMap order makes the written header order unpredictable.
   */
  private final Map _attributes = new HashMap();

  private final List _requests = new ArrayList();

  private Track() {
    // to be used only by this class
  }

  /**
   * Create a new track-entry for the given {@link HttpServletRequest}.
   * 
   * @param request
   *          the initial seed for this track-entry
   */
  public Track(HttpServletRequest request) {
    this();
    _attributes.put("Remote-Host", request.getRemoteHost());
  }

  /**
   * Load a track-entry from an external representation.
   * 
   * @param in
   *          the reader to read the entry from
   * @throws IOException
   *           if the serialization contains errors, or if an InputOutputException occurs.
   * @see {@link #toExternalForm(Writer)} 
   */
  public Track(Reader in) throws IOException {
    this();
    BufferedReader reader = (in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in));
    for (String line; (line = reader.readLine()) != null;) {
      line = line.trim();
      int i = line.indexOf(HEADER_SEPARATOR);
      // A line without ": " is a request; a request text containing ": " would be read back as an
      // attribute instead.
      if (i < 0)
        if (line.length() > 0)
          _requests.add(new Request(line));
        else {} // ignore empty line
      else
        _attributes.put(line.substring(0, i), line.substring(i + HEADER_SEPARATOR.length()));
    }
  }

  /**
   * Continues an activity for the logged user.
   * 
   * @param request
   *          the continuation
   */
  public void addRequest(HttpServletRequest request) {
    _requests.add(new Request(request));
  }

  public String getAttribute(String name) {
    return (String) _attributes.get(name);
  }

  public void setLogin(String login) {
    _attributes.put("Login", login);
  }

  /**
   * Returns the activities of this track-entry.
   * 
   * @return a list of {@link Request}, which must not be modified
   */
  public List getRequests() {
    // Read-only view backed by the live list, so later requests show up in it.
    return Collections.unmodifiableList(_requests);
  }

  /**
   * Convert this track-entry to an external representation.
   * 
   * @param out
   *          the writer to write the entry to
   * @see {@link #Track(Reader)}
   */
  public void toExternalForm(Writer out) {
    PrintWriter writer = (out instanceof PrintWriter ? (PrintWriter) out : new PrintWriter(out));
    // Headers come first, then one blank line before the requests; the reader skips blank lines,
    // so the separator is only for readability.
    if (!_attributes.isEmpty()) {
      for (Iterator i = _attributes.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        // Concatenation writes a null value as the text "null", which reads back as that string.
        writer.println("" + entry.getKey() + HEADER_SEPARATOR + entry.getValue());
      }
      if (!_requests.isEmpty()) {
        writer.println();
      }
    }
    for (Iterator i = _requests.iterator(); i.hasNext();) {
      writer.println(((Request) i.next()).toExternalForm());
    }
  }

  public String toString() {
    // Gives exactly the external form; this works because StringWriter is wrapped in a new
    // PrintWriter that writes straight through without buffering.
    StringWriter out = new StringWriter();
    toExternalForm(out);
    return out.toString();
  }

}
