/*
 * Wraps a Spring bean factory that init fills from an XML stream. register then adds singletons to
 * it, and appendContentBeans adds definitions parsed from a DOM element. Lookups by id or by type
 * go to that factory, and type lookups answer only for types assignable to the class given at
 * construction. init must run before any other method, because every other method uses the factory
 * it creates.
 */
package com.belbelio.libs.bean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.DefaultXmlBeanDefinitionParser;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.InputStreamResource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BeanRegistry {

    protected static final Log _log = LogFactory.getLog(BeanRegistry.class);

    /**
     * Upper bound for type lookups: getInternalBeansForClass returns null for any class not
     * assignable to it.
     */
    private Class _beanClass;
    private DefaultListableBeanFactory _factory;
    /**
     * Set after the first appendContentBeans call, so later calls add no definitions.
     */
    private boolean _contentBeansLoaded;

    /**
     * Leaves the factory null, so a subclass must call init before register, getBean or the
     * lookups use it.
     */
    protected BeanRegistry(Class beanClass) {
        _beanClass = beanClass;
    }

    /**
     * create registry of given class and load content
     */
    public BeanRegistry(InputStream xmlStream, Class beanClass) {
        this(beanClass);
        init(xmlStream);
    }

    /**
     * Registers each parsed definition under its bean id with no aliases, adding to whatever init
     * already loaded.
     */
    protected final void appendDefinitions(Element beansElement) {
        BeanDefinitionParser parser = new BeanDefinitionParser();
        Set definitions = parser.parseBeanDefinitionSet(beansElement);
        for (Iterator i = definitions.iterator(); i.hasNext();) {
            BeanDefinitionHolder def = (BeanDefinitionHolder) i.next();
            _factory.registerBeanDefinition(def.getBeanName(), def.getBeanDefinition());
        }
    }

    protected final void init(InputStream xmlStream) {
        try {
            _log.info("Parsing bean registry ...");
            // Replaces any earlier factory, so calling init again drops beans that were registered
            // before.
            _factory = new XmlBeanFactory(new InputStreamResource(xmlStream));
        } catch (BeansException e) {
            // Logs and rethrows, so a malformed stream still makes the public constructor fail.
            _log.error("Cannot parse registry from stream: " + e.getMessage());
            throw e;
        }
    }

    protected void register(Bean bean) {
        BeanRegistry._log.debug("Registering bean " + bean.getId());
        // A bean without an id cannot be keyed in the factory, so it is rejected before
        // registration.
        if (bean.getId() == null) {
            throw new IllegalArgumentException("Illegal bean: " + bean);
        }
        _factory.registerSingleton(bean.getId(), bean);
    }

    public Bean getBean(String id) {
        return (Bean) _factory.getBean(id);
    }

    protected List getInternalBeansForClass(Class beanClass) {
        if (_beanClass.isAssignableFrom(beanClass)) {
            // The beans are copied into a new list, so callers of the internal method may change
            // it without touching the factory.
            return new ArrayList(_factory.getBeansOfType(beanClass, false, false).values());
        } else {
            return null;
        }
    }

    public List getAllBeansForClass(Class beanClass) {
        // Callers get a read-only view; for a class not assignable to the registry's class, the
        // internal null reaches unmodifiableList, which throws NullPointerException.
        return Collections.unmodifiableList(getInternalBeansForClass(beanClass));
    }

    public void appendContentBeans(Element beansElement) {
        // Only the first element ever passed is parsed; later elements are ignored even if they
        // differ.
        if (!_contentBeansLoaded) {
            appendDefinitions(beansElement);
            _contentBeansLoaded = true;
        }
    }


    /**
     * Builds definitions from only the id, class, constructor-arg and property parts of each bean
     * element; other bean attributes are not read here.
     */
    static class BeanDefinitionParser extends DefaultXmlBeanDefinitionParser {
        public BeanDefinitionHolder parseBeanDefinition(
                Element beanElement) {
            String id = beanElement.getAttribute(ID_ATTRIBUTE);
            _log.debug("parse bean definition: " + id);
            String className = null;
            try {
                // Without a class attribute, className stays null and is passed on as null.
                if (beanElement.hasAttribute(CLASS_ATTRIBUTE)) {
                    className = beanElement.getAttribute(CLASS_ATTRIBUTE);
                }
                ConstructorArgumentValues cargs = parseConstructorArgElements(beanElement, id);
                MutablePropertyValues pvs = parsePropertyElements(beanElement, id);

                AbstractBeanDefinition bd = BeanDefinitionReaderUtils.createBeanDefinition(
                        className, null, cargs, pvs, this.getClass().getClassLoader());
                // The empty alias array means each bean can be found only by its id.
                return new BeanDefinitionHolder(bd, id, new String[]{});
            } catch (ClassNotFoundException ex) {
                // Both class-loading failures are rethrown as BeanDefinitionStoreException naming
                // the bean id, with the original error as cause.
                throw new BeanDefinitionStoreException(beanElement.getOwnerDocument().getNodeName(), id,
                        "Bean class [" + className + "] not found", ex);
            } catch (NoClassDefFoundError err) {
                throw new BeanDefinitionStoreException(beanElement.getOwnerDocument().getNodeName(), id,
                        "Class that bean class [" + className + "] depends on not found", err);
            }
        }
        
        public Set parseBeanDefinitionSet(Element beansElement) {
            // HashSet order is not document order, so registration does not follow the order of
            // the XML.
            Set beanDefinitions = new HashSet();
            // getElementsByTagName matches bean elements at any depth, not only direct children.
            NodeList beanElements = beansElement.getElementsByTagName(BEAN_ELEMENT); 
            for (int i = 0; i < beanElements.getLength(); i++) {
                Element beanElement = (Element) beanElements.item(i);
                // TODO all this definition stuff works only 'cause the model objects
                // are stubborn POJO beans. For more complicated constructs, it doesn't
                // work out if the bean definitions aren't read while the context is
                // started. Also, the bean names may not be resolved, and in the case
                // of bean references, the correct beans are not guaranteed...
                BeanDefinitionHolder def = parseBeanDefinition(beanElement);
                beanDefinitions.add(def);
            }
            return beanDefinitions;
        }        
    }

}
