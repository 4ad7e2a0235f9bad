package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlGUIUtils;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.util.History;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ecs.html.Option;
import org.apache.ecs.html.Select;

/**
* A EditFieldView which provides an input field and a browse button,
* optionally combined with a select box of history values and
* predefined selections.
*/
public class BrowseSelectEditFieldView extends TextEditFieldView {

  public static final String KEY_BUTTON_BROWSE = "button_browse";

  public static final String LCL_BUTTON_BROWSE = "button_browse";

  protected static final String LCL_OR = "select_or";
  // type of select box
  protected static final String KEY_SELECT = "browse_select";
  // empty option
  protected static final String KEY_NONE = "-";
  // separator in select
  protected static final String SEPARATOR = "------------------";

  // history values
  private History history;

  // predefined list of selections
  private List possibleSelections;

  public BrowseSelectEditFieldView(String key) {
    super(key);
  }

  /**
   * Constructs a new BrowseSelectEditFieldView object.<br/>
   *
   * @param       key the key (String)
   * @param       size the size of the input field
   */
  public BrowseSelectEditFieldView(String key, int size) {
    super(key, size);
  }

  /**
   * Construvts a new BrowseSelectEditFieldView.<br/>
   *
   * @param       key the key (String)
   * @param       size the size of the input field
   * @param       maxLength the maxlength attribute for the input field
   */
  public BrowseSelectEditFieldView(String key, int size, int maxLength) {
    super(key, size, maxLength);
  }

  /**
   * if the history is no null and contains values
   * those values will be shown to the user in a select box
   * if the history is empty it is set to null
   *
   * @param History
   */
  public void setHistory(History history) {
    // Stores null for an empty history so later null checks mean "no history".
    if (history != null && history.size() == 0) {
      // if History is empty we set it to null
      history = null;
    }
    this.history = history;
  }

  /**
   * if possible selections for detailed settings
   * are not null or empty those selections will be
   * shown to the user in a select box
   *
   * @param List
   */
  public void setPossibleSelections(List possibleSelections) {
    // Stores null for an empty list so later null checks mean "no selections".
    if (possibleSelections != null && possibleSelections.size() == 0) {
      // if List is empty we set it to null
      possibleSelections = null;
    }
    this.possibleSelections = possibleSelections;
  }

  /**
   * returns existing history and possible selections
   * in form of an select field in addition to the
   * rendered input field
   */
  public String editableValueAsHTML() {

    StringBuffer htmlCode = new StringBuffer();
    boolean useHistory =
      history != null && history.size() > 0;
    boolean useSelections =
      possibleSelections != null && possibleSelections.size() > 0;
    // One extra slot for the separator; for example 3 history entries and 2 selections give room
    // for 6 options.
    int sizeOfOptions = 1 + (useHistory ? history.size() : 0 )
      + (useSelections ? possibleSelections.size() : 0);

    if (useHistory || useSelections) {

      List options = new ArrayList(sizeOfOptions);
      Option option;

      if (useHistory) {
        String historyEntry;
        Iterator it = history.iterator();
        while(it.hasNext()) {
          historyEntry = (String) it.next();
          option = new Option(historyEntry);
          option.addElement(historyEntry);
          options.add(option);
        }

        // The separator submits the empty marker and is disabled, so it is never taken as a value.
        if (useSelections) { // only draw separator if we have selections AND history
          option = new Option(KEY_NONE);
          option.addElement(SEPARATOR);
          option.setDisabled(true);
          options.add(option);
        }
      }

      if (useSelections) {
        Iterator it = possibleSelections.iterator();
        String selection;
        while(it.hasNext()) {
          selection = (String) it.next();
          option = new Option(selection);
          option.addElement(selection);
          // Only predefined selections are preselected to match the current value; history entries
          // are never preselected.
          if (selection.equals(getValue())) {
            option.setSelected(true);
          }
          options.add(option);
        }
      }

      // This is the select box containing the history
      Select select =
        new Select(getFullQualifiedFieldName(KEY_SELECT));
      // adding the options to the select box
      Iterator it = options.iterator();
      while(it.hasNext()) {
        select.addElement((Option)it.next());
      }
      htmlCode.append(select.toString());
    }
    if (useHistory && !useSelections) {
      // if no selections we need an extra "or" between history and input
      htmlCode.append(" ");
      htmlCode.append(getLocalizedString(LCL_OR));
      htmlCode.append("<br>");
    }
    // With selections present the text field is omitted, so the value comes only from the select
    // box.
    if (!useSelections) {
      // no need for input field if having selections
      htmlCode.append(super.editableValueAsHTML());
    }
    htmlCode.append(" ");
    htmlCode.append(
      HtmlGUIUtils.getSubmitButtonAsHTML(
        getFullQualifiedFieldName(KEY_BUTTON_BROWSE),
        getLocalizedString(LCL_BUTTON_BROWSE)));

    return htmlCode.toString();

  }

  /**
   * returns a List with names of buttons
   */
  public List getSubmitButtonNames() {
      List submitButtonNames = new java.util.Vector();
      submitButtonNames.add(getFullQualifiedFieldName(KEY_BUTTON_BROWSE));
      return submitButtonNames;
  }

  /**
   * updates values from request if view state is editable
   * and if we have history or different selections
   * we check if they have been set in the http request
   *
   */
  public void updateFromRequest(RequestParameters requestParameters,
                                Map dataSource) throws NormalErrorException {

    if (!getIsReadOnly()) {

      String value = (String) getRequestValue(requestParameters);

      // Both fields are checked for null only, which is safe because the setters store null
      // instead of an empty collection.
      if (history != null || possibleSelections != null) {

        // get value of select
        String fromSelect = (String) requestParameters.get(
          getFullQualifiedFieldName(KEY_SELECT));

        // The select box is used only when the text field was empty and the select holds a real
        // entry, not the separator marker.
        if (fromSelect != null &&
          !fromSelect.equals(KEY_NONE) &&
          (value == null || value.equals(""))) {
          // use value from select box
          value = fromSelect;
        }
      }
      dataSource.put(
        getKey(),
        getStoreValueForValue(value));
    }
  }
}
