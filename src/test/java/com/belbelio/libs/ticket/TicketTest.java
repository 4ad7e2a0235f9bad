/*
 * Boots the example server for each test and takes the servlet context's TicketMachine, then
 * issues tickets over HTTP through TicketClient and redeems them directly on the machine. The
 * first test checks the ticket format and that a second redeem yields null. It also checks that a
 * TokenManager token can travel in place of a password. The second test checks the 400 answer for
 * a missing login, then ages a stored ticket through reflection so it no longer redeems.
 */
package com.belbelio.libs.ticket;

import com.belbelio.example.ExampleServer;
import com.belbelio.libs.auth.TokenManager;

import java.lang.reflect.Field;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * TicketClient asks the example's TicketCreatorServlet in Jetty for tickets; the context's
 * TicketMachine redeems each once within 30 s.
 */
public class TicketTest extends TestCase {

    private ExampleServer _server;
    private TicketClient _client;
    private TicketMachine _machine;

    protected void setUp() throws Exception {
        _server = new ExampleServer();
        _client = new TicketClient(_server.url("/ticket"));
        _machine = TicketMachine.getInstance(_server.getWebApp().getServletContext());
    }

    protected void tearDown() throws Exception {
        _server.stop();
    }

    public void testTicketIsRedeemedOnce() throws Exception {
        String ticket = _client.createTicket("alice", "secret", "/webdav/");
        // The expected form is the fixed prefix followed by exactly 32 lowercase hex digits.
        assertTrue(ticket, ticket.matches("nps-[0-9a-f]{32}"));
        Credential credential = _machine.getCredential(ticket);
        assertEquals("Credential[alice, secret, null, /webdav/]", credential.toString());
        assertNull("second redeem", _machine.getCredential(ticket));

        TokenManager tokens = new TokenManager();
        tokens.setSecret("shared");
        // A token passed as the second argument ends up as the credential's token, with no
        // password, as the assertions below show.
        credential = _machine.getCredential(_client.createTicket("bob", tokens.createToken("bob"), null));
        assertEquals("bob", credential.getLogin());
        assertTrue(tokens.isValid("bob", credential.getToken()));
        assertNull(credential.getPassword());
    }

    public void testMissingLoginAndExpiry() throws Exception {
        PostMethod noLogin = new PostMethod(_server.url("/ticket"));
        noLogin.addParameter(TicketCreatorServlet.PARAM_PASSWORD, "secret");
        assertEquals(400, new HttpClient().executeMethod(noLogin));
        noLogin.releaseConnection();

        String ticket = _client.createTicket("alice", "secret", "/");
        Field credentials = TicketMachine.class.getDeclaredField("_credentials");
        credentials.setAccessible(true);
        Credential issued = (Credential) ((Map) credentials.get(_machine)).get(ticket);
        Field stamp = Credential.class.getDeclaredField("_stamp");
        stamp.setAccessible(true);
        // Back-dating _stamp by 30001 ms puts the credential one millisecond past 30 s, so expiry
        // is tested without sleeping; renaming the private fields _credentials or _stamp breaks
        // this test.
        stamp.setLong(issued, System.currentTimeMillis() - 30001);
        assertNull("older than 30 s", _machine.getCredential(ticket));
    }
}
