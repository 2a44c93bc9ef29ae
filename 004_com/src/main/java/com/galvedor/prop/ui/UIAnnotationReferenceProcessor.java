package com.galvedor.prop.ui;

import com.galvedor.api.IAnnotationReferenceProcessor;

/**
 * The processor of the UI component references marked by {@link com.galvedor.api.ui.UIRef}: such a reference names
 * a UI component ({@link UIComp}) in the scope of a panel ({@link UIPanelBase}).
 */
public class UIAnnotationReferenceProcessor implements IAnnotationReferenceProcessor<UIPanelBase, UIComp> {

	/** public no-arg constructor */
	public UIAnnotationReferenceProcessor() {
	}
}
