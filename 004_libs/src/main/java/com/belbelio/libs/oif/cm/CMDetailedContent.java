package com.belbelio.libs.oif.cm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * <i>Navi</i> - Contains all informations about a content in a CM (name, MIME type, external
 * attribute names). Extends the basic {@link CMContent} by external attribute names and type specific
 * attribute assignments.
 * 
 * 
 */
public class CMDetailedContent extends CMContent {

  /** The names of all external attribute of this content. */
  private List _externalAttributeNames;

  /** The names of all link list attributes of this content. A subset of the 
   * <code>_externalAttributeNames</code>. */
  private List _linkListAttributeNames;

  /** The names of all external attributes of this content which are not {@link CMLinkListAttribute LinkListAttributes}.
   * A subset of the <code>_externalAttributeNames</code>. */
  private final List _nonLinkListAttributeNames;

  /** The handle of the next edit group of this content. */
  private final CMGroupHandle _nextEditGroupHandle;

  /** The handle of the next sign group of this content. */
  private final CMGroupHandle _nextSignGroupHandle;

  /** The anchors known to this content. */
  private final List _anchors;
  
  /**
   * Constructor to initialize attributes of this instances that are new in CMDetailedContent.
   * All other data are given in <code>baseData</code>.
   * Must not be called by a subclass of this class because it does not allow initialization of
   * attributes introduced in subclasses correctly.
   * 
   * @param baseData not null. The base data this CMDetailedContent is copied from.
   * @param externalAttributeNames not null. The external attributes.
   * @param linkListAttributeNames not null but may be empty. The attributes of type {@link CMLinkListAttribute}
   * in <code>externalAttributeNames</code>.
   * @param nextEditGroupHandle an optional {@link CMGroupHandle} of an edit group.
   * @param nextSignGroupHandle an optional {@link CMGroupHandle} of an sign group.
   * @param anchors optional 
   * @param textLinks optional
   */
  CMDetailedContent(CMContent baseData,
                    List externalAttributeNames,
                    List linkListAttributeNames,
                    CMGroupHandle nextEditGroupHandle,
                    CMGroupHandle nextSignGroupHandle,
                    List anchors,
                    List textLinks) {
    // The base data is copied as not modifiable; the copy constructor below is the one that can
    // make a modifiable instance.
    super(baseData, false);
    // These wrappers are views on the caller's lists, so the caller must not change them
    // afterwards.
    _externalAttributeNames = Collections.unmodifiableList(externalAttributeNames);

    // Make linkListAttributeNames an unmodifiable list.
    _linkListAttributeNames = Collections.unmodifiableList(linkListAttributeNames);
    
    // Non-link-list names keep the external order; removeAll drops every occurrence of a link-list
    // name, including duplicates.
    List nonLinkListAttributeNames = new LinkedList(externalAttributeNames);
    nonLinkListAttributeNames.removeAll(linkListAttributeNames);
    _nonLinkListAttributeNames = Collections.unmodifiableList(nonLinkListAttributeNames);
    
    // A LinkedHashSet keeps internal names ahead of external ones and drops duplicates, e.g. a
    // name that is both internal and external appears once at its internal position.
    Set attributeNames = new LinkedHashSet();
    attributeNames.addAll(CMRtcManager.getInternalAttributeNames(objectType));
    attributeNames.addAll(externalAttributeNames);
    supportedAttributeNames = Collections.unmodifiableSet(attributeNames);

    // since the list textLinks is not part of the attribute list of this instance,
    // we simulate that the list is an internal attribute to get the handling for free
    if (textLinks != null) {
      // getTextLinks casts the "textLinks" value to CMLinkListValue, so when textLinks is null
      // getTextLinks and getSublinks depend on the base data already holding that value.
      textLinks = Collections.unmodifiableList(textLinks);
      setAttributeValue(CMAttributeValueFactory.createAttributeValue("textLinks",
          "linklist", textLinks, textLinks, true, client, this));
    }

    _nextEditGroupHandle = nextEditGroupHandle;
    
    _nextSignGroupHandle = nextSignGroupHandle;
    
    // A null anchor list stays null, so getAnchors callers must allow for null rather than an
    // empty list.
    _anchors = anchors != null ? Collections.unmodifiableList(anchors) : null;
  }

  /**
   * Constructor to copy <code>source</code>.
   * @param source not null. Must not be in an invalid state.
   */
  CMDetailedContent(CMDetailedContent source, boolean isModifiable) {
    super(source, isModifiable);
    // The copy shares the immutable name lists and handles with the source; only the base data's
    // modifiability differs.
    _externalAttributeNames = source._externalAttributeNames;
    _linkListAttributeNames = source._linkListAttributeNames;
    _nonLinkListAttributeNames = source._nonLinkListAttributeNames;
    supportedAttributeNames = source.supportedAttributeNames;
    _nextEditGroupHandle = source._nextEditGroupHandle;
    _nextSignGroupHandle = source._nextSignGroupHandle;
    _anchors = source._anchors;
  }

  public Set getSupportedAttributeNames() {
    return super.getSupportedAttributeNames();
  }
  
  /**
   * Returns the names of the external attributes of this content. These are
   * known to the <i>Navi</i> meta repository.
   * 
   * Be aware that this list does not contain the following attributes:
   * <ul>
   * <li>attributes whose value is well known such als <code>id</code> and <code>type</code></li>.
   * <li>all transient attributes of a working copy containing changes of
   *     the original version of a content or containing a newly created
   *     content.</li>
   * </ul>
   * 
   * @see CMRtcObject#IDENTIFIER_ATTRIBUTE
   * @see CMRtcObject#OBJECT_TYPE_ATTRIBUTE
   * 
   * @return A <code>List</code> of the names (<code>String</code>) of the
   *         external attributes.
   * 
   * @throws IllegalStateException if the dependencies are not valid anymore.
   *         See {@link #isValid()}
   */
  public List getExternalAttributeNames() {
    ensureValidity();
    return _externalAttributeNames;
  }

  /**
   * Returns the names of all external attributes of this content which are not {@link CMLinkListAttribute LinkListAttributes}.
   * @return Returns an unmodifiable list of names of all external attributes which are not a link list.
   * @throws IllegalStateException if the dependencies are not valid anymore. See {@link #isValid()}
   */
  public List getNonLinkListAttributeNames() {
    ensureValidity();
    return _nonLinkListAttributeNames;
  }

  /**
   * Returns the names of all {@link CMLinkListAttribute LinkListAttributes} of this content.
   * @return Returns an unmodifiable list of names of all link list attributes.
   * @throws IllegalStateException if the dependencies are not valid anymore. See {@link #isValid()}
   */
  public List getLinkListAttributeNames() {
    ensureValidity();
    return _linkListAttributeNames;
  }


  /**
   * Returns all links that this content contains in the string attributes.
   * Links inside markup are not included.
   * @see com.belbelio.libs.oif.cm.CMAttributeValue#containsMarkup()
   * @return all direct link references of this content <em>without</em> markup.
   */
  public List getTextLinks() {
    return ((CMLinkListValue) getAttributeValue("textLinks")).getLinks();
  }

  /**
   * Returns all links that this content contains in all attributes including all text attributes and all
   * {@link CMLinkListValue LinkListValues}. This list does not contain links in markup.
   * @return all direct link references of this content.
   */
  List getSublinks() {
    // The result is a fresh list: text links first, then each link-list attribute's links in name
    // order; duplicates are kept.
    List list = new ArrayList(getTextLinks());
    for (Iterator i = getLinkListAttributeNames().iterator(); i.hasNext();) {
      String attributeName = (String) i.next();
      List value = ((CMLinkListValue) getAttributeValue(attributeName)).getLinks();
      list.addAll(value);
    }
    return list;
  }

  /**
   * Returns the next handle of the next content edit group handle.
   * This may be null
   * @return the next handle of the next edit group or null if there is none.
   * @throws IllegalStateException if the dependencies are not valid anymore. See {@link #isValid()}
   */
  public CMGroupHandle getNextEditGroupHandle() {
    ensureValidity();
    return _nextEditGroupHandle;
  }

  /**
   * Returns the next handle of the next content sign group handle.
   * This may be null
   * @return the next handle of the next sign group or null if there is none.
   * @throws IllegalStateException if the dependencies are not valid anymore. See {@link #isValid()}
   */
  public CMGroupHandle getNextSignGroupHandle() {
    ensureValidity();
    return _nextSignGroupHandle;
  }

  /**
   * Returns the anchors of this content.
   * @return the anchors of this content, may be null.
   * @throws IllegalStateException if the dependencies are not valid anymore. See {@link #isValid()}
   */
  public List getAnchors() {
    ensureValidity();
    return _anchors;
  }

}
