package com.galvedor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * A host given by its name or by its IP address, and the IP address it resolves to.
 */
public class HostNameOrAddress {

	/**
	 * The host name or address string as given.
	 */
	private final String hostNameOrAddress;

	/**
	 * The resolved IP address.
	 */
	private final InetAddress address;

	/**
	 * Constructs from an IP address.
	 *
	 * @param address The IP address.
	 * @throws NullPointerException Method argument is {@code null}.
	 */
	public HostNameOrAddress(InetAddress address) {
		this.address = Objects.requireNonNull(address);
		this.hostNameOrAddress = address.getHostAddress();
	}

	/**
	 * Constructs from a host name or an IP address string, resolving it.
	 *
	 * @param hostNameOrAddress The host name or IP address string.
	 * @throws UnknownHostException The host name cannot be resolved or the address is invalid.
	 * @throws NullPointerException Method argument is {@code null}.
	 */
	public HostNameOrAddress(String hostNameOrAddress) throws UnknownHostException {
		this.hostNameOrAddress = Objects.requireNonNull(hostNameOrAddress);
		this.address = InetAddress.getByName(hostNameOrAddress);
	}

	/**
	 * Constructs a copy.
	 *
	 * @param other The host to copy.
	 * @throws NullPointerException Method argument is {@code null}.
	 */
	public HostNameOrAddress(HostNameOrAddress other) {
		this.hostNameOrAddress = other.hostNameOrAddress;
		this.address = other.address;
	}

	/**
	 * Returns the resolved IP address.
	 *
	 * @return The IP address.
	 */
	public InetAddress getAddress() {
		return this.address;
	}

	/**
	 * Returns the host name or address string as given, and the resolved address if it differs.
	 *
	 * @return A string.
	 */
	@Override
	public String toString() {
		String ip = this.address.getHostAddress();
		return this.hostNameOrAddress.equals(ip) ? ip : this.hostNameOrAddress + "/" + ip;
	}
}
