package com.galvedor.os;

/**
 * Source of application information recorded with each entry of the system usage history of
 * {@link OSSystemInfo}.
 *
 * @param <T> the type of the information
 */
@FunctionalInterface
public interface IAdditonalInformation<T> {

	/**
	 * Gets the current information; called each time a history entry is recorded.
	 *
	 * @return the information, may be <code>null</code>
	 */
	public T getAdditionalInformation();
}
