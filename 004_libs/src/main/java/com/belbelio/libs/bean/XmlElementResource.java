/*
 * Wraps a DOM beans element as an in-memory Spring resource. The constructor serializes the
 * element to UTF-8 XML bytes that carry the Spring beans DOCTYPE, and derives a description from
 * the element's parent. A failed transform surfaces as a BeanDefinitionStoreException.
 */
package com.belbelio.libs.bean;

import com.belbelio.libs.util.MissingDefaultImplementationError;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.core.io.ByteArrayResource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XmlElementResource extends ByteArrayResource {

  XmlElementResource(Element beansElement) throws BeanDefinitionStoreException {
    super(createXmlBytes(beansElement), createDesciption(beansElement));
  }

  private static String createDesciption(Element beansElement) {
    Node parent = beansElement.getParentNode();
    // A parent tag named config gives "Beans element of config"; a non-element parent, such as the
    // document node, or no parent gives plain "Beans element".
    if (parent instanceof Element) {
      return "Beans element of " + ((Element) parent).getTagName();
    } else {
      return "Beans element";
    }
  }

  private static byte[] createXmlBytes(Element beansElement) throws BeanDefinitionStoreException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      // Serializing only the element would give XML with no DOCTYPE; these two properties add the
      // Spring beans DTD declaration to the output.
      transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//SPRING//DTD BEAN//EN");
      transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.springframework.org/dtd/spring-beans.dtd");
      ByteArrayOutputStream boStream = new ByteArrayOutputStream();
      transformer.transform(new DOMSource(beansElement), new StreamResult(boStream));
      try {
        // Debug-logs the generated XML as text; the same buffer's bytes are returned below.
        LogFactory.getLog(XmlElementResource.class).debug(new String(boStream.toByteArray(), "UTF-8"));
      } catch (UnsupportedEncodingException ex) {
        throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
      }
      return boStream.toByteArray();
    } catch (TransformerConfigurationException ex) {
      throw new MissingDefaultImplementationError("Misconfigured transformer", ex);
    } catch (TransformerException ex) {
      throw new BeanDefinitionStoreException("Cannot create XML from element", ex);
    }
  }
}
