/*
 * Editable link whose destination can be set from an object handle or from a URI string. The
 * string forms split off the anchor at the first '#' and the query at the first '?'. The remaining
 * path is resolved to an object through the manager, and if no object is found the string is kept
 * as an external destination. Each path ends by setting destinationUri and isComplete, which
 * records whether a well-formed URI resulted.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.net.URI;
import java.net.URISyntaxException;

public class CMModifiableLink extends CMLink {

	public CMModifiableLink(final CMLink originalLink) {
		super(originalLink);
	}

	public void setDestination(final CMObjectHandle destination, String query,
			String anchor) throws ContentDoesNotExistException, LinkDoesNotExistException
	    , ObjectDoesNotExistException, OifException {

		ensureValidity();

		this.destinationObjectHandle = destination;

		// With an object, the URI is built from that object's path plus the query and anchor.
		// Without one, the destination becomes "" and is marked incomplete.
		if (destination != null) {
			try {
				final CMMiniObject object = destination.fetchMiniObject();
				// Empty strings become null so the URI gets no bare '?' or '#'. A non-empty anchor
				// is rejected when the link does not allow anchors.
				if (query != null && query.length() == 0) {
					// fail silently
					query = null;
				}
				if (anchor != null && anchor.length() == 0) {
					// fail silently
					anchor = null;
				} else if (anchor != null && !canHaveAnchor) {
					throw new IllegalArgumentException("Link " + this.id
							+ " does not allow a destination anchor.");
				}
				try {
					// create URI form: scheme://authority[:host[:port]]/path?query#fragment
					this.destinationUri = new URI(null, null, object.getPath(), query, anchor)
							.toString();
					isComplete = true;
				} catch (final URISyntaxException e) {
					// fall back to the plain object path
					destinationUri = object.getPath();
					isComplete = false;
				}

			} catch (final ObjectDoesNotExistException e) {
				// The handle assigned above stays set here; only the URI is cleared.
				destinationUri = "";
				isComplete = false;
			}
		} else {
			this.destinationUri = "";
			isComplete = false;
		}
	}

	public void setDestination(final String destinationUri)
	    throws ContentDoesNotExistException, LinkDoesNotExistException
	    , ObjectDoesNotExistException, OifException {

		// For example, "/a/b?x=1#top" becomes setDestination("/a/b?x=1", "top"); without a '#',
		// the anchor passed on is null.
		String anchor = null;

		final int i = destinationUri == null ? -1 : destinationUri.indexOf('#');
		if (i != -1) {
			anchor = destinationUri.substring(i + 1);
			setDestination(destinationUri.substring(0, i), anchor);
		} else {
			setDestination(destinationUri, anchor);
		}
	}

	public void setDestination(String destinationUri, String anchor)
	    throws ContentDoesNotExistException, LinkDoesNotExistException
	    , ObjectDoesNotExistException, OifException {

		ensureValidity();

		if (destinationUri == null) {
			this.destinationUri = "";
			isComplete = false;
			return;
		}

		String path = destinationUri;
		String query = null;

		final int i = path.indexOf('?');
		if (i != -1) {
			query = path.substring(i + 1);
			path = path.substring(0, i);
		}

		CMObjectHandle objectHandle = null;

		// An empty path, as in "?x=1", points the link at its own source object.
		if (path.length() == 0) {
			objectHandle = this.sourceObjectHandle;
		} else {
			try {
				objectHandle = manager.fetchObjectHandleByPath(path);
			} catch (final ObjectDoesNotExistException noInternal) {
				// noop
			}
		}

		// No object matched, so the whole string, query included, is kept as an external
		// destination and the object handle is cleared.
		if (objectHandle == null) {
			// accept as external link, but with destination anchor ...
			if (anchor != null && anchor.length() == 0) {
				// fail silently
				anchor = null;
			}
			if (anchor != null) {
				if (!canHaveAnchor) {
					throw new IllegalArgumentException("link " + this.id
							+ " does not allow a destination anchor");
				}
				this.destinationUri = destinationUri + '#' + anchor;
			} else {
				this.destinationUri = destinationUri;
			}
			this.destinationObjectHandle = null;
			try {
				new URI(this.destinationUri);
				isComplete = true;
			} catch (final URISyntaxException e) {
				isComplete = false;
			}
		} else {
			this.setDestination(objectHandle, query, anchor);
		}
	}

	public void setTitle(final String title) {
		ensureValidity();
		this.title = title;
	}

	public void setTargetFrame(final String targetFrame) {
		ensureValidity();
		// Null is accepted even when target frames are not allowed, which clears the frame.
		if (!canHaveTargetFrame && targetFrame != null) {
			throw new IllegalArgumentException("link " + this.id
					+ " does not allow a target frame");
		}
		this.targetFrame = targetFrame;
	}

	public void store() throws OifException {
		ensureValidity();
		manager.storeLink(this);
	}

}
