/*
 * Holds the search components, fields and operators, read from an XML registry through
 * BeanRegistry, and answers which of them apply to a field or entity. It is built either as a
 * static singleton from a stream through createInstance and getInstance, or as a Spring bean whose
 * registryFile is loaded through the ResourceLoader in afterPropertiesSet. CM attributes marked
 * searchable are added as AttributeFields, reusing matching registry entries. The component
 * classes are resolved by name on first use and cached in static fields.
 */
package com.belbelio.libs.oif.search;

import com.belbelio.libs.bean.Bean;
import com.belbelio.libs.bean.BeanRegistry;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMMiniAttribute;
import com.belbelio.libs.oif.cm.CMRtcManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.ResourceLoader;

public class SearchRegistry
    extends BeanRegistry
    implements ResourceLoaderAware, InitializingBean {

    /**
     * Only createInstance assigns this; the public constructor used by the bean container leaves
     * it untouched.
     */
    private static SearchRegistry _instance = null;

    /**
     * Returns the instance.
     * @return not null
     * @throws IllegalStateException if the instance has not been created yet
     */
    public static SearchRegistry getInstance() {
        if (_instance == null) {
            throw new IllegalStateException("The instance has not been created yet!");
        }
        return _instance;
    }

    /**
     * Creates an instance.
     * @param in XML registry
     * @throws IllegalStateException if the instance has already been created before
     */
    public static void createInstance(InputStream in) {
        // Creation is one-shot: there is no reset, so a second call always throws.
        if (_instance != null ) {
            throw new IllegalStateException("The instance has already been created!");
        }
        _instance = new SearchRegistry(in);
    }

    private String _registryFile;
    private ResourceLoader _loader;

    /**
     * The ternary resolves SearchComponent on first use and stores it, so later constructions
     * reuse the cached Class.
     */
    public SearchRegistry() {
        super(searchComponentClass == null
            ? (searchComponentClass = classForName("com.belbelio.libs.oif.search.SearchComponent"))
            : searchComponentClass);
    }

    private SearchRegistry(InputStream xmlStream) {
        super(xmlStream, searchComponentClass == null
            ? (searchComponentClass = classForName("com.belbelio.libs.oif.search.SearchComponent"))
            : searchComponentClass);
    }

    public void setResourceLoader(ResourceLoader loader) {
        _loader = loader;
    }

    public final void setRegistryFile(String registryFile) {
        _registryFile = registryFile;
    }

    /**
     * Both setRegistryFile and setResourceLoader must have been called before this runs; the
     * resolved resource's stream is handed to init for parsing.
     */
    public void afterPropertiesSet() throws IllegalStateException, IOException {
        if (_registryFile == null) {
            throw new IllegalStateException("Property 'registryFile' not set!");
        }
        init(_loader.getResource(_registryFile).getInputStream());
    }

    /*
     * Registry entry management
     */

    private AbstractField getFieldForName(String name) {
        // The lookup by id accepts an AttributeField outright, but accepts a Field only when its
        // cmField equals the name. Otherwise every field for the null entity is scanned for a
        // Field whose cmField matches. Example: a Field with id "title" and cmField "TITLE" is not
        // returned for "title" unless some Field has cmField "title". Null means no match.
        try {
            Bean bean = getBean(name);
            if (bean instanceof Field) {
                if (name.equals(((Field) bean).getCmField())) {
                    return (AbstractField) bean;
                }
            } else if (bean instanceof AttributeField) {
                return (AbstractField) bean;
            }
        } catch (NoSuchBeanDefinitionException e) {
            // no entry with that id
        }
        // no matching bean with that id; maybe there is one with
        // this field name (and unknown id)?
        for (Iterator i = getAllFieldsFor(null).iterator(); i.hasNext(); ) {
            AbstractField field = (AbstractField) i.next();
            if (field instanceof Field && name.equals(((Field) field).getCmField())) {
                return field;
            }
        }
        return null;
    }

    private void createAndRegisterAttributeField(CMAttributeHandle handle) {
        // A Field match means the registry file already defines this name, so the attribute is
        // logged and skipped. An AttributeField match only receives the handle, and no match
        // creates a new field.
        AbstractField dummy = getFieldForName(handle.getAttributeName());
        if (dummy instanceof Field) {
            _log.error("Duplicate field in registry file and attribute: "
                + handle.getAttributeName());
            return;
        }

        AttributeField field;
        if (dummy == null) {
            field = new AttributeField(handle);
            _log.debug("Created new default field: " + field);
        } else {
            field = (AttributeField) dummy;
            field.setHandle(handle);
        }

        // Only the newly created field is registered, since a reused entry is already in the
        // registry.
        if (dummy == null) {
            register(field);
        }
    }

    public void registerSearchableAttributes(CMRtcManager manager) {
        try {
            // An OifException from fetching or from a handle lookup ends the whole loop;
            // attributes handled before it stay registered.
            for (Iterator i = manager.fetchAllMiniAttributes().iterator(); i.hasNext(); ) {
                CMMiniAttribute attr = (CMMiniAttribute) i.next();
                if (attr.isSearchableInCM()) {
                    createAndRegisterAttributeField(manager.getAttributeHandle(attr.getName()));
                }
            }
        } catch (OifException e) {
            _log.error("Attributes cannot be fetched!");
        }
    }

    /*
     * Field registry management
     */
    List getAllFieldsFor(String entityName) {
        // The list is pruned in place with Iterator.remove, so getInternalBeansForClass must
        // return a mutable list; callers get only an unmodifiable view.
        List fields = getInternalBeansForClass(abstractFieldClass == null
            ? (abstractFieldClass = classForName("com.belbelio.libs.oif.search.AbstractField"))
            : abstractFieldClass);
        for (Iterator i = fields.iterator(); i.hasNext(); ) {
            AbstractField f = (AbstractField) i.next();
            if (!f.isValidFor(entityName)) {
                i.remove();
            }
        }
        // An empty result is only logged and returned as an empty list.
        if (fields.isEmpty()) {
            _log.warn("No fields found for entity " + entityName);
        }
        return Collections.unmodifiableList(fields);
    }

    /*
     * Operator registry management
     */
    public List getAllOperatorsFor(AbstractField field) {
        // The public variant always asks with no entity.
        return getAllOperatorsFor(field, null);
    }

    List getAllOperatorsFor(AbstractField field, String entityName) {
        List operators = getInternalBeansForClass(operatorClass == null
            ? (operatorClass = classForName("com.belbelio.libs.oif.search.Operator"))
            : operatorClass);
        for (Iterator i = operators.iterator(); i.hasNext(); ) {
            Operator op = (Operator) i.next();
            if (!op.isAvailableFor(field, entityName)) {
                i.remove();
            }
        }
        if (operators.isEmpty()) {
            _log.warn(new StringBuffer().
                append("No operators found for field ").
                append(field.getId()).
                append(" of entity ").
                append(entityName).toString());
        }
        return Collections.unmodifiableList(operators);
    }

    // lazily resolved component classes
    static Class searchComponentClass;
    /**
     * These start as null and are filled by the ternaries above on first use, without
     * synchronization.
     */
    static Class abstractFieldClass;
    static Class operatorClass;

    /**
     * A missing class is rethrown as an unchecked NoClassDefFoundError with the original exception
     * as cause, so the constructors and lookups need no checked handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
