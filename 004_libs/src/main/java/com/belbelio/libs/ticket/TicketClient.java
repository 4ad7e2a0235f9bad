/*
 * Requests tickets from a ticket server over HTTP POST. Each createTicket builds a form post to
 * the configured URL with the login plus either a password or a token, and adds the path only when
 * it is non-null. fetchTicket runs the post on the shared HttpClient and returns the response body
 * as the ticket. Non-200 replies and I/O failures both come back as TicketException.
 */
package com.belbelio.libs.ticket;

import com.belbelio.libs.auth.Token;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class TicketClient {

    private static Logger _log = Logger.getLogger(TicketClient.class);

    private HttpClient _client;

    private String _ticketUrl;

    public TicketClient(String ticketUrl) {
        _client = new HttpClient();
        _ticketUrl = ticketUrl;
        _log.debug(
                new StringBuffer()
                        .append("initialized. ticket url:")
                        .append(_ticketUrl)
                        .toString());
    }

    public String createInvalidTicket(String path) throws TicketException {
        // Empty strings are sent rather than nulls, so both parameters are always present in the
        // post.
        return createTicket("", "", path);
    }

    public String createTicket(String login, String password, String path) throws TicketException {
        PostMethod call = new PostMethod(_ticketUrl);
        call.addParameter(TicketCreatorServlet.PARAM_LOGIN, login);
        call.addParameter(TicketCreatorServlet.PARAM_PASSWORD, password);
        if (path != null) call.addParameter(TicketCreatorServlet.PARAM_PATH, path);
        return fetchTicket(call);
    }

    public String createTicket(String login, Token token, String path) throws TicketException {
        PostMethod call = new PostMethod(_ticketUrl);
        call.addParameter(TicketCreatorServlet.PARAM_LOGIN, login);
        // The token must not be null, because asString is called on it before any request is made.
        call.addParameter(TicketCreatorServlet.PARAM_TOKEN, token.asString());
        if (path != null) call.addParameter(TicketCreatorServlet.PARAM_PATH, path);
        return fetchTicket(call);
    }

    private String fetchTicket(PostMethod call) throws TicketException {
        try {
            _client.executeMethod(call);
            // Any status other than 200, including other 2xx codes, counts as failure; the code
            // and status line go into the message.
            if (call.getStatusCode() != 200) {
                throw new TicketException(
                        new StringBuffer()
                                .append("ticket server returned: ")
                                .append(call.getStatusCode())
                                .append(" ")
                                .append(call.getStatusLine())
                                .toString());
            }
            return call.getResponseBodyAsString();
        } catch (TicketException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new TicketException("cannot create ticket", ex);
        }
    }

}
