/*
 * Holds a content object's detailed data: its external attribute names, the link-list subset of
 * those names, the remaining non-link-list names, the supported attribute set, the next edit and
 * sign group handles, and anchors. The first constructor derives the name lists from raw inputs
 * and stores text links as a "textLinks" linklist attribute value. The second constructor takes
 * every list and handle from another detailed content. getSublinks gathers the text links and the
 * value of each link-list attribute into one list.
 */
package com.belbelio.libs.oif.cm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Content object holding external attribute names, link list attribute
 * names, group handles and anchors in addition to the base content data.
 */
public class CMDetailedContentImpl extends CMContentImpl implements CMDetailedContent {
    private List<String> _externalAttributeNames;
    private List<String> _linkListAttributeNames;
    private final List<String> _nonLinkListAttributeNames;
    private final CMGroupHandle _nextEditGroupHandle;
    private final CMGroupHandle _nextSignGroupHandle;
    private final List<String> _anchors;

    CMDetailedContentImpl(
            final CMContent baseData, final List<String> externalAttributeNames,
            final List<String> linkListAttributeNames, final CMGroupHandle nextEditGroupHandle,
            final CMGroupHandle nextSignGroupHandle, final List<String> anchors,
            List<CMLinkData> textLinks) {
        // Passes false for the same flag that the copy constructor forwards as isModifiable.
        super(baseData, false);
        this._externalAttributeNames = Collections.unmodifiableList(externalAttributeNames);
        this._linkListAttributeNames = Collections.unmodifiableList(linkListAttributeNames);
        // Keeps the external order and removes every occurrence of each link-list name, e.g.
        // external [a, b, c] with link-list [b] gives [a, c].
        final List<String> nonLinkListAttributeNames = new LinkedList<String>();
        nonLinkListAttributeNames.addAll(externalAttributeNames);
        nonLinkListAttributeNames.removeAll(linkListAttributeNames);
        this._nonLinkListAttributeNames = Collections.unmodifiableList(nonLinkListAttributeNames);
        // Insertion order puts the internal names for _objectType first and then the external
        // names, dropping duplicates; _objectType must already be set by the super constructor.
        Set<String> attributeNames = new LinkedHashSet<String>();
        attributeNames.addAll(CMRtcManagerImpl.getInternalAttributeNames(_objectType));
        attributeNames.addAll(externalAttributeNames);
        _supportedAttributeNames = Collections.unmodifiableSet(attributeNames);
        // The textLinks attribute is recorded only when text links are given; the same
        // unmodifiable list is passed as both list arguments.
        if (null != textLinks) {
            textLinks = Collections.unmodifiableList(textLinks);
            setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                "textLinks", "linklist", textLinks, textLinks,
                true, this._manager.getConfig(),
                this._manager.getClient(), this));
        }
        this._nextEditGroupHandle = nextEditGroupHandle;
        this._nextSignGroupHandle = nextSignGroupHandle;
        // A null anchors argument stays null rather than becoming an empty list.
        this._anchors = anchors != null ? Collections.unmodifiableList(anchors) : null;
    }

    CMDetailedContentImpl(final CMDetailedContent source, final boolean isModifiable) {
        super(source, isModifiable);
        // Takes the source's lists and set by reference instead of rebuilding them, so no
        // derivation is repeated here.
        this._externalAttributeNames = source.getExternalAttributeNames();
        this._linkListAttributeNames = source.getLinkListAttributeNames();
        this._nonLinkListAttributeNames = source.getNonLinkListAttributeNames();
        this._supportedAttributeNames = source.getSupportedAttributeNames();
        this._nextEditGroupHandle = source.getNextEditGroupHandle();
        this._nextSignGroupHandle = source.getNextSignGroupHandle();
        this._anchors = source.getAnchors();
    }

    @Override
    public Set<String> getSupportedAttributeNames() {
        return super.getSupportedAttributeNames();
    }

    @Override
    public List<String> getExternalAttributeNames() {
        return this._externalAttributeNames;
    }

    @Override
    public List<String> getNonLinkListAttributeNames() {
        return this._nonLinkListAttributeNames;
    }

    @Override
    public List<String> getLinkListAttributeNames() {
        return this._linkListAttributeNames;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CMLinkData> getTextLinks() {
        // Expects the "textLinks" attribute to be a CMLinkListValue; the raw cast hands back its
        // editable value as link data.
        return (List) ((CMLinkListValue) getAttributeValue("textLinks"))
                .getEditableValue();
    }

    @Override
    public List<CMLinkData> getSublinks() {
        // Builds a new list with the text links first, then each link-list attribute's links in
        // name order, e.g. textLinks [t1] and attribute "a" holding [x, y] give [t1, x, y].
        List<CMLinkData> list = new ArrayList<CMLinkData>(getTextLinks());
        for (String attributeName : getLinkListAttributeNames()) {
            @SuppressWarnings("unchecked")
            List<CMLinkData> value =
                    (List) ((CMLinkListValue) getAttributeValue(attributeName))
                            .getEditableValue();
            list.addAll(value);
        }
        return list;
    }

    @Override
    public CMGroupHandle getNextEditGroupHandle() {
        return this._nextEditGroupHandle;
    }

    @Override
    public CMGroupHandle getNextSignGroupHandle() {
        return this._nextSignGroupHandle;
    }

    @Override
    public List<String> getAnchors() {
        return this._anchors;
    }
}
