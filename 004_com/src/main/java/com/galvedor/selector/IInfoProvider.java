package com.galvedor.selector;

/**
 * Provides the information on the client device that device selectors match against, by
 * identifier: for example <code>"ua"</code> for the user agent, <code>"iw"</code> and
 * <code>"ih"</code> for the screen width and height.
 */
public interface IInfoProvider {

	/**
	 * Gets a text information.
	 *
	 * @param id the identifier of the information
	 * @return the information, or <code>null</code> if it is not available
	 */
	String getString(String id);

	/**
	 * Gets a numeric information.
	 *
	 * @param id the identifier of the information
	 * @return the value
	 * @throws NumberFormatException if the information is not available or is not a number
	 */
	double getValue(String id) throws NumberFormatException;
}
