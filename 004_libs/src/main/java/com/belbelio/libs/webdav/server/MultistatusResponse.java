package com.belbelio.libs.webdav.server;

import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Composes a so-called "207 Multistatus" XML response element according to the WebDAV standard.
 *
 */
public class MultistatusResponse implements WebDavConstants {

    private final Document document;

    private final Element multistatusElement;

    /**
     * Constructor.
     */
    public MultistatusResponse() {
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            document = builderFactory.newDocumentBuilder().newDocument();
            // The prefix is bound only by the attribute set next, not through namespace-aware DOM
            // calls.
            multistatusElement = document.createElement(withDavNs("multistatus"));
            // Declares the "D" prefix that withDavNs uses on every element name.
            multistatusElement.setAttribute("xmlns:D", "DAV:");
            document.appendChild(multistatusElement);
        } catch (ParserConfigurationException e) {
            // Only the cause's text is kept, not the stack trace.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Add a child node.
     * If the provided node is already a child of this Multistatus element (i.e. the same node is
     * being moved to the new position in the tree), this node is removed from its previous child
     * list.
     *
     * @param newChild the node to add
     *
     * @return the node added
     */
    public Node appendChild(Node newChild) {
        // The node must belong to this response's document, e.g. one made by createDavElement;
        // otherwise the DOM rejects it.
        return multistatusElement.appendChild(newChild);
    }

    /**
     * Create a new DOM element in the DAV namespace in the context of this multi-status response.
     *
     * @param tagName the (local) name of the element
     *
     * @return the newly created element
     *
     * @throws DOMException if the specified name contains an illegal character
     *
     * @see #addDavElement(Element, String)
     * @see #addDavElement(Element, String, String)
     */
    public Element createDavElement(String tagName) throws DOMException {
        return document.createElement(withDavNs(tagName));
    }

    /** Add the DAV namespace prefix to a string. */
    protected final static String withDavNs(String name) {
        // Gives a qualified name such as "D:href"; it relies on the xmlns:D declaration on the
        // root element.
        return new StringBuffer().append("D:").append(name).toString();
    }

    /**
     * Create a new child element in the DAV namespace.
     *
     * @param parent the new element's parent node
     * @param name   the local name of the new element
     *
     * @return the newly created element
     */
    public static Element addDavElement(Element parent, String name) {
        // The prefix is only usable inside a document that declares xmlns:D, such as this
        // response.
        return XMLAPIUtils.addElement(parent, withDavNs(name));
    }

    /**
     * Create a new child element in the DAV namespace. Add the provided text as the new element's
     * only child.
     *
     * @param parent the new element's parent node
     * @param name   the local name of the new element, e.g. "response", "href"
     * @param text   the element's content text, e.g. "/path/to/resource"
     *
     * @return the newly created element
     */
    public static Element addDavElement(Element parent, String name, String text) {
        return XMLAPIUtils.addElement(parent, withDavNs(name), text);
    }

    /**
     * Write the XML-formatted response.
     *
     * @param response the HttpServletResponse where the response is written.
     */
    public void write(HttpServletResponse response) throws IOException {
        // 207 is the WebDAV Multi-Status code; HttpServletResponse has no constant for it, but
        // WebDavConstants does.
        response.setStatus(SC_MULTI_STATUS);
        // The charset must match the encoding XmlUtil writes, which toString reads back as UTF-8.
        response.setContentType("text/xml; charset=\"utf-8\"");
        response.addHeader("Expire", "0");
        OutputStream out = response.getOutputStream();
        XmlUtil.write(document, out);
        // Closing the stream ends the response body, so nothing can be written after this call.
        out.close();
    }

    /** Serialize this Multistatus response as XML formatted response body. */
    public String toString() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlUtil.write(document, out);
            out.close();
            // The bytes are decoded as UTF-8, the same encoding stated in the Content-Type.
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Writing to memory and decoding with a standard charset are not expected to fail.
            throw new RuntimeException("This can never happen.", e);
        }
    }

}
