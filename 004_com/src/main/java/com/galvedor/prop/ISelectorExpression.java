package com.galvedor.prop;

/**
 * An object that is selected, or not, for a client environment: a selector, or a folder or panel whose
 * settings hold a selector.
 */
public interface ISelectorExpression {

  /**
   * Tells if this object is selected for a client environment.
   *
   * @param envProps the environment properties of the client (device, browser, language, screen...)
   * @return true if selected
   */
  boolean isSelected(EnvProps envProps);
}
