/*
 * Maps workflow objects of a remote XML API onto typed properties for the inherited accessor.
 * Static tables fix the element name "workflow", the primary key "name", each property's Java type
 * and the keys that may take a language suffix, and the overridden getters hand these to the base
 * class. Value lookup folds a suffixed title key back to "title" before delegating to the base
 * implementation.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class CMWorkflowAccessor extends RemoteObjectAccessor implements CMConstants {
    public static final String  XML_ELEMENT_WORKFLOW =
        "workflow";

    public static final String KEY_NAME= "name";
    public static final String KEY_EDIT_GROUPS= "editGroups";
    public static final String KEY_SIGNATURE_DEFS= "signatureDefs";
    public static final String KEY_ALLOWS_MULTIPLE_SIGNATURES=
        "allowsMultipleSignatures";
    public static final String KEY_GET_KEYS= "getKeys";
    public static final String KEY_IS_ENABLED = "isEnabled";
    public static final String KEY_SET_KEYS= "setKeys";
    public static final String KEY_TITLE= "title";
    public static final String KEY_DISPLAY_TITLE = "displayTitle";
    public static final String KEY_LOCALIZED_TITLE = "localizedTitle";
    public static final String KEY_NAME_LIKE = "nameLike";

    /**
     * Only "title" takes a language suffix. "localizedTitle" and "displayTitle" are separate keys
     * and are never cut by the prefix check below, because neither starts with "title.".
     */
    private static final Set<String> keysWithLanguageSuffix;
    static {
        final Set<String> _keysWithLanguageSuffix = new TreeSet<String>();
        _keysWithLanguageSuffix.add(KEY_TITLE);
        keysWithLanguageSuffix = Collections.unmodifiableSet(_keysWithLanguageSuffix);
    }

    protected Set<String> getKeysWithLanguageSuffix() {
        return keysWithLanguageSuffix;
    }

    /**
     * Java type per workflow property: allowsMultipleSignatures and isEnabled are Boolean;
     * editGroups, signatureDefs, getKeys and setKeys are lists; the rest are strings.
     */
    private static final Map<String, Class<?>> propertyClassMap;
    static {
        final Map<String, Class<?>> _propertyClassMap = new HashMap<String, Class<?>>();
        _propertyClassMap.put(KEY_ALLOWS_MULTIPLE_SIGNATURES, Boolean.class);
        _propertyClassMap.put(KEY_EDIT_GROUPS, List.class);
        _propertyClassMap.put(KEY_GET_KEYS, List.class);
        _propertyClassMap.put(KEY_IS_ENABLED, Boolean.class);
        _propertyClassMap.put(KEY_LOCALIZED_TITLE, String.class);
        _propertyClassMap.put(KEY_NAME, String.class);
        _propertyClassMap.put(KEY_NAME_LIKE, String.class);
        _propertyClassMap.put(KEY_SET_KEYS, List.class);
        _propertyClassMap.put(KEY_SIGNATURE_DEFS, List.class);
        _propertyClassMap.put(KEY_TITLE, String.class);
        _propertyClassMap.put(KEY_DISPLAY_TITLE, String.class);
        // Made unmodifiable because this single static map is shared by all instances through
        // getPropertyClassMap.
        propertyClassMap = Collections.unmodifiableMap(_propertyClassMap);
    }

    public CMWorkflowAccessor(XMLAPIConfig config, XMLAPIClient client) {
        super(config, client);
    }

    public String getXMLName(){
        return XML_ELEMENT_WORKFLOW;
    }

    /**
     * Workflows are keyed by their name, whereas tasks use an id.
     */
    public String getPrimaryKeyName() {
        return KEY_NAME;
    }

    protected Map<String, Class<?>> getPropertyClassMap() {
        return propertyClassMap;
    }

    /**
     * Delegates to the base lookup after title suffix handling. A checked remote-access exception
     * becomes a RuntimeException carrying that exception's toString as its message, so only the
     * syntax exception stays in the signature.
     */
    public Object getXMLElementValueForProperty(String property, Element element)
        throws XMLAPISyntaxException
    {
        // A suffixed key such as "title.en" is cut to "title" (suffix and dot dropped) before
        // lookup.
        if (property.startsWith(KEY_TITLE + ".")) {
            property = property.substring(0, KEY_TITLE.length());
        }
        try {
            return super.getXMLElementValueForProperty(property, element);
        }
        catch (XMLAPIRemoteAccessException exception) {
            throw new RuntimeException(exception.toString());
        }
    }
}
