package com.galvedor.prop.ui;

import com.galvedor.Size;

/**
 * A mobile tab bar: a bar of buttons ({@link UIButton}), of which the selected one shows the current tab.
 */
public class MUITabBar extends UIContainer {

	/** public no-arg constructor */
	public MUITabBar() {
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
