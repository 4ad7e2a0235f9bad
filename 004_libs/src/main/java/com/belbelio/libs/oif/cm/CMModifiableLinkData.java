/*
 * Keeps an editable working copy of a stored content link's destination, anchor, target frame,
 * title, position and target object, and works out whether the link must be created, modified or
 * deleted. Values are loaded once through fetchLink. Setters that compare old and new values raise
 * the modified flag only when something changes. createModifiableLink then writes the local values
 * back through the link handle. A null link handle marks data for a link that does not exist yet.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class CMModifiableLinkData extends CMLinkData {
	/**
	 * Raised by setters on a real change; only markNew clears it again.
	 */
	private boolean _isModified;
	private boolean _isDeleted;
	private boolean _supportsExternal;
	private boolean _supportsAnchor;
	private boolean _supportsTargetFrame;
	/**
	 * Holds the destination and the anchor together: the anchor is the fragment of this URI.
	 */
	private PseudoUri _uri = null;
	private String _targetFrame = null;
	private String _title = null;
	private int _position;
	private CMObjectHandle _targetObjectHandle;

	private CMModifiableLinkData(CMLinkHandle linkHandle, boolean supportsExternal,
			boolean supportsAnchor, boolean supportsTargetFrame) {
		super(linkHandle);
		setSupport(supportsExternal, supportsAnchor, supportsTargetFrame);
		_isModified = false;
		_isDeleted = false;
	}

	public CMModifiableLinkData(boolean supportsExternal, boolean supportsAnchor,
			boolean supportsTargetFrame) {
		this(null, supportsExternal, supportsAnchor, supportsTargetFrame);
	}

	/**
	 * Starts with every capability allowed; when fetchLink returns null, those stay true, the
	 * fields stay null and the position stays 0.
	 */
	public CMModifiableLinkData(CMLinkHandle linkHandle) {
		this(linkHandle, true, true, true);
		CMLink link = fetchLink();
		if (link != null) {
			_uri = new PseudoUri(link.getDestinationUri());
			_targetFrame = link.getTargetFrame();
			_title = link.getTitle();
			setSupport(link.supportsExternal(), link.canHaveAnchor(), link.canHaveTargetFrame());
			_position = link.getPosition();
			_targetObjectHandle = link.getDestinationObjectHandle();
		}
	}

	/**
	 * Carries over the pending modified and deleted flags and shares the URI and object-handle
	 * references rather than rebuilding them.
	 */
	private CMModifiableLinkData(CMModifiableLinkData origLinkData) {
		this(origLinkData.getLinkHandle(),
				origLinkData._supportsExternal,
				origLinkData._supportsAnchor,
				origLinkData._supportsTargetFrame);
		this._uri = origLinkData._uri;
		this._targetFrame = origLinkData._targetFrame;
		this._title = origLinkData._title;
		this._isModified = origLinkData._isModified;
		this._isDeleted = origLinkData._isDeleted;
		this._position = origLinkData.getPosition();
		this._targetObjectHandle = origLinkData._targetObjectHandle;
	}

	private void setSupport(boolean supportsExternal, boolean supportsAnchor,
			boolean supportsTargetFrame) {
		_supportsExternal = supportsExternal;
		_supportsAnchor = supportsAnchor;
		_supportsTargetFrame = supportsTargetFrame;
	}

	/**
	 * Deleting data with no handle gives neither delete nor create, so a new link that is then
	 * deleted is simply dropped.
	 */
	public boolean isToBeDeleted() {
		return getLinkHandle() != null && _isDeleted;
	}

	public boolean isToBeModified() {
		return _isModified && !_isDeleted;
	}

	public boolean isToBeCreated() {
		return getLinkHandle() == null && !_isDeleted;
	}

	public boolean isDeleted() {
		return _isDeleted;
	}

	/**
	 * Modified data is complete with a target object or a non-internal URI; unmodified data defers
	 * to the stored link, and counts as complete when none can be fetched.
	 */
	public boolean isCompleteLink() {
		if (_isModified) {
			return _targetObjectHandle != null || (_uri != null && !_uri.isInternal());
		} else {
			final CMLink link = fetchLink();
			return link == null || link.isComplete();
		}
	}

	private void markNew() {
		setLinkHandle(null);
		_isModified = false;
		_isDeleted = false;
	}

	public PseudoUri getUri() {
		return _uri;
	}

	public String getInternalPath() {
		return _uri == null ? null : _uri.getInternalPath();
	}

	public void setUri(PseudoUri uri) {
		// Checked before the comparison, so a rejected URI leaves state untouched.
		if (uri != null && !_supportsAnchor && uri.getFragment() != null) {
			throw new IllegalArgumentException("anchor not allowed");
		}
		// Null-safe comparison; setting an equal value keeps the modified flag as it was.
		if (_uri == null ? uri != null : !_uri.equals(uri)) {
			_uri = uri;
			_isModified = true;
		}
	}

	private static String guessedHostUri(final String uri) {
		try {
			final URI parsed = new URI(uri);
			if (parsed.getScheme() != null) {
				return uri;
			}
			final String path = parsed.isOpaque() ? parsed.getSchemeSpecificPart() : parsed.getPath();
			if (path.length() == 0) {
				return uri;
			}
			if (path.startsWith("/")) {
				return uri;
			}
			if (path.startsWith("..")) {
				return uri;
			}

			// The first path segment must contain a dot and be followed by a slash.
			final Pattern dotBeforeSlash = Pattern.compile("^[^/]+\\..*/");
			if (dotBeforeSlash.matcher(path).find()) {
				return "http://" + uri;
			}
			if (path.indexOf('/') >= 0) {
				return uri;
			}
			final int idx = path.lastIndexOf('.');
			// Requires at least two dots, the last one not at the start.
			if (idx > 0 && path.lastIndexOf('.', idx - 1) >= 0) {
				return "http://" + uri;
			}
			return uri;
		} catch (URISyntaxException e) {
			// unparseable input is kept as it is
			return uri;
		}
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		if (_title == null ? title != null : !_title.equals(title)) {
			_title = title;
			_isModified = true;
		}
	}

	public boolean supportsAnchorAndFrame() {
		return _supportsAnchor && _supportsTargetFrame;
	}

	public String getAnchor() {
		return (_uri != null && _supportsAnchor) ? _uri.getFragment() : null;
	}

	public void setAnchor(String anchor) {
		if (anchor != null && !_supportsAnchor) {
			throw new UnsupportedOperationException("anchor not supported by link");
		}
		// Rebuilds the URI from the destination without its fragment, so a null anchor strips the
		// fragment.
		if (getAnchor() == null ? anchor != null : !getAnchor().equals(anchor)) {
			if (_uri == null) {
				// With no URI yet, the link becomes anchor-only, such as "#top".
				_uri = anchor != null ? new PseudoUri("#" + anchor) : null;
			} else {
				_uri = new PseudoUri(getDestination() + (anchor != null ? "#" + anchor : ""));
			}
			_isModified = true;
		}
	}

	public String getTargetFrame() {
		return _supportsTargetFrame ? _targetFrame : null;
	}

	public void setTargetFrame(String targetFrame) {
		if (targetFrame != null && !_supportsTargetFrame) {
			throw new UnsupportedOperationException("target frame not supported by link");
		}
		if (_targetFrame == null ? targetFrame != null : !_targetFrame.equals(targetFrame)) {
			_targetFrame = targetFrame;
			_isModified = true;
		}
	}

	public boolean supportsExternal() {
		return _supportsExternal;
	}

	/**
	 * Returns null for data without a handle. Otherwise it copies every local value regardless of
	 * the modified flag; the target object handle and deletion are not passed on.
	 */
	public CMModifiableLink createModifiableLink() throws ObjectDoesNotExistException,
			ContentDoesNotExistException, LinkDoesNotExistException, OifException {
		CMModifiableLink link = null;
		if (getLinkHandle() != null) {
			link = getLinkHandle().createModifiableLink();
			link.setDestination(_uri == null ? null : _uri.getValue());
			link.setTargetFrame(_targetFrame);
			link.setTitle(_title);
			link.setPosition(_position);
		}
		return link;
	}

	/**
	 * Keeps the current anchor: with anchor "top", ("page.html", h) gives "page.html#top". The
	 * handle change alone does not raise the modified flag.
	 */
	public void setDestination(final String uri, final CMObjectHandle handle) {
		_targetObjectHandle = handle;
		StringBuffer u = new StringBuffer();
		final String anchor = getAnchor();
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

	@Override
	public String toString() {
		final String state;
		// New is tested first, so new data that is later deleted falls through every branch to the
		// empty state.
		if (isToBeCreated()) {
			state = "[new]";
		} else if (isToBeDeleted()) {
			state = "[deleted]";
		} else if (isToBeModified()) {
			state = "[modified]";
		} else {
			state = "";
		}
		return "[LinkData " + state + "[uri: " + _uri + "]"
		+ "[obj: " + _targetObjectHandle + "]"
		+ "[frame: " + _targetFrame + "]"
		+ "[title: " + _title + "]"
		+ "[supportsAnchorAndFrame: " + supportsAnchorAndFrame() + "]"
		+ "[supportsExternal: " + supportsExternal() + "]"
		+ "]";
	}

	/**
	 * Only sets the flag; isToBeDeleted also needs a link handle.
	 */
	public void delete() {
		_isDeleted = true;
	}

	/**
	 * The copy loses its handle and its flags, so saving it creates another link with the same
	 * values.
	 */
	public static CMModifiableLinkData create(final CMModifiableLinkData origLinkData) {
		final CMModifiableLinkData newData = new CMModifiableLinkData(origLinkData);
		newData.markNew();
		return newData;
	}

	/**
	 * Plain link data has no pending edits, so it is reloaded from its handle.
	 */
	public static CMModifiableLinkData copy(final CMLinkData origLinkData) {
		if (origLinkData instanceof CMModifiableLinkData) {
			return new CMModifiableLinkData((CMModifiableLinkData)origLinkData);
		} else {
			return new CMModifiableLinkData(origLinkData.getLinkHandle());
		}
	}

	public void setPosition(int index) {
		// Once true, the flag stays true; otherwise only a different index raises it.
		_isModified = _isModified || index != _position;
		_position = index;
	}

	public int getPosition() {
		return _position;
	}

	public CMObjectHandle getObjectHandle() {
		return _targetObjectHandle;
	}
}
