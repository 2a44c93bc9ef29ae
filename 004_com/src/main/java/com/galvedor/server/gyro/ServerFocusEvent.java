package com.galvedor.server.gyro;

import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.prop.IGProp;

/**
 * Server implementation of the {@link FocusEvent} that also holds the focus engine.
 *
 */
class ServerFocusEvent extends FocusEvent {
  /**
   * The engine is supplied at construction and carried alongside the old and new components.
   */
  final IFocusEngine focusEngine;
  
  ServerFocusEvent(IFocusComp oldComp, IFocusComp newComp, IGProp<?> prop, boolean undo, IFocusEngine focusEngine) {
    super(oldComp, newComp, prop, undo);
    this.focusEngine = focusEngine;
  }
  
}
