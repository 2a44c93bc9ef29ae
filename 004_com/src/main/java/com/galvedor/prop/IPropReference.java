package com.galvedor.prop;

import com.galvedor.event.GEvent;

/**
 * The owner of a {@link PropReference}: it tells which properties are valid targets of the reference and is
 * told when the state of the reference changes (found, broken, renamed...).
 */
public interface IPropReference {

  /**
   * The type of a property reference, used to tell the kinds of references apart (e.g. in the designer).
   */
  interface IRefType {

    /**
     * @return the name of the type
     */
    String name();
  }

  /**
   * The types of the property references of the framework.
   */
  enum RefType implements IRefType {
    /** The property extended by a container (the Extends Framework). */
    ExtendsProp,
    /** A selector. */
    Selector,
    /** A server configuration environment. */
    ServerConfigEnvironment,
    /** A style of a styles reference. */
    Style,
    /** The styles of a component. */
    Styles,
    /** A virtual space field. */
    VSField,
    /** A Java class. */
    JavaClass,
    /** A text table. */
    TextTable,
    /** An image definition. */
    Image,
    /** An asset file. */
    Asset
  }

  /**
   * @return the type of the reference
   */
  IRefType getReferenceType();

  /**
   * Tells if a property found at the reference is a valid target.
   *
   * @param prop the found property
   * @return true if valid
   */
  boolean isReferenceValid(GProp<?> prop);

  /**
   * Called when the state of the reference changes.
   *
   * @param reference the reference
   * @param type the change: found, found with a wrong class, broken, moved, renamed or disposed target
   * @param event the event that caused the change, or <code>null</code>
   */
  void onReferenceEvent(PropReference reference, ReferenceChangeEvent type, GEvent event);
}
