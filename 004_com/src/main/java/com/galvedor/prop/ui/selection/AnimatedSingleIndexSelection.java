/*
 * Single-index selection that also records whether the change should be animated. It reuses the
 * parent's null check and its stored source and index, and adds only the flag and a typed view of
 * the source.
 */
package com.galvedor.prop.ui.selection;

public class AnimatedSingleIndexSelection extends SingleIndexSelection implements IUIAnimatedSingleIndexedSelection {

	private final boolean animated;

	public AnimatedSingleIndexSelection(IUIAnimatedSingleIndexedSelectionComp source, int selectedIndex, boolean animated) {
		super(source, selectedIndex);
		this.animated = animated;
	}

	public boolean isAnimated() {
		return animated;
	}

	/**
	 * The cast holds because the constructor accepts only an animated source, which the parent
	 * stores unchanged.
	 */
	public IUIAnimatedSingleIndexedSelectionComp getAnimatedSingleIndexedSource(){
		return (IUIAnimatedSingleIndexedSelectionComp)source;
	}

	/**
	 * Equality ignores the animated flag, so an animated and a plain selection of index 3 on the
	 * same source object are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		if(!(obj instanceof IUISingleIndexedSelection)) {
			return false;
		}
		IUISingleIndexedSelection selexted = (IUISingleIndexedSelection)obj;
		return (selexted.getSource()==source) && (selexted.getSelectedIndex()==selectedIndex);
	}

	@Override
	public String toString() {
		return getClass().getName()+"[index="+selectedIndex+",animated="+animated+",source="+source+"]";
	}

}
