/*
 * STAND-IN: one cm-request being answered by the CMS stand-in (CmsServer): the logged-in user,
 * the entities its where commands selected, and the cm-response with its codes.
 */
package com.belbelio.stubs.cms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CmsRequest {

    private final CmsStore _store;
    private final String _login;
    private final Element _response;
    private List<Map<String, Node>> _selection;

    CmsRequest(CmsStore store, String login, Element answerPayload, String responseId,
            String requestId) {
        _store = store;
        _login = login;
        _response = Xml.add(answerPayload, "cm-response");
        _response.setAttribute("response-id", responseId);
        _response.setAttribute("request-id", requestId);
        _response.setAttribute("success", "true");
    }

    public CmsStore getStore() {
        return _store;
    }

    /** The login the payload was authenticated with. */
    public String getLogin() {
        return _login;
    }

    /** The document of the answer; elements of codes are created in it. */
    public Document getDocument() {
        return _response.getOwnerDocument();
    }

    /** Adds rows to the selection of this request (several where commands select their union). */
    public void select(List<Map<String, Node>> rows) {
        if (_selection == null) {
            _selection = new ArrayList<Map<String, Node>>();
        }
        for (Map<String, Node> row : rows) {
            if (!_selection.contains(row)) {
                _selection.add(row);
            }
        }
    }

    /** The selected rows, or null if the request had no where command. */
    public List<Map<String, Node>> getSelection() {
        return _selection;
    }

    /** Adds a cm-code to the response and returns it, for the body to be added. */
    public Element addCode(int numeric, String phrase) {
        Element code = Xml.add(_response, "cm-code");
        code.setAttribute("numeric", String.valueOf(numeric));
        code.setAttribute("phrase", phrase);
        return code;
    }

    public Element addOk() {
        return addCode(CmsServer.CODE_OK, "ok");
    }

    /** Adds an error code with its error stack and marks the response as failed. */
    public void addError(int numeric, String phrase) {
        Element error = Xml.add(Xml.add(addCode(numeric, phrase), "errorStack"), "error");
        Xml.add(error, "numeric", String.valueOf(numeric));
        Xml.add(error, "phrase", phrase);
        Xml.add(error, "info");
        _response.setAttribute("success", "false");
    }
}
