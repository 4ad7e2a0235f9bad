/*
 * STAND-IN: the search part of the CMS stand-in (CmsServer), since no search server can be had
 * here. It answers ses-payload ses-search requests and the cm-request command obj-search (whose
 * page the obj-get that follows it answers) from the objects of the stand-in's store: it filters
 * them by the query's terms, sorts them by the sort fields, pages them by offset/length and
 * reports the number of hits. An object's title and last change are those of its edited, else
 * released, content. Every answer is computed from the request and the store.
 */
package com.belbelio.stubs.cms;

import com.belbelio.stubs.cms.CmsServer.CmsError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The query language understood is the one the search conditions render (explicit parser):
 * <code>(field &lt;SUBSTRING&gt; "v")</code>, <code>(field &lt;STARTS&gt; "v")</code>,
 * <code>(field = `v`)</code>, <code>(&lt;PHRASE&gt;(&lt;WILDCARD&gt; `a*`, ...) &lt;IN&gt;
 * field)</code> and groups joined by <code>&lt;AND&gt;</code> or <code>&lt;OR&gt;</code>, with
 * backslash escapes inside quotes; text is compared without case. The simple parser reads
 * <code>field &lt;#SUBSTRING&gt; "v"</code>, <code>field = "v"</code>, <code>field &gt; date</code>,
 * <code>field &lt;#WITHINDAYS&gt; n</code> and <code>&lt;#AND&gt; ( t , t )</code>,
 * <code>&lt;#OR&gt; ( t , t )</code> (the queries SESObjectQuery builds); dates are compared in their
 * ISO form (yyyyMMddHHmmss). Anything else is answered with the error {@link #CODE_QUERY_SYNTAX}.
 */
public class CmsSearch {

    public static final int CODE_QUERY_SYNTAX = 40001;

    /** The entity searched. */
    private static final String ENTITY = "obj";

    /** The fields of an object that its content holds. */
    private static final String[] CONTENT_FIELDS = {"title", "lastChanged"};

    private final CmsServer _server;

    private CmsSearch(CmsServer server) {
        _server = server;
    }

    static void register(CmsServer server) {
        final CmsSearch search = new CmsSearch(server);
        server.registerPayloadHandler("ses-payload", search::handleSesPayload);
        server.registerCommand("obj-search", search::objSearch);
    }

    // ---- cm-request obj-search

    /**
     * Answers the statistics (hits) if the return option asks for them and selects the rows of the
     * requested page, for the obj-get that follows; no hit gives the no-entries code.
     */
    private void objSearch(Element command, CmsRequest request) throws CmsError {
        List<Map<String, Node>> hits = find(request.getStore(), text(command, "parser"), text(command, "query"),
            maxDocs(text(command, "maxDocs")), Collections.<Element>emptyList());
        boolean statistics = text(command, "returnOption").endsWith("Statistics");
        if (statistics && hits.isEmpty()) {
            request.addCode(CmsServer.CODE_NO_ENTRIES_FOUND, "no entries found");
        } else if (statistics) {
            Xml.add(Xml.add(request.addOk(), "statistics"), "hits", String.valueOf(hits.size()));
        }
        // without offsets from the first hit, all of them
        request.select(page(hits, number(text(command, "offsetStart"), 1), number(text(command, "offsetLength"), hits.size())));
    }

    // ---- ses-payload

    private Document handleSesPayload(Element payload) {
        Document answer = Xml.newDocument();
        Element answerPayload = (Element) answer.appendChild(answer.createElement("ses-payload"));
        answerPayload.setAttribute("payload-id", "ses-" + System.nanoTime());
        answerPayload.setAttribute("timestamp", payload.getAttribute("timestamp"));
        Xml.add(Xml.add(answerPayload, "ses-header"), "ses-sender").setAttribute("name", "cms-standin");

        CmsError loginError = null;
        try {
            _server.authenticate(Xml.child(Xml.child(payload, "ses-header"), "ses-authentication"));
        } catch (CmsError e) {
            loginError = e;
        }
        int n = 0;
        for (Element request : Xml.children(payload, "ses-request")) {
            Element response = Xml.add(answerPayload, "ses-response");
            response.setAttribute("response-id", "r" + (++n));
            response.setAttribute("request-id", request.getAttribute("request-id"));
            response.setAttribute("success", "true");
            try {
                if (loginError != null) {
                    throw loginError;
                }
                for (Element search : Xml.children(request, "ses-search")) {
                    sesSearch(search, response);
                }
            } catch (CmsError e) {
                Element code = sesCode(response, e.getCode(), e.getMessage());
                Element error = Xml.add(Xml.add(code, "errorStack"), "error");
                Xml.add(error, "numeric", String.valueOf(e.getCode()));
                Xml.add(error, "phrase", e.getMessage());
                response.setAttribute("success", "false");
            }
        }
        return answer;
    }

    private void sesSearch(Element search, Element response) throws CmsError {
        Element query = Xml.child(search, "query");
        List<Map<String, Node>> hits = find(_server.getStore(), query == null ? "" : query.getAttribute("parser"),
            text(search, "query"), maxDocs(text(search, "maxDocs")), Xml.children(Xml.child(search, "sortOrder"), "sortField"));
        if (hits.isEmpty()) {
            sesCode(response, CmsServer.CODE_NO_ENTRIES_FOUND, "no entries found");
            return;
        }
        Element offset = Xml.child(search, "offset");
        Element results = Xml.add(sesCode(response, CmsServer.CODE_OK, "ok"), "searchResults");
        results.setAttribute("hits", String.valueOf(hits.size()));
        for (Map<String, Node> row : page(hits, number(text(offset, "start")), number(text(offset, "length")))) {
            Element record = Xml.add(results, "record");
            for (Element field : Xml.children(Xml.child(search, "resultRecord"), "resultField")) {
                String name = field.getTextContent().trim();
                // every hit fulfils the whole boolean query, so all hits are equally relevant
                Xml.add(record, name, "score".equals(name) ? "1.0" : CmsStore.plain(view(_server.getStore(), row).get(name)));
            }
        }
    }

    private static Element sesCode(Element response, int numeric, String phrase) {
        Element code = Xml.add(response, "ses-code");
        code.setAttribute("numeric", String.valueOf(numeric));
        code.setAttribute("phrase", phrase);
        return code;
    }

    // ---- searching

    /**
     * The matching rows of the store in the order of the sort fields (store order at ties), for
     * the parser "explicit" or "simple".
     */
    private static List<Map<String, Node>> find(final CmsStore store, String parser, String query, int maxDocs,
            final List<Element> sortFields) throws CmsError {
        if (!"explicit".equals(parser) && !"simple".equals(parser)) {
            throw new CmsError(CODE_QUERY_SYNTAX, "unknown parser: " + parser);
        }
        Match match = new Parser(query, "simple".equals(parser)).parse();
        CmsStore.Table table = store.getTable(ENTITY);
        List<Map<String, Node>> hits = new ArrayList<Map<String, Node>>();
        synchronized (table) {
            for (Map<String, Node> row : table.rows) {
                if (match.matches(view(store, row))) {
                    hits.add(row);
                }
            }
        }
        Collections.sort(hits, new Comparator<Map<String, Node>>() {
            public int compare(Map<String, Node> a, Map<String, Node> b) {
                for (Element field : sortFields) {
                    String name = field.getTextContent().trim();
                    int c = CmsStore.plain(view(store, a).get(name)).compareToIgnoreCase(CmsStore.plain(view(store, b).get(name)));
                    if (c != 0) {
                        return "desc".equals(field.getAttribute("direction")) ? -c : c;
                    }
                }
                return 0;
            }
        });
        return hits.size() > maxDocs ? hits.subList(0, maxDocs) : hits;
    }

    /** The rows from the one-based start, at most length of them. */
    private static List<Map<String, Node>> page(List<Map<String, Node>> hits, int start, int length) {
        int from = Math.min(Math.max(start, 1) - 1, hits.size());
        return new ArrayList<Map<String, Node>>(hits.subList(from, Math.min(from + length, hits.size())));
    }

    private static int maxDocs(String text) throws CmsError {
        return text.length() == 0 || "unlimited".equals(text) ? Integer.MAX_VALUE : number(text);
    }

    /** The object row with the content fields of its edited, else released, content. */
    private static Map<String, Node> view(CmsStore store, Map<String, Node> row) {
        CmsStore.Table contents = store.getTable("content");
        Map<String, Node> content = contents.find(CmsStore.text(row.get("editedContent")));
        content = content != null ? content : contents.find(CmsStore.text(row.get("releasedContent")));
        Map<String, Node> view = new HashMap<String, Node>(row);
        for (String field : CONTENT_FIELDS) {
            if (content != null && content.containsKey(field)) {
                view.put(field, content.get(field));
            }
        }
        return view;
    }

    private static int number(String text, int missing) throws CmsError {
        return text.length() == 0 ? missing : number(text);
    }

    private static int number(String text) throws CmsError {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CmsError(CODE_QUERY_SYNTAX, "not a number: '" + text + "'");
        }
    }

    private static String text(Element parent, String name) {
        return CmsStore.text(Xml.child(parent, name)).trim();
    }

    private static String lower(Node value) {
        return CmsStore.text(value).toLowerCase(Locale.ROOT);
    }

    /** A parsed query condition. */
    interface Match {
        boolean matches(Map<String, Node> row);
    }

    /** Reads the query text, see the class comment. */
    static final class Parser {
        private final String _text;
        private final boolean _simple;
        private int _pos;

        Parser(String text, boolean simple) {
            _text = text;
            _simple = simple;
        }

        Match parse() throws CmsError {
            skipSpaces();
            if (_pos == _text.length()) {
                return row -> true;
            }
            Match match = _simple ? simpleTerm() : term();
            skipSpaces();
            if (_pos < _text.length()) {
                throw error("unexpected text");
            }
            return match;
        }

        private Match term() throws CmsError {
            expect("(");
            skipSpaces();
            Match match;
            if (_text.startsWith("(", _pos)) {
                match = group();
            } else if (_text.startsWith("<PHRASE>", _pos)) {
                match = phrase();
            } else {
                match = comparison();
            }
            skipSpaces();
            expect(")");
            return match;
        }

        private Match group() throws CmsError {
            final List<Match> parts = new ArrayList<Match>();
            parts.add(term());
            String operator = null;
            for (skipSpaces(); !_text.startsWith(")", _pos); skipSpaces()) {
                String next = _text.startsWith("<AND>", _pos) ? "<AND>" : _text.startsWith("<OR>", _pos) ? "<OR>" : null;
                if (next == null || (operator != null && !operator.equals(next))) {
                    throw error("<AND> or <OR> expected");
                }
                operator = next;
                _pos += next.length();
                skipSpaces();
                parts.add(term());
            }
            return join(parts, "<OR>".equals(operator));
        }

        /** Matches if any part matches (any), else if all parts match. */
        private static Match join(final List<Match> parts, final boolean any) {
            return row -> {
                for (Match part : parts) {
                    if (part.matches(row) == any) {
                        return any;
                    }
                }
                return !any;
            };
        }

        /** A term of the simple parser, see the class comment. */
        private Match simpleTerm() throws CmsError {
            skipSpaces();
            boolean any = _text.startsWith("<#OR>", _pos);
            if (any || _text.startsWith("<#AND>", _pos)) {
                _pos += any ? "<#OR>".length() : "<#AND>".length();
                skipSpaces();
                expect("(");
                List<Match> parts = new ArrayList<Match>();
                parts.add(simpleTerm());
                for (skipSpaces(); _text.startsWith(",", _pos); skipSpaces()) {
                    _pos++;
                    parts.add(simpleTerm());
                }
                expect(")");
                return join(parts, any);
            }
            final String field = name();
            skipSpaces();
            if (_text.startsWith("<#SUBSTRING>", _pos) || _text.startsWith("=", _pos)) {
                final boolean equals = _text.startsWith("=", _pos);
                _pos += equals ? 1 : "<#SUBSTRING>".length();
                skipSpaces();
                final String value = quoted('"').toLowerCase(Locale.ROOT);
                return row -> equals ? lower(row.get(field)).equals(value) : lower(row.get(field)).contains(value);
            } else if (_text.startsWith("<#WITHINDAYS>", _pos) || _text.startsWith(">", _pos)) {
                boolean days = _text.startsWith("<#WITHINDAYS>", _pos);
                _pos += days ? "<#WITHINDAYS>".length() : 1;
                skipSpaces();
                int start = _pos;
                while (_pos < _text.length() && Character.isLetterOrDigit(_text.charAt(_pos))) {
                    _pos++;
                }
                final String since = days ? daysAgo(number(_text.substring(start, _pos))) : _text.substring(start, _pos);
                return row -> CmsStore.plain(row.get(field)).compareTo(since) > 0;
            }
            throw error("unknown operator");
        }

        private Match phrase() throws CmsError {
            expect("<PHRASE>");
            skipSpaces();
            expect("(");
            final List<Pattern> words = new ArrayList<Pattern>();
            for (;;) {
                skipSpaces();
                if (_text.startsWith("<WILDCARD>", _pos)) {
                    _pos += "<WILDCARD>".length();
                    skipSpaces();
                }
                String word = quoted('`');
                if (word.length() > 0) {
                    words.add(wildcard(word));
                }
                skipSpaces();
                if (!_text.startsWith(",", _pos)) {
                    break;
                }
                _pos++;
            }
            expect(")");
            skipSpaces();
            expect("<IN>");
            skipSpaces();
            final String field = name();
            return row -> {
                String[] text = lower(row.get(field)).split("\\s+");
                for (int start = 0; !words.isEmpty() && start + words.size() <= text.length; start++) {
                    int k = 0;
                    while (k < words.size() && words.get(k).matcher(text[start + k]).matches()) {
                        k++;
                    }
                    if (k == words.size()) {
                        return true;
                    }
                }
                return false;
            };
        }

        private Match comparison() throws CmsError {
            final String field = name();
            skipSpaces();
            if (_text.startsWith("<SUBSTRING>", _pos) || _text.startsWith("<STARTS>", _pos)) {
                final boolean starts = _text.startsWith("<STARTS>", _pos);
                _pos += starts ? "<STARTS>".length() : "<SUBSTRING>".length();
                skipSpaces();
                final String value = quoted('"').toLowerCase(Locale.ROOT);
                return row -> starts ? lower(row.get(field)).startsWith(value) : lower(row.get(field)).contains(value);
            } else if (_text.startsWith("=", _pos)) {
                _pos++;
                skipSpaces();
                final String value = quoted('`').toLowerCase(Locale.ROOT);
                return row -> lower(row.get(field)).equals(value);
            }
            throw error("unknown operator");
        }

        /** The ISO form (yyyyMMddHHmmss, GMT) of the time the days ago. */
        private static String daysAgo(int days) {
            return CmsStore.iso().format(new Date(System.currentTimeMillis() - days * 86400000L));
        }

        private String name() throws CmsError {
            int start = _pos;
            while (_pos < _text.length() && (Character.isLetterOrDigit(_text.charAt(_pos)) || _text.charAt(_pos) == '_')) {
                _pos++;
            }
            if (start == _pos) {
                throw error("field name expected");
            }
            return _text.substring(start, _pos);
        }

        /** The text between the quotes, with the backslash escapes undone. */
        private String quoted(char quote) throws CmsError {
            expect(String.valueOf(quote));
            StringBuilder value = new StringBuilder();
            while (_pos < _text.length() && _text.charAt(_pos) != quote) {
                if (_text.charAt(_pos) == '\\' && _pos + 1 < _text.length()) {
                    _pos++;
                }
                value.append(_text.charAt(_pos++));
            }
            expect(String.valueOf(quote));
            return value.toString();
        }

        private static Pattern wildcard(String word) {
            StringBuilder regex = new StringBuilder();
            for (char c : word.toLowerCase(Locale.ROOT).toCharArray()) {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return Pattern.compile(regex.toString());
        }

        private void expect(String token) throws CmsError {
            if (!_text.startsWith(token, _pos)) {
                throw error("'" + token + "' expected");
            }
            _pos += token.length();
        }

        private void skipSpaces() {
            while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
                _pos++;
            }
        }

        private CmsError error(String message) {
            return new CmsError(CODE_QUERY_SYNTAX, "query syntax: " + message + " at " + _pos + " in " + _text);
        }
    }
}
