package com.belbelio.libs.htmlgui;

import java.net.URI;

/**
 * An instance of this class knows how to display the header of an HTML document. It manages the
 * optional <i>Jumpbar</i> and <i>Toolbar</i> views, a title and a subtitle.
 */
public class HeaderView extends View
{
	// const. --------------------------------------------------------------------------------------
	
	// jsp view
	private static final String JSP_VIEW_HEADER_VIEW = "HeaderJSPView.jsp";
	
	// keys for sub views
	private static final String VIEW_TOOLBAR = "viewToolbar";
	/**
	 * Sub view keys share one namespace with additional views, so an additional view must not be
	 * registered under these two names.
	 */
	private static final String VIEW_JUMPBAR = "viewJumpbar";
	
	// keys for the data of the header
	public static final String KEY_HEADER_TITLE = "headerTitle";
	/**
	 * Title and subtitle are looked up on the top level view, not on this header, so they must be
	 * stored there under these keys.
	 */
	public static final String KEY_HEADER_SUBTITLE = "headerSubtitle";
	
	// instance vars. ------------------------------------------------------------------------------
	
	/**
	 * The <em>header manipulator</em> for this object.
	 */
	private HeaderManipulator _manipulator = null;
	
	// protected instance methods ------------------------------------------------------------------
	
	protected String getJSPViewName() { return JSP_VIEW_HEADER_VIEW; }
	
	// public instance methods ---------------------------------------------------------------------
	
	/**
	 * Registers the given <code>header</code> as <em>Jumpbar</em>.
	 */
	public void registerJumpbarView(View header) {
		// A second Jumpbar registration fails because the name is taken; the checked exception
		// becomes an unchecked one so callers need no handler.
		try {
			this.registerSubView(header, VIEW_JUMPBAR);
		} catch (NameAlreadyUsedException exception) {
			throw new RuntimeException(exception.toString());
		}
	}
	
	/**
	 * Registers the given <code>header</code> as <em>Toolbar</em>.
	 */
	public void registerToolbarView(View header) {
		// Same as for the Jumpbar: registering a Toolbar twice raises a RuntimeException carrying
		// the original exception text.
		try {
			this.registerSubView(header, VIEW_TOOLBAR);
		} catch (NameAlreadyUsedException exception) {
			throw new RuntimeException(exception.toString());
		}
	}
	
	/**
	 * Unlike the Jumpbar and Toolbar methods, a duplicate key here reaches the caller as the
	 * checked exception.
	 */
	public void registerAdditionalView(View view, String viewKey)
	throws NameAlreadyUsedException {
		registerSubView(view, viewKey);
	}
	
	/**
	 * Registeres the given <code>manipulator</code> for manipulating the HTML-HEADER.
	 */
	public void registerHeaderManipulator(HeaderManipulator manipulator) {
		// Only one manipulator is held; a later call replaces the earlier one, and null turns the
		// extra header output off again.
		_manipulator = manipulator;
	}
	
	/**
	 * @return String The title for the <a href="HeaderView.html">header view</a>
	 */
	public String getTitle() { return (String) getFromTopLevelView(KEY_HEADER_TITLE); }

	/**
	 * @return String The subtitle for the <a href="HeaderView.html">header view</a>
	 */
	public String getSubtitle() {
		// A missing subtitle is shown as an empty string, while getTitle passes null through
		// unchanged.
		String subTitle = (String) getFromTopLevelView(KEY_HEADER_SUBTITLE);
		if (subTitle != null) {
			return subTitle;
		}
		return "";
	}
	
	/**
	 * @return The header view used as Jumpbar.
	 */
	public View getJumpbarView() { return getSubView(VIEW_JUMPBAR); }
	
	/**
	 * @return The header view used as Toolbar.
	 */
	public View getToolbarView() { return getSubView(VIEW_TOOLBAR); }
	
	/**
	 * Returns the additional header view identified by the given key <code>viewKey</code>.
	 */
	public View getAdditionalView(String viewKey) {
		return getSubView(viewKey);
	}
	
	/**
	 * @return The help page link
	 */
	public URI getHelpPageUrl() {
		// Assumes the top level view is a StatelessPage; any other top level view makes this cast
		// throw ClassCastException.
		return ((StatelessPage) this.getTopLevelView()).getHelpContext();
	}

	/**
	 * @return Returns <b>true</b> if the view contains a Jumpbar otherwise <b>false</b>.
	 */
	public boolean hasJumpbar() { return (getJumpbarView() != null); }

	/**
	 * @return Returns <b>true</b> if the view contains a Toolbar otherwise <b>false</b>.
	 */
	public boolean hasToolbar() { return (getToolbarView() != null); }
	
	/**
	 * Returns <b>true</b> if the view contains a header view identified by the given key
	 * <code>viewKey</code>. If <code>false</code> is returned no such header view exists.
	 */
	public boolean hasAdditionalView(String viewKey) {
		return (getAdditionalView(viewKey) != null);
	}
	
	// information methods for the HeaderManipulator -----------------------------------------------
	
	/**
	 * @see com.belbelio.libs.htmlgui.HeaderManipulator#getAdditionalHTMLElementAttributes()
	 */
	public String getAdditionalHTMLElementAttributes() {
		// Without a manipulator each of these four getters yields an empty string, so the page
		// template can emit them unconditionally.
		if (_manipulator != null) {
			return _manipulator.getAdditionalHTMLElementAttributes();
		}
		return "";
	}
	
	/**
	 * @see com.belbelio.libs.htmlgui.HeaderManipulator#getAdditionalHTMLElementContent()
	 */
	public String getAdditionalHTMLElementContent() {
		if (_manipulator != null) {
			return _manipulator.getAdditionalHTMLElementContent();
		}
		return "";
	}
	
	/**
	 * @see com.belbelio.libs.htmlgui.HeaderManipulator#getAdditionalHEADElementContent()
	 */
	public String getAdditionalHEADElementContent() {
		if (_manipulator != null) {
			return _manipulator.getAdditionalHEADElementContent();
		}
		return "";
	}
	
	/**
	 * @see com.belbelio.libs.htmlgui.HeaderManipulator#getAdditionalBODYElementAttributes()
	 */
	public String getAdditionalBODYElementAttributes() {
		if (_manipulator != null) {
			return _manipulator.getAdditionalBODYElementAttributes();
		}
		return "";
	}
	
}
