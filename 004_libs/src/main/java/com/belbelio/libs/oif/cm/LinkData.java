package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * Small helper class which models all properties of a link which can be edited globally.
 */
public class LinkData {
	private CMLinkHandle _linkHandle = null;
	private PseudoUri _uri = null;
	private String _targetFrame = null;
	private String _title = null;
	private boolean _supportsExternal;
	private boolean _supportsAnchor; 
	private boolean _supportsTargetFrame;
	private boolean _isModified;
	private boolean _isDeleted;
	
	/**
	 * Constructs a new instance with the properties of an empty link.
	 */
	public LinkData(boolean supportsExternal, boolean supportsAnchor, boolean supportsTargetFrame) {
		_supportsExternal = supportsExternal;
		_supportsAnchor = supportsAnchor;
		_supportsTargetFrame = supportsTargetFrame;
		
		_linkHandle = null;
		_isModified = false;
		_isDeleted = false;
	}
	
	/**
	 * Sets the initial data for the LinkData, from a cm link. 
	 * @param linkHandle The link which provides the initial data.
	 */
	public LinkData(CMLinkHandle linkHandle) 
			throws LinkDoesNotExistException, OifException {
		_linkHandle = linkHandle;
		
		_supportsExternal = true;
		_supportsAnchor = true;
		_supportsTargetFrame = true;
		
		if (_linkHandle != null) {
			// set the initial data to the current data of the link.
			CMLink link = _linkHandle.fetchLink();
			if (link != null) {
				_uri = new PseudoUri(link.getDestinationUri());
				_targetFrame = link.getTargetFrame();
				_title = link.getTitle();
				_supportsExternal = link.supportsExternal();
				_supportsAnchor = link.canHaveAnchor();
				_supportsTargetFrame = link.canHaveTargetFrame();
			}
		}
		_isModified = false;
		_isDeleted = false;
	}
	
	private LinkData(LinkData origLinkData) {
		_linkHandle =		origLinkData._linkHandle;
		_uri =				origLinkData._uri;
		_targetFrame =		origLinkData._targetFrame;
		_title =			origLinkData._title;
		_supportsExternal =	origLinkData._supportsExternal;
		_supportsAnchor =	origLinkData._supportsAnchor;
		_supportsTargetFrame =  origLinkData._supportsTargetFrame;
		_isModified =		origLinkData._isModified;
		_isDeleted =		origLinkData._isDeleted;
	}
	
	/** 
	 * Returns true if this link is to be deleted.
	 */
	public boolean isDeleted() {
		// A new link (no handle) never reports deleted even after delete(); isNew then turns
		// false, so it simply drops out of every state.
		return _linkHandle != null && _isDeleted;
	}
	
	/**
	 * Returns true if this link has been modified and is not deleted.
	 */
	public boolean isModified() {
		return _isModified && !_isDeleted;
	}
	
	/** 
	 * Returns true if this is a new link to be created.
	 */
	public boolean isNew() {
		return _linkHandle == null && !_isDeleted; 
	}
	
	/** 
	 * Returns the underlying link handle (null for new links).
	 */
	public CMLinkHandle getLinkHandle() {
		return _linkHandle;
	}
	
	/** 
	 * Returns the underlying uri (pseudo uri).
	 */
	public PseudoUri getUri() {
		return _uri;
	}
	
	
	/** 
	 * Returns the internal path if the underlying URI is internal (and null otherwise, for example if the URI is external).
	 * (See {@link PseudoUri#getInternalPath()}.
	 */
	public String getInternalPath() {
		return _uri == null ? null : _uri.getInternalPath();
	}
	
	/** 
	 * Sets the uri.
	 */
	public void setUri(PseudoUri uri) {
		// Links that cannot carry an anchor reject any URI with a fragment instead of silently
		// dropping it.
		if (uri != null && !_supportsAnchor && uri.getFragment() != null) {
			throw new IllegalArgumentException("anchor not allowed");
		}
		// Null-aware comparison: the modified flag is raised only on a real change, so setting the
		// same URI again leaves the link unmodified.
		if (_uri == null ? uri != null : !_uri.equals(uri)) {
			_uri = uri;
			_isModified = true;
		}
	}
	
	private static String guessedHostUri(String uri) {
		try {
			URI u = new URI(uri);
			if (u.getScheme() != null) {
				return uri;
			}
			String path = u.isOpaque() ? u.getSchemeSpecificPart() : u.getPath();
			if (path.length() == 0) {
				return uri;
			}
			if (path.startsWith("/") || path.startsWith("..")) { // internal or relative url
				return uri;
			}
			// search for hostnames
			Pattern dotBeforeSlash = Pattern.compile("^[^/]+\\..*/");
			if (dotBeforeSlash.matcher(path).find()) {
				return "http://" + uri;
			}
			if (path.indexOf('/') >= 0) { // probably path url
				return uri;
			}
			int idx = path.lastIndexOf('.');
			if (idx <= 0) { // no dots or starts with a dot
				return uri;
			}
			if (path.lastIndexOf('.', idx - 1) >= 0) { // at least 2 dots in the last component
				return "http://" + uri;
			}
			return uri;
		} catch (URISyntaxException e) {
			return uri;
		}
	}
	
	/** 
	 * Returns the title.
	 */
	public String getTitle() {
		return _title;
	}
	
	/**
	 * Sets the title.
	 */
	public void setTitle(String title) {
		if (_title == null ? title != null : !_title.equals(title)) {
			_title = title;
			_isModified = true;
		}
	}
	
	/** 
	 * Returns true if anchors (URI fragments) and frames are supported and false otherwise.
	 */
	public boolean supportsAnchorAndFrame() {
		return _supportsAnchor && _supportsTargetFrame;
	}
	
	
	public String getAnchor() {
		return _uri != null	&& _supportsAnchor ? _uri.getFragment() : null;
	}
	
	public void setAnchor(String anchor) {
		if (anchor != null && !_supportsAnchor) {
			throw new UnsupportedOperationException("anchor not supported by link");
		}
		// Compares against the current anchor, which is null when anchors are unsupported, so the
		// modified flag tracks real changes only.
		if (getAnchor() == null ? anchor != null : !getAnchor().equals(anchor)) {
			if (_uri == null) {
				// With no URI yet, the link becomes a bare fragment such as "#top".
				_uri = anchor != null ? new PseudoUri("#" + anchor) : null;
			}
			else {
				// Rebuilds the URI from the fragment-free destination, so the new anchor replaces
				// the old one; a null anchor removes it.
				_uri = new PseudoUri(getDestination() + (anchor != null ? ("#" + anchor) : ""));
			}
			_isModified = true;	
		}
	}
	
	/**
	 * Returns the target frame. Returns null if frames are unsupported by the link.
	 * @return		The target frame or null
	 * @see #supportsAnchorAndFrame()
	 */
	public String getTargetFrame() {
		return _supportsTargetFrame ? _targetFrame : null;
	}
	
	/**
	 * Accepts null even when frames are unsupported, so clearing a frame never throws.
	 */
	public void setTargetFrame(String targetFrame) {
		if (targetFrame != null && !_supportsTargetFrame) {
			throw new UnsupportedOperationException("target frame not supported by link");
		}
		if (_targetFrame == null ? targetFrame != null : !_targetFrame.equals(targetFrame)) {
			_targetFrame = targetFrame;
			_isModified = true;
		}
	}
	
	/**
	 * Returns true, if external links are supported by this link.
	 * @return		true, iff external links are supported by this link, false otherwise.
	 */
	public boolean supportsExternal() {
		return _supportsExternal;
	}
	
	
	/**
	 * Fetches the underlying XMLAPI link. 
	 * @return	The xmlapi link or null, if the link does not exist yet.
	 * @throws LinkDoesNotExistException if the link does not exist on the server.
	 * @throws OifException in case of another XMLAPI exception.
	 */
	public CMLink fetchLink() throws LinkDoesNotExistException, OifException {
		if (_linkHandle == null) {
			return null;
		}
		return _linkHandle.fetchLink();
	}
	
	/**
	 * Returns null for new links; for existing ones it copies the edited values onto the server
	 * link; a null URI leaves the server link incomplete.
	 */
	public CMModifiableLink createModifiableLink() throws ObjectDoesNotExistException, ContentDoesNotExistException, LinkDoesNotExistException, OifException {
		CMModifiableLink link = null;
		if (_linkHandle != null) {
			link = _linkHandle.createModifiableLink();
			link.setDestination(_uri == null ? null : _uri.getValue());
			link.setTargetFrame(_targetFrame);
			link.setTitle(_title);
		}
		return link;
	}

	/**
	 * An empty anchor is treated like null, so no trailing "#" is added.
	 */
	public void setDestination(String uri, String anchor) {
		StringBuffer u = new StringBuffer();
		if (uri != null) {
			u.append(uri);
		}
		if (anchor != null && anchor.length() > 0) {
			u.append('#');
			u.append(anchor);
		}
		setDestination(u.toString());
	}
	
	public void setDestination(String uri) {
		setUri(uri != null ? new PseudoUri(guessedHostUri(uri)) : null);
	}
	

	public String getDestination() {
		return _uri == null ? null : _uri.getValueWithoutFragment();
	}
	

	/**
	 * See {@link Object#toString()}.
	 */
	public String toString() {
		String state = isNew() ? "[new]" : (isDeleted() ? "[deleted]" : (isModified() ? "[modified]" : ""));
		return "[LinkData " 
			+ state
			+ "[uri: " + _uri + "]"
			+ "[frame: " + _targetFrame + "]"
			+ "[title: " + _title + "]"
			+ "[supportsAnchorAndFrame: " + supportsAnchorAndFrame() + "]"
			+ "[supportsExternal: " + supportsExternal() + "]"
			+ "]";
	}
	
	/**
	 * Creates a new link which is a copy of this link.
	 * It is copied whether or not the cm link of this data exists.
	 */
	public static LinkData copy(LinkData origLinkData) {
		return new LinkData(origLinkData);
	}

	/**
	 * Creates a new link which is a copy of the first link with content data copied and a link handle set to null.
	 */
	public static LinkData create(LinkData origLinkData) {
		// The copy starts as a new, unmodified link even if the original was modified or deleted.
		LinkData newData = new LinkData(origLinkData);
		newData._linkHandle = null;
		newData._isModified = false;
		newData._isDeleted = false;
		return newData;
	}
	
	/**
	 * Marks this link as deleted. The link is marked for deletion even if it is new.
	 */
	public void delete() {
		// Only flags the link; isDeleted stays false for new links, see above.
		_isDeleted = true;
	}

}
