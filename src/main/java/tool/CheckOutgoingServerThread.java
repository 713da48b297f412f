/*
 * Checks an outgoing mail server through MailUtil on a separate thread, then reports the result to
 * the listener. On failure the event has command "Failed" with the MessagingException as its
 * source; on success it has command "success" with "TRUE" as its source.
 */
package tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.mail.MessagingException;

import logger.Logger;

public class CheckOutgoingServerThread extends Thread {

	private String _host;
	private String _user;
	private String _password;
	private String _protocol;
	private ActionListener _listener;

	public CheckOutgoingServerThread(
		String protocol,
		String host,
		String user,
		String password,
		ActionListener listener) {
		super("checkOutgoingServerThread");

		_protocol = protocol;
		_host = host;
		_user = user;
		_password = password;

		_listener = listener;
	}

	public void run() {

		MailUtil mailer = MailUtil.getInstance();
		ActionEvent e;
		try {
			// Only MessagingException is caught, so the listener hears nothing if another
			// exception ends the thread.
			mailer.checkOutGoingServer(_protocol, _host, _user, _password);
		} catch (MessagingException me) {
		    Logger.ERROR("problem connecting to outGoingServer", me);
			e = new ActionEvent(me, ActionEvent.ACTION_PERFORMED, "Failed");
			_listener.actionPerformed(e);
			// Returning here means the listener gets exactly one event per run.
			return;
		}
		e = new ActionEvent("TRUE", ActionEvent.ACTION_PERFORMED, "success");
		_listener.actionPerformed(e);
	}
}
