package com.belbelio.libs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Akzeptiert einen XHTML Dokumentenstrom und bietet Funktionen, um den Dokumenteninhalt und den
 * Titel auszulesen.
 */
public class XhtmlTitleAndBodyExtractor {

    /**
     * Creating the transformer here can throw TransformerConfigurationException, so the
     * constructor has to declare it. One transformer is shared by every getter call, so an
     * instance must not be used by several threads at once.
     */
    private Transformer _transformer = TransformerFactory.newInstance().newTransformer();
    private DocumentBuilder _documentBuilder;

    private Node _body;
    private Node _title;

    /**
     * Erzeugt ein neues XHTML Titel- und Dokumenternt-Auslesen Objekt.
     * @throws TransformerConfigurationException
     * @throws ParserConfigurationException
     * @throws FactoryConfigurationError
     */
    public XhtmlTitleAndBodyExtractor() throws TransformerConfigurationException
      , ParserConfigurationException, FactoryConfigurationError {
        // Without an XML declaration, the output is only the serialized markup of the extracted
        // nodes.
        _transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setValidating(false);
        docBuilderFactory.setCoalescing(false);
        // Entity references stay in the tree as reference nodes and are written out again as
        // references, not as their replacement text.
        docBuilderFactory.setExpandEntityReferences(false);
        docBuilderFactory.setIgnoringComments(false);
        // externe allgemeine Entitaeten werden nicht aufgeloest
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // externe Parameter-Entitaeten und externe DTDs werden nicht geladen
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        _documentBuilder = docBuilderFactory.newDocumentBuilder();
    }

    /**
     * Nimmt den XHTML Dokumentenstrom entgegen und liest Dokumenteninhalt und Titel aus.
     * 
     * @throws SAXException
     * @throws IOException
     */
    public void parseXhtmlDocumentStream(final InputStream inputStream)
        throws SAXException, IOException {
        final InputSource inputSource = new InputSource(inputStream);
        final Document doc = _documentBuilder.parse(inputSource);
        // The title and body nodes are replaced on every parse. Both getters always serialize the
        // results of the last parsed stream.
        _title = extractNodeContent(doc, "title");
        _body = extractNodeContent(doc, "body");
    }

    /*
     * Liest das erste Tag mit dem Namen aus dem Dokumenteninhalt aus und uebertraegt seine
     * Inhalte nach einem DocumentFragment.
     */
    private Node extractNodeContent(Document doc, String tagName) {
        final DocumentFragment fragment = doc.createDocumentFragment();
        NodeList nodeList = doc.getElementsByTagName(tagName);
        // If there is no element with this name, the returned fragment is empty and serializes to
        // an empty string.
        if(nodeList.getLength() > 0) {
            nodeList = nodeList.item(0).getChildNodes();
            // Appending a node to the fragment removes it from its parent. The live child list
            // then shrinks, so item(0) always gives the next child and the loop ends when the list
            // is empty.
            while(nodeList.getLength() > 0) {
                fragment.appendChild(nodeList.item(0));
            }
        }
        return fragment;
    }

    /**
     * Holt sich den Body des Dokumenteninhaltes als String.
     * 
     * @see String
     * @return Body des Dokumenteninhaltes als String
     */
    public String getBodyAsString() {
        return getStringFromDOM(_body);
    }

    /**
     * Hot sich den Titel des Dokumenteninhaltes als String.
     * 
     * @see String
     * @return Titel des Dokumenteninhaltes als String
     */
    public String getTitleAsString() {
        return getStringFromDOM(_title);
    }

    /*
     * Transformiert einen Bereich des Dokumentenbaumes nach einem String.
     */
    private String getStringFromDOM(Node node) {
        final Source source = new DOMSource(node);
        final OutputStream outputStream = new ByteArrayOutputStream();
        final Result result = new StreamResult(outputStream);
        try {
            _transformer.transform(source, result);
        }
        catch (final TransformerException e) {
            // A transformation error does not throw. Its message is returned in place of the
            // content, so callers cannot tell it apart from real text.
            return e.getMessageAndLocation();
        }
        return ((ByteArrayOutputStream) outputStream).toString(StandardCharsets.UTF_8);
    }

}
