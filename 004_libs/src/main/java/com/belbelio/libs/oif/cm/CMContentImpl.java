/*
 * Holds one content's metadata, as downloaded by the manager, and exposes most of its properties
 * as named attribute values kept in a map. The package-private constructor checks the state flags,
 * then fills the map with "blob", optional "channels", "contentType", the validity dates (except
 * for templates), "lastChanged", "title" and "mimeType". Getters such as getTitle, getType and
 * getValidFrom look a value up by name and cast it to its value type. A copy constructor gives
 * each attribute value to the new instance and lets the copy take a different modifiability.
 * isEditingAllowed works its answer out once and caches it, and getVisiblePath builds a path from
 * the object's path, the manager's index filename and the content type.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of CMContent.
 */
public class CMContentImpl implements CMContent {

    protected final String _id;
    protected final CMObjectHandle _objectHandle;
    protected List<String> _reasonsForIncompleteState;
    protected final Map<String, CMAttributeValue<?>> _attributeValuesByNames;
    /**
     * Starts as the internal attribute names for the object type; addSupportedAttributeNames
     * replaces the set with a larger unmodifiable one instead of changing it in place.
     */
    protected Set<String> _supportedAttributeNames;
    protected String _mimeType;
    protected final Date _lastModified;
    protected final long _blobLength;
    protected final CMUserHandle _editor;
    /**
     * Width, height and thumbnail flag default to 0, 0 and false and change only through
     * setImageAttributes or the copy constructor.
     */
    protected int _width = 0;
    protected int _height = 0;
    protected boolean _hasThumbnail = false;
    protected final boolean _isActive;
    protected final boolean _isModifiable;
    protected final boolean _isComplete;
    protected final boolean _isEdited;
    protected final boolean _isCommitted;
    protected final boolean _isReleased;
    protected final CMObjectManager _manager;
    protected final String _bodyTemplateName;
    protected final CMObjectType _objectType;
    /**
     * Null means not computed yet; isEditingAllowed fills it on its first call and nothing in this
     * class resets it.
     */
    protected Boolean _isEditingAllowed = null;

    /**
     * Construct a new CMS content, that is downloaded from the server. This is intended to be used
     * by the manager. You should never need to call it.
     */
    CMContentImpl(CMObjectManager manager, String id, CMObjectHandle objectHandle,
                  CMObjectType objectType,
                  String mimeType, String type, boolean isEdited, boolean isCommitted,
                  boolean isReleased,
                  String title, String displayTitle, Date lastModified, Date validFrom,
                  Date validUntil,
                  long blobLength, CMUserHandle editor, String bodyTemplateName, boolean isComplete,
                  List<String> reasonsForIncompleteState, List<String> channels,
                  CMObjClassHandle objClassHandle, boolean isModifiable, boolean isActive)
    {
        assert manager != null;
        assert id != null;
        assert objectHandle != null;
        assert objectType != null;
        assert mimeType != null;
        assert lastModified != null;
        assert title != null;
        assert type != null;
        assert displayTitle != null;
        assert reasonsForIncompleteState != null;
        // The edited, committed and released flags exclude each other; all three false is the
        // archived state that isArchived reports.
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

        // The caller's list is wrapped, not copied, so callers of getReasonsForIncompleteState
        // cannot change it through this object.
        _reasonsForIncompleteState = Collections.unmodifiableList(reasonsForIncompleteState);
        _manager = manager;
        _id = id;
        _objectHandle = objectHandle;
        _objectType = objectType;
        _mimeType = mimeType;
        _isEdited = isEdited;
        _isCommitted = isCommitted;
        _isReleased = isReleased;
        _lastModified = lastModified;
        _blobLength = blobLength;
        _editor = editor;
        _isComplete = isComplete;
        _isModifiable = isModifiable;
        _bodyTemplateName = bodyTemplateName;
        _isActive = isActive;

        // Supported names come before the attribute values, which are stored under the names
        // below.
        _supportedAttributeNames = CMRtcManagerImpl.getInternalAttributeNames(_objectType);
        _attributeValuesByNames = new HashMap<String, CMAttributeValue<?>>();
        // Without a body template the blob's value type follows the object type: IMAGE gives
        // "image", GENERIC gives "generic", and any other type gives "html" for mime type
        // "text/html" and "text" otherwise, so a "text/plain" content of another type gets "text".
        if (bodyTemplateName == null) {
            String attributeType;
            if (objectType.equals(CMObjectType.IMAGE)) {
                attributeType = "image";
            } else if (objectType.equals(CMObjectType.GENERIC)) {
                attributeType = "generic";
            } else {
                attributeType = mimeType.equals("text/html") ? "html" : "text";
            }
            setAttributeValue(CMAttributeValueFactory.createAttributeValue("blob", attributeType,
                    null, null, true, manager.getConfig(), manager.getClient(), this));
        } else {
            // With a body template the blob is always an html value with empty editable and
            // display strings.
            setAttributeValue(CMAttributeValueFactory.createAttributeValue("blob", "html", "", "",
                    true, manager.getConfig(), manager.getClient(), this));
        }
        // When channels is null, no "channels" attribute is stored.
        if (channels != null) {
            channels = Collections.unmodifiableList(channels); // additional safety
            setAttributeValue(CMAttributeValueFactory.createAttributeValue("channels", "multienum",
                    channels, channels, true, manager.getConfig(), manager.getClient(), this));
        }

        setAttributeValue(CMAttributeValueFactory.createAttributeValue("contentType", "enum", type,
                type, true, manager.getConfig(), manager.getClient(), this));
        // Template contents get no "validFrom" or "validUntil" attribute.
        if (objectType != CMObjectType.TEMPLATE) {
            setAttributeValue(CMAttributeValueFactory.createAttributeValue("validFrom", "date",
                    validFrom, validFrom, true, manager.getConfig(), manager.getClient(), this));
            setAttributeValue(CMAttributeValueFactory.createAttributeValue("validUntil", "date",
                    validUntil, validUntil, true, manager.getConfig(), manager.getClient(), this));
        }
        setAttributeValue(CMAttributeValueFactory.createAttributeValue("lastChanged", "date",
                lastModified, lastModified, true, manager.getConfig(), manager.getClient(), this));
        // The title attribute keeps the editable title and the display title as separate values,
        // read back by getTitle and getDisplayTitle.
        setAttributeValue(
                CMAttributeValueFactory.createAttributeValue("title", "html", title, displayTitle,
                        true, manager.getConfig(), manager.getClient(), this));
        setAttributeValue(CMAttributeValueFactory.createAttributeValue("mimeType", "string",
                mimeType, mimeType, true, manager.getConfig(), manager.getClient(), this));
    }

    /**
     * Creates a copy of another CMContent.
     *
     * @param attributeValuesByNames maps from String to CMAttributeValue.
     */
    private CMContentImpl(CMObjectManager manager, String id, CMObjectHandle objectHandle,
                          CMObjectType objectType, String mimeType, boolean isEdited,
                          boolean isCommitted, boolean isReleased, Date lastModified,
                          long blobLength, CMUserHandle editor,
                          Map<String, CMAttributeValue<?>> attributeValuesByNames, boolean isComplete,
                          List<String> reasonsForIncompleteState, String bodyTemplateName, int width,
                          int height, boolean hasThumbnail, boolean isModifiable, boolean isActive)
    {
        _manager = manager;
        _id = id;
        _objectHandle = objectHandle;
        _objectType = objectType;
        _mimeType = mimeType;
        _isEdited = isEdited;
        _isCommitted = isCommitted;
        _isReleased = isReleased;
        _lastModified = lastModified;
        _blobLength = blobLength;
        _editor = editor;
        _isComplete = isComplete;
        _bodyTemplateName = bodyTemplateName;
        _width = width;
        _height = height;
        _hasThumbnail = hasThumbnail;
        _isModifiable = isModifiable;
        _attributeValuesByNames = new HashMap<String, CMAttributeValue<?>>();
        _isActive = isActive;
        _reasonsForIncompleteState = Collections.unmodifiableList(reasonsForIncompleteState);

        // Each value is copied with this instance as its owner into a new map, so
        // setAttributeValue on the copy does not change the source's map.
        Iterator<String> iterator = attributeValuesByNames.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            CMAttributeValue<?> attributeValue = attributeValuesByNames.get(key);
            _attributeValuesByNames.put(key, attributeValue.copy(this));
        }

        // Supported names are recomputed from the object type, so names the source added through
        // addSupportedAttributeNames are not carried over.
        _supportedAttributeNames = CMRtcManagerImpl.getInternalAttributeNames(_objectType);
    }

    /**
     * Creates a copy of another content with the given modifiability.
     */
    CMContentImpl(CMContent content, boolean modifiable) {

        // Every property comes from the source content except modifiability, which the caller
        // chooses.
        this(content.getManager(), content.getId(), content.getObjectHandle(),
                content.getObjectType(),
                content.getMimeType(), content.isEdited(), content.isCommitted(),
                content.isReleased(),
                content.getLastModified(), content.getBlobLength(), content.getEditorHandle(),
                content.getAttributeValuesByNames(), content.isComplete(),
                content.getReasonsForIncompleteState(),
                content.getBodyTemplateName(), content.getWidth(), content.getHeight(),
                content.hasThumbnail(), modifiable, content.isActive());
    }

    public CMObjectType getObjectType() {
        return _objectType;
    }

    public CMObjectManager getManager() {
        return _manager;
    }

    public void setImageAttributes(int width, int height, boolean hasThumbnail) {
        _width = width;
        _height = height;
        _hasThumbnail = hasThumbnail;
    }

    public String getId() {
        return _id;
    }

    public CMObjectHandle getObjectHandle() {
        return _objectHandle;
    }

    public Object getBody()
            throws IOException, OifException {

        // A blob that is a StreamableBinary is downloaded as binary; any other blob value is cast
        // to StreamableText.
        CMAttributeValue<?> attributeValue = getAttributeValue("blob");
        if (attributeValue instanceof StreamableBinary) {
            return ((StreamableBinary) attributeValue).downloadValue();
        } else {
            return ((StreamableText) attributeValue).downloadValue();
        }
    }

    public String getBodyTemplateName() {
        return _bodyTemplateName;
    }

    public LocalizedString getBodyDisplay() {
        // A body template takes precedence: the display is a localized message with the template
        // name as its argument.
        if (_bodyTemplateName != null) {
            return new LocalizedMessage("attribute.stream_display_template",
                    "com.belbelio.libs.oif.cm.localizer", new Object[] { _bodyTemplateName });
        }
        // The blob's display value may be a plain String, which gets wrapped, or already a
        // LocalizedString.
        Object res = getAttributeValue("blob").getDisplayValue();
        if (res instanceof String) {
            return new LocalizedText((String) res);
        }
        return (LocalizedString) res;
    }

    public String getType() {
        return ((CMStringBasedValue) getAttributeValue("contentType")).getEditableValue();
    }

    public String getMimeType() {
        return _mimeType;
    }

    public CMUserHandle getEditorHandle() {
        return _editor;
    }

    public boolean isComplete() {
        return _isComplete;
    }

    public boolean isCommitted() {
        return _isCommitted;
    }

    public boolean isEdited() {
        return _isEdited;
    }

    public boolean isReleased() {
        return _isReleased;
    }

    public boolean isArchived() {
        return !_isEdited && !_isCommitted && !_isReleased;
    }

    public String getDisplayTitle() {
        return ((CMHtmlValue) getAttributeValue("title")).getDisplayValue();
    }

    public String getTitle() {
        return ((CMHtmlValue) getAttributeValue("title")).getEditableValue();
    }

    public Date getValidFrom() {
        return ((CMDateValue) getAttributeValue("validFrom")).getEditableValue();
    }

    public Date getValidUntil() {
        return ((CMDateValue) getAttributeValue("validUntil")).getEditableValue();
    }

    public Date getLastModified() {
        return _lastModified;
    }

    public long getBlobLength() {
        return _blobLength;
    }

    public int getImageWidth() {
        return _width;
    }

    public int getImageHeight() {
        return _height;
    }

    public boolean hasThumbnail() {
        return _hasThumbnail;
    }

    public Set<String> getSupportedAttributeNames() {
        return _supportedAttributeNames;
    }

    protected void addSupportedAttributeNames(Set<String> supportedAttributeNames) {

        // The LinkedHashSet keeps the current names in order, appends the new ones and drops
        // duplicates.
        Set<String> set = new LinkedHashSet<String>(_supportedAttributeNames);
        set.addAll(supportedAttributeNames);
        _supportedAttributeNames = Collections.unmodifiableSet(set);
    }

    public List<String> getChannels() {
        return (List) ((CMMultiEnumValue) getAttributeValue("channels")).getEditableValue();
    }

    public CMAttributeValue<?> getAttributeValue(String name) {
        return _attributeValuesByNames.get(name);
    }

    public void setAttributeValue(CMAttributeValue<?> attributeValue) {

        // Values are keyed by their own name, so a later value with the same name replaces the
        // earlier one.
        _attributeValuesByNames.put(attributeValue.getName(), attributeValue);
    }

    public boolean isModifiable() {
        return _isModifiable;
    }

    public boolean isActive() {
        return _isActive;
    }

    public String toString() {
        return super.toString() + "(id=" + _id +
               ", objectHandle = " + _objectHandle +
               ", lastModified=" + _lastModified +
               ", blobLength=" + _blobLength +
               ", editor=" + _editor +
               ", attributes = " + _attributeValuesByNames +
               ", isModifiable = " + _isModifiable +
               ")";
    }

    public CMContentHandle getHandle() {
        // A new handle is made on each call; it equals any other handle with the same ID.
        return new CMContentHandleImpl(_manager, _id);
    }

    public List<String> getReasonsForIncompleteState() {
        return _reasonsForIncompleteState;
    }

    public boolean isEditingAllowed()
            throws ObjectDoesNotExistException, ContentDoesNotExistException, OifException {
        // The result is decided on the first call only. It is true only when the content is in
        // edited state, the object fetched with fetchObject(true) grants write permission, and the
        // manager's current user equals the editor. FALSE is stored before the fetch, so if the
        // fetch throws, later calls return false without fetching again.
        if (_isEditingAllowed == null) {
            _isEditingAllowed = Boolean.FALSE;
            if (isEdited()) {
                CMObject object = getObjectHandle().fetchObject(true);
                if (object.isGrantedPermissionWrite() &&
                    _manager.getCurrentUser().equals(_editor))
                {
                    _isEditingAllowed = Boolean.TRUE;
                }
            }
        }

        return _isEditingAllowed.booleanValue();
    }

    public final boolean isAttributeEditable(CMAttribute att) {
        String attributeName = att.getName();
        // The blob cannot be edited while a body template is set, whatever the attribute itself
        // reports.
        if ("blob".equals(attributeName) && (getBodyTemplateName() != null)) {
            return false;
        }
        return att.isEditable();
    }

    public String getVisiblePath() throws OifException {
        // The content type comes from the "contentType" attribute.
        String contentType = getType();
        return getVisiblePath(contentType);
    }

    public String getVisiblePath(String contentType)
            throws ObjectDoesNotExistException, NoReadPermissionException, OifException {
        // The mini object is fetched from the object handle on every call, so this can fail with a
        // missing object or no read permission.
        return getVisiblePath(getObjectHandle().fetchMiniObject(), contentType);
    }

    public String getVisiblePath(CMMiniObject object, String contentType) {
        // Example with an index filename of "index" and content type "html": a non-root
        // publication at "/news" gives "/news/index.html", a root publication adds no slash, so
        // path "/" gives "/index.html", and a non-publication at "/news" gives "/news.html".
        StringBuffer visiblePath = new StringBuffer(object.getPath());
        if (object.isPublication()) {
            if (!object.isRootPublication()) {
                visiblePath.append('/');
            }
            visiblePath.append(_manager.getIndexFilename());
        }
        visiblePath.append('.');
        visiblePath.append(contentType);
        return visiblePath.toString();
    }

    public String getIdentifier() {
        return getId();
    }

    public Map<String, CMAttributeValue<?>> getAttributeValuesByNames() {
        // The live map is returned, not a copy; the copy constructor reads it and copies each
        // value.
        return _attributeValuesByNames;
    }

    public int getHeight() {
        return _height;
    }

    public int getWidth() {
        return _width;
    }
}
