package com.belbelio.libs.page;

import com.belbelio.libs.i18n.LocalizedString;

import java.io.IOException;

/**
 * Input component that returns and holds a single parsed value while retaining
 * the raw string value until the raw value has been parsed in the course of
 * the component's {@linkplain #validateInput() validation}. The raw value is
 * represented by the component's {@linkplain #getRawValue() raw value} while
 * the parsed value can be determined by {@linkplain #getParsedValue() getting}
 * it.
 *
 * @see #processInput
 */
public abstract class SingleValuedInputField extends AbstractFormContainer {

  /** The unparsed component value. */
  private String rawValue;

  /**
   * Set to <code>false</code> whenever the component is
   * {@link #update(RequestContext) updated} and set to <code>true</code> after
   * the raw value has been {@linkplain #validateInput() validated}.
   */
  private boolean validated = true;

  /** The last parsing error that occurred in {@link #processInput}. */
  private LocalizedString lastError;

  /** The parsed value. */
  private Object value;


  /**
   * Creates a new single-valued input field with the specified name and the
   * specified initial raw value.
   *
   * @param name the name of the component that is unique in the context of
   * the parent form container.
   * @param initialValue the initial raw value.
   */
  protected SingleValuedInputField(String name, String initialValue) {
    super(name);
    // A null initial value becomes "" so the raw value is non-null from the start.
    setRawValue(initialValue == null ? "" : initialValue);
  }


  /**
   * Gets the current raw value. The raw value is always non-
   * <code>null</code>.
   *
   * @return the raw input value.
   */
  protected String getRawValue() {
    return rawValue;
  }


  /**
   * Sets the raw value.
   *
   * @param rawValue the raw value.
   * @throws IllegalArgumentException if <code>rawValue</code> is <code>null</code>.
   */
  protected void setRawValue(String rawValue) {
    if (rawValue == null) {
      throw new IllegalArgumentException("raw value must not be null");
    }
    this.rawValue = rawValue;
  }

  /**
   * Gets the parsed value. This will only work if the raw value has been
   * parsed previously.
   *
   * @return the parsed value, or <code>null</code> if the last raw value could
   * not be parsed.
   * @throws IllegalStateException if the component has not yet been validated
   * after the current raw value has been set.
   */
  protected final Object getParsedValue() throws IllegalStateException {
    // Enforce a call of validateInput()
    if (!validated) {
      throw new IllegalStateException(
        "The input in field '" +
        getName() +
        "' has not been validated yet."
      );
    }

    // Before the first update, validated is true, so this returns whatever setParsedValue stored,
    // or null.
    return value;
  }

  /**
   * Sets the parsed value. This must not be used in
   * {@link #processInput}.
   *
   * @param value the parsed value.
   */
  protected final void setParsedValue(Object value) {
    this.value = value;
  }


  /**
   * validated is set before parsing, so a failed parse still counts as validated and
   * getParsedValue then returns null. lastError is not cleared here but in update, so an error set
   * through setLastError after update makes the result false.
   */
  public final boolean validateInput() {
    validated = true;
    try {
      value = processInput();
    } catch (IllegalInputException e) {
      // A failed parse leaves no stale value from an earlier request.
      value = null;
      lastError = e.getDescription();
    }

    return lastError == null;
  }

  public LocalizedString getLastError() {
    return lastError;
  }


  /**
   * Sets the last error. This exists to support subclasses
   * that override {@link #processInput} and thus bypass
   * {@link #validateInput}.
   * As a side effect of setting a non-null value the return value of
   * {@link #validateInput} will be <code>false</code>.
   *
   * Specifying {@code null} does not cause an exception.
   *
   * @param lastError the last error.
   */
  public void setLastError(LocalizedString lastError) {
    this.lastError = lastError;
  }

  /**
   * Computes the parsed value from the current raw value.
   *
   * @return the parsed value.
   * @throws IllegalInputException if the raw input value cannot be parsed.
   */
  protected abstract Object processInput() throws IllegalInputException;


  public void update(RequestContext context)
    throws InvalidRequestException, IOException {
    // Validation state is reset before the new raw value is read. rawValue is assigned directly,
    // so only computeRawValueFromRequest guards against null.
    validated = false;
    lastError = null;
    rawValue = computeRawValueFromRequest(
      context.getParameters().get(getFullyQualifiedName(context))
    );

    super.update(context);
  }

  /**
   * Computes the raw value from the specified request parameter. For generating
   * a default behaviour that considers multi-valued input fields, this method
   * could be overriden by subclasses.
   *
   * @param fieldValue the value associated with the {@linkplain
   * #getFullyQualifiedName fully qualified name} of this object.
   * @return the value as a string.
   * @throws IllegalStateException if the value is <code>null</code>.
   */
  protected String computeRawValueFromRequest(Object fieldValue)
    throws IllegalStateException
  {
    if (fieldValue == null) {
      throw new IllegalStateException(
        "Missing input field value for '" + getName() + "'. " +
        "A possible cause might be that it " +
        "has not been rendered.");
    } else {
      // A multipart file field holds an UploadedFile rather than a String and fails this cast.
      return (String)fieldValue;
    }
  }

}
