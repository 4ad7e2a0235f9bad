/*
 * Runs TclClient against a stub Tcl server that setUp starts fresh for each test and tearDown
 * stops, so no session state carries over between tests. The tests cover non-ASCII text in
 * commands and in results, errors the server reports for a command, a refused login, and a client
 * whose server disappears. In that last case the client must give up with
 * TclConnectFailedException instead of reconnecting forever.
 */
package com.belbelio.libs.tclclient;

import junit.framework.TestCase;

import com.belbelio.stubs.tcl.TclServer;

public class TclClientTest extends TestCase {

  private TclServer _server;

  protected void setUp() throws Exception {
    _server = new TclServer(0);
    _server.start();
  }

  protected void tearDown() throws Exception {
    _server.stop();
  }

  /**
   * Builds a client for the stub's current port with login root; the tests treat an empty password
   * as accepted and any of the other values used here as refused.
   */
  private TclClient client(String password) {
    return new TclClient("localhost", _server.getPort(), "root", password);
  }

  public void testGoodSession() throws Exception {
    TclClient client = client("");
    assertEquals("2001 2002 2003", client.eval("obj list"));
    assertEquals("id 2001 name start objClass document title {Grüße aus Köln}",
        client.eval("obj withId 2001 description"));
    try {
      client.eval("obj withId 2001 get größe");
      fail();
    } catch (TclException e) {
      assertEquals("object 2001 has no field 'größe'", e.getTclErrorMessage());
    }
    assertEquals("2001", client.eval("obj withId 2001 get id"));
    client.close();
  }

  public void testErrorStatusAndRefusedLogin() throws Exception {
    TclClient client = client("");
    try {
      client.eval("huhu");
      fail();
    } catch (TclException e) {
      assertEquals("huhu", e.getTclCommand());
      assertEquals("invalid command name \"huhu\"", e.getTclErrorMessage());
    }
    client.close();
    try {
      client("wrong").eval("obj list");
      fail();
    } catch (TclConnectFailedException e) {
      assertEquals("Authentication failed with login 'root'.", e.getMessage());
    }
  }

  public void testRetriesEndWhenTheServerIsGone() throws Exception {
    final TclClient client = client("");
    assertEquals("2001 2002 2003", client.eval("obj list"));
    _server.stop();
    // A one-element array lets the anonymous thread hand its exception back, since it can only
    // capture final locals.
    final Exception[] thrown = new Exception[1];
    Thread eval = new Thread() {
      public void run() {
        try {
          client.eval("obj list");
        } catch (Exception e) {
          thrown[0] = e;
        }
      }
    };
    // The eval runs on a daemon thread that is joined for at most 10 s, so an endless reconnect
    // loop fails the assertion below instead of hanging the run, and the daemon flag keeps such a
    // thread from blocking JVM exit.
    eval.setDaemon(true);
    eval.start();
    eval.join(10000);
    assertFalse("the reconnects never end", eval.isAlive());
    assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof TclConnectFailedException);
  }
}
