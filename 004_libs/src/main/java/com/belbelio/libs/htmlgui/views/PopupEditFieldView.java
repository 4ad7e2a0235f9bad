/*
 * Renders a single-choice HTML SELECT from the values and titles held by the parent, optionally
 * with an extra entry keyed "null" that stands for no value. The constructors and setIsNullAllowed
 * add or remove that entry in both the values list and the values map. editableValueAsHTML walks
 * the values, asks getIsValueSelected for each one, and builds option tags from getTitleForValue
 * and getOptionElement. If no listed value is selected, it appends the current value as an extra
 * selected option, so a stored value outside the choices still shows and is submitted again.
 * Subclasses change behavior through isMultipleAllowed and addValueNotInValuesToSelectElement.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.ecs.html.Select;

/**
 * A SelectionEditFieldView where an HTML SELECT element with one or several 
 * possible values is shown for selecting an entry from a set of possible 
 * values.
 */
public class PopupEditFieldView extends SelectionEditFieldView {
  
  /**
   * Works both as the option value for the null entry and as the string that isValueConsideredNull
   * treats as null.
   */
  protected static final String KEY_NULL       = "null";
  protected static final String DEFAULT_VALUE_FOR_NULL = "-";
  
  
  private boolean isNullAllowed;
  /**
   * Passed as the SELECT size; constructors set 0, which the code treats as the popup look.
   */
  private int numberOfRows;

  public PopupEditFieldView(String key) {
    this(key, new Vector());
  }

  public PopupEditFieldView(String key, List values) {
    this(key, values, values);
  }

  public PopupEditFieldView(String key, List values,
      boolean isNullAllowed) {
    this(key, values, values, isNullAllowed);
  }

  public PopupEditFieldView(String key, List values, List titles) {
    this(key, values, titles, null);
  }

  public PopupEditFieldView(String key, List values, List titles,
      String titleForNull) {
    // This constructor always allows null and always adds the null entry, titled titleForNull or
    // "-".
    super(key, values, titles);
    _setIsNullAllowed(true);
    setNumberOfRows(0);
    addValueForNull(titleForNull);
  }
  /**
   * Constructs a popup. A null entry is added if isNullAllowed is true.
   */
  public PopupEditFieldView(String key, List values, List titles, boolean isNullAllowed
      , boolean sortEntries) {
    super(key, values, titles, sortEntries);
    _setIsNullAllowed(isNullAllowed);
    setNumberOfRows(0);  // set interface look to 'popup'
    // Unlike the titleForNull constructor, this one adds the null entry only when null is allowed.
    if (isNullAllowed) {
      addValueForNull(null);
    }
  }

  /**
   * Constructs a popup with sorted entries.
   */
  public PopupEditFieldView(String key, List values, List titles, boolean isNullAllowed) {
    this(key, values, titles, isNullAllowed, true);
  }

  
  public boolean getIsNullAllowed() {
    return isNullAllowed;
  }

  public void setIsNullAllowed(boolean isNullAllowed) {
    _setIsNullAllowed(isNullAllowed);
    // Removes any existing null entry first, then adds it back with the default title only when
    // allowed.
    removeValueForNull();
    if (isNullAllowed) {
      addValueForNull(null);
    }
  }
  
  private void _setIsNullAllowed(boolean isNullAllowed) {
    this.isNullAllowed = isNullAllowed;
  }

  public int getNumberOfRows() {
    return numberOfRows;
  }

  public void setNumberOfRows(int numberOfRows) {
    this.numberOfRows = numberOfRows;
  }

  protected void addValueForNull(String titleForNull) {
    if (titleForNull == null) {
      titleForNull = DEFAULT_VALUE_FOR_NULL;
    }
    addValue(KEY_NULL, titleForNull, 0);
  }

  protected void removeValueForNull() {
    // The entry is removed from both the list and the map, because rendering reads values from the
    // list and titles from the map.
    getValues().remove(KEY_NULL);
    getValuesMap().remove(KEY_NULL);
  }

  
  protected boolean isMultipleAllowed() {
    return false;
  }

  protected boolean getIsValueSelected(String value) {
    boolean result;
    // When null is allowed and the value is null or "null", only the "null" option is marked
    // selected.
    if (getIsNullAllowed() && isValueConsideredNull(getValue())) {
      result = value.equals(KEY_NULL);
    } else {
      result = super.getIsValueSelected(value);
    }
    return result;
  }

  public boolean isValueConsideredNull(Object value) {
    if (getIsNullAllowed()) {
      // With null allowed, the literal string "null" also counts as null.
      return super.isValueConsideredNull(value) || value.equals(KEY_NULL);
    } else {
      return super.isValueConsideredNull(value);
    }
  }	

  protected String getTitleForValue(String value) {
    String title = (String) getValuesMap().get(value);
    // The null entry always shows its own title, even when verbose options are on.
    if (value.equals(KEY_NULL)) {
      return title;
    } else if (isValueConsideredNull(title)) {
      return value;
    } else {
      // For value "de" with title "German": verbose mode gives "de (German)", otherwise "German";
      // a missing title gives "de".
      return getShowsVerboseOptions() 
      ? new StringBuffer().append(value).append(" (").append(title).append(")").toString() 
          : title; 
    }
  }

  protected String getOptionElement(String value, boolean isSelected) {
    String title = getTitleForValue(value);
    
    StringBuffer option = new StringBuffer("<option ");
    if (isSelected) {
      option.append("selected ");
    }
    option.append(
        new StringBuffer().append("value=\"").
        append(StringUtils.getEncodedHTMLString(value)).append("\">").
        toString());
    option.append(title == null ? title : StringUtils.getEncodedHTMLString(title));
    return option.toString();
  }

  protected void addValueNotInValuesToSelectElement(Select select) {
    // The current value is added as a selected option only when it is not null.
    if (getValue() != null ) {
      select.addElement(getOptionElement((String)getValue(), true));
    }
  }

  protected String editableValueAsHTML() {
    Select select = new Select(getRequestParameterName(), getNumberOfRows());
    Iterator valuesIterator = getValues().iterator();
    boolean isValueInValues = false;

    // Subclasses set multiple selection through isMultipleAllowed; here it is false.
    select.setMultiple(isMultipleAllowed());
    while (valuesIterator.hasNext()) {
      String value = (String) valuesIterator.next();
      boolean isSelected = getIsValueSelected(value);
      
      select.addElement(getOptionElement(value, isSelected));
      if (isSelected) {
        isValueInValues = true;
      }
    }

    // Only reached when no listed value matched, so the current value is never written twice.
    if (!isValueInValues) {
      addValueNotInValuesToSelectElement(select);
    }

    return select.toString();
  }

}
