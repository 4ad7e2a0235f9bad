package com.belbelio.libs.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementierung zum Lesen und Verwalten von Konfigurationseinstellungen in
 * XML.
 *
 * Diese Klasse ermoeglicht das Anlegen und Bearbeiten von Konfigurationen in
 * XML-Dateien. Aus diesen Dateien koennen die Werte wieder ausgelesen werden.
 *
 * Die XML-Struktur beinhaltet nur Elemente und Zeichen. Mit den Elementen
 * koennen komplexe Objekte gebildet werden.
 */
public class XmlConfig {
	private final static String LCL_CONFIG_ENTRY_NOT_FOUND =
		"config_entry_not_found";
	private final static String LCL_INVALID_KEY_FORMAT =
		"invalid_key_format";

	protected Document configXml;
	protected boolean isChanged;


	/**
	 * Erzeugt ein leeres Config in XML.
	 */
	public XmlConfig() {
		try {
			DocumentBuilderFactory builderFactory =
				DocumentBuilderFactory.newInstance();
			builderFactory.setValidating(false);
			configXml = builderFactory.newDocumentBuilder().newDocument();

		} catch (ParserConfigurationException e) {
			// The error is unchecked, so this constructor declares no parser exception.
			throw new InternalError("Cannot initialize parser: " + e);
		}

		// A new config always starts with a single root element named "configuration" and no
		// entries.
		configXml.appendChild(configXml.createElement("configuration"));
		isChanged = false;
	}

	/**
	 * Erzeugt eine XML-Config aus einer XML-Zeichenkette.
	 *
	 * @param xmlDocumentString
	 *            XML-Datei als Zeichenkette
	 */
	public XmlConfig(String xmlDocumentString)
	throws org.xml.sax.SAXException, IOException {
		StringReader reader = new StringReader(xmlDocumentString);
		try {
			DocumentBuilderFactory builderFactory =
				DocumentBuilderFactory.newInstance();
			builderFactory.setValidating(false);
			// externe Entitaeten werden nicht aufgeloest
			builderFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
			configXml = builderFactory.newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(reader));

		} catch (ParserConfigurationException e) {
			// this case is not possible
			throw new InternalError(e.toString());
		}

		// Normalizing merges adjacent text nodes, so an element's first child holds its whole text
		// value for getValue and setValue.
		configXml.getDocumentElement().normalize();
		isChanged = false;
	}

	/**
	 * Erzeugt ein Config-XML aus dem angefragten Datenstrom.
	 *
	 * @param stream
	 *            XML-Daten als Zeichenkette
	 *
	 * @see org.w3c.dom.Document
	 */
	public XmlConfig(InputStream stream)
	throws org.xml.sax.SAXException, IOException {
		try {
			DocumentBuilderFactory builderFactory =
				DocumentBuilderFactory.newInstance();
			builderFactory.setValidating(false);
			// externe Entitaeten werden nicht aufgeloest
			builderFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
			configXml = builderFactory.newDocumentBuilder().parse(stream);

		} catch (ParserConfigurationException e) {
			// this case is not possible
			throw new InternalError(e.toString());
		}

		configXml.getDocumentElement().normalize();
		isChanged = false;
	}

	/**
	 * Erzeugt ein Config aus einem gelesenen Xml-Dokument.
	 *
	 * @param xmlDocument
	 *            Xml-Dokument, aus dem ein Config erzeugt werden soll
	 *
	 * @see org.w3c.dom.Document
	 */
	public XmlConfig(Document xmlDocument) {
		configXml = xmlDocument;

		configXml.getDocumentElement().normalize();
		isChanged = false;
	}

	/**
	 * Prueft, ob die Konfiguration seit dem laden oder schreiben veraendert
	 * wurde.
	 */
	public boolean isChanged() {
		return this.isChanged;
	}

	/**
	 * Liest den Wert zum uebergebenen Schluessel aus der Config.
	 *
	 * @param key
	 *            Konfigurationsschluessel unter dem gesucht werden soll
	 * @param defaultValue Wert, der geliefert wird, wenn der Schluessel nicht vorhanden ist
	 * @return gefundener Wert
	 */
	public String getValue (String key, String defaultValue) {
		try {
			return getValue(key);
		} catch (ConfigException e) {
			return defaultValue;
		}
	}

	/**
	 * Liest den Wert zum uebergebenen Schluessel aus der Config aus.
	 *
	 * Kann ein passendes Element nicht ermittelt werden, so wird eine
	 * ConfigException geworfen.
	 *
	 * @param key
	 *            Konfigurationsschluessel unter dem gesucht werden soll
	 *
	 * @return Wert, der unter dem Schluessel gefunden wurde
	 */
	public String getValue (String key)
		throws ConfigException
	{
		String text = "";
		Element element = getElement (key);
		if (element.hasChildNodes ()) {
			// Only the first child node is read. If that child is an element, the DOM node value
			// is null rather than text.
			text = element.getFirstChild().getNodeValue();
		}
		return text;
	}

	/**
	 * Liefert den Wert des Stamm-Elements der Konfiguration.
	 *
	 * Das Stamm-Element hat keinen Namen.
	 *
	 * @return Wert des Stamm-Elements
	 */
	public String getValue ()
		throws ConfigException
	{
		// splitKey("") gives an empty list, so this resolves to the root element itself.
		return getValue("");
	}

	/**
	 * Liefert das Wurzelelement des XML-Baumes.
	 *
	 * Indirekte Methode fuer den direkten Zugriff auf das XML-Element.
	 *
	 * @return Wurzel-Element des XML-Baums
	 *
	 * @see org.w3c.dom.Document#getDocumentElement()
	 * @see org.w3c.dom.Element
	 */
	public Element getRootElement()
		throws ConfigException
	{
		return getElement("");
	}

	/**
	 * Liefert ein Element aus der Konfiguration.
	 *
	 * Das Element findet sich unter dem Pfad key.
	 *
	 * Die einzelnen Ebenen werden durch Punkte abgetrennt.
	 *
	 *
	 * @param key
	 *            Konfigurationsschluessel unter dem gesucht werden soll
	 *
	 * @return Element, welches im XML-Baum gefunden wurde
	 *
	 * @see org.w3c.dom.Document#getDocumentElement()
	 * @see org.w3c.dom.Element
	 */
	public Element getElement(String key)
		throws ConfigException
	{
		Element element =
			getElement(configXml.getDocumentElement(), splitKey(key));

		if(element == null)
			throw new ConfigException(LCL_CONFIG_ENTRY_NOT_FOUND
				, new Object[] {key});

		return element;
	}


	/**
	 * Liefert das Element, das ueber die Teilschluessel vom uebergebenen
	 * Element aus erreicht wird, oder null.
	 */
	protected Element getElement (Element startElement, List subKeys) {
		Iterator i = subKeys.iterator();
		while ((startElement != null) && i.hasNext()) {
			String key = (String) i.next();
			// A missing attribute yields "" from getAttribute, so elements without "type" are
			// treated as maps.
			if (startElement.getAttribute("type").equals("list")) {
				// fuer Listen ist key ein Zahl
				int index = Integer.parseInt(key);
				startElement = getNthSubElement(startElement, index);
			}
			else
				// fuer Maps ist key der Name des sub-Elements
				startElement = getFirstSubElementWithName(startElement, key);
		}
		return startElement;
	}

	/**
	 * Gibt alle uebergeordneten Schluessel zurueck.
	 *
	 * D.h. der uebergebene Schluessel ist bezogen auf das Stammelement der
	 * Konfiguration.
	 *
	 * @return Liste aller Schluessel auf diesem Level
	 */
	public List getKeys ()
		throws ConfigException
	{
		return getKeys("");
	}

	/**
	 * Gibt alle untergeordneten Schluessel zurueck.
	 *
	 * D.h. der in den Konfigurationsdateien selbst syntaktisch enthaltene
	 * Aufbau der Konfiguration wird auf der uebergebenen Ebene zurueck gegeben.
	 *
	 * @param key
	 *            uebergeordneter Schluessel unter dem gesucht werden soll
	 *
	 * @return Liste aller Schluessel auf diesem Level
	 */
	public List getKeys (String key)
		throws ConfigException
	{
		Element element = getElement(key);
		List elements = getSubElements(element);

		List keys = new ArrayList();
		// bei Listen wird 'index' benutzt, sonst 'name'
		if (element.getAttribute("type").equals("list")) {
			// List keys are the positions 0..n-1, not tag names.
			for (int i = 0; i < elements.size(); i++)
				keys.add(String.valueOf(i));
		}
		else {
			for (int i = 0; i < elements.size(); i++) {
				Element e = (Element)elements.get(i);
				keys.add(e.getTagName());
			}
		}

		return keys;
	}

	/**
	 * Gibt alle Werte untergeordneter Elemente zurueck.
	 *
	 * @return Liste aller Werte auf diesem Level
	 */
	public List getValues ()
		throws ConfigException
	{
		return getValues("");
	}

	/**
	 * Gibt alle Werte untergeordneter Elemente zurueck.
	 *
	 * @param key
	 *            uebergeordneter Schluessel unter dem gesucht werden soll
	 * @return Liste aller Werte auf diesem Level
	 */
	public List getValues (String key)
		throws ConfigException
	{
		Element e = getElement(key);
		List elements = getSubElements(e);
		Iterator i = elements.iterator();
		List values = new ArrayList();

		while (i.hasNext()) {
			Element element = (Element)i.next();
			if (element.hasChildNodes()) {
				String value = element.getFirstChild().getNodeValue();
				values.add(value);
			}
			else
				values.add("");
		}

		return values;
	}

	/**
	 * Gibt alle Schluesse/Wert-Paare zurueck.
	 *
	 * @return Map aller Schluessel/Wert-Paare auf diesem Level
	 */
	public Map getMap()
		throws ConfigException
	{
		return getMap("");
	}


	/**
	 * Gibt alle Schluessel/Wert-Paare zurueck.
	 *
	 * @param key uebergeordneter Schluessel unter dem gesucht werden soll
	 * @return Map aller Schluessel/Wert-Paare auf diesem Level
	 */
	public Map getMap(String key)
		throws ConfigException
	{
		List elements = getSubElements(getElement(key));
		Iterator i = elements.iterator();
		Element element;
		Map map = new HashMap();
		while(i.hasNext()) {
			element = (Element)i.next();
			String value = "";
			if(element.hasChildNodes())
				value = element.getFirstChild().getNodeValue();
			// If several children share a tag name, the later one overwrites the earlier one in
			// the map.
			map.put(element.getTagName(), value);
		}

		return map;
	}

	/**
	 * Liefert die Anzahl der Elemente anhand des uebergebenen Schlusses.
	 *
	 * @param key
	 *            uebergeordneter Schluessel unter dem gesucht werden soll
	 */
	public int getSize (String key)
		throws ConfigException
	{
		Element element = getElement(key);
		List elements = getSubElements(element);

		return elements.size();
	}

	/*
	 * Liefert das Sub-Element zum Schluessel und legt es an, falls es fehlt.
	 */
	protected Element smartGetSubElement(Document doc, Element startElement,
	                                     String key)
		throws ConfigException
	{
		Element newElement = null;
		try {
			if (startElement.getAttribute("type").equals("list")) {
				// fuer Listen ist key die Zahl des Eintrags
				int index = Integer.parseInt(key);
				newElement = getNthSubElement(startElement, index);
				// Only one element is appended, whatever the index is. For example, asking for
				// index 5 in a list of 2 appends a third item at index 2.
				if (newElement == null) {
					// doesn't exist - create and append a default element
					Element firstElement=getNthSubElement(startElement,0);
					String tagName;
					// A new list item takes the tag name of the existing first item, so all items
					// keep the same name; an empty list uses "item".
					if(firstElement != null)
						tagName=firstElement.getTagName();
					else
						tagName="item";
					newElement = doc.createElement(tagName);
					startElement.appendChild(newElement);
					this.isChanged = true;
				}
			}
			else {
				// fuer Maps ist key der Name des sub-Elements
				newElement = getFirstSubElementWithName(startElement, key);
				// if the Element does not exist - add it
				if (newElement == null) {
					newElement = doc.createElement(key);
					startElement.appendChild(newElement);
					this.isChanged = true;
				}
			}
		} catch (NumberFormatException e) {
			throw new ConfigException(LCL_INVALID_KEY_FORMAT, new Object[] {key});
		}
		return newElement;
	}

	/**
	 * Setzt einen Wert unter dem uebergebenen Schluessel in Datei dieses Configs.
	 *
	 * Dabei wird der vorgehaltene Inhalt nicht veraendert. Bei Persistierung
	 * dieses Configs werden die neuen Werte bzw. Schluessel ergaenzt.
	 *
	 * Dazu werden die fehlenden Ebenen der uebergeordneten Schluessel
	 * automatisch ergaenzt.
	 *
	 * @param key
	 *            Schluessel unter dem die Wert gespeichert werden sollen
	 * @param value
	 *            Wert der unter dem Schluessel gespeichert werden soll
	 */
	public void setValue (String key, String value)
		throws ConfigException
	{
		setValue (configXml, configXml.getDocumentElement(), splitKey (key), value);
	}

	/**
	 * Setzt einen Wert unter dem uebergebenen Schluessel in Datei dieses Configs.
	 *
	 * Die Methode sucht zuerst per getElement ein Element. Haengt die in key
	 * uebergebene Hierachie an dieses uebergebene Element an es nicht das
	 * Element "key" existiert. Der entsprechende Wert wird dann gesetzt oder
	 * das existierende ueberschrieben.
	 *
	 * @param subKeys
	 *            Teilschluessel unter denen die Wert gespeichert werden sollen
	 * @param value
	 *            Wert der unter dem Schluessel gespeichert werden soll
	 *
	 * @see XmlConfig#getElement
	 */
	protected synchronized void setValue (
		Document doc, Element startElement, List subKeys, String value )
		throws ConfigException
	{
		Element newElement;

		// subKeys is used up by this call through remove(0). Callers must pass a list they do not
		// need afterwards; splitKey always builds a new one.
		String key = (String) subKeys.get(0);
		newElement = smartGetSubElement(doc, startElement, key);

		// Missing intermediate elements have already been created by smartGetSubElement before the
		// recursion continues.
		if (subKeys.size() > 1) {
			// weiter in die Element-Hierarchie hinein
			subKeys.remove(0);
			setValue(doc, newElement, subKeys, value);
		}
		else if (subKeys.size() > 0) {
			// fertig
			if(newElement.hasChildNodes()) {
				String text =
					newElement.getFirstChild().getNodeValue();
				// isChanged is only set when the stored text actually differs.
				if(! text.equals(value)) {
					newElement.getFirstChild().setNodeValue(value);
					this.isChanged = true;
				}
			}
			else {
				assert value != null;
				newElement.appendChild(doc.createTextNode(value));
				this.isChanged = true;
			}
		}
	}

	/**
	 * Setzt einen Wert als neuen Eintrag in einer Werteliste.
	 *
	 * Der Eintrag wird nach dem vorhandenen Eintrag angehaengt und behaelt
	 * daher den Zustand der Persistierung.
	 *
	 * @param key
	 *            uebergeodneter Schluessel der Wertefolge
	 *
	 * @see setValue
	 */
	public void appendValue (String key, String value)
		throws ConfigException
	{
		// The current size is the next free index. For example, key "servers" with 2 items becomes
		// "servers.2".
		int nextIndex = getSize(key);
		// An empty key means the root, so no leading dot is added.
		key += (key.equals("") ? "" : ".") + nextIndex;
		setValue(key, value);
	}

	/**
	 * Entfernt den unter dem uebergebenen Schluessel stehenden Wert.
	 *
	 * @param key
	 *            Schluessel unter dem der Wert gespeichert ist
	 */
	public void remove (String key) {
		remove(configXml.getDocumentElement(), splitKey(key));
	}

	/**
	 * Entfernt das Element unter Betrachtung des uebergebenen Elements.
	 *
	 *
	 * @param subKeys
	 *            Teilschluessel unter denen der Wert gespeichert ist
	 */
	protected synchronized void remove (Element startElement, List subKeys) {
		Element elementToRemove;
		String key = (String) subKeys.get(0);
		// As in getElement, a non-numeric key on a list throws NumberFormatException.
		if(startElement.getAttribute("type").equals("list")) {
			// fuer Listen ist key die Zahl des Eintrags
			int index = Integer.parseInt(key);
			elementToRemove = getNthSubElement(startElement, index);
		}
		else {
			// fuer Maps ist key der Name des sub-Elements
			elementToRemove = getFirstSubElementWithName(startElement, key);
		}

		// A path that does not exist is ignored silently, and isChanged stays unchanged.
		if(elementToRemove != null) {
			if(subKeys.size() > 1) {
				// This consumes subKeys in the same way as setValue.
				subKeys.remove(0);
				remove(elementToRemove, subKeys);
			}
			else {
				startElement.removeChild(elementToRemove);
			 	this.isChanged = true;
			}
		}
	}

	/**
	 * Fuegt ein Attribut zum uebergebenen Element hinzu.
	 *
	 * @param key
	 *            Schluessel unter dem das Element gespeichert ist
	 * @param name
	 *            Name des anzulegenden Attributs
	 * @param value
	 *            Wert des anzulegenden Attributs
	 */
	public synchronized void setAttribute(String key, String name, String value)
		throws ConfigException
	{
		Element e = getElement(key);
		Attr a = configXml.createAttribute(name);
		a.setValue(value);
		e.setAttributeNode(a);
		// isChanged is set even if the attribute already had the same value.
		this.isChanged = true;
	}

	/**
	 * Liefert ein Attribut zum uebergebenen Element.
	 *
	 * @param key
	 *            Schluessel unter dem das Element gespeichert ist
	 * @param name
	 *            Name des gesuchten Attributs
	 */
	public String getAttribute(String key, String name)
		throws ConfigException
	{
		Element e = getElement(key);
		Attr a = e.getAttributeNode(name);
		if (a == null)
			throw new ConfigException(LCL_CONFIG_ENTRY_NOT_FOUND
				, new Object[] {key});
		return a.getValue();
	}

	/**
	 * Legt die unter 'key' uebergebene Liste an.
	 *
	 * Ein ggf. mit diesem Schluessel vorhandenes Element wird als Liste
	 * markiert.
	 */
	public void createList (String key)
		throws ConfigException
	{
		createList(configXml, configXml.getDocumentElement(),
				   splitKey(key));
	}

	/**
	 * Prueft, ob unter diesem Schluessel eine Wertefolge vorgehalten wird.
	 *
	 * Key sollte dabei auf einen Wert unter dem Stamm-Element der
	 * Konfiguration zeigen, da in diesem Fall keine Wertliste gelesen werden
	 * kann.
	 *
	 * @param key
	 *            Schluessel unter dem gesucht werden soll
	 * @return true wenn Wertefolge unter Schluessel vorhanden, sonst false
	 */
	public boolean isList (String key) {
		try {
			Element element = getElement(key);
			// Lookup failure is reported as false instead of an exception.
			return (element.getAttribute("type").equals("list"));
		} catch (ConfigException e) {
			// not found
			return false;
		}
	}

	/*
	 * siehe setValue fuer Details
	 */
	protected void createList (
		Document doc, Element startElement, List subKeys)
		throws ConfigException
	{
		String key = (String) subKeys.get(0);
		Element newElement = smartGetSubElement(doc, startElement, key);

		if(subKeys.size() > 1) {
			// set key subpart does also create a Map at newElement
			subKeys.remove(0);
			createList(doc, newElement, subKeys);
		}
		else {

			// An existing element keeps its children; it is only marked as a list, so its child
			// elements become index-addressed.
			Attr a = doc.createAttribute("type");
			a.setValue("list");
			newElement.setAttributeNode(a);

			this.isChanged = true;
		}
	}

	/**
	 * Liefert einen String mit der Text-Ausgabe der Config.
	 *
	 * Hierbei handelt es sich um die Ausgabe des XML-Dokuments dieses Configs.
	 *
	 * @return Textliche Ausgabe der Konfiguration
	 */
	public String toString () {
		try {
			StringWriter out = new StringWriter();
			// write does not reset isChanged.
			write(out);
			out.close();
			return out.toString();
		}
		catch (IOException e) {
			return "Could not build string: " + e;
		}
	}

	/**
	 * Gibt das intern gespeicherte Dokument zurueck.
	 *
	 * @return aktuelles XML-Dokument
	 */
	public Document getDocument() {
		return this.configXml;
	}

	/**
	 * Persistiert die Konfiguration in den uebergebenen Ausgabe-Writer.
	 *
	 * @param out
	 *            Dokumentenwriter, der die Konfiguration aufnehmen soll
	 *
	 * @throws IOException
	 */
	public void write (Writer out)
		throws IOException
	{
		try {
			Transformer transformer =
				TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(configXml)
				                 ,new StreamResult(out));
		} catch (TransformerConfigurationException e) {
			throw new InternalError(e.toString());
		} catch (TransformerException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Persistiert die Konfiguration in den uebergebenen Ausgabestrom.
	 *
	 * @param out
	 *            Dokumentenstrom, der die Konfiguration aufnehmen soll
	 *
	 * @throws IOException
	 */
	public void write (OutputStream out)
		throws IOException
	{
		try {
			Transformer transformer =
				TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(configXml)
				                 ,new StreamResult(out));
		} catch (TransformerConfigurationException e) {
			throw new InternalError(e.toString());
		} catch (TransformerException e) {
			throw new IOException(e.getMessage());
		}
	}


	/**
	 * Liefert eine Liste mit allen Sub-Elements mit Namen name.
	 */
	protected List getSubElementsWithName (Element node, String name) {
		List v = new ArrayList();
		for (Node child = node.getFirstChild();
		     child != null;
		     child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE &&
			    child.getNodeName().equals(name))
				v.add(child);
		}
		return v;
	}

	/**
	 * Liefert eine Liste mit allen Sub-Elements
	 */
	protected List getSubElements (Element node) {
		List v = new ArrayList();
		for (Node child = node.getFirstChild();
		     child != null;
		     child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				v.add(child);
		}
		return v;
	}

	/**
	 * Liefert das erste Sub-Element mit Namen name
	 */
	protected Element getFirstSubElementWithName (Element node, String name) {
		for (Node child = node.getFirstChild();
		     child != null;
		     child = child.getNextSibling())
			if (child.getNodeType() == Node.ELEMENT_NODE)
				if (child.getNodeName().equals(name))
					return (Element) child;
		return null;
	}

	/**
	 * Liefert das n-te Sub-Element, wobei n bei 0 beginnt,
	 * oder null, wenn es in diesem Element kein n-tes Sub-Element gibt.
	 */
	@SuppressWarnings("fallthrough")
	protected Element getNthSubElement(Element node, int index) {
		Element resultElement = null;

		if(index < 0)
			return null;

		Node child = node.getFirstChild();
		int currentIndex = -1;

		while (child != null) {
			switch(child.getNodeType()) {
				// The element case falls through on purpose, so the stop check and the advance in
				// default also run after counting an element.
				case (Node.ELEMENT_NODE) :
					// Only element nodes are counted, so text and comment nodes between items do
					// not shift the index.
					currentIndex++;
					if(currentIndex == index)
						resultElement = (Element)child;
				default :
					// This stops as soon as the wanted element has been counted. For example, with
					// index 1 and the children text, a, text, b, it returns b without reading
					// further.
					if(currentIndex >= index)
						return resultElement;
					child = child.getNextSibling();
			}
		}

		return resultElement;
	}

	/**
	 * Zerlegt Schluessel fuer getElement usw.
	 */
	protected List splitKey(String key) {
		// Empty tokens are skipped, so "a..b" and ".a.b." resolve like "a.b", and "" gives an
		// empty list.
		StringTokenizer tokenizer = new StringTokenizer(key, ".");
		List vector = new ArrayList();

		while (tokenizer.hasMoreElements())
			vector.add(tokenizer.nextElement());
		return vector;
	}

    static Class classForName (String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
			// A missing class is rethrown as an error, with the original exception kept as its
			// cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
