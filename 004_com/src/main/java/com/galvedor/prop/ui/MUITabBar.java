package com.galvedor.prop.ui;

import com.galvedor.Size;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A mobile tab bar: a bar of buttons ({@link UIButton}), of which the selected one shows the current tab.
 */
public class MUITabBar extends UIContainer {

	/** public no-arg constructor */
	public MUITabBar() {
	}

	public MUITabBar(Atom propName) {
		super(propName);
	}

	public MUITabBar(Atom propName, GProp<?>[] props) throws PropException {
		super(propName, props);
	}

	@Override
	public MUITabBar clone() {
		return (MUITabBar) super.clone();
	}

	/**
	 * @return <code>-1</code>: a tab bar is a mobile component
	 */
	@Override
	public final int getDeviceType() {
		return -1;
	}

	/**
	 * @return <code>false</code>: a tab bar has no context menu
	 */
	@Override
	public boolean isContextMenuSupported() {
		return false;
	}

	@Override
	public Size getApproximateSize() {
		return new Size(320, 48);
	}
}
