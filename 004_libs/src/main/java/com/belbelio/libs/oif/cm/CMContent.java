/*
 * Represents one content of a CMS object: the edited, committed and released flags, metadata, and
 * a map of typed attribute values keyed by name. The package constructor builds the built-in
 * attributes (blob, channels, contentType, validFrom, validUntil, lastChanged, title, mimeType)
 * through CMAttributeValueFactory, each bound to this content. Getters such as getTitle or
 * getValidFrom then read them back out of that map. The copy constructor copies every attribute
 * value onto the new instance and changes only the modifiable flag. Most accessors call
 * ensureValidity first, and isEditingAllowed and getVisiblePath reach back to the object handle
 * and manager for object data.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.AbstractNPSObject;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CMContent extends AbstractNPSObject {

    protected final String id;
    protected final CMObjectHandle objectHandle;
    protected List reasonsForIncompleteState;
    /**
     * Keys are the attribute names and values are the attribute value objects. setAttributeValue
     * fills it, so each key equals its value's getName().
     */
    protected final Map attributeValuesByNames;
    /**
     * addSupportedAttributeNames replaces this set; it never changes the set in place.
     */
    protected Set supportedAttributeNames;
    protected String mimeType;
    protected final Date lastModified;
    protected final long blobLength;
    protected final CMUserHandle editor;
    /**
     * Width, height and hasThumbnail stay at their defaults until setImageAttributes is called, or
     * until a copy takes them from its source.
     */
    protected int width = 0;
    protected int height = 0;
    protected boolean hasThumbnail = false;
    protected final boolean isModifiable;
    protected final boolean isComplete;
    protected final boolean isEdited;
    protected final boolean isCommitted;
    protected final boolean isReleased;
    protected XMLAPIClient client;
    protected final CMObjectManager manager;
    /**
     * When this is non-null the body comes from a template, and the blob attribute is built as an
     * empty html value.
     */
    protected final String bodyTemplateName;
    protected final CMObjectType objectType;


    CMContent(CMObjectManager manager, XMLAPIClient client, 
            String id, CMObjectHandle objectHandle,
            CMObjectType objectType, String mimeType, String type, 
            boolean isEdited, boolean isCommitted, boolean isReleased,
            String title, String displayTitle,
            Date lastModified, Date validFrom, Date validUntil, 
            long blobLength, CMUserHandle editor, String bodyTemplateName,
            boolean isComplete, List reasonsForIncompleteState, List channels, 
            CMObjClassHandle objClassHandle, boolean isModifiable) {
        // These checks run only when assertions are enabled; otherwise null arguments pass through
        // unchecked.
        assert manager != null;
        assert client != null;
        assert id != null;
        assert objectHandle != null;
        assert objectType != null;
        assert mimeType != null;
        assert lastModified != null;
        assert title != null;
        assert type != null;
        assert displayTitle != null;
        assert reasonsForIncompleteState != null;

        // At most one of edited, committed and released may be true. All three false is the state
        // that isArchived reports.
        if (isEdited) {
            assert !isCommitted;
            assert !isReleased;
        }
        if (isCommitted) {
            assert !isEdited;
            assert !isReleased;
        }
        if (isReleased) {
            assert !isCommitted;
            assert !isEdited;
        }
        // Stored as a read-only view of the caller's list, so callers of
        // getReasonsForIncompleteState cannot modify it.
        this.reasonsForIncompleteState = Collections.unmodifiableList(reasonsForIncompleteState);
        this.manager = manager;
        this.client = client;
        this.id = id;
        this.objectHandle = objectHandle;
        this.objectType = objectType;
        this.mimeType = mimeType;
        this.isEdited = isEdited;
        this.isCommitted = isCommitted;
        this.isReleased = isReleased;
        this.lastModified = lastModified;
        this.blobLength = blobLength;
        this.editor = editor;
        this.isComplete = isComplete;
        this.isModifiable = isModifiable;
        this.bodyTemplateName = bodyTemplateName;

        // Starts from the internal names for the object type, which addSupportedAttributeNames can
        // extend later.
        supportedAttributeNames = CMRtcManager.getInternalAttributeNames(objectType);
 
        attributeValuesByNames = new HashMap();
        if (bodyTemplateName == null) {
            // The blob type is chosen by object type first, then by MIME type. For example, a
            // non-image, non-generic object with "text/html" gets "html", and one with
            // "text/plain" gets "text".
            String string_type = 
                    objectType.equals(CMObjectType.IMAGE) ? "image" : 
                    objectType.equals(CMObjectType.GENERIC) ? "generic" : 
                    mimeType.equals("text/html") ? "html" : 
                    "text";
            // The null value is safe here: the factory turns null into "" for html and text, and
            // ignores the value for image and generic.
            setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                    "blob", string_type, null, null, true, client, this));
        } else {
            // A template-based body is always an html blob with an empty value and an empty
            // display value.
            setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                    "blob", "html", "", "", true, client, this));
        }
        // The channels attribute exists only when a list was given. The read-only view serves as
        // both the value and the display value.
        if (channels != null) {
            channels = Collections.unmodifiableList(channels);
            setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                    "channels", "multienum", channels, channels, true, client, this));
        }
        // contentType is an enum attribute, so an empty type string resets both its value and its
        // display value to "".
        setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                "contentType", "enum", type, type, true, client, this));
        setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                "validFrom", "date", validFrom, validFrom, true, client, this));
        setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                "validUntil", "date", validUntil, validUntil, true, client, this));
        setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                "lastChanged", "date", lastModified, lastModified, true, client, this));
        // title is stored as html, with displayTitle kept as a separate display value.
        setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                "title", "html", title, displayTitle, true, client, this));
        setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                "mimeType", "string", mimeType, mimeType, true, client, this));
    }


    private CMContent(CMObjectManager manager, XMLAPIClient client, 
	    String id, CMObjectHandle objectHandle,
	    CMObjectType objectType, String mimeType, 
	    boolean isEdited, boolean isCommitted, boolean isReleased,
	    Date lastModified, long blobLength, CMUserHandle editor, 
	    Map attributeValuesByNames, boolean isComplete, List reasonsForIncompleteState,
      String bodyTemplateName, int width, int height, boolean hasThumbnail, boolean isModifiable) {

        this.manager = manager;
        this.client = client;
    this.id = id;
    this.objectHandle = objectHandle;
    this.objectType = objectType;
    this.mimeType = mimeType;
    this.isEdited = isEdited;
    this.isCommitted = isCommitted;
    this.isReleased = isReleased;
    this.lastModified = lastModified;
    this.blobLength = blobLength;
    this.editor = editor;
    this.isComplete = isComplete;
    this.bodyTemplateName = bodyTemplateName;
    this.width = width;
    this.height = height;
    this.hasThumbnail = hasThumbnail;
    this.isModifiable = isModifiable;

    // A fresh map, so adding or replacing attribute values on one content leaves the other
    // content's map unchanged.
    this.attributeValuesByNames = new HashMap();
    this.reasonsForIncompleteState = Collections.unmodifiableList(reasonsForIncompleteState);

    // attribute values are copied so that they belong to this content
    for (Iterator i = attributeValuesByNames.keySet().iterator(); i.hasNext(); ) {
        String key = (String) i.next();
        CMAbstractAttributeValue value = (CMAbstractAttributeValue) attributeValuesByNames.get(key);
        this.attributeValuesByNames.put(key, value.copy(this));
    }
    // Rebuilt from the object type, so names added to the source through
    // addSupportedAttributeNames are not carried over.
    this.supportedAttributeNames = CMRtcManager.getInternalAttributeNames(this.objectType);
    }    

    /**
     * Takes every field from the source except isModifiable, which the caller chooses.
     */
    CMContent(CMContent source, boolean isModifiable) {
        this(source.manager, source.client, source.id, source.objectHandle,
                source.objectType, source.mimeType, source.isEdited, source.isCommitted, source.isReleased,
                source.lastModified, source.blobLength, source.editor,
                source.attributeValuesByNames, source.isComplete,
                source.reasonsForIncompleteState, source.bodyTemplateName, source.width, source.height, source.hasThumbnail, isModifiable);
    }

    CMObjectType getObjectType() {
	return objectType;
    }

    CMObjectManager getManager(){
	return manager;
    }

    /**
     * Package-private; this is the only way to change the image dimensions and thumbnail flag
     * after construction.
     */
    void setImageAttributes(int width, int height, boolean hasThumbnail){
	ensureValidity();
    this.width = width;
    this.height = height;
    this.hasThumbnail = hasThumbnail;
    }

    public String getId() {
        ensureValidity();
        return id;
    }

    public CMObjectHandle getObjectHandle() {
         ensureValidity();
        return objectHandle;
    }

    public Object getBody() throws IOException, OifException {
        CMAttributeValue value = getAttributeValue("blob");
        // If the blob value implements StreamableBinary it is downloaded through that; otherwise
        // it is cast to StreamableText. The result is whatever downloadValue returns.
        if(value instanceof StreamableBinary) {
            return((StreamableBinary)value).downloadValue();
        } else {
            return ((StreamableText)value).downloadValue();
        }
    }

    /**
    * If not null, the returned String identifies the template from which the body stream is created.
    */
    public String getBodyTemplateName() {
        ensureValidity();
        return bodyTemplateName;
    }

    /**
    * return the template display if content was created using a template, the blob value otherwise
    */
    public LocalizedString getBodyDisplay() {
        if (bodyTemplateName != null) {
            // Called directly here because this branch does not go through getAttributeValue,
            // which calls it for the other branch.
            ensureValidity();

            return new LocalizedMessage(
                "stream_display_template",
                "com.belbelio.libs.oif.cm.Attributes",
                new Object[] { bodyTemplateName });
        } else {
            Object value = getAttributeValue("blob").getDisplayValue(); 

            // A plain String display value is wrapped in LocalizedText, and anything else is cast
            // to LocalizedString.
            if (value instanceof String) {
                return new LocalizedText((String) value);
            }

            return (LocalizedString) value;
        }
    }

    public String getType() {
        // Reads the editable value of the contentType attribute, which the constructor set from
        // its type argument.
        return (String)(((CMStringBasedValue)getAttributeValue("contentType")).getEditableValue());
    }

    public String getMimeType() {
        return mimeType;
    }

    public CMUserHandle getEditorHandle() {
        ensureValidity();
        return editor;
    }

    public boolean isComplete() {
        ensureValidity();
        return isComplete;
    }


    public boolean isCommitted(){
        ensureValidity();
        return isCommitted;
    }


    public boolean isEdited() {
        ensureValidity();
        return isEdited;
    }

    public boolean isReleased(){
        ensureValidity();
        return isReleased;
    }

    public boolean isArchived() {
        ensureValidity();
        // True only when all three state flags are false.
        return (!isEdited && !isCommitted && !isReleased);
    }

    public String getDisplayTitle() {
        // getDisplayTitle reads the title's display value and getTitle reads its editable value;
        // the two were given separately at construction.
        return (String)((CMHtmlValue)getAttributeValue("title")).getDisplayValue();
    }

    public String getTitle() {
        return (String)((CMHtmlValue)getAttributeValue("title")).getEditableValue();
    }

    public Date getValidFrom() {
        return (Date)((CMDateValue)getAttributeValue("validFrom")).getEditableValue();
    }

    public Date getValidUntil() {
        return (Date)((CMDateValue)getAttributeValue("validUntil")).getEditableValue();
    }

    public Date getLastModified() {
        ensureValidity();
        return lastModified;
    }

    public long getBlobLength() {
        ensureValidity();
        return blobLength;
    }

    public int getImageWidth(){
    ensureValidity();
    return width;
    }

    public int getImageHeight() {
        ensureValidity();
        return height;
    }

    public boolean hasThumbnail(){
    ensureValidity();
    return hasThumbnail;
    }

    public Set getSupportedAttributeNames() {
    ensureValidity();
    return supportedAttributeNames;
    }

    protected void addSupportedAttributeNames(Set names){
    // The LinkedHashSet keeps the existing order, appends new names and drops duplicates. The
    // field then points to a new read-only set, so sets returned earlier stay as they were.
    Set set = new LinkedHashSet(supportedAttributeNames);
    set.addAll(names);
    supportedAttributeNames = Collections.unmodifiableSet(set);
    }

    public List getChannels() {
        return (List)((CMMultiEnumValue)getAttributeValue("channels")).getEditableValue();
    }

    public CMAttributeValue getAttributeValue(String name) {
    ensureValidity();
    // Returns null for a name that has no value in the map.
    return (CMAttributeValue)attributeValuesByNames.get(name);
    }

    void setAttributeValue(CMAttributeValue av){
    ensureValidity();
    // A value with a name already present replaces the earlier one.
    attributeValuesByNames.put(av.getName(), av);    
    }

    boolean isModifiable() {
    ensureValidity();
    return isModifiable;
    }

    public String toString() {
    return super.toString() + "(" +
        "id=" + id + ", " +
        "objectHandle = " + objectHandle + ", " +
        "lastModified=" + lastModified + ", " +
        "blobLength=" + blobLength + ", " +
        "editor=" + editor + ", " +
        "attributes = " + attributeValuesByNames + ", " +
        "isModifiable = " + isModifiable + 
        ")";
    }
    

    public CMContentHandle getHandle(){
    // Creates a new handle on each call; handles compare equal by content id.
    return new CMContentHandle(manager, id);
    }

    public List getReasonsForIncompleteState(){
    ensureValidity();
    return reasonsForIncompleteState;
    }

    /**
     * Cached answer for isEditingAllowed; null means it has not been computed yet.
     */
    protected Boolean _isEditingAllowed = null;

    /**
     * returns true, if this content is being edited by the current user and the
     * current user has write permission on the object.
     */
    public boolean isEditingAllowed() throws ObjectDoesNotExistException, ContentDoesNotExistException, OifException {
        // Computed once per instance. Later calls return the cached result without fetching the
        // object again.
        if (_isEditingAllowed == null) {
            _isEditingAllowed = Boolean.FALSE;
            if (this.isEdited()) {
                CMObject obj = getObjectHandle().fetchObject(true);
        
                // Both conditions must hold: the object must grant write permission, and the
                // current user must equal this content's editor.
                if (obj.isGrantedPermissionWrite() && manager.getCurrentUser().equals(editor)) {
                    _isEditingAllowed = Boolean.TRUE;
                }
            }
        }
        
        return _isEditingAllowed.booleanValue();
    }

	/**
	 * Checks if the given attribute is editable for this content. The 'blob'
	 * attribute is not editable if the body is created from a template.
	 * 
	 * @see CMAttribute#isEditable()
	 * @see #getBodyTemplateName()
	 */
	public boolean isAttributeEditable(CMAttribute attribute) {
		ensureValidity();
		String attributeName = attribute.getName();
		// A template-based body is never editable, whatever the attribute's own editable flag
		// says.
		if ("blob".equals(attributeName) && getBodyTemplateName() != null) {
			return false;
		}
		return attribute.isEditable();
	}

    /**
    * A path pointing to this content. If this content is a publication, the returned path contains an index file, otherwise the item path. 
    */
    public String getVisiblePath() throws OifException {
        // For example, a non-root publication at "/news" with index filename "index" and type
        // "html" gives "/news/index.html", and a plain object at "/news/item" with type "pdf"
        // gives "/news/item.pdf".
        CMMiniObject mo = getObjectHandle().fetchMiniObject();
        StringBuffer sb = new StringBuffer(mo.getPath());

        if (mo.isPublication()) {
            // For the root publication no slash is added before the index filename.
            if(!mo.isRootPublication()) {
                sb.append('/');
            }
            sb.append(manager.getIndexFilename());
        }

        sb.append('.'); 
        sb.append(this.getType());
        return sb.toString();
    }



}
