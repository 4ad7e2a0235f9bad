/*
 * STAND-IN: a plain stand-in for the CMS's Tcl command server, for TclClient (see the class comment).
 */
package com.belbelio.stubs.tcl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the CMS's Tcl command server, for running and testing TclClient (the real server
 * can't be had here). Every frame is a 10-digit zero-padded length, counted in chars, then the
 * data. The server sends a banner, acknowledges each client frame (login, password, command) with
 * "command received", answers the login with an authentication result and each command with a Tcl
 * list <code>0 {result}</code>, or <code>1 {error text}</code>. Logins and objects come from
 * <code>stubs/data/tcl-objects.properties</code>; the commands are <code>obj list</code>,
 * <code>obj withId ID description</code> and <code>obj withId ID get FIELD</code>.
 */
public class TclServer {

  public static final String DATA_FILE = "stubs/data/tcl-objects.properties";

  private final int _port;
  private final Map<String, String> _logins = new TreeMap<String, String>();
  private final Map<String, Map<String, String>> _objects = new TreeMap<String, Map<String, String>>();
  private final List<Socket> _clients = Collections.synchronizedList(new ArrayList<Socket>());
  private ServerSocket _serverSocket;
  private Thread _acceptThread;

  /** Port 0 takes a free port; see {@link #getPort()}. */
  public TclServer(int port) throws IOException {
    _port = port;
    Properties data = new Properties();
    Reader in = new InputStreamReader(new FileInputStream(DATA_FILE), "UTF-8");
    try {
      data.load(in);
    } finally {
      in.close();
    }
    for (String key : data.stringPropertyNames()) {
      String[] parts = key.split("\\.", 3);
      if (parts[0].equals("login")) {
        _logins.put(parts[1], data.getProperty(key));
      } else if (parts[0].equals("obj")) {
        Map<String, String> fields = _objects.get(parts[1]);
        if (fields == null) {
          fields = new TreeMap<String, String>();
          fields.put("id", parts[1]);
          _objects.put(parts[1], fields);
        }
        fields.put(parts[2], data.getProperty(key));
      }
    }
  }

  public void start() throws IOException {
    _serverSocket = new ServerSocket(_port, 50, InetAddress.getLoopbackAddress());
    _acceptThread = new Thread("tcl-stand-in") {
      public void run() {
        try {
          while (true) {
            final Socket client = _serverSocket.accept();
            _clients.add(client);
            new Thread("tcl-stand-in-session") {
              public void run() {
                serve(client);
              }
            }.start();
          }
        } catch (IOException e) {
          // closed by stop()
        }
      }
    };
    _acceptThread.setDaemon(true);
    _acceptThread.start();
  }

  public int getPort() {
    return _serverSocket.getLocalPort();
  }

  public void stop() throws IOException {
    _serverSocket.close();
    synchronized (_clients) {
      for (Socket client : _clients) {
        client.close();
      }
    }
  }

  private void serve(Socket client) {
    try {
      Reader in = new InputStreamReader(client.getInputStream(), "UTF-8");
      Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
      write(out, "Tcl stand-in server");
      String login = readAndAcknowledge(in, out);
      String password = readAndAcknowledge(in, out);
      if (!_logins.containsKey(login) || !_logins.get(login).equals(password)) {
        write(out, "authentication failed");
        return;
      }
      write(out, "authentication succeeded");
      while (true) {
        String command = readAndAcknowledge(in, out);
        try {
          write(out, "0 " + braced(evaluate(command)));
        } catch (IllegalArgumentException e) {
          write(out, "1 " + braced(e.getMessage()));
        }
      }
    } catch (IOException e) {
      // the client went away
    } finally {
      try {
        client.close();
      } catch (IOException e) {
        // nothing left to do
      }
      _clients.remove(client);
    }
  }

  /** Evaluates a command against the store; an IllegalArgumentException carries the error text. */
  private String evaluate(String command) {
    String[] words = command.trim().split("\\s+");
    if (!words[0].equals("obj")) {
      throw new IllegalArgumentException("invalid command name \"" + words[0] + "\"");
    }
    if (words.length == 2 && words[1].equals("list")) {
      return list(new ArrayList<String>(_objects.keySet()));
    }
    if (words.length < 4 || !words[1].equals("withId")) {
      throw new IllegalArgumentException("wrong # args: should be \"obj list\" or \"obj withId id "
          + "description|get field\"");
    }
    Map<String, String> fields = _objects.get(words[2]);
    if (fields == null) {
      throw new IllegalArgumentException("no object with id '" + words[2] + "'");
    }
    if (words.length == 4 && words[3].equals("description")) {
      List<String> pairs = new ArrayList<String>();
      for (Map.Entry<String, String> field : fields.entrySet()) {
        pairs.add(field.getKey());
        pairs.add(field.getValue());
      }
      return list(pairs);
    }
    if (words.length == 5 && words[3].equals("get")) {
      if (!fields.containsKey(words[4])) {
        throw new IllegalArgumentException("object " + words[2] + " has no field '" + words[4] + "'");
      }
      return fields.get(words[4]);
    }
    throw new IllegalArgumentException("unknown subcommand \"" + words[3] + "\": must be "
        + "description or get");
  }

  /** A Tcl list: items with whitespace or nothing in them are braced. */
  private static String list(List<String> items) {
    StringBuilder list = new StringBuilder();
    for (String item : items) {
      if (list.length() > 0) {
        list.append(' ');
      }
      list.append(item.length() == 0 || item.matches(".*\\s.*") ? braced(item) : item);
    }
    return list.toString();
  }

  private static String braced(String text) {
    return "{" + text + "}";
  }

  private String readAndAcknowledge(Reader in, Writer out) throws IOException {
    String data = read(in, Integer.parseInt(read(in, 10)));
    write(out, "command received");
    return data;
  }

  private static String read(Reader in, int length) throws IOException {
    char[] chars = new char[length];
    int done = 0;
    while (done < length) {
      int n = in.read(chars, done, length - done);
      if (n < 0) {
        throw new IOException("connection closed");
      }
      done += n;
    }
    return new String(chars);
  }

  private static void write(Writer out, String data) throws IOException {
    out.write(String.format("%010d", data.length()) + data);
    out.flush();
  }

  /** Starts the stand-in on the port given (default 3501) until the process is ended. */
  public static void main(String[] args) throws Exception {
    TclServer server = new TclServer(args.length > 0 ? Integer.parseInt(args[0]) : 3501);
    server.start();
    System.out.println("Tcl stand-in listening on localhost:" + server.getPort());
    server._acceptThread.join();
  }
}
