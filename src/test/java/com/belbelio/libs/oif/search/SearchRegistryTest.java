/*
 * Checks the search registry and the queries built on it. A registry is loaded from the shipped
 * file and used by a GenericQuery that writes CM XML and by an SESObjectQuery that writes a
 * search-server query string. The tests also check the errors for operators that do not fit a
 * field, a query type or a value type. Operators appended at run time are covered too. The
 * registry can also be built by Spring, and a BeanRegistry rejects an operator whose field type it
 * does not know.
 */
package com.belbelio.libs.oif.search;

import com.belbelio.libs.bean.BeanRegistry;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import junit.framework.TestCase;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The shipped registry file, queries built from it, and a registry Spring builds. */
public class SearchRegistryTest extends TestCase {

    /**
     * This Spring DTD header comes before each bean XML the tests build.
     */
    private static final String DOCTYPE = "<?xml version='1.0'?><!DOCTYPE beans PUBLIC '-//SPRING//DTD BEAN//EN'"
        + " 'http://www.springframework.org/dtd/spring-beans.dtd'>";

    public void testQueriesFromTheRegistryFile() throws Exception {
        // createInstance stores the registry that getInstance returns next.
        SearchRegistry.createInstance(SearchRegistry.class.getResourceAsStream("search-registry.xml"));
        SearchRegistry registry = SearchRegistry.getInstance();
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        GenericQuery query = new GenericQuery(registry, "obj");
        assertEquals(4, query.getValidFields().size());
        // " logo " is written as "logo". The whitespace-only name value is left out of the element
        // altogether.
        query.addFragment(-1, "title", "contains").setValue(" logo ");
        query.addFragment(-1, "objClass", "is").setValue("image");
        query.addFragment(-1, "name", "startsWith").setValue("  ");
        Element where = document.createElement("obj-where");
        query.addQueryToElement(where);
        // "contains" adds an op attribute, while "is" writes the bare value.
        assertEquals("<obj-where><title op=\"contains\">logo</title><objClass>image</objClass></obj-where>", xml(where));
        // Adding a fragment after setFixed does not throw.
        query.setFixed();
        query.addFragment(-1, "name", "is");

        SESObjectQuery ses = new SESObjectQuery(registry);
        ses.addFragment(-1, "nameOrTitle", "contains").setValue("R&D \"x\"");
        ses.addFragment(-1, "lastChanged", "changedWithin").setValue("7");
        ses.addFragment(-1, "lastChanged", "changedSince").setValue(new Date(0));
        Element search = document.createElement("obj-search");
        ses.addQueryToElement(search);
        // nameOrTitle expands to an OR over name and title, with quotes in the value escaped by a
        // backslash. changedWithin becomes WITHINDAYS 7, and changedSince writes the date as
        // fourteen digits.
        assertEquals("<#AND> ( <#OR> ( name <#SUBSTRING> \"R&D \\\"x\\\"\" , title <#SUBSTRING> \"R&D \\\"x\\\"\" ),"
            + " lastChanged <#WITHINDAYS> 7, lastChanged > 19700101000000 )",
            search.getElementsByTagName("query").item(0).getTextContent());

        try {
            query.addFragment(-1, "lastChanged", "is");
            fail("operator for another field type accepted");
        } catch (IllegalStateException e) {
            assertEquals("Operator 'is' is not available for field 'lastChanged' of entity 'obj'.", e.getMessage());
        }
        try {
            ses.addFragment(-1, "title", "startsWith");
            fail("CM operator accepted for the search server");
        } catch (IllegalStateException e) {
            assertEquals("Operator startsWith is not available for SES search!", e.getMessage());
        }
        // This adds an operator "near" for string fields that has a query fragment but no
        // restriction fragment, so a CM query must refuse it.
        registry.appendContentBeans(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
            ("<content><beans><bean id='near' class='" + ObjectOperator.class.getName() + "'><property name='fieldTypes'>"
            + "<set><value>string</value></set></property><property name='queryFragment'><value>${field} ~ ${value}</value>"
            + "</property></bean></beans></content>").getBytes("UTF-8"))).getDocumentElement());
        try {
            query.addFragment(-1, "title", "near");
            fail("operator without a restriction fragment accepted for a CM query");
        } catch (IllegalStateException e) {
        }
        try {
            // "title" names a field, not an operator, so the lookup fails with
            // IllegalArgumentException.
            query.addFragment(-1, "title", "title");
            fail("field accepted as operator");
        } catch (IllegalArgumentException e) {
            assertEquals("The operator id title does not reference to an operator!", e.getMessage());
        }
        try {
            // Fragment 0 is the title contains fragment; a string field does not accept a Date.
            query.getFragment(0).setValue(new Date());
            fail("date accepted for a string field");
        } catch (IllegalArgumentException e) {
            assertEquals("Date is not a valid value for type string", e.getMessage());
        }

        // a registry that Spring builds is handed to the queries
        GenericApplicationContext context = new GenericApplicationContext();
        // Spring sets the registryFile property from a classpath location, and the bean it builds
        // works with SESObjectQuery.
        new XmlBeanDefinitionReader(context).loadBeanDefinitions(new ByteArrayResource((DOCTYPE
            + "<beans><bean id='registry' class='" + SearchRegistry.class.getName() + "'><property name='registryFile'>"
            + "<value>classpath:com/belbelio/libs/oif/search/search-registry.xml</value></property></bean></beans>").getBytes("UTF-8")));
        context.refresh();
        SESObjectQuery fromSpring = new SESObjectQuery((SearchRegistry) context.getBean("registry"));
        assertEquals("changedWithin", fromSpring.addFragment(-1, "lastChanged", "changedWithin").getOperator().getId());
    }

    public void testWrongTypesGiveTheRegistryErrors() throws Exception {
        // The BeanRegistry is limited to SearchComponent beans, and "larger" declares the field
        // type "number".
        BeanRegistry registry = new BeanRegistry(new ByteArrayInputStream((DOCTYPE + "<beans>"
            + "<bean id='larger' class='" + ObjectOperator.class.getName() + "'><property name='fieldTypes'><set><value>number</value></set></property></bean>"
            + "</beans>").getBytes("UTF-8")), SearchComponent.class);
        assertRefused(registry, "larger", "Unknown field type: number");
    }

    /**
     * Bean creation wraps the operator's IllegalArgumentException, so the expected text is
     * searched for in the nested-exception message.
     */
    private static void assertRefused(BeanRegistry registry, String id, String error) {
        try {
            registry.getBean(id);
            fail("bean of a wrong type created");
        } catch (BeanCreationException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("nested exception is java.lang.IllegalArgumentException: " + error) > 0);
        }
    }

    /**
     * Serialises an element without the XML declaration so it can be compared as a string.
     */
    private static String xml(Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }
}
