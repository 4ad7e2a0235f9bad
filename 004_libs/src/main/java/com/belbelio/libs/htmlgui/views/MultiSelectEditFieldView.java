/*
 * Renders a SELECT from which several entries can be picked at once, keeping its value as a List
 * of strings. Both constructors that reach the parent register the key with the top-level
 * EditPage, if there is one, so that comparing values ignores their order. Selection checks list
 * membership, and the submitted parameters are read back into a List.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.ecs.html.Select;

/**
 * A PopupEditField that can have multiple entries selected at the same time.
 */
public class MultiSelectEditFieldView extends PopupEditFieldView {

  /**
   * Registers <code>key</code> at this view's top level super view if that
   * view is an <code>EditPage</code>.
   * 
   * @see EditPage#registerKeyForComparisonIgnoringOrdering(String)
   */
  private void registerKeyForComparisonIgnoringOrdering(String key) {
    View topLevelView = getTopLevelView();
    if (topLevelView instanceof EditPage) {
      ((EditPage) topLevelView).registerKeyForComparisonIgnoringOrdering(key);
    }
  }
  
  public MultiSelectEditFieldView(String key) {
    this(key, new Vector());
  }


  public MultiSelectEditFieldView(String key, List values) {
    this(key, values, values);
  }

  public MultiSelectEditFieldView(String key, List values,
      boolean isNullAllowed) {
    this(key, values, values, isNullAllowed);
  }

  public MultiSelectEditFieldView(String key, List values, List titles) {
    this(key, values, titles, (String)null);
  }

  public MultiSelectEditFieldView(String key, List values, List titles,
      String titleForNull) {
    super(key, values, titles, titleForNull);
    // Registration runs after super, once this view exists; it has no effect when the top-level
    // view is not an EditPage.
    registerKeyForComparisonIgnoringOrdering(key);
  }

  public MultiSelectEditFieldView(String key, List values, List titles,
      boolean isNullAllowed) {
    super(key, values, titles, isNullAllowed);
    registerKeyForComparisonIgnoringOrdering(key);
  }
  

  protected boolean isMultipleAllowed() {
    return true;
  }

  /**
   * Left empty because the parent version casts the current value to String, and here the value is
   * a List.
   */
  protected void addValueNotInValuesToSelectElement(Select select) {
  }

  /**
   * Returns <code>true</code> if <code> value</code> is in the list of
   * selected values.
   */
  protected boolean getIsValueSelected(String value) {
    List selectedValues = (List) getValue();
    boolean result = false;
    
    // With no selected list, only the "null" option is marked, and only when null is allowed.
    if (selectedValues == null) {
      if (getIsNullAllowed()) {
        result = value.equals("null");
      }
    } else {
      result = selectedValues.contains(value);
    }
    return result; 
  }

  public boolean isValueConsideredNull(Object value) {    
    if(getIsNullAllowed()) {
      // A selection list that includes the "null" entry counts as null.
      return (value instanceof List && ((List) value).contains("null") || super
          .isValueConsideredNull(value));
    } else {
      return super.isValueConsideredNull(value);
    }
  }

  public Object getRequestValue(RequestParameters requestParameters) {
    Object[] r = requestParameters.getAsArray(getRequestParameterName());

    // No parameter, or a single empty string, gives an empty list; ["a", "b"] gives a fixed-size
    // list of both.
    if (r != null && (r.length != 1 || !"".equals(r[0]))) {
      return Arrays.asList(r);
    } else {
      return new ArrayList(0);
    }
  }
}
