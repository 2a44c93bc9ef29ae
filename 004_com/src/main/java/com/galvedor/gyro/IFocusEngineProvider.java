package com.galvedor.gyro;

/**
 * Provides the focus engine handling a focus component.
 */
public interface IFocusEngineProvider {

  /**
   * Returns the focus engine handling the given component.
   *
   * @param comp The focus component.
   * @return The focus engine, or <code>null</code> if none handles the component.
   */
  IFocusEngine getFocusEngine(IFocusComp comp);
}
