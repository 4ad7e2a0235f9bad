/*
 * STAND-IN: a small stand-in for the content-management server (CMS) that the XML API client
 * (xmlapi, jif, oif) talks to, since no CMS can be had here. It answers POST /xml payloads from an
 * in-memory store seeded from stubs/data/cms-data.xml, checks password and token logins, and
 * holds blobs for POST /stream and GET /stream/<ticket>; ses-payload searches are answered from the
 * same store (CmsSearch). Every answer is computed from the request and the store.
 */
package com.belbelio.stubs.cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The CMS stand-in. Start it with {@link #main(String[])} (port, optional data file) or from a
 * test with {@link #start(int)} (0 = a free port) and {@link #stop()}.
 * <p>
 * How it is extended:
 * <ul>
 * <li>{@link #registerPayloadHandler(String, PayloadHandler)}: one handler per root element of a
 * posted payload. <code>cm-payload</code> is handled here, <code>ses-payload</code> (search) by
 * {@link CmsSearch}; any other root is answered with HTTP 501.</li>
 * <li>{@link #registerCommand(String, CmsCommand)}: one handler per command element of a
 * <code>cm-request</code>, by full name (<code>systemConfig-getElements</code>) or by suffix
 * (<code>-where</code>, <code>-get</code>, ... for every entity of the store), see
 * {@link CmsCommands}.</li>
 * </ul>
 */
public class CmsServer {

    public static final String DEFAULT_DATA_FILE = "stubs/data/cms-data.xml";

    /** Shared secret of the token logins; the setting <code>-Dcms.secret=...</code>. */
    public static final String DEFAULT_SECRET = "cms-standin-secret";

    public static final int CODE_OK = 200;
    public static final int CODE_UNKNOWN_COMMAND = 10001;
    public static final int CODE_MISSING_AUTHENTICATION = 10006;
    public static final int CODE_AUTHENTICATION_FAILED = 20002;
    public static final int CODE_NO_ENTRIES_FOUND = 60001;
    public static final int CODE_OBJECT_NOT_FOUND = 60009;

    /** Answers the payload posted to /xml whose root element it is registered for. */
    public interface PayloadHandler {
        Document handle(Element payload) throws Exception;
    }

    /** Runs one command element of a request, adding its codes to the request's response. */
    public interface CmsCommand {
        void run(Element command, CmsRequest request) throws CmsError;
    }

    /** Ends a request with an error code. */
    public static class CmsError extends Exception {
        private final int _code;

        public CmsError(int code, String phrase) {
            super(phrase);
            _code = code;
        }

        public int getCode() {
            return _code;
        }
    }

    private final CmsStore _store;
    private final Map<String, PayloadHandler> _payloadHandlers = new HashMap<String, PayloadHandler>();
    private final Map<String, CmsCommand> _commands = new HashMap<String, CmsCommand>();
    private String _secret = System.getProperty("cms.secret", DEFAULT_SECRET);
    private long _maxRequestBytes = Long.MAX_VALUE;
    private HttpServer _http;

    public CmsServer(File dataFile) throws Exception {
        _store = new CmsStore(dataFile);
        _payloadHandlers.put("cm-payload", new PayloadHandler() {
            public Document handle(Element payload) {
                return handleCmPayload(payload);
            }
        });
        CmsCommands.register(this);
        CmsSearch.register(this);
        CmsWorkflow.register(this);
    }

    public CmsServer() throws Exception {
        this(new File(DEFAULT_DATA_FILE));
    }

    /** java ... CmsServer PORT [DATAFILE] */
    public static void main(String[] args) throws Exception {
        CmsServer server = args.length > 1 ? new CmsServer(new File(args[1])) : new CmsServer();
        server.start(Integer.parseInt(args[0]));
        System.out.println("CMS stand-in listening on http://localhost:" + server.getPort() + "/xml");
        Thread.currentThread().join();
    }

    public void start(int port) throws IOException {
        _http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _http.createContext("/xml", this::serveXml);
        _http.createContext("/stream", this::serveStream);
        _http.start();
    }

    public void stop() {
        _http.stop(0);
    }

    public int getPort() {
        return _http.getAddress().getPort();
    }

    public CmsStore getStore() {
        return _store;
    }

    public void setSecret(String secret) {
        _secret = secret;
    }

    /** Requests with a larger body are refused with HTTP 413. */
    public void setMaxRequestBytes(long maxRequestBytes) {
        _maxRequestBytes = maxRequestBytes;
    }

    public void registerPayloadHandler(String rootElementName, PayloadHandler handler) {
        _payloadHandlers.put(rootElementName, handler);
    }

    /** @param name a full command element name, or a suffix such as "-get" for every entity */
    public void registerCommand(String name, CmsCommand command) {
        _commands.put(name, command);
    }

    // ---- HTTP

    private void serveXml(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", "POST only");
                return;
            }
            byte[] body = readBody(exchange.getRequestBody());
            if (body.length > _maxRequestBytes) {
                reply(exchange, 413, "text/plain", "request larger than " + _maxRequestBytes + " bytes");
                return;
            }
            Element root;
            try {
                root = Xml.parse(body).getDocumentElement();
            } catch (Exception e) {
                reply(exchange, 400, "text/plain", "no XML: " + e.getMessage());
                return;
            }
            PayloadHandler handler = _payloadHandlers.get(root.getTagName());
            if (handler == null) {
                reply(exchange, 501, "text/plain", "no handler for <" + root.getTagName() + ">");
                return;
            }
            reply(exchange, 200, "text/xml;charset=UTF-8", Xml.toBytes(handler.handle(root)));
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String ticket = _store.putBlob(readBody(exchange.getRequestBody()),
                contentType != null ? contentType : "application/octet-stream");
            reply(exchange, 200, "text/plain;charset=UTF-8", ticket);
            return;
        }
        // the ticket follows /stream/, and a path may follow it (/stream/<ticket>/customCommand)
        CmsStore.Blob blob = _store.getBlob(path.replaceFirst("^/stream/?", "").split("/")[0]);
        if (blob == null) {
            reply(exchange, 404, "text/plain", "no blob under " + path);
        } else {
            reply(exchange, 200, blob.contentType, blob.data);
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text)
            throws IOException {
        reply(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- cm-payload

    private Document handleCmPayload(Element payload) {
        Document answer = Xml.newDocument();
        Element answerPayload = (Element) answer.appendChild(answer.createElement("cm-payload"));
        answerPayload.setAttribute("payload-id", "cms-" + System.nanoTime());
        answerPayload.setAttribute("timestamp", payload.getAttribute("timestamp"));
        answerPayload.setAttribute("cm.version", payload.getAttribute("cm.version"));
        Element header = Xml.add(answerPayload, "cm-header");
        Xml.add(header, "cm-sender").setAttribute("name", "cms-standin");

        Element login = Xml.child(Xml.child(payload, "cm-header"), "cm-authentication");
        CmsError loginError = null;
        String user = null;
        try {
            user = authenticate(login);
        } catch (CmsError e) {
            loginError = e;
        }
        int n = 0;
        for (Element request : Xml.children(payload, "cm-request")) {
            CmsRequest cmsRequest = new CmsRequest(_store, user, answerPayload,
                "r" + (++n), request.getAttribute("request-id"));
            try {
                if (loginError != null) {
                    throw loginError;
                }
                for (Element command : Xml.children(request, null)) {
                    commandFor(command.getTagName()).run(command, cmsRequest);
                }
            } catch (CmsError e) {
                cmsRequest.addError(e.getCode(), e.getMessage());
            }
        }
        return answer;
    }

    private CmsCommand commandFor(String name) throws CmsError {
        CmsCommand command = _commands.get(name);
        int dash = name.lastIndexOf('-');
        if (command == null && dash > 0 && _store.getTable(name.substring(0, dash)) != null) {
            command = _commands.get(name.substring(dash));
        }
        if (command == null) {
            throw new CmsError(CODE_UNKNOWN_COMMAND, "unknown command: " + name);
        }
        return command;
    }

    /**
     * Checks the login of a cm-authentication element: a password, or a token that is the hex MD5
     * of login + secret.
     * @return the login
     */
    public String authenticate(Element authentication) throws CmsError {
        if (authentication == null || authentication.getAttribute("login").length() == 0) {
            throw new CmsError(CODE_MISSING_AUTHENTICATION, "missing authentication");
        }
        String login = authentication.getAttribute("login");
        Map<String, Node> user = _store.getTable("userProxy").find(login);
        boolean valid = false;
        if (user != null && authentication.hasAttribute("token")) {
            valid = authentication.getAttribute("token").equalsIgnoreCase(md5Hex(login + _secret));
        } else if (user != null && authentication.hasAttribute("password")) {
            valid = authentication.getAttribute("password").equals(CmsStore.text(user.get("password")));
        }
        if (!valid) {
            throw new CmsError(CODE_AUTHENTICATION_FAILED, "authentication failed for " + login);
        }
        return login;
    }

    /** The token login of the login (the code the command app-authCode answers). */
    String token(String login) {
        return md5Hex(login + _secret);
    }

    private static String md5Hex(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
