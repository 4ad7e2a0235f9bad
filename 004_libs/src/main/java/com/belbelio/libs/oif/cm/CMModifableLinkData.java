/*
 * Holds an editable snapshot of a link's destination URI, target frame and title, and tracks
 * whether it is new, modified or deleted compared with the link handle it came from. Data is
 * either loaded from a handle, taking current values and capability flags from the fetched link,
 * or built detached with explicit capability flags. Setters change state only on a real value
 * change and reject anchors or frames the link cannot carry. createModifiableLink writes the
 * stored values back onto a modifiable link obtained from the handle.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class CMModifableLinkData extends CMLinkData {
	/**
	 * Set by the setters only when a value actually changes; cleared by markNew.
	 */
	private boolean _isModified;
	private boolean _isDeleted;
	/**
	 * Capability flags; loading from a handle starts them all true and then narrows them to what
	 * the fetched link reports.
	 */
	private boolean _supportsExternal;
	private boolean _supportsAnchor;
	private boolean _supportsTargetFrame;
	private PseudoUri _uri = null;
	private String _targetFrame = null;
	private String _title = null;

	private CMModifableLinkData(CMLinkHandle linkHandle, boolean supportsExternal, boolean supportsAnchor, boolean supportsTargetFrame) {
		super(linkHandle);
		setSupport(supportsExternal, supportsAnchor, supportsTargetFrame);
		_isModified = false;
		_isDeleted = false;
	}

	public CMModifableLinkData(boolean supportsExternal, boolean supportsAnchor, boolean supportsTargetFrame) {
		this(null, supportsExternal, supportsAnchor, supportsTargetFrame);
	}

	/**
	 * If fetchLink returns null, the values stay null and every capability stays true.
	 */
	public CMModifableLinkData(CMLinkHandle linkHandle) {
		this(linkHandle, true, true, true);
		CMLink link = fetchLink();
		if (link != null) {
			_uri = new PseudoUri(link.getDestinationUri());
			_targetFrame = link.getTargetFrame();
			_title = link.getTitle();
			setSupport(link.supportsExternal(), link.canHaveAnchor(), link.canHaveTargetFrame());
		}
	}

	/**
	 * Assigns the same PseudoUri reference and carries over the modified and deleted flags along
	 * with the handle.
	 */
	private CMModifableLinkData(CMModifableLinkData origLinkData) {
		this(origLinkData.getLinkHandle(), origLinkData._supportsExternal, origLinkData._supportsAnchor, origLinkData._supportsTargetFrame);
		_uri = origLinkData._uri;
		_targetFrame = origLinkData._targetFrame;
		_title = origLinkData._title;
		_isModified = origLinkData._isModified;
		_isDeleted = origLinkData._isDeleted;
	}

	private void setSupport(boolean supportsExternal, boolean supportsAnchor, boolean supportsTargetFrame) {
		_supportsExternal = supportsExternal;
		_supportsAnchor = supportsAnchor;
		_supportsTargetFrame = supportsTargetFrame;
	}

	public boolean isDeleted() {
		// A deletion mark on data without a handle does not count; such data is then neither new
		// nor deleted.
		return (getLinkHandle() != null) && _isDeleted;
	}

	public boolean isModified() {
		// Deletion overrides modification, so deleted data never reports as modified.
		return _isModified && !_isDeleted;
	}

	public boolean isNew() {
		return (getLinkHandle() == null) && !_isDeleted;
	}

	/**
	 * Dropping the handle makes isNew true, so the data describes a link still to be created.
	 */
	private void markNew() {
		setLinkHandle(null);
		_isModified = false;
		_isDeleted = false;
	}

	public PseudoUri getUri() {
		return _uri;
	}

	public String getInternalPath() {
		return (_uri == null ? null : _uri.getInternalPath());
	}

	public void setUri(PseudoUri uri) {
		// A null URI is always accepted; a fragment is rejected only when the link has no anchor
		// support.
		if((uri != null) && !_supportsAnchor && uri.getFragment() != null) {
			throw new IllegalArgumentException("anchor not allowed");
		}
		// Null-safe comparison, so setting the same URI again, or null over null, leaves the
		// modified flag untouched.
		if(_uri == null ? uri != null : !_uri.equals(uri)) {
			_uri = uri;
			_isModified = true;
		}
	}

	private static String guessedHostUri(String uri) {
			try {
				URI parsed = new URI(uri);
				if(parsed.getScheme() != null) {
					return uri;
				}
				String path = parsed.isOpaque() ? parsed.getSchemeSpecificPart() : parsed.getPath();
				if(path.length() == 0) {
					return uri;
				}
				if(path.startsWith("/")) {
					return uri;
				}
				if(path.startsWith("..")) {
					return uri;
				}
				Pattern dotBeforeSlash = Pattern.compile("^[^/]+\\..*/");
				if(dotBeforeSlash.matcher(path).find()) {
					return new StringBuffer().append("http://").append(uri).toString();
				}
				if(path.indexOf('/') >= 0) {
					return uri;
				}
				int idx = path.lastIndexOf('.');
				if(idx <= 0 || path.lastIndexOf('.', idx-1) < 0) {
					return uri;
				}
				return new StringBuffer().append("http://").append(uri).toString();
			} catch (URISyntaxException e) {
				return uri;
			}
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		if(_title == null ? title != null : !_title.equals(title)) {
			_title = title;
			_isModified = true;
		}
	}

	public boolean supportsAnchorAndFrame() {
		return _supportsAnchor && _supportsTargetFrame;
	}

	public String getAnchor() {
		// Hides any stored fragment when the link does not support anchors.
		return (_uri == null || !_supportsAnchor ? null : _uri.getFragment());
	}

	public void setAnchor(String anchor) {
		if(anchor != null && !_supportsAnchor) {
			throw new UnsupportedOperationException("anchor not supported by link");
		}
		// Rebuilds the URI from the destination without its fragment plus the new anchor, so a
		// null anchor strips an existing fragment.
		if(getAnchor() == null ? anchor != null : !getAnchor().equals(anchor)) {
			if(_uri == null) {
				_uri = anchor != null ? new PseudoUri("#" + anchor) : null;
			} else {
				_uri = new PseudoUri(getDestination() + (anchor != null ? ("#" + anchor) : ""));
			}
			_isModified = true;
		}
	}

	public String getTargetFrame() {
		// The stored frame is kept but reported as null when frames are unsupported.
		return _supportsTargetFrame ? _targetFrame : null;
	}

	public void setTargetFrame(String targetFrame) {
		if(targetFrame != null && !_supportsTargetFrame) {
			throw new UnsupportedOperationException("target frame not supported by link");
		}
		if(_targetFrame == null ? targetFrame != null : !_targetFrame.equals(targetFrame)) {
			_targetFrame = targetFrame;
			_isModified = true;
		}
	}

	public boolean supportsExternal() {
		return _supportsExternal;
	}

	public CMModifiableLink createModifiableLink() throws ObjectDoesNotExistException,
			ContentDoesNotExistException,
			LinkDoesNotExistException, OifException {
		CMModifiableLink link = null;
		// Data without a handle yields null, and the deleted flag is not consulted here.
		if(getLinkHandle() != null) {
			link = getLinkHandle().createModifiableLink();
			link.setDestination(_uri == null ? null : _uri.getValue());
			link.setTargetFrame(_targetFrame);
			link.setTitle(_title);
		}
		return link;
	}

	public void setDestination(String uri, String anchor) {
		StringBuffer u = new StringBuffer();
		if(uri != null) {
			u.append(uri);
		}
		// An empty anchor adds no "#".
		if(anchor != null && anchor.length() > 0) {
			u.append('#');
			u.append(anchor);
		}
		// With both arguments null this passes an empty string, not null, so the URI is not
		// cleared.
		setDestination(u.toString());
	}

	public void setDestination(String uri) {
		// Only null clears the URI; other input first goes through the host-guessing step.
		setUri(uri != null ? new PseudoUri(guessedHostUri(uri)) : null);
	}

	public String getDestination() {
		return (_uri == null ? null : _uri.getValueWithoutFragment());
	}

	public String toString() {
		// New takes precedence over deleted, and deleted over modified.
		String state = (isNew() ? "[new]" : (isDeleted() ? "[deleted]" : (isModified() ? "[modified]" : "")));
		return new StringBuffer().append("[LinkData ")
			.append(state)
			.append("[uri: ")
			.append(_uri)
			.append("]")
			.append("[frame: ")
			.append(_targetFrame)
			.append("]")
			.append("[title: ")
			.append(_title)
			.append("]")
                        .append("[supportsAnchorAndFrame: ")
                        .append(supportsAnchorAndFrame())
			.append("]")
			.append("[supportsExternal: ")
			.append(supportsExternal())
			.append("]")
			.append("]")
		.toString();
	}

	/**
	 * Marks the link interpreted by this instance as deleted. Doesn't affect
	 * other instances of the same underlying link.
	 */
	public void delete() {
		_isDeleted = true;
	}

	/**
	 * Creates a new link data for creating a new link with the same attributes
	 * as original passed to this method.
	 *
	 * @param origLinkData
	 *            the link data for creating a new link
	 * @return new CMModifableLinkData instance
	 */
	public static CMModifableLinkData create(CMModifableLinkData origLinkData) {
		CMModifableLinkData newData = new CMModifableLinkData(origLinkData);
		// Clears the handle and both flags copied from the original, so the result always starts
		// as new.
		newData.markNew();
		return newData;
	}

        /**
         * Copies the given link data; link data that isn't modifiable is
         * reloaded from its link handle.
         */
	public static CMModifableLinkData copy(CMLinkData origLinkData) {
		// Modifiable data is copied with its pending edits; other link data is reloaded from its
		// handle.
		if(origLinkData instanceof CMModifableLinkData) {
			return new CMModifableLinkData((CMModifableLinkData) origLinkData);
		} else {
			return new CMModifableLinkData(origLinkData.getLinkHandle());
		}
	}
}
