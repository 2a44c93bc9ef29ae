package com.galvedor.prop;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

/**
 * The settings of a mail server connection (SMTP): host, port, security, credentials and the default addresses
 * of the mails sent through it.
 * <p>
 * The default addresses are RFC 822 address strings; the CC and BCC properties hold comma separated address
 * lists.
 */
public class MailProps extends PropCnr
{
	/** The default sender address. */
	public static final String SENDER = "sender";
	/** The default reply-to address. */
	public static final String REPLY_TO = "replyTo";
	/** The default CC addresses, comma separated. */
	public static final String CC = "cc";
	/** The default BCC addresses, comma separated. */
	public static final String BCC = "bcc";
	/** The user name of the SMTP authentication. */
	public static final String USER = "user";
	/** The password of the SMTP authentication, a {@link PasswordProp}. */
	public static final String PASSWORD = "password";

	protected MailProps()
	{
	}

	/**
	 * @return The default sender, <code>null</code> if none
	 * @throws AddressException If the address is not valid
	 */
	public InternetAddress getDefaultSender()
	throws AddressException
	{
		return getAddress(SENDER);
	}

	/**
	 * @return The default reply-to address, <code>null</code> if none
	 * @throws AddressException If the address is not valid
	 */
	public InternetAddress getDefaultReplyTo()
	throws AddressException
	{
		return getAddress(REPLY_TO);
	}

	/**
	 * @return The default CC addresses, <code>null</code> if none
	 * @throws AddressException If an address is not valid
	 */
	public InternetAddress[] getDefaultCCs()
	throws AddressException
	{
		return getAddresses(CC);
	}

	/**
	 * @return The default BCC addresses, <code>null</code> if none
	 * @throws AddressException If an address is not valid
	 */
	public InternetAddress[] getDefaultBCCs()
	throws AddressException
	{
		return getAddresses(BCC);
	}

	/**
	 * @return The user name of the SMTP authentication, <code>null</code> if none
	 */
	public String getUser()
	{
		String user = getString(USER);
		return (user==null||user.isBlank()) ? null : user;
	}

	/**
	 * @return The password of the SMTP authentication, <code>null</code> if none
	 */
	public String getPassword()
	{
		PasswordProp prop = getProp(PASSWORD, PasswordProp.class);
		return (prop!=null) ? prop.getString() : null;
	}

	private InternetAddress getAddress(String name)
	throws AddressException
	{
		String address = getString(name);
		return (address==null||address.isBlank()) ? null : new InternetAddress(address.trim(), true);
	}

	private InternetAddress[] getAddresses(String name)
	throws AddressException
	{
		String addresses = getString(name);
		return (addresses==null||addresses.isBlank()) ? null : InternetAddress.parse(addresses.trim(), true);
	}
}
