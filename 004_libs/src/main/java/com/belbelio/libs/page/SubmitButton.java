package com.belbelio.libs.page;

import com.belbelio.libs.bytearrayutil.ByteArrayUtil;
import com.belbelio.libs.util.Point;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A button that allows to send the HTML form it is part of to the HTTP server.
 * When rendering the component, its
 * {@linkplain PageManager#getFullyQualifiedName fully qualified name} determines
 * the name of the button.
 *
 */
public class SubmitButton implements FormComponent {

  /**
   * Separator used in name-value encodings of submit button values. The
   * encoding output will thus result in the
   * format <code>$fully qualified name$:$hexadecimal value$:</code>
   */
  private static final char NAME_VALUE_ENCODING_SEPARATOR = ':';

  /** The component name. */
  private String _name;

  /**
   * The button value.
   */
  private String _value;

  /**
   * The event listeners. Initialized with only one slot.
   */
  private List /* {@link SubmitButtonListener SubmitButtonListeners} */ 
    _listeners;

  /**
   * Specifies, whether the button is enabled or not.
   */
  private boolean _enabled;

  /**
   * Flags, whether this component prefers the default
   * width.
   */
  private boolean _prefersDefaultWidth;

  /**
   * Creates a new enabled SubmitButton with this name and this value.
   * @param nameValue the name. Must adhere to the naming conventions.
   * @param value the value to display on the button. It is allowed to differ
   * from the name.
   */
  public SubmitButton(String nameValue, String value) {
    // The name is checked before anything is stored.
    Util.checkName(nameValue);
    _name = nameValue;
    _value = value;
    _listeners = new ArrayList(1);
    _enabled = true;
    _prefersDefaultWidth = true;
  }

  /**
   * Creates a new submit button.
   * @param name The submit buttons name and value.
   */
  public SubmitButton(String name) {
    this(name, name);
  }

  public String getName() {
    return _name;
  }

  public String getFullyQualifiedName(RequestContext context) {
    return context.getPage().getFullyQualifiedName(this);
  }

  /**
   * <p>Returns a name that is augmented with a value encoded as the
   * hexadecimal representation of its UTF-8 bytes, in the format
   * <code>name:hexvalue:</code>.</p>
   *
   * @param context the request context.
   * @param value the actual value of the button.
   * @param fullyQualify if <code>true</code>, the name contains the fully
   * qualified version, otherwise only the local name.
   * @return a unique form component name.
   */
  public final String getValueEncodedName(RequestContext context, String value,
      boolean fullyQualify)
  {
    // Example: name "save" and value "Ok" give "save:", the hex digits of bytes 4F 6B, then ":". A
    // null or empty value gives "save::".
    return
      new StringBuffer()
        .append(fullyQualify ? getFullyQualifiedName(context) : getName())
        .append(NAME_VALUE_ENCODING_SEPARATOR)
        .append(encode(value))
        .append(NAME_VALUE_ENCODING_SEPARATOR)
        .toString();
  }

  /**
   * Gets the button value.
   * @return the button value.
   */
  public String getValue() {
    return _value;
  }

  /**
   * <p>Adds a submit button listener to this submit button.</p>
   *
   * <p>If the listener is already added to the component,
   * nothing happens.</p>
   *
   * @param listener the listener.
   * Must not be <code>null</code>.
   */
  public void addSubmitButtonListener(SubmitButtonListener listener) {
    // contains uses equals, so a listener equal to one already added is ignored.
    if (!_listeners.contains(listener)) {
      _listeners.add(listener);
    }
  }

  /**
   * Checks, whether the button is enabled.
   *
   * @return <code>true</code>, if the button is enabled, <code>false</code>
   * otherwise.
   */
  public boolean isEnabled() {
    return _enabled;
  }

  /**
   * Enables or disables the button.
   *
   * @param enabled specifies, if the button is to be enabled.
   */
  public void setEnabled(boolean enabled) {
    _enabled = enabled;
  }

  /**
   * <p>Fires the specified button event to all {@link SubmitButtonListener
   * listener} attached to this object.</p>
   *
   * @param event the event to fire.
   * Must not be <code>null</code>.
   * @throws IOException if listener cannot be notified due to some error.
   * In this case, the error is considered fatal for further processing.
   * @throws PageException if an exception occurs in the invocation of a
   * listener.
   */
  protected void fireEvent(SubmitButtonEvent event)
    throws IOException, PageException
  {
    // Listeners run in the order they were added. An exception from one stops the rest.
    for (Iterator i = _listeners.iterator(); i.hasNext();) {
      SubmitButtonListener l = (SubmitButtonListener)i.next();
      l.buttonPressed(event);
    }
  }

  /**
   * Notifies all associated listeners that the form including this button has
   * been submitted using this button. This method should be called whenever a
   * submit event occurs (e.g, when the button is clicked).
   *
   * @param context the current request context.
   * @throws InvalidRequestException if the request parameters cannot be parsed.
   * @throws IOException if listener cannot be notified due to some error.
   * In this case, the error is considered fatal for further processing.
   * @throws PageException if an exception occurs in the invocation of a
   * listener.
   */
  public final void dispatchSubmitButtons(RequestContext context)
    throws InvalidRequestException, IOException, PageException
  {
    String fullyQualifiedName = getFullyQualifiedName(context);
    RequestParameters parameters = context.getParameters();
    // A click arrives in one of three ways: a value under the plain name, name.x and name.y
    // coordinates from an image button, or a parameter whose name carries the encoded value.
    String value = (String)parameters.get(fullyQualifiedName);
    String xString = //
      (String)parameters.get(fullyQualifiedName + ".x");
    String yString = //
      (String)parameters.get(fullyQualifiedName + ".y");

    boolean isNameValueEncoded = false;
    if (value == null && xString == null && yString == null) {
      // Look for a parameter whose name carries the name-value encoded value.
      String pattern = fullyQualifiedName + NAME_VALUE_ENCODING_SEPARATOR;
      String realName = parameters.findMatch(pattern);
      if (realName != null) {
        isNameValueEncoded = true;
        // Example: "btn:4F6B:.x" with pattern "btn:" puts endIndex at the second ":", so "4F6B" is
        // decoded to "Ok".
        int endIndex =
          realName.indexOf(NAME_VALUE_ENCODING_SEPARATOR, pattern.length());
        // Index arithmetic: endIndex points to the closing ":"
        value = decode(realName.substring(pattern.length(), endIndex));
        // The name is rebuilt by encode. The x/y lookup only finds the parameters if the client
        // sent the hex digits in the same form encode produces.
        realName = getValueEncodedName(context, value, true);
        xString = //
          (String)parameters.get(realName + ".x");
        yString = //
          (String)parameters.get(realName + ".y");
      }
    }
    Point point = null;
    // The presence of both coordinate values indicates a click on
    // an image button.
    if (yString != null && xString != null) {
      // Parse coordinates
      try {
        int x = Integer.parseInt(xString);
        int y = Integer.parseInt(yString);
        point = new Point(x, y);
      } catch (NumberFormatException e) {
        throw new InvalidRequestException(
          "At least one of the coordinate values is not a number: (" +
          xString + ", " + yString + ")."
        );
      }
      // For a plain image button, the value parameter is ignored. For an encoded name, the decoded
      // value is kept.
      if (!isNameValueEncoded) {
        value = null;
      }
    }
    // No event fires when the button is absent from the request.
    if (value != null || point != null) {
      // A click on a disabled button raises IllegalStateException, not InvalidRequestException.
      if (!_enabled) {
        throw new IllegalStateException(
          "Disabled button seems to be clicked: " + fullyQualifiedName
        );
      }
      fireEvent(new SubmitButtonEvent(this, value, point, context));
    }
  }

  /**
   * No action occurs.
   *
   * <p>Unlike with other {@link FormComponent form components}, one
   * should use a {@link SubmitButtonListener listener} for handling
   * pressing of a <code>SubmitButton</code>.</p>
   *
   * @param action Not used.
   * @param context Not used.
   * @see SubmitButtonListener
   */
  public final void dispatch(String action, RequestContext context) {
    // no action
  }

  /**
   * No action occurs.
   *
   * <p>Unlike with other {@link FormComponent form components}, one
   * should use a {@link SubmitButtonListener listener} for handling
   * pressing of a <code>SubmitButton</code>.</p>
   *
   * @see SubmitButtonListener
   */
  public final void update(RequestContext context) {
    // no action
  }

  /**
   * This method always returns <code>true</code>.
   *
   * @return <code>true</code>.
   */
  public boolean validateInput() {
    return true;
  }

  /**
   * Checks, whether this component prefers its default width.
   *
   * @return <code>true</code> if the component prefers its default width.
   */
  public boolean prefersDefaultWidth() {
    return _prefersDefaultWidth;
  }

  /**
   * <p>Sets, whether this component prefers the default
   * width.</p>
   *
   * @param prefersDefaultWidth the new value for this property
   */
  public void setPrefersDefaultWidth(boolean prefersDefaultWidth) {
    _prefersDefaultWidth = prefersDefaultWidth;
  }

  /**
   * <p>Adds this component with its
   * qualified name to the map passed.</p>
   *
   * @param map {@link FormComponent components} are added
   * to this map.
   * The keys of the map are the components with their values being
   * their names.
   * @param relativeName the relative name of
   * <u>the parent component</u>, or <code>null</code>.
   * @param formActive not used.
   *
   * @throws InvalidComponentHierarchyException not thrown by this component.
   */
  public void gatherComponents(Map map, String relativeName,
    boolean formActive)  throws InvalidComponentHierarchyException
  {
    // The key is the component and the value its dotted name, e.g. parent "form" and button "ok"
    // give "form.ok".
    map.put(this, relativeName == null ?
      _name : relativeName + '.' + _name);
  }

  /** Returns name and value of the button. */
  public String toString() {
    return "{ name=" + _name + ", value=" + _value + "}";
  }

  /**
   * Transfoms a value into a format that may be used within
   * {@link #getValueEncodedName fully qualified names}.
   * @param value the input value. May be <code>null</code> or empty.
   * @return the hexadecimal representation of the UTF-8 bytes of
   * <code>value</code>, or an empty string.
   */
  private static final String encode(String value) {
    // Null and "" both encode to "", and decode turns "" back into null, so an empty value comes
    // back as null.
    if (value == null || value.equals("")) {
      return "";
    }
    try {
      return ByteArrayUtil.byteArrayToHexString(value.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // Every JVM supports UTF-8, so this is not expected.
      throw new RuntimeException(e);
    }
  }

  private final static String decode(String value) {
    if (value == null || value.equals("")) {
      return null;
    }
    try {
      return
        new String(ByteArrayUtil.hexStringToByteArray(value), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException passes through unchanged, not wrapped in a RuntimeException.
      throw e;
    }
  }
}
