/*
 * Tests BeanRegistry. It is built from a Spring-style beans XML stream, then content beans are
 * added from DOM elements: first a beans element nested inside another element, then a beans
 * element that is itself the root. Item is the bean type throughout, and its label is set either
 * by property or by constructor argument.
 */
package com.belbelio.libs.bean;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.w3c.dom.Element;

public class BeanRegistryTest extends TestCase {

    /**
     * The test expects getId, inherited from AbstractBean, to return the id attribute of the bean
     * element.
     */
    public static class Item extends AbstractBean {
        private String _label;
        public Item() {}
        public Item(String label) { _label = label; }
        public void setLabel(String label) { _label = label; }
        public String getLabel() { return _label; }
    }

    /**
     * The first %s is the bean id and the second is the element body: a property, a constructor
     * argument, or nothing.
     */
    private static final String ITEM = "<bean id='%s' class='" + Item.class.getName() + "'>%s</bean>";

    public void testRegistryFromBeansXmlAndContentBeans() throws Exception {
        String xml = "<?xml version='1.0'?><!DOCTYPE beans PUBLIC '-//SPRING//DTD BEAN//EN'"
            + " 'http://www.springframework.org/dtd/spring-beans.dtd'><beans>"
            + String.format(ITEM, "a", "<property name='label'><value>A</value></property>")
            + "</beans>";
        BeanRegistry registry = new BeanRegistry(new ByteArrayInputStream(xml.getBytes("UTF-8")), Item.class);
        Item a = (Item) registry.getBean("a");
        assertEquals("a", a.getId());
        assertEquals("A", a.getLabel());

        // content beans come from an element of another document, nested beans included
        registry.appendContentBeans(parse("<content><beans>"
            + String.format(ITEM, "b", "<constructor-arg><value>B</value></constructor-arg>")
            + String.format(ITEM, "c", "<property name='label'><value>C</value></property>")
            + "</beans></content>"));
        // With an empty body, bean d is built through the no-argument constructor and has no
        // label.
        registry.appendContentBeans(parse("<beans>" + String.format(ITEM, "d", "") + "</beans>"));
        assertEquals("B", ((Item) registry.getBean("b")).getLabel());
        assertEquals("C", ((Item) registry.getBean("c")).getLabel());
        assertEquals(3, registry.getAllBeansForClass(Item.class).size());
    }

    /**
     * Returns the root element of the parsed document, so the registry receives either the content
     * wrapper or the beans element itself.
     */
    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }
}
