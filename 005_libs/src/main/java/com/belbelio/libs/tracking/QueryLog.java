package com.belbelio.libs.tracking;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstraction of a query log-entry
 */
public class QueryLog implements Log {

  private static final String HEADER_SEPARATOR = ": ";
  /**
   * A shared SimpleDateFormat is not thread safe; parsing and formatting here lock on it.
   */
  public static final DateFormat TIMESTAMP_FORMAT =
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private static final String CONTEXT = "Context";
  private static final String TIMESTAMP = "Timestamp";
  private static final String QUERY = "Query";
  private static final String LOGIN = "Login";
  private static final String RESULT_COUNT = "ResultCount";

  private String _context;
  private Date _timestamp;
  private String _query;
  private String _login;
  private Integer _resultCount;

  private QueryLog() {
    // to be used only by this class
  }

  /**
   * Load a log-entry from an external representation.
   * 
   * @param in
   *          the reader to read the entry from
   * @throws IOException
   *           if the serialization contains errors, or if an InputOutputException occurs.
   * @see {@link #toExternalForm(Writer)}
   */
  public QueryLog(Reader in) throws IOException {
    // Every line holding ": " becomes a header split at its first occurrence; other lines are
    // ignored and a later duplicate key wins.
    BufferedReader reader = (in instanceof BufferedReader) ? (BufferedReader) in : new BufferedReader(in);
    Map member = new HashMap();
    for (String line; (line = reader.readLine()) != null;) {
      line = line.trim();
      // Lines are trimmed first, so a value keeps no trailing spaces, e.g. "Query: foo " reads
      // back as "foo".
      int i = line.indexOf(HEADER_SEPARATOR);
      if (i >= 0)
        member.put(line.substring(0, i), line.substring(i + HEADER_SEPARATOR.length()));
    }
    _context = (String) member.get(CONTEXT);
    _query = (String) member.get(QUERY);
    try {
      String timestamp = (String) member.get(TIMESTAMP);
      // A missing Timestamp header leaves the timestamp null rather than failing.
      synchronized (TIMESTAMP_FORMAT) {
        _timestamp = (timestamp == null ? null : TIMESTAMP_FORMAT.parse(timestamp));
      }
    } catch (ParseException e) {
      // The original ParseException is not kept as the cause.
      throw new IOException("Illegal " + TIMESTAMP + ": " + member.get(TIMESTAMP));
    }
    _login = (String) member.get(LOGIN);
    String resultCount = (String) member.get(RESULT_COUNT);
    // A non-numeric ResultCount throws NumberFormatException, which is not an IOException, so
    // callers catching only IOException miss it.
    _resultCount = (resultCount == null ? null : new Integer(resultCount));
  }

  public String getContext() {
    return _context;
  }

  public Date getTimestamp() {
    return _timestamp;
  }

  public void setTimestamp(Date timestamp) {
    _timestamp = timestamp;
  }

  public String getQuery() {
    return _query;
  }

  public String getLogin() {
    return _login;
  }

  public Integer getResultCount() {
    return _resultCount;
  }

  public void setResultCount(Integer resultCount) {
    _resultCount = resultCount;
  }

  /**
   * Convert this log-entry to an external representation.
   * 
   * @param out
   *          the writer to write the entry to
   * @see {@link #QueryLog(Reader)}
   */
  public void toExternalForm(Writer out) {
    // A wrapping PrintWriter is never flushed here, so output may stay buffered unless the caller
    // passes a PrintWriter and flushes it.
    PrintWriter writer = (out instanceof PrintWriter ? (PrintWriter) out : new PrintWriter(out));
    // Null fields are skipped, which the reader reads back as null, so a round trip keeps them
    // absent.
    if (_context != null)
      writer.println(CONTEXT + HEADER_SEPARATOR + _context);
    if (_timestamp != null) {
      String timestamp;
      synchronized (TIMESTAMP_FORMAT) {
        timestamp = TIMESTAMP_FORMAT.format(_timestamp);
      }
      writer.println(TIMESTAMP + HEADER_SEPARATOR + timestamp);
    }
    if (_query != null)
      writer.println(QUERY + HEADER_SEPARATOR + _query);
    if (_login != null)
      writer.println(LOGIN + HEADER_SEPARATOR + _login);
    if (_resultCount != null)
      writer.println(RESULT_COUNT + HEADER_SEPARATOR + _resultCount);
  }

  public String toString() {
    return _context + "@" + _timestamp + "(" + _login + "): " + _query + "=" + _resultCount;
  }

}
