/*
 * Static definition of a Content Manager object class: its type, name, titles, enabled flag,
 * attributes, attribute groups, presets, body editors, body template and allowed content types.
 * The package-private constructor sets all of this state, and this class only reads it afterwards.
 * Most getters call ensureValidity before returning. getIdentifier and getLabel expose the name
 * and display title for DisplayableNpsObject.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.AbstractNPSObject;
import com.belbelio.libs.oif.DisplayableNpsObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves for defining the (static) properties of the respective object classes available in the
 * Content Manager.
 */
public class CMObjClass extends AbstractNPSObject implements DisplayableNpsObject {

	private CMObjectType _objType;

	private String _name;

	private LocalizedString _title;

	private LocalizedString _displayTitle;

	private boolean _isEnabled;

	private List _attributes;

	private List _mandatoryAttributes;

	private Map _presetAttributes;

	private List _presetFromParentAttributes;

	private List _attributeGroups;

	private Collection _bodyEditors;

	private String _bodyTemplateName;

	private List _contentTypes;

	private boolean _canCreateNewsItems;

	/**
	 * Permission needed to create objects of this class; stored as passed and not checked for
	 * null.
	 */
	private GlobalPermission _createPermission;

	CMObjClass(final String name, final CMObjectType objType, final LocalizedString title,
			final LocalizedString displayTitle, final boolean isEnabled, final List attributes,
			final List mandatoryAttributes, final Map presetAttributes,
			final List presetFromParentAttributes, final List attributeGroups,
			final String bodyTemplateName, final Collection bodyEditors, final List contentTypes,
			final boolean canCreateNewsItems, final GlobalPermission createPermission) {

		// Only these five arguments are checked for null.
		if (mandatoryAttributes == null) {
			throw new IllegalArgumentException("Mandatory attributes must not be null.");
		}
		if (presetAttributes == null) {
			throw new IllegalArgumentException("Preset attributes must not be null.");
		}
		if (presetFromParentAttributes == null) {
			throw new IllegalArgumentException("Preset from parent attributes must not be null.");
		}
		if (attributes == null) {
			throw new IllegalArgumentException("Attributes must not be null.");
		}
		if (bodyEditors == null) {
			throw new IllegalArgumentException("Body editors must not be null.");
		}

		_name = name;
		_objType = objType;
		_isEnabled = isEnabled;
		_title = title;
		_displayTitle = displayTitle;
		// _attributes and _contentTypes are kept as passed, so later changes to those lists by the
		// caller show through. The mandatory, preset, preset-from-parent, group and editor
		// collections are wrapped in unmodifiable views.
		_attributes = attributes;
		_mandatoryAttributes = Collections.unmodifiableList(mandatoryAttributes);
		_presetAttributes = Collections.unmodifiableMap(presetAttributes);
		_presetFromParentAttributes = Collections.unmodifiableList(presetFromParentAttributes);
		_attributeGroups = Collections.unmodifiableList(attributeGroups);
		_bodyTemplateName = bodyTemplateName;
		_bodyEditors = Collections.unmodifiableCollection(bodyEditors);
		_contentTypes = contentTypes;
		_canCreateNewsItems = canCreateNewsItems;
		_createPermission = createPermission;
	}

	public CMObjectType getType() {
		ensureValidity();
		return _objType;
	}

	public String getName() {
		ensureValidity();
		return _name;
	}

	public LocalizedString getTitle() {
		ensureValidity();
		return _title;
	}

	public LocalizedString getDisplayTitle() {
		ensureValidity();
		return _displayTitle;
	}

	public boolean isEnabled() {
		ensureValidity();
		return _isEnabled;
	}

	public List getAttributes() {
		ensureValidity();
		return _attributes;
	}

	public List getMandatoryAttributes() {
		ensureValidity();
		return _mandatoryAttributes;
	}

	public Map getPresetAttributes() {
		ensureValidity();
		return _presetAttributes;
	}

	public boolean canCreateNewsItems() {
		ensureValidity();
		return _canCreateNewsItems;
	}

	public List getContentTypes() {
		ensureValidity();
		return _contentTypes;
	}

	/**
	 * Linear scan without case sensitivity; for example, "TEXT/HTML" matches a stored "text/html".
	 * A null argument matches nothing, because equalsIgnoreCase returns false for null.
	 */
	public boolean isAcceptableContentType(final String contentType) {
		final Iterator i = _contentTypes.iterator();
		while (i.hasNext()) {
			final String t = (String) i.next();
			if (t.equalsIgnoreCase(contentType)) {
				return true;
			}
		}
		return false;
	}

	public List getPresetFromParentAttributes() {
		ensureValidity();
		return _presetFromParentAttributes;
	}

	public List getAttributeGroups() {
		ensureValidity();
		return _attributeGroups;
	}

	/**
	 * Returns the first group whose name equals the argument, or null if none matches. The
	 * comparison is case-sensitive, unlike isAcceptableContentType.
	 */
	public CMAttributeGroup getAttributeGroup(final String name) {
		ensureValidity();

		final Iterator i = _attributeGroups.iterator();
		while (i.hasNext()) {
			final CMAttributeGroup g = (CMAttributeGroup) i.next();
			if (g.getName().equals(name)) {
				return g;
			}
		}

		return null;
	}

	public String getBodyTemplateName() {
		return _bodyTemplateName;
	}

	public Collection getBodyEditors() {
		return _bodyEditors;
	}

	/**
	 * Lists the type, name, title, groups, attributes, presets and body settings after the
	 * superclass text. The display title, enabled flag, content types, news flag and create
	 * permission are left out.
	 */
	@Override
  public String toString() {
		return super.toString() + "(objType=" + _objType + ", name=" + _name + ", title=" + _title
		    + ", attribute groups = " + _attributeGroups + ", attributes = " + _attributes
		    + ", mandatory attributes = " + _mandatoryAttributes + ", preset attributes = "
		    + _presetAttributes + ", preset from parent attributes = " + _presetFromParentAttributes
		    + ", body template name = " + _bodyTemplateName + ", body editors = " + _bodyEditors
		    + ")";

	}

	public String getIdentifier() {
		return getName();
	}

	public LocalizedString getLabel() {
		return getDisplayTitle();
	}

	public GlobalPermission getCreatePermission() {
		ensureValidity();
		return _createPermission;
	}

}
