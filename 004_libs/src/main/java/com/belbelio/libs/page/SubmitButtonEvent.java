package com.belbelio.libs.page;

import com.belbelio.libs.util.Point;

import java.util.EventObject;

/**
 * Event fired by a {@link SubmitButton}.
 *
 */
public class SubmitButtonEvent extends EventObject {

  /** The name of the button that fired this event. */
  private final String buttonName;

  /** The value of the button that fired this event. */
  private final String value;

  /** The context, within which the button fired the event. */
  private final RequestContext context;

  /**
   * This is null unless an image button was clicked.
   */
  private final Point point;

  /**
   * Creates a new submit button event.
   *
   * @param source the button that fired the event.
   * @param value the value of the button.
   * @param point the location, at which an image button was clicked.
   * @param context the request context within which the button fired
   * this event.
   * Must not be <code>null</code>.
   */
  public SubmitButtonEvent(
    SubmitButton source,
    String value,
    Point point,
    RequestContext context
  ) {
    super(source);
    // EventObject's source is transient. The name is kept separately so that it survives
    // serialization.
    buttonName = source.getName();
    // This may be null, e.g. for an image button click without a name-value encoding.
    this.value = value;
    this.context = context;
    this.point = point;
  }

  /**
   * Gets the context, within which the button that fired this event is located.
   * @return the request context within which the button fired this event.
   */
  public RequestContext getContext() {
    return context;
  }

  /**
   * Gets the value of the button.
   * @return the button's value.
   */
  public String getValue() {
    return value;
  }

  /**
   * If an image-button was clicked, this returns a point
   * which indicates which part of the button was clicked.
   * Otherwise, <code>null</code> is returned.
   * @return the clickpoint or <code>null</code>.
   */
  public Point getPoint() {
    return point;
  }

  /**
   * Gets the name of the button.
   * @return the button's name.
   */
  public String getButtonName() {
    return buttonName;
  }

  /**
   * Generates a string representation of this object.
   * @return a string describing the state of this object.
   */
  public String toString() {
    return getClass().getName() + " " + buttonName + "(" +
      value + ", " + point + ")";
  }

}
