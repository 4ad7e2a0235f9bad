package com.belbelio.libs.ticket;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet accepts requests that contain user information (login and password or token) and
 * creates a new ticket for them. The new ticket is returned in the response.
 *
 */
public class TicketCreatorServlet extends HttpServlet {

    /** HTTP parameter key. */
    public static final String PARAM_LOGIN = "login";

    /** HTTP parameter key. */
    public static final String PARAM_PASSWORD = "password";

    /** HTTP parameter key. */
    public static final String PARAM_TOKEN = "token";

    /** HTTP parameter key. */
    public static final String PARAM_PATH = "path";

    /**
     * Handles GET requests the same way as POST requests.
     */
    protected void doGet(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws IOException {
        // GET and POST are handled alike, so parameters may also come in the query string.
        doPost(servletRequest, servletResponse);
    }

    protected void doPost(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws IOException {
        String login = servletRequest.getParameter(PARAM_LOGIN);
        String password = servletRequest.getParameter(PARAM_PASSWORD);
        String token = servletRequest.getParameter(PARAM_TOKEN);
        String path = servletRequest.getParameter(PARAM_PATH);
        try {
            String ticket = createTicket(login, password, token, path);
            // The ticket is written as the bare plain-text body, and TicketClient returns that
            // body unchanged.
            servletResponse.setContentType("text/plain");
            PrintWriter out = servletResponse.getWriter();
            out.print(ticket);
            out.close();
        } catch (IllegalArgumentException e) {
            servletResponse.sendError(
                    HttpServletResponse.SC_BAD_REQUEST,
                    new StringBuffer()
                            .append("bad request: ")
                            .append(e.getMessage())
                            .toString());
        }
    }

    /**
     * Creates a new ticket for the given credentials.
     */
    private String createTicket(String login, String password, String token, String path) {
        Credential credential = createCredential(login, password, token, path);
        return getTicketMachine().getTicket(credential);
    }

    private Credential createCredential(String login, String password, String token, String path) throws IllegalArgumentException {
        // A present password wins; otherwise a token credential is built, even when the token is
        // null.
        return password != null
                ? Credential.createWithPassword(login, password, path)
                : Credential.createWithToken(login, token, path);
    }

    private TicketMachine getTicketMachine() {
        // All servlets in one context share a single machine, and with it one ticket table.
        return TicketMachine.getInstance(getServletContext());
    }

}
