package com.galvedor.device;

import java.util.Objects;

/**
 * A holder for a device name/value information, interfaces with
 * the native implementation in a <code>Device</code> to set/get values.
 */
public sealed class DeviceParameter permits DeviceAutoSignIn {
  private final String name;
  private final boolean sensitive;

  private String value;
  private State state;


  /**
   * Constructs a parameter with the specified <code>name</code> and
   * a <code>null</code> value to retrieve whose state will be set to
   * <code>REQUEST</code>. It is not sensitive.
   *
   * @param name The name of the parameter (1 to 64 letters, digits and simple
   *             symbols with the first char being a letter).
   */
  public DeviceParameter(String name) {
    this(name, null, false, State.REQUEST);
  }


  /**
   * Constructs a parameter with the specified <code>name</code> and
   * a <code>null</code> value to retrieve whose state will be set to
   * <code>REQUEST</code>. Pass in the <code>sensitive</code> argument to
   * indicate whether or not the value of the parameter is sensitive.
   * 
   * @param name The name of the parameter (1 to 64 letters, digits and simple
   *             symbols with the first char being a letter).
   * @param sensitive If the value of this parameter is sensitive.
   */
  public DeviceParameter(String name, boolean sensitive) {
    this(name, null, sensitive, State.REQUEST);
  }


  /**
   * Constructs a parameter with the specified <code>name</code> and
   * <code>value</code> to set. Its state will be set to <code>SET</code>.
   * It is not sensitive.
   *
   * @param name The name of the parameter (1 to 64 letters, digits and simple
   *             symbols with the first char being a letter).
   * @param value The value of the parameter (devices may have maximal lengths for values).
   */
  public DeviceParameter(String name, String value) {
    this(name, value, false, State.SET);
  }


  /**
   * Constructs a parameter with the specified <code>name</code> and
   * <code>value</code> to set. Its state will be set to <code>SET</code>.
   * Pass in the <code>sensitive</code> argument to indicate whether or not
   * the parameter contains sensitive information.
   *
   * @param name The name of the parameter (1 to 64 letters, digits and simple
   *             symbols with the first char being a letter).
   * @param value The value of the parameter (devices may have maximal lengths for values).
   * @param sensitive If the value is sensitive.
   */
  public DeviceParameter(String name, String value, boolean sensitive) {
    this(name, value, sensitive, State.SET);
  }

  /**
   * Constructs a parameter with the specified <code>name</code>, <code>value</code>
   * and <code>state</code>. Pass in the <code>sensitive</code> argument to indicate
   * whether or not the parameter contains sensitive information.
   *
   * @param name The name of the parameter (1 to 64 letters, digits and simple
   *             symbols with the first char being a letter).
   * @param value The value of the parameter (devices may have maximal lengths for values).
   * @param sensitive If the value is sensitive.
   * @param state The state of the parameter.
   */
  public DeviceParameter(String name, String value, boolean sensitive, State state) {
    // The name is checked before any field is set, so an invalid name throws and no object is
    // built. A null name throws NullPointerException from length(). The value and the state are
    // stored without any check and may be null.
    this.name = validateName(name);
    this.value = value;
    this.sensitive = sensitive;
    this.state = state;
  }

  /**
   * Makes sure the specified name respects the stated requirements, and throws an <code>IllegalArgumentException</code> if it does not.
   * @param name Proposed name for the parameter.
   * @return The name after validation.
   */
  String validateName(String name) {
    // A null name throws NullPointerException here, not IllegalArgumentException.
    int len = name.length();

    if (len < 1) {
      throw new IllegalArgumentException("The name cannot be empty: it must be between 1 to 64 characters");
    }

    if (len > 64) {
      throw new IllegalArgumentException("Name '" + name + "' is too long: maximum 64 characters");
    }

    // The first character is tested on its own because the loop below also accepts digits and
    // symbols. For example "9ab" fails here while "a9!" passes.
    char c = name.charAt(0);
    // A-Z + a-z
    if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
      throw new IllegalArgumentException("Name '" + name + "' must start with A-Z or a-z: '" + c + "' is illegal");
    }

    // Scans from the last character back to index 0, so the first character is tested a second
    // time without effect. Only ASCII ranges are accepted, so accented letters and spaces are
    // rejected.
    while (--len >= 0) {
      c = name.charAt(len);
      if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "!#$%&*+-^_`|~".indexOf(c) >= 0)) {
        throw new IllegalArgumentException("Name '" + name + "' contains invalid character '" + c + "', only A-Z, a-z, 0-9 or a character in !#$%&*+-^_`|~");
      }
    }

    return name;
  }


  /**
   * Gets the name of the parameter to set/get values from.
   *
   * @return The name of the parameter.
   */
  public String getName() {
    return this.name;
  }

  /**
   * If the value of the parameter is sensitive information.
   * 
   * @return If the value is sensitive.
   */
  public final boolean isSensitive() {
   return this.sensitive;
  }

  /**
   * Set the value and state of this parameter
   * 
   * @param value The value.
   * @param state The state.
   */
  public final void setValue(String value, State state) {
    // Value and state are stored as given: nothing here checks that a REQUEST state has a null
    // value or that a SET state has one.
    this.value = value;
    this.state = state;
  }

  /**
   * Set the state of this parameter
   *
   * @param state The state.
   */
  public final void setState(State state) {
    this.state = state;
  }

  /**
   * Gets the (new) value of this parameter which has been set or request. May be
   * <code>null</code> when retrieving the value of a parameter.
   *
   * @return The value of the parameter (<code>null</code> if unspecified).
   */
  public final String getValue() {
    return this.value;
  }

  /**
   * Gets the current state of the parameter.
   *
   * @return The state of the operation to set/get the parameter.
   */
  public final State getState() {
    return this.state;
  }

  /**
   * {@inheritDoc}
   *
   * @return <code>true</code> if the object represents the same parameter.
   */
  @Override
  public final boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (!(other instanceof DeviceParameter)) {
      return false;
    }
    // else: a DeviceParameter

    DeviceParameter dp = (DeviceParameter) other;
    // Equality uses sensitive, name and value only, never state, so the same parameter before and
    // after a request compares equal. A null value equals only another null value.
    String val = this.value;
    String pval = dp.value;

    return (this.sensitive == dp.sensitive && this.name.equals(dp.name) && (val != null ? val.equals(pval) : (pval == null)));
  }

  /**
   * {@inheritDoc}
   *
   * @return The hash code of this object.
   */
  @Override
  public final int hashCode() {
    // Uses the same three fields as equals, so equal parameters always hash alike. Objects.hash
    // accepts a null value.
    return Objects.hash(this.name, this.value, this.sensitive);
  }

  /**
   * {@inheritDoc}
   *
   * @return Textual description of the parameter.
   */
  @Override
  public final String toString() {
    // A sensitive value is printed as "****", so toString never shows it. The class name is always
    // DeviceParameter, even for a DeviceAutoSignIn.
    StringBuilder buf = new StringBuilder(DeviceParameter.class.getName()).append("[name=").append(this.name).append(",value=").append(this.sensitive ? "****" : this.value);
    if (this.sensitive) {
      buf.append(",sensitive");
    }
    buf.append(",state=").append(this.state).append(']');
    return buf.toString();
  }

  // =========================================================================
  // INNER TYPES
  // =========================================================================

  /**
   * The state of a parameter.
   */
  public static enum State {
    /**
     * Value to be requested from the device.
     */
    REQUEST,
    /**
     * Value to be set.
     */
    SET,
    /**
     * The parameter was successfully set/get.
     */
    SUCCESS,
    /**
     * The parameter was not found.
     */
    NOT_FOUND,
    /**
     * Error when trying to encrypt the value of the parameter.
     */
    ENCRYPT_ERROR,
    /**
     * Error when trying to decrypt the value of the parameter.
     */
    DECRYPT_ERROR,
    /**
     * Could not perform the method.
     */
    UNAVAILABLE;
  }

}
