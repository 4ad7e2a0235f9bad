/*
 * A search form sub view with one text field for the search term, plus search and reset buttons
 * and an optional new button. The constructor registers the text field under KEY_SEARCH_TEXT, and
 * setValue and reset then act only on that field. Button names and button HTML go through
 * getFullQualifiedFieldName. The new button depends on a flag read from the top-level view, and
 * the new-search link also needs that view to be a SearchBasedListPage.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.View;

import java.util.List;
import java.util.Vector;

import org.apache.ecs.html.A;

/**
 * Superklasse f\u00fcr einen Suchfilter.
 * 
 */

public class SearchFormView extends View {

	/**
	 * Suffixes of the submit button names, which getFullQualifiedFieldName combines with this
	 * view's name.
	 */
	public static String	KEY_BUTTON_SEARCH	= "search";
	public static String	KEY_BUTTON_NEW		= "new";
	public static String	KEY_SEARCH_TEXT		= "searchText";
	public static String	KEY_BUTTON_RESET	= "reset";
	public static String	KEY_SEARCH_QUESTION	= "searchQuestion";

	/**
	 * Absolute localization keys for the button labels, resolved by
	 * getLocalizedStringFromAbsoluteKey.
	 */
	public static String	LCL_BUTTON_SEARCH	= "com.belbelio.libs.htmlgui.views.button_search";
	public static String	LCL_BUTTON_RESET	= "com.belbelio.libs.htmlgui.views.button_reset";
	public static String	LCL_BUTTON_NEW		= "com.belbelio.libs.htmlgui.views.button_new";

	protected final static String	LCL_NEW_SEARCH						= "com.belbelio.libs.htmlgui.views.newSearch";

	/** Die Standardbreite der Textfelder im Formular. */
	protected final static int		SIZE_FOR_SEARCH_TEXT_FIELDS			= 20;
	/** Standardl\u00e4nge der Texteingabe. */
	protected final static int		MAX_LENGTH_FOR_SEARCH_TEXT_FIELDS	= 100;

	private TextEditFieldView		editFieldView;

	/**
	 * Erzeugt eine neue SearchFormView.
	 */
	public SearchFormView() {
		// This runs inside the constructor, so a subclass override of initEditFieldView runs
		// before that subclass's own field initializers.
		initEditFieldView();
	}

	protected String getJSPViewName() {
		return "SearchFormJSPView.jsp";
	}

	protected void initEditFieldView() {
		try {
			this.editFieldView = new TextEditFieldView(KEY_SEARCH_TEXT);
			this.editFieldView.setSize(SIZE_FOR_SEARCH_TEXT_FIELDS);
			this.editFieldView.setMaxLength(MAX_LENGTH_FOR_SEARCH_TEXT_FIELDS);
			// Registering the same key twice throws NameAlreadyUsedException, which is rethrown as
			// an unchecked exception that keeps only its text.
			this.registerSubView(editFieldView, KEY_SEARCH_TEXT);
		} catch (NameAlreadyUsedException exception) {
			throw new RuntimeException(exception.toString());
		}
	}

	public void setValue(Object value) {
		this.editFieldView.setValue(value);
	}

	/**
	 * Setzt das Suchfeld zur\u00fcck.
	 */
	public void reset() {
		this.editFieldView.setValue(null);
	}

	/**
	 * Liefert <i>true</i> falls der Benutzer berechtigt ist Objekte zu
	 * erstellen.
	 */
	public boolean userHasCreatePermission() {
		// A missing flag counts as no permission. The flag read here is the edit permission, not a
		// separate create flag.
		Boolean b = (Boolean) getFromTopLevelView("userHasEditPermission");
		return b != null && b.booleanValue();
	}

	public List getSubmitButtonNames() {
		// The names are in the order new, search, reset, while getSubmitButtons renders search,
		// reset, new.
		List buttonNames = new Vector();
		if (userHasCreatePermission()) {
			buttonNames.add(getFullQualifiedFieldName(KEY_BUTTON_NEW));
		}
		buttonNames.add(getFullQualifiedFieldName(KEY_BUTTON_SEARCH));
		buttonNames.add(getFullQualifiedFieldName(KEY_BUTTON_RESET));
		return buttonNames;
	}

	public String getSubmitButtons() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(getSearchButtonAsHTML());
		stringBuffer.append("\n");
		stringBuffer.append(getResetButtonAsHTML());
		// The new button comes last and only with permission, and each button is separated by a
		// newline.
		if (userHasCreatePermission()) {
			stringBuffer.append("\n");
			stringBuffer.append(getNewButtonAsHTML());
		}
		return stringBuffer.toString();
	}

	public String getSearchButtonAsHTML() {
		return getSubmitButtonAsHTML(getFullQualifiedFieldName(KEY_BUTTON_SEARCH), getLocalizedStringFromAbsoluteKey(LCL_BUTTON_SEARCH));
	}

	public String getResetButtonAsHTML() {
		return getSubmitButtonAsHTML(getFullQualifiedFieldName(KEY_BUTTON_RESET), getLocalizedStringFromAbsoluteKey(LCL_BUTTON_RESET));
	}

	public String getNewButtonAsHTML() {
		return getSubmitButtonAsHTML(getFullQualifiedFieldName(KEY_BUTTON_NEW), getLocalizedStringFromAbsoluteKey(LCL_BUTTON_NEW));
	}

	/**
	 * Liefert einen Link auf eine f\u00fcr ein neues Suchen zur\u00fcckgesetzte
	 * Suchseite als HTML.
	 */
	public String getLinkForNewSearch() {
		// The cast throws ClassCastException if the top-level view is not a SearchBasedListPage.
		SearchBasedListPage page = (SearchBasedListPage) getTopLevelView();
		String url = page.getURLStringForNewSearch();
		return new A(url, getLocalizedStringFromAbsoluteKey(LCL_NEW_SEARCH))
				.toString();
	}

}
