package com.galvedor.license;

/**
 * Kinds of hardware and system identification of the machine a product runs on, as read by
 * <code>com.galvedor.os.HardwareInfo.get</code>.
 */
public enum HardwareIdentication {

	/** Manufacturer, model and serial number of the computer. */
	ComputerInfo,

	/** Description, identifiers, model and core counts of the processor. */
	ProcessorInfo,

	/** Total memory and page size. */
	MemoryInfo,

	/** Family and manufacturer of the operating system. */
	OperatingSystem,

	/** Family, manufacturer and version of the operating system. */
	OperatingSystemWithVersion,

	/** MAC addresses of all network interfaces, comma separated. */
	AllMacAddresses,

	/** MAC addresses of the active network interfaces with an IPv4 address, comma separated. */
	IPv4MacAddresses,

	/** MAC addresses of the active network interfaces with an IPv6 address, comma separated. */
	IPv6MacAddresses,

	/** IPv4 addresses of the active network interfaces, comma separated. */
	HostAddressesIPv4,

	/** Host names, with domain, of the IPv4 addresses of the active network interfaces, comma separated. */
	HostNamesWithDomain,

	/** Host names, without domain, of the IPv4 addresses of the active network interfaces, comma separated. */
	HostNames,

	/** Serial numbers of the disks with a mounted partition, comma separated. */
	DiskSerials,

	/** Summary of the environment variables (name=value lines). */
	SystemEnvironment
}
