package com.galvedor.prop.image;

/**
 * An image style: the image to use when a component is in some states. The states are set
 * as boolean properties of the style; a state property that is not present does not matter.
 */
public interface IImageStyle {

	/**
	 * The names of the boolean properties of an image style. Index 0 is the
	 * <code>default</code> property (the style matches any state); index <i>i</i> &gt; 0 is the
	 * state whose bit in the match masks is <code>1 &lt;&lt; (i - 1)</code>, the bit of the same
	 * state in {@link com.galvedor.prop.StylesStates}.
	 */
	public static final String[] TYPES = {
		"default",
		"rtl",      // StylesStates.RTL
		"disable",  // StylesStates.DISABLE
		"press",    // StylesStates.PRESS
		"select",   // StylesStates.SELECT
		"focus",    // StylesStates.FOCUS
		"hover",    // StylesStates.HOVER
		"capture",  // StylesStates.CAPTURE
		"readOnly"  // StylesStates.READ_ONLY
	};

	/**
	 * Gets the states matched by this style.
	 *
	 * @return <code>-1</code> if the style is the default one (it matches any state), otherwise
	 *         the state bits that are set in the style (bits 0-7) and, shifted left by 8 bits,
	 *         the values required for these states (bits 8-15)
	 */
	int getMatchMasks();
}
