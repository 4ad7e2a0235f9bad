package com.belbelio.libs.tclclient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Talks to a Tcl server over one socket. Each message is a 10-digit zero-padded length followed by
 * that many chars. Instances keep connection state and have no locking.
 */
public class TclClient {
  private static Log _log = LogFactory.getLog(TclClient.class);

  public static final String ENCODING = "UTF-8";

  /** Hostname of the Tcl server. */
  private final String _hostname;

  /** Port of the Tcl server. */
  private final int    _port;

  /** Login to log in to the Tcl server. */
  private final String _login;

  /** Password to log in to the Tcl server. */
  private final String _password;

  /** Socket connection to the Tcl server. */
  private Socket       _socket;

  /** Input stream from the Tcl server. */
  private Reader       _in;

  /** Writer for writes to the server. */
  private OutputStream _out;

  /** Format of a string used for sending the client/server message length. */
  private final DecimalFormat LINE_LENGTH_FORMAT = new DecimalFormat("0000000000");

  /** Enables debug logging of the protocol traffic. */
  private boolean      _wantsDebuggingOutput = false;

  /** Counter for failed connect attempts. */
  private int          _connectFailures;

  /** Last exception thrown. */
  IOException          _lastException;

  /** Constructor. */
  public TclClient(String hostname, int port, String login, String password) {
    _hostname = hostname;
    _port = port;
    _login = login;
    _password = password;

    _socket = null;
    _connectFailures = 0;
    _lastException = null;
  }

  /**
   * Closes a connection and immediately reconnects to the Tcl server.
   *
   * @throws TclConnectFailedException
   *           Thrown when the connection could not be reestablished.
   */
  public void reconnect() throws TclConnectFailedException, IOException {
    _connectFailures = 0;
    do_reconnect();
  }

  /**
   * Closes a connection and immediately reconnects to the Tcl server.
   *
   * @throws TclConnectFailedException
   *           Thrown when the connection could not be reestablished.
   */
  protected void do_reconnect() throws TclConnectFailedException, IOException {
    _log.debug("Reconnecting.");

    // Increment fail counter.
    if (_connectFailures++ > 10) {
      throw new TclConnectFailedException(
          "Called reconnect 10 times without a successfully established connection.", _lastException);
    }

    // Connect.
    try {
      do_connect(true);
    } catch (TclProtocolException e) {
      IOException wrapper = new IOException(e.getMessage());
      wrapper.initCause(e);
      throw wrapper;
    }
  }

  /**
   * Create the connection to the server. The connection needs to be open for
   * eval() to have any effect.
   *
   * @throws IOException
   *           if any kind of I/O error occurs.
   */
  public void connect() throws IOException {
    connect(false);
  }

  /**
   * Create the connection to the server. The connection needs to be open for
   * eval() to have any effect.
   *
   * @param reconnect
   *          if <code>false</code> the method will do nothing if there already
   *          is an open Tcl connection. If <code>true</code> any old
   *          connection will be closed.
   * @throws IOException
   *           if any kind of I/O error occurs.
   */
  public void connect(boolean reconnect) throws IOException {
    try {
      // Each outside connect starts a fresh failure count.
      _connectFailures = 0;
      do_connect(reconnect);
    } catch (TclProtocolException e) {
      // Protocol errors become IOExceptions so that callers deal with a single checked type.
      IOException wrapper = new IOException(e.getMessage());
      wrapper.initCause(e);
      throw wrapper;
    }
  }

  /**
   * Sends a Tcl command to the Tcl server and returns the result.
   *
   * @param command
   *          the command to send to the server.
   * @return the result of the Tcl command.
   * @throws IOException
   * @throws TclException
   *           Thrown if the Tcl code threw an exception by itself.
   */
  public String eval(String command) throws IOException, TclException {
    _connectFailures = 0;
    if (_wantsDebuggingOutput) {
      _log.debug("Evaluating command '" + command + "'.");
    }

    /*
     * Send command and return result of command.
     */
    try {
      return resultForCommand(command);
    } catch (TclProtocolException e) {
      IOException wrapper = new IOException(e.getMessage());
      wrapper.initCause(e);
      throw wrapper;
    }
  }

  /**
   * Log in to the Tcl server.
   *
   * @throws IOException
   *           Thrown if a connection error occurs.
   * @throws TclProtocolException
   */
  protected void authenticate() throws IOException, TclProtocolException {
    boolean reconnect = false;
    // An IOException at login triggers a reconnect, which logs in again itself; a failed reconnect
    // is retried until do_reconnect's counter ends the loop.
    while (true) {
      try {
        if (reconnect) {
          // The reconnect has already logged in again.
          do_reconnect();
          return;
        }

        // Send login and password.
        writeLine(_login);
        writeLine(_password);

        // Now check the answer.
        String response = readLine();

        if (response.indexOf("authentication failed") >= 0) {
          throw new TclConnectFailedException("Authentication failed with login '" + _login + "'.");
        } else if (_wantsDebuggingOutput) {
          _log.debug("User '" + _login + "' is logged in.");
        }
        return;
      } catch (TclConnectFailedException e) {
        throw e;
      } catch (IOException e) {
        _lastException = e;
        reconnect = true;
      }
    }
  }

  protected void writeLine(String line) throws IOException, TclProtocolException {
    if (_socket == null) {
      throw new IllegalStateException("The connection is not open.");
    } else if (_socket.isInputShutdown() || _socket.isOutputShutdown() || _socket.isClosed()) {
      do_reconnect();
    }

    // The data length is sent before the command is transmitted to the server.
    byte[] line_bytes;
    line_bytes = line.getBytes(ENCODING);
    // The length counts chars, as readLine does. For example "obj list" goes out as
    // "0000000008obj list".
    byte[] size_as_bytes = LINE_LENGTH_FORMAT.format(line.length()).getBytes(ENCODING);

    if (_wantsDebuggingOutput) {
      _log.debug("Sending line '" + new String(size_as_bytes, ENCODING)
          + new String(line_bytes, ENCODING) + "' to server.");
    }

    // Transmit command to server.
    write(size_as_bytes);
    write(line_bytes);

    String acknowledgement = readLine();

    // The reply must start with "command received"; any text after it is ignored.
    if (acknowledgement.indexOf("command received") != 0) {
      throw new TclProtocolException("Server did not correctly acknowledge the line '"
          + new String(size_as_bytes, ENCODING) + new String(line_bytes, ENCODING)
          + "'. Answer was '" + acknowledgement + "'.");
    }
  }

  /**
   * Sends the given data to the server. Socket errors other than 'Broken pipe'
   * are reported as {@link TclConnectFailedException}; a 'Broken pipe' is
   * rethrown as is.
   *
   * @param s
   *          The bytes to send.
   * @throws IOException
   *           if any kind of I/O error occurs.
   */
  private void write(byte[] s) throws IOException {
    try {
      _out.write(s);
    } catch (SocketException e) {
      // A broken pipe goes up as a plain IOException, which do_eval catches and retries on.
      if (e.getMessage().indexOf("Broken pipe") == -1) {
        throw new TclConnectFailedException("Failed to send data", e);
      } else {
        throw e;
      }
    }
  }

  /**
   * Reads a line from the server.
   *
   * @return Read string to from server.
   * @throws IOException
   */
  protected String readLine() throws IOException {
    char[] lineArray;

    /*
     * First determine the data length.
     */
    lineArray = new char[10];
    if (_wantsDebuggingOutput) {
      _log.debug("Reading line length.");
    }

    readArray(lineArray);

    String lineLengthString = new String(lineArray);
    if (_wantsDebuggingOutput) {
      _log.debug("Line length is '" + lineLengthString + "' chars.");
    }
    try {
      int lineLength = LINE_LENGTH_FORMAT.parse(lineLengthString).intValue();

      lineArray = new char[lineLength];
      if (_wantsDebuggingOutput) {
        _log.debug("Reading " + lineLength + " more chars.");
      }

      readArray(lineArray);
    } catch (ParseException e) {
      IOException wrapper = new IOException("Cannot parse line length '" + lineLengthString + "'.");
      wrapper.initCause(e);
      throw wrapper;
    }

    String returnVal = new String(lineArray);
    if (_wantsDebuggingOutput) {
      _log.debug("Read line '" + returnVal + "'.");
    }

    return returnVal;
  }

  protected void readArray(char[] array) throws IOException {
    if (_socket == null) {
      throw new IllegalStateException("The connection is not open.");
    }

    int totalCharsRead = 0;
    int currentCharsRead = 0;
    int charsToRead = array.length;

    // Stops at end of stream (-1) or once the array is full; a short read is reported below.
    while ((currentCharsRead >= 0) && (charsToRead > 0)) {
      currentCharsRead = _in.read(array, totalCharsRead, charsToRead);
      // At end of stream -1 is added here, so the total in the error message can be one short of
      // what was really read.
      charsToRead -= currentCharsRead;
      totalCharsRead += currentCharsRead;

      if (_wantsDebuggingOutput) {
        _log.debug("read=" + currentCharsRead + ",total read=" + totalCharsRead + ",remaining="
            + charsToRead);
      }
    }
    if (totalCharsRead != array.length) {
      throw new IOException("Could not read the requested number of chars. Got " + totalCharsRead
          + ", requested were " + array.length + ".");
    }
  }

  protected void do_connect(boolean reconnect) throws IOException, TclProtocolException,
      TclConnectFailedException {
    // Without reconnect an open socket is kept as is; with reconnect it is closed and opened
    // again.
    if (_socket != null) {
      if (reconnect) {
        _socket.close();
        _socket = null;
        _in = null;
        _out = null;
      } else {
        return;
      }
    }
    _socket = new Socket(_hostname, _port);
    boolean connected = false;
    try {
      if (_wantsDebuggingOutput) {
        _log.debug("Connected to " + _hostname + ":" + _port + ".");
      }

      _in = new InputStreamReader(_socket.getInputStream(), ENCODING);
      _out = _socket.getOutputStream();

      // Read what kind of server we got.
      String serverMessage = readLine();
      if (_wantsDebuggingOutput) {
        _log.debug("Server is a '" + serverMessage + "'.");
      }

      // Now authenticate.
      authenticate();
      connected = true;
    } finally {
      if (!connected) {
        try {
          close();
        } catch (IOException e) {
          _log.debug("Failed to close the connection.", e);
        }
      }
    }
  }

  protected String do_eval(String command) throws IOException, TclException, TclProtocolException,
      TclConnectFailedException {
    boolean reconnect = false;
    // Connects first if no socket is open; an existing connection is reused.
    connect();
    while (true) {
      try {
        if (reconnect) {
          do_reconnect();
        }

        writeLine(command);

        return readLine();
      } catch (TclConnectFailedException e) {
        throw e;
      } catch (TclProtocolException e) {
        throw e;
      } catch (IOException e) {
        _lastException = e;
        reconnect = true;
      }
    }
  }

  protected String resultForCommand(String command) throws IOException, TclException,
      TclProtocolException {
    String response = do_eval(command);
    List responseList = splitResponseString(response);

    // The reply is a Tcl list whose first item is the status "0" on success; the second item is
    // the result or the error text.
    if (responseList.get(0).equals("0")) {
      // Command succeeded.
      String result = (String) responseList.get(1);
      if (_wantsDebuggingOutput) {
        _log.debug("Command succeeded with result '" + result + "'.");
      }
      return result;
    }
    // Else: an error occured, and result contains error message.
    String errorMessage = (String) responseList.get(1);
    if (_wantsDebuggingOutput) {
      _log.debug("Command failed with error message '" + errorMessage + "'.");
    }
    throw new TclException("Execution of Tcl command failed.", errorMessage, command);
  }

  /**
   * This method disconnects from the server.
   */
  public void close() throws IOException {
    if (_socket != null) {
      _socket.close();
      _socket = null;
      _in = null;
      _out = null;
    }
  }

  /**
   * Translates a Tcl list into its Java List equivalent.
   */
  protected static List splitResponseString(String command) {
    // Splits on unbraced whitespace. Outer braces are removed, inner braces and backslashes inside
    // braces are kept, and outside braces a backslash is dropped. For example "0 {a {b}}" gives
    // "0" and "a {b}".
    List results = new ArrayList();
    StringBuffer currentString = new StringBuffer();
    int braceLevel = 0;
    boolean escaped = false;
    boolean skipDelimitingWhitespace = true;
    int length = command.length();

    for (int i = 0; i < length; i++) {
      char c = command.charAt(i);
      boolean skipWhitespaceInNextLoop = false;

      if (escaped) {
        currentString.append(c);
        escaped = false;
      } else {
        switch (c) {
        case '}':
          // A closing brace at level zero goes negative and is not caught by the final check.
          if (--braceLevel == 0) {
            results.add(currentString.toString());
            currentString = new StringBuffer();
            skipWhitespaceInNextLoop = true;
          } else {
            currentString.append(c);
          }
          break;
        case '{':
          if (braceLevel != 0) {
            currentString.append(c);
          }
          braceLevel++;
          break;
        case '\\':
          escaped = true;
          if (braceLevel != 0) {
            currentString.append(c);
          }
          break;
        case ' ':
        case '\t':
        case '\r':
        case '\n':
          if (braceLevel == 0) {
            // Repeated whitespace, or whitespace after a braced item, adds no empty item; "{}"
            // still gives one empty item.
            if (skipDelimitingWhitespace == false) {
              results.add(currentString.toString());
              currentString = new StringBuffer();
            }
            skipWhitespaceInNextLoop = true;
          } else {
            currentString.append(c);
          }
          break;
        default:
          currentString.append(c);
        }
      }
      skipDelimitingWhitespace = skipWhitespaceInNextLoop;
    }

    if (braceLevel != 0) {
      // unmatched open brace
      throw new IllegalArgumentException("unmatched open brace in list");
    }

    // An item with no whitespace after it is added here; an empty trailing buffer is dropped.
    if (currentString.length() > 0) {
      results.add(currentString.toString());
    }

    return (results);
  }

  public static void main(String args[]) {
    try {
      TclClient client = new TclClient("localhost", 3501, "root", "");

      _log.info(client.eval("obj list"));
      _log.info(client.eval("obj withId 2001 description"));
      _log.info(client.eval("obj withId 2001 get id"));
      client.eval("huhu");
    } catch (Exception e) {
      _log.fatal("Got exception.", e);
      System.exit(1);
    }
  }
}
