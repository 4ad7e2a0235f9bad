/*
 * Snapshot of a link held by a content: its source object, content, tag and attribute, its
 * destination URI or object handle, its titles, and flags describing what kind of link it is.
 * Every getter except getHandle first calls ensureValidity from the base class, so each read goes
 * through that check; toString also skips it. The copy constructor copies every field, sharing the
 * same handles and manager. getHandle produces a CMLinkHandle keyed by id and manager, through
 * which the link can later be fetched again.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.AbstractNPSObject;

public class CMLink extends AbstractNPSObject {

  public static final String INTERNAL_SCHEME = "internal";
  public static final String EXTERNAL_SCHEME = "external";

  /**
   * The only final field; handles built by getHandle carry it, and CMLinkHandle equality is based
   * on it alone.
   */
  protected final String id;
  protected CMObjectHandle sourceObjectHandle;
  protected CMContentHandle sourceContentHandle;
  protected String sourceTagName;
  protected String sourceTagAttribute;
  /**
   * May end with a '#' anchor, which getDestinationAnchor and getDestinationUriWithoutAnchor split
   * off at the first '#'; those methods call indexOf on it, so it must not be null when they are
   * used.
   */
  protected String destinationUri;
  protected CMObjectHandle destinationObjectHandle;
  protected String title;
  protected String displayTitle;
  protected boolean canHaveAnchor;
  protected boolean canHaveTargetFrame;
  protected boolean isComplete;
  protected boolean isContextLink;
  protected boolean isDynamicLink;
  protected boolean isFreeLink;
  protected boolean isIncludeLink;
  protected boolean isInlineReferenceLink;
  protected String targetFrame;
  protected String attributeName;
  /**
   * Passed into every handle from getHandle so the handle can fetch the link again.
   */
  protected CMObjectManager manager;

  CMLink(
      CMObjectManager manager,
      String id,
      CMObjectHandle sourceObjectHandle,
      CMContentHandle sourceContentHandle,
      String attributeName,
      String destinationUri,
      CMObjectHandle destinationObjectHandle,
      String title,
      String displayTitle,
      boolean canHaveAnchor,
      boolean canHaveTargetFrame,
      boolean isComplete,
      boolean isContextLink,
      boolean isDynamicLink,
      boolean isFreeLink,
      boolean isIncludeLink,
      boolean isInlineReferenceLink,
      String targetFrame,
      String sourceTagName,
      String sourceTagAttribute) {
    super();
    this.manager = manager;
    this.id = id;
    this.sourceObjectHandle = sourceObjectHandle;
    this.sourceContentHandle = sourceContentHandle;
    this.attributeName = attributeName;
    this.destinationUri = destinationUri;
    this.destinationObjectHandle = destinationObjectHandle;
    this.title = title;
    this.displayTitle = displayTitle;
    this.canHaveAnchor = canHaveAnchor;
    this.canHaveTargetFrame = canHaveTargetFrame;
    this.isComplete = isComplete;
    this.isContextLink = isContextLink;
    this.isDynamicLink = isDynamicLink;
    this.isFreeLink = isFreeLink;
    this.isIncludeLink = isIncludeLink;
    this.isInlineReferenceLink = isInlineReferenceLink;
    this.targetFrame = targetFrame;
    this.sourceTagName = sourceTagName;
    this.sourceTagAttribute = sourceTagAttribute;
  }

  /**
   * Field-by-field copy; referenced objects such as the handles and the manager are shared with
   * the source, not duplicated.
   */
  CMLink(CMLink source) {
    this(
        source.manager,
        source.id,
        source.sourceObjectHandle,
        source.sourceContentHandle,
        source.attributeName,
        source.destinationUri,
        source.destinationObjectHandle,
        source.title,
        source.displayTitle,
        source.canHaveAnchor,
        source.canHaveTargetFrame,
        source.isComplete,
        source.isContextLink,
        source.isDynamicLink,
        source.isFreeLink,
        source.isIncludeLink,
        source.isInlineReferenceLink,
        source.targetFrame,
        source.sourceTagName,
        source.sourceTagAttribute);
  }

  public String getAttributeName() {
    ensureValidity();
    return attributeName;
  }

  public boolean canHaveAnchor() {
    ensureValidity();
    return canHaveAnchor;
  }

  public boolean canHaveTargetFrame() {
    ensureValidity();
    return canHaveTargetFrame;
  }

  public CMObjectHandle getDestinationObjectHandle() {
    ensureValidity();
    return destinationObjectHandle;
  }

  /**
   * @return may be null.
   */
  public String getDestinationAnchor() {
    ensureValidity();
    // For "page.html#top" the hashmark is at 9 and the result is "top"; "page.html#" gives the
    // empty string. If canHaveAnchor is false, null is returned even when a '#' is present.
    int hashmark = destinationUri.indexOf('#');
    if (canHaveAnchor && hashmark != -1) {
      return destinationUri.substring(hashmark + 1);
    }
    return null;
  }

  /**
   * Retrieve the [portion of the] destination uri without any anchor.
   */
  public String getDestinationUriWithoutAnchor() {
    ensureValidity();
    // Unlike getDestinationAnchor, this cuts at the first '#' whatever canHaveAnchor says, so
    // "a#b" yields "a" even for links that cannot have anchors.
    int hashmark = destinationUri.indexOf('#');
    if (hashmark != -1) {
      return destinationUri.substring(0, hashmark);
    }
    return destinationUri;
  }

  public String getDestinationUri() {
    ensureValidity();
    return destinationUri;
  }

  public String getDisplayTitle() {
    ensureValidity();
    return displayTitle;
  }

  public String getId() {
    ensureValidity();
    return id;
  }

  public boolean isComplete() {
    ensureValidity();
    return isComplete;
  }

  public boolean isContextLink() {
    ensureValidity();
    return isContextLink;
  }

  public boolean isDynamicLink() {
    ensureValidity();
    return isDynamicLink;
  }

  public boolean isFreeLink() {
    ensureValidity();
    return isFreeLink;
  }

  public boolean isIncludeLink() {
    ensureValidity();
    return isIncludeLink;
  }

  public boolean isInlineReferenceLink() {
    ensureValidity();
    return isInlineReferenceLink;
  }

  public boolean isImageInlineReferenceLink() {
    ensureValidity();
    String tagName = sourceTagName;
    String attribute = sourceTagAttribute;
    // True only for inline reference links whose source names an image: img with src or lowsrc,
    // input with src, or background on body, table, td, th or layer. Matching ignores case, so
    // "IMG"/"LOWSRC" counts; a null tag or attribute gives false because equalsIgnoreCase(null) is
    // false.
    return isInlineReferenceLink &&
        (
            (
                "img".equalsIgnoreCase(tagName) &&
                    ("src".equalsIgnoreCase(attribute) || "lowsrc".equalsIgnoreCase(attribute))
            ) ||
            (
                "body".equalsIgnoreCase(tagName) &&
                    "background".equalsIgnoreCase(attribute)
            ) ||
            (
                "table".equalsIgnoreCase(tagName) &&
                    "background".equalsIgnoreCase(attribute)
            ) ||
            (
                "td".equalsIgnoreCase(tagName) &&
                    "background".equalsIgnoreCase(attribute)
            ) ||
            (
                "th".equalsIgnoreCase(tagName) &&
                    "background".equalsIgnoreCase(attribute)
            ) ||
            (
                "layer".equalsIgnoreCase(tagName) &&
                    "background".equalsIgnoreCase(attribute)
            ) ||
            (
                "input".equalsIgnoreCase(tagName) &&
                    "src".equalsIgnoreCase(attribute)
            )
        );
  }

  /**
   * @return whether this link can point to external URIs.
   */
  public boolean supportsExternal() {
    ensureValidity();
    // Include, dynamic and context links are the kinds excluded from external targets; any other
    // combination, including a free link, returns true.
    return !isIncludeLink && !isDynamicLink && !isContextLink;
  }

  public CMObjectHandle getSourceObjectHandle() {
    ensureValidity();
    return sourceObjectHandle;
  }

  public CMContentHandle getSourceContentHandle() {
    ensureValidity();
    return sourceContentHandle;
  }

  public String getSourceTagName() {
    ensureValidity();
    return sourceTagName;
  }

  public String getSourceTagAttribute() {
    ensureValidity();
    return sourceTagAttribute;
  }

  public String getTargetFrame() {
    ensureValidity();
    return targetFrame;
  }

  public String getTitle() {
    ensureValidity();
    return title;
  }

  public CMLinkHandle getHandle() {
    // No ensureValidity call here, so a handle can be made without passing the validity check.
    return new CMLinkHandle(manager, id);
  }

  public String getDestinationUrl() {
    // Returns the same field as getDestinationUri.
    ensureValidity();
    return destinationUri;
  }

  public String toString() {
    // Builds the base string, a space, the title, '#', the id, " > " and the destination URI, e.g.
    // "... Home#42 > /index.html"; it reads fields directly without the validity check.
    return new StringBuffer(super.toString())
      .append(" ")
      .append(title)
      .append("#")
      .append(id)
      .append(" > ")
      .append(destinationUri)
      .toString();
  }
}
