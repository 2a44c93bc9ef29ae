package com.galvedor.license;

/**
 * Receives the messages of the license system implementation. The bridge to the server log is
 * obtained with <code>LicenseSystem.getInstanceImplementation(obj, ILicenseLogger.class)</code>.
 */
public interface ILicenseLogger {

	/**
	 * Logs a message.
	 *
	 * @param type the severity
	 * @param message the message
	 */
	public void onLicenseSystemMessage(MessageType type, String message);

	/**
	 * Logs a message with its cause.
	 *
	 * @param type the severity
	 * @param message the message
	 * @param throwable the cause
	 */
	public void onLicenseSystemMessage(MessageType type, String message, Throwable throwable);
}
