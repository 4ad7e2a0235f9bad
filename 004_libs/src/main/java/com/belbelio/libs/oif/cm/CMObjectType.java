/*
 * Defines a fixed set of five object types, each with flags for children, thumbnails, binary
 * content and template usage, plus a localized title. Callers reach the shared instances through
 * the constants, through getType by name, or through the two listing methods. The private
 * constructor keeps any other instance from being made, and equality and hashing go by type name
 * alone.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents the types of CM-objects.
 *
 */
public class CMObjectType {

    private static final String LOCALIZER_BASE_NAME =
    "com.belbelio.libs.oif.cm.Types";

    public static final CMObjectType PUBLICATION =
        new CMObjectType("publication", true, false, false, true);

    public static final CMObjectType DOCUMENT =
        new CMObjectType("document", false, false, false, true);

    public static final CMObjectType IMAGE =
        new CMObjectType("image", false, true, true, false);

    public static final CMObjectType GENERIC =
        new CMObjectType("generic", false, true, true, false);

    public static final CMObjectType TEMPLATE =
        new CMObjectType("template", false, false, false, false);

    public static final CMObjectType[] ALL_TYPES = 
        {PUBLICATION, DOCUMENT, IMAGE, GENERIC, TEMPLATE};

    /**
     * Must stay declared after the five constants: static fields initialize in source order, so
     * moving it above them would read the type field of a still-null constant and fail class
     * initialization. The anonymous HashMap subclass fills itself in its instance initializer
     * before being wrapped read-only.
     */
    private static Map namesToTypes =
        Collections.unmodifiableMap(new HashMap(){{
            put(PUBLICATION.type, PUBLICATION);
            put(DOCUMENT.type, DOCUMENT);
            put(GENERIC.type, GENERIC);
            put(IMAGE.type, IMAGE);
            put(TEMPLATE.type, TEMPLATE);
        }});


    private String type;
    private boolean mayHaveThumbnail;
    private boolean mayHaveChildren;
    private boolean isBinary;
    private boolean allowsTemplateUsage;
    private LocalizedString title;

    /**
     * The parameter order differs from the field order, with children before thumbnail. For IMAGE,
     * ("image", false, true, true, false) gives no children, a thumbnail, binary content and no
     * template usage.
     */
    private CMObjectType(String typeName, boolean hasChildren,
                         boolean hasThumbnail, boolean binary,
                         boolean templateUsage) {
        type = typeName;
        mayHaveThumbnail = hasThumbnail;
        mayHaveChildren = hasChildren;
        isBinary = binary;
        allowsTemplateUsage = templateUsage;
        // The type name doubles as the key of the title message in the Types bundle.
        title = new LocalizedMessage(typeName, LOCALIZER_BASE_NAME);
    }

    /**
     * True if objects of this type may have a thumbnail.
     */
    public boolean mayHaveThumbnail() {
        return mayHaveThumbnail;
    }

    /**
     * True if objects of this type may have children.
     */
    public boolean mayHaveChildren() {
        return mayHaveChildren;
    }

    /**
     * True if objects of this type are uninterpreted, binary blobs.
     */
    public boolean isBinary() {
        return isBinary;
    }

    /**
     * True if objects of this type may be used by templates.
     */
    public boolean allowsTemplateUsage() {
        return allowsTemplateUsage;
    }

    /**
     * A Set of the string representation of all object "types".
     */
    public static Set getTypeNames() {
        // Both this set and the underlying map are read-only, so callers cannot add type names.
        return Collections.unmodifiableSet(namesToTypes.keySet());
    }

    /**
     * A Collection of all object "types".
     */
    public static Collection getTypes() {
        // The list is a fixed-size view over ALL_TYPES, ordered publication, document, image,
        // generic, template.
        return Arrays.asList(ALL_TYPES);
    }

    public boolean equals(Object o) {
        return o != null && o instanceof CMObjectType
            && ((CMObjectType)o).type.equals(type);
    }

    public int hashCode() {
        return type.hashCode();
    }

    // hand out instances depending on "type"
    public static CMObjectType getType(String typeName)
        throws IllegalArgumentException {
        // A name outside the five, including null, finds nothing in the map and raises
        // IllegalArgumentException rather than returning null.
        CMObjectType type = (CMObjectType) namesToTypes.get(typeName);
        if (type == null) {
            throw new IllegalArgumentException(
                "This object type is unknown: '" + typeName + "'");
        }
        return type;
    }

    public String getName() {
        return type;
    }

    public LocalizedString getTitle() {
        return title;
    }

    public String toString() {
        return getName();
    }

}
