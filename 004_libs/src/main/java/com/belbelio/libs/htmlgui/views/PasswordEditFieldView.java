package com.belbelio.libs.htmlgui.views;

import org.apache.ecs.html.Input;

/**
 * A TextEditFieldView that shows a different content when
 * it is in non-editable mode and that has an INPUT tag 
 * of type PASSWORD.
 */
public class PasswordEditFieldView extends TextEditFieldView {

  public PasswordEditFieldView(String key) {
    super(key, DEFAULT_SIZE, DEFAULT_MAX_LENGTH);
  }
  
  public PasswordEditFieldView(String key, int size) {
    this(key, size, DEFAULT_MAX_LENGTH); 
  }

  public PasswordEditFieldView(String key, int size, int maxLength) {
    super(key, size, maxLength);
  }

  public String editableValueAsHTML() {
    // The current value is never written into the page; the field always renders empty.
    Input input = new Input("PASSWORD", getRequestParameterName(), "");

    input.setMaxlength(getMaxLength());
    input.setSize(getSize());
    return input.toString();
  }

  public String readOnlyValueAsHTML() {
    // Fixed mask, so the length of the stored value is not shown.
    return "********";
  }
  
  /**
   * Returns <code>true</code> only if <code>value</code> is <code>null</code>.
   *
   * @see View#isValueConsideredNull(Object)
   */
  public boolean isValueConsideredNull(Object value) {
    // This replaces the parent's rules, so an empty string counts as a value.
    return (value == null);
  }
}
