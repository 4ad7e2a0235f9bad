/*
 * Runs an XML API client against a CmsServer that each test starts on port 0 and stops afterwards,
 * reaching it at the port getPort reports. The client helper sets login and password, the payload
 * helper wraps commands in one request under a fixed config, and defaultGroup sends a userProxy
 * where/get pair and reads defaultGroup from the first response's first code. The tests cover
 * password and token logins, and how answer codes and HTTP statuses become exceptions or pass
 * through.
 */
package com.belbelio.libs.xmlapi;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.http.InvalidHttpStatusException;
import com.belbelio.stubs.cms.CmsServer;

import junit.framework.TestCase;

/** Queries over POST /xml against the CMS stand-in, and the client's error-code handling. */
public class XMLAPIClientTest extends TestCase {

    private CmsServer _cms;

    protected void setUp() throws Exception {
        _cms = new CmsServer();
        // The token client's TokenManager gets this same secret.
        _cms.setSecret("test-secret");
        _cms.start(0);
    }

    protected void tearDown() {
        _cms.stop();
    }

    private XMLAPIClient client(String login, String password) {
        XMLAPIClient client = new XMLAPIClient("localhost", _cms.getPort());
        client.setLogin(login);
        client.setPassword(password);
        return client;
    }

    private static XMLAPIRequestPayload payload(String[] commands) throws XMLAPIException {
        XMLAPIRequestPayload payload = new XMLAPIRequestPayload(new XMLAPIConfig("cm", "5", "4711", "gui"));
        // Both commands share one request, so the get answers only the rows the where selected
        // rather than every userProxy row.
        payload.createAndRegisterRequest(commands);
        return payload;
    }

    private static String defaultGroup(XMLAPIClient client, String login) throws XMLAPIException {
        XMLAPIResponsePayload answer = client.query(payload(new String[] {
            "<userProxy-where><login>" + login + "</login></userProxy-where>",
            "<userProxy-get><defaultGroup/></userProxy-get>"}));
        // The where adds no code of its own, so code 0 is the get's.
        XMLAPICode code = answer.getResponseByIndex(0).getCodeAtIndex(0);
        assertEquals(200, code.getStatusCode());
        return XMLAPIUtils.processDeepElementAsString(code.getCodeElementClone(), "userProxy", "defaultGroup");
    }

    public void testPasswordAndTokenLogin() throws Exception {
        assertEquals("admins", defaultGroup(client("root", "secret"), "root"));

        XMLAPIClient tokenClient = new XMLAPIClient("localhost", _cms.getPort());
        TokenManager tokens = new TokenManager();
        tokens.setSecret("test-secret");
        tokenClient.setLogin("editor");
        tokenClient.setTokenManager(tokens);
        // With a TokenManager and a session in place of a password, the client logs in by token.
        tokenClient.setSession("s1");
        assertEquals("editors", defaultGroup(tokenClient, "editor"));

        try {
            defaultGroup(client("root", "wrong"), "root");
            fail();
        } catch (XMLAPIAuthenticationException e) {
            // The authentication exception carries the login that was refused.
            assertEquals("root", e.getLogin());
        }
    }

    public void testErrorCodes() throws Exception {
        // no login: 10006 is an authentication error before it is a payload-level one
        try {
            defaultGroup(new XMLAPIClient("localhost", _cms.getPort()), "root");
            fail();
        } catch (XMLAPIAuthenticationException e) {
        }
        // a payload-level error (10000-10999) in the only code
        try {
            client("root", "secret").query(payload(new String[] {"<nonsense-get/>"}));
            fail();
        } catch (XMLAPISyntaxException e) {
            // The syntax exception's first argument is the payload code, boxed as an Integer.
            assertEquals(new Integer(10001), e.getArgumentAtIndex(0));
        }
        // any other code comes back unchecked
        XMLAPIResponsePayload answer = client("root", "secret").query(payload(new String[] {
            "<userProxy-where><login>nobody</login></userProxy-where>", "<userProxy-get><login/></userProxy-get>"}));
        // The where selects no row, so the get answers 60001, which lies outside the checked range
        // and is returned.
        assertEquals(60001, answer.getResponseByIndex(0).getCodeAtIndex(0).getStatusCode());
        // A newly registered response starts with no codes.
        assertEquals(0, answer.createAndRegisterResponse("r1", true).getCodeCount());

        // HTTP status other than 200
        _cms.setMaxRequestBytes(100);
        // With the request limit at 100 bytes, the where/get payload is too large, the server
        // answers HTTP 413, and the client wraps the InvalidHttpStatusException as the cause.
        try {
            defaultGroup(client("root", "secret"), "root");
            fail();
        } catch (XMLAPIRemoteAccessException e) {
            assertEquals(413, ((InvalidHttpStatusException) e.getCause()).getStatusCode());
        }
    }
}
