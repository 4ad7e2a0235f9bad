/*
 * Adapts one attribute, reached through a CMAttributeHandle, into a search field that applies only
 * when no entity name is given. The title and enum values are looked up from the attribute on
 * demand through the handle, so the handle must be set before getTitle or getValues is called.
 * Spring calls afterPropertiesSet after property injection, and it rejects a field whose type was
 * never set.
 */
package com.belbelio.libs.oif.search;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMAttributeFactory;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMEnumAttribute;
import com.belbelio.libs.oif.cm.CMMiniAttribute;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

/**
 * A search field which maps an attribute of objects.
 *
 * @see com.belbelio.libs.oif.cm.CMAttribute
 */
public class AttributeField extends AbstractField
        implements InitializingBean {

    private CMAttributeHandle _handle = null;
    private String _sesField;

    public AttributeField() {
    }

    /**
     * Builds a ready field from a handle: the bean name becomes the attribute name and the type
     * defaults to "text".
     */
    AttributeField(CMAttributeHandle handle) {
        this._handle = handle;
        setBeanName(handle.getAttributeName());
        setType("text");
    }

    void setHandle(CMAttributeHandle handle) {
        // Setting an equal handle again is allowed; only a different handle after the first one
        // throws.
        if (this._handle != null && !this._handle.equals(handle)) {
            throw new IllegalStateException(
                    "Handle of attribute handle must not set twice!");
        }
        this._handle = handle;
    }

    /**
     * Returns null when fetching fails, which makes getValues fall through to null.
     */
    private CMAttribute fetchAttribute() {
        try {
            return _handle.fetchAttribute(null);
        } catch (OifException e) {
            return null;
        }
    }

    public boolean isValidFor(String entityName) {
        return entityName == null;
    }

    final String getSesField() {
        // Falls back to the field id when no SES field name was configured.
        return _sesField == null ? getId() : _sesField;
    }

    public final void setSesField(String sesField) {
        this._sesField = sesField;
    }

    /**
     * A map from each possible value to its title is returned only for enum and multienum types
     * backed by an enum attribute; for example, values ["a","b"] with no titles give {a=a, b=b}.
     * Every other case returns null.
     */
    Map getValues() {
        if ("enum".equals(super.getType())
                || "multienum".equals(super.getType())) {
            CMAttribute attr = fetchAttribute();
            if (attr instanceof CMEnumAttribute) {
                Map values = new HashMap();
                CMEnumAttribute enumAttr = (CMEnumAttribute) attr;

                String[] names = (String[]) enumAttr.getPossibleValues()
                        .toArray(new String[0]);

                Object[] titles;
                if (enumAttr.getPossibleValuesTitles() == null) {
                    titles = names;
                } else {
                    titles = enumAttr.getPossibleValuesTitles().toArray();
                }

                for (int i = 0; i < names.length; i++) {
                    // Titles are paired with names by position.
                    values.put(names[i], titles[i]);
                }
                return values;
            }
        }
        return null;
    }

    public final LocalizedString getTitle() {
        // The id "blob" bypasses the attribute lookup and uses the fixed body title.
        if (getId().equals("blob")) {
            return CMAttributeFactory.BODY_TITLE;
        }
        try {
            CMMiniAttribute attr = this._handle.fetchMiniAttribute();
            // An empty attribute title falls back to the attribute name, and a failed fetch falls
            // back to the handle's attribute name.
            if (attr.getTitle().isEmpty()) {
                return new LocalizedText(attr.getName());
            } else {
                return attr.getTitle();
            }

        } catch (OifException e) {
            return new LocalizedText(_handle.getAttributeName());
        }
    }

    public void afterPropertiesSet() throws IllegalStateException {
        if (getType() == null) {
            throw new IllegalStateException("Property type not set!");
        }
    }

}
