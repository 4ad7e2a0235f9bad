/*
 * Renders a button that starts an editor for a field, next to the field's current display value if
 * there is one, plus a hidden input that carries the field's value. The constructor registers a
 * HiddenEditFieldView under VIEW_HIDDEN_FIELD, and editableValueAsHTML renders it first. The
 * button name chosen at construction is both the name the button is rendered under and the only
 * name getSubmitButtonNames reports.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlGUIUtils;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;

import java.util.List;
import java.util.Vector;

import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * A field to start an editor. Contains a hidden field view that carries the value of the key.
 */
public class StartEditorEditFieldView extends EditFieldView {
    public static final String VIEW_HIDDEN_FIELD = "hiddenFieldView";

  /**
   * Allowed names for the action button; any other name falls back to KEY_BUTTON_EDIT.
   */
  public static final String KEY_BUTTON_EDIT = "edit";
  public static final String KEY_BUTTON_CUSTOM_EDIT = "customEdit";
  public static final String KEY_BUTTON_MSIE_EDIT = "msieEdit";

  private static final String LCL_BUTTON_EDIT = "button_edit";

  public static final String DISPLAY_VALUE_SUFFIX = ".displayValue";

  /**
   * Holds one of the three allowed button keys.
   */
  private String _actionButtonName;

  public StartEditorEditFieldView(String key, String buttonName) {
    super(key);
    setActionButtonName(buttonName);

    HiddenEditFieldView fieldView = new HiddenEditFieldView(key);

    try {
        registerSubView(fieldView, VIEW_HIDDEN_FIELD);
    }
    catch (NameAlreadyUsedException ex) {
        // A name clash during registration is rethrown as an unchecked exception that carries only
        // the message text.
        throw new RuntimeException(ex.toString());
    }
  }

  private void setActionButtonName(String name) {
    // A null name throws here; any name outside the three keys falls back to edit.
    if (name.equals(KEY_BUTTON_EDIT) || name.equals(KEY_BUTTON_CUSTOM_EDIT) || name.equals(KEY_BUTTON_MSIE_EDIT))
      _actionButtonName = name;
    else
      _actionButtonName = KEY_BUTTON_EDIT;
  }

  private String getSubmitButtonAsHTML() {
    // The label comes from the same localized key whichever button name was chosen.
    return HtmlGUIUtils.getSubmitButtonAsHTML(getFullQualifiedFieldName(_actionButtonName), getLocalizedString(LCL_BUTTON_EDIT));
  }

  public Object getValue() {
    // Returns the display text kept in the top-level view under the key plus .displayValue, not
    // the hidden field's value.
    return getFromTopLevelView(getKey() + DISPLAY_VALUE_SUFFIX);
  }

  protected String editableValueAsHTML() {
    StringBuffer resultBuffer = new StringBuffer();

    String currentEditorName = (String) getValue();

    EditFieldView hiddenView = (EditFieldView) getSubView(VIEW_HIDDEN_FIELD);
    resultBuffer.append(hiddenView.editableValueAsHTML());

    // Without a display value only the button is shown. Otherwise the value and the button sit
    // side by side, top-aligned in a borderless table.
    if ((currentEditorName == null) || (currentEditorName.equals(""))) {
      resultBuffer.append(getSubmitButtonAsHTML());
    }
    else {
        Table table = new Table(0);
        TR row = new TR();
        TD cell1 = new TD(currentEditorName);
        TD cell2 = new TD(getSubmitButtonAsHTML());
        cell1.setVAlign("top");
        cell2.setVAlign("top");
        row.addElement(cell1);
        row.addElement(cell2);
        table.addElement(row);
        resultBuffer.append(table.toString());
    }
    return resultBuffer.toString();
  }

  public List getSubmitButtonNames() {
    List result = new Vector();
    result.add(getFullQualifiedFieldName(_actionButtonName));
    return result;
  }
}
