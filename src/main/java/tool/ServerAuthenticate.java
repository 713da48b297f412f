package tool;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers a mail server's request for a login with the given user and password.
 */
public class ServerAuthenticate extends Authenticator
{
	private String _user;
	private String _password;

	public ServerAuthenticate(String user, String password)
	{
		_user = user;
		_password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication()
	{
		// A new object is made on each request, from the user and password given at construction.
		return new PasswordAuthentication(_user, _password);
	}
}
