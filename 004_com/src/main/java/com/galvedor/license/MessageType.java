package com.galvedor.license;

/**
 * Severity of a message of the license system, see {@link ILicenseLogger}.
 */
public enum MessageType {

	/** A critical problem, the licensed product may have to stop. */
	CRITICAL,

	/** A problem that does not stop the product. */
	WARNING,

	/** Information. */
	INFORMATIONAL
}
