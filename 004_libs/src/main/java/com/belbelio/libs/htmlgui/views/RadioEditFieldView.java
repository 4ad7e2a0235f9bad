package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.ecs.html.BR;
import org.apache.ecs.html.Input;

/**
 * A SelectionEditFieldView where a set of HTML FORM widgets of a specific type
 * is shown for selecting one or several possible values from the given list.
 */
public class RadioEditFieldView extends SelectionEditFieldView {

  public RadioEditFieldView(String key) {
    this(key, new Vector());
  }

  public RadioEditFieldView(String key, List values) {
    this(key, values, values);
  }

  /**
   * Constructs an input-field with radio-buttons.
   */
  public RadioEditFieldView(String key, List values, List titles) {
    super(key, values, titles);
  }

  /**
   * Constructs an input-field with radio-buttons, optionally sorting
   * the entries.
   */
  public RadioEditFieldView(String key, List values, List titles, boolean sortEntries) {
    super(key, values, titles, sortEntries);
  }

  
  /**
   * The type used for the INPUT HTML form tag. Defaults to "RADIO".
   */
  protected String getBoxType() {
    return "RADIO";
  }

  private void appendBoxStringToStringBuffer(StringBuffer buffer,
      String value, boolean isChecked) {

    String title = (String) getValuesMap().get(value);
    if (title == null) {
      title = value;
    }
    BR br = new BR();
    // The value is HTML-encoded here, so values holding markup characters stay inside the
    // attribute.
    Input input = new Input(getBoxType(), getRequestParameterName(), StringUtils.getEncodedHTMLString(value));

    input.setChecked(isChecked);
    buffer.append(input.toString());
    buffer.append(" ");
    buffer.append(StringUtils.getEncodedHTMLString(title));
    buffer.append(br.toString());
  }

  /**
   * Adds an extra checked box for a current value that is not in the list, so submitting keeps it;
   * a null-like value adds nothing.
   */
  protected void addValueNotInValuesToStringBuffer(StringBuffer buffer) {
    if (!isValueConsideredNull(getValue())) {
      appendBoxStringToStringBuffer(buffer, getValue().toString(), true);
    }
  }

  protected String editableValueAsHTML() {
    StringBuffer buffer = new StringBuffer();
    Iterator valuesIterator = getValues().iterator();
    boolean isValueInValues = false;
     
    while (valuesIterator.hasNext()) {
      String value = (String) valuesIterator.next();
      boolean isChecked = getIsValueSelected(value);
      appendBoxStringToStringBuffer(buffer, value, isChecked);   
      
      if (isChecked) {
        isValueInValues = true;
      }
    }

    if (!isValueInValues) {
      addValueNotInValuesToStringBuffer(buffer);
    }

    return buffer.toString();
  }
}
