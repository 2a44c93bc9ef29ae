package com.galvedor.mail;

import com.galvedor.prop.MailProps;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/**
 * The authenticator of a mail server connection: the user name and password of its {@link MailProps}.
 */
public class MailAuthenticator extends Authenticator
{
	private final PasswordAuthentication authentication;

	/**
	 * @param props The mail server settings
	 */
	public MailAuthenticator(MailProps props)
	{
		String user = props.getUser();
		String password = props.getPassword();
		authentication = (user!=null) ? new PasswordAuthentication(user, (password!=null) ? password : "") : null;
	}

	/**
	 * @return The user name and password, <code>null</code> if the connection is not authenticated
	 */
	@Override
	public PasswordAuthentication getPasswordAuthentication()
	{
		return authentication;
	}
}
