package com.galvedor.prop.ui;

import com.galvedor.gyro.IFocusComp;

/**
 * A UI component that can take the focus.
 */
public interface IUIFocusComp extends IFocusComp {
}
