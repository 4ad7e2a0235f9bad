/*
 * A form field that renders a popup list of values followed by one submit button, so the user
 * picks a value and triggers an action with it. The popup is a registered sub-view, and the
 * button's name and title are set through the setters and read when the HTML is built.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlGUIUtils;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;

import java.util.List;
import java.util.Vector;

public class ActionSelectionEditFieldView extends EditFieldView {

	private static final String VIEW_ACTION_POPUP = "actionPopupView";

	private String buttonTitle;
	private String buttonName;

	public ActionSelectionEditFieldView(String key, List values) {
		this(key, values, values);
	}

	public ActionSelectionEditFieldView(
		String key,
		List values,
		List titles) {
		super(key);
		PopupEditFieldView popupView =
			new PopupEditFieldView(key, values, titles, false);

		try {
			registerSubView(popupView, VIEW_ACTION_POPUP);
		} catch (NameAlreadyUsedException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public String getButtonName() {
		return buttonName;
	}

	public void setButtonName(String s) {
		buttonName = s;
	}

	public String getButtonTitle() {
		return buttonTitle;
	}

	public void setButtonTitle(String s) {
		buttonTitle = s;
	}

	/**
	 * A read-only field shows nothing, neither popup nor button.
	 */
	protected String readOnlyValueAsHTML() {
		return "";
	}

	protected String editableValueAsHTML() {
		StringBuffer result = new StringBuffer();
		EditFieldView popup = (EditFieldView) getSubView(VIEW_ACTION_POPUP);
		result.append(popup.editableValueAsHTML());
		// A non-breaking space keeps the popup and the button apart on the same line.
		result.append("&#160;");
		result.append(
			HtmlGUIUtils.getSubmitButtonAsHTML(buttonName, buttonTitle));
		return result.toString();
	}

	/**
	 * Only this field's own button is reported, under the plain buttonName with no path prefix.
	 */
	public List getSubmitButtonNames() {
		Vector r = new Vector();
		r.add(buttonName);
		return r;
	}

}
