/*
 * Sends a file as a mail attachment on whatever thread runs it, then reports the outcome to a
 * listener through one action event whose command is "Mail".
 */
package tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.mail.MessagingException;

public class SendMailThread implements Runnable{
	
    private String _host;
    private String _protocol;
    private String _user;
    private String _password;
    private String _addressTo;
    private String _addressFrom;
    private String _subject;
    private File _message;
    private ActionListener _listener;

    public SendMailThread(String protocol, String host, String user, String password, String addressTo, String addressFrom,
                          String subject, File message, ActionListener listener){
		_protocol = protocol;
		_host = host;
        _user = user;
        _password = password;
        _addressFrom = addressFrom;
        _addressTo = addressTo;
        _subject = subject;
        _message = message;
        _listener = listener;
    }

    public void run(){
		MailUtil mailer =  MailUtil.getInstance();
		ActionEvent e = null;
		try {
			mailer.sendMessageAsAttachment(_protocol, _host, _user, _password, _addressTo, _addressFrom, _subject, _message);
		} catch(MessagingException ex){
			// On failure the event source is the exception itself, so the listener can tell
			// failure from success by the source's type; the early return keeps the success event
			// from also firing.
			e = new ActionEvent(ex, ActionEvent.ACTION_PERFORMED, "Mail");
			_listener.actionPerformed(e);
			return;
		}
		// On success the event source is a plain message string instead.
		e = new ActionEvent("message was sent successfully", ActionEvent.ACTION_PERFORMED, "Mail");
		_listener.actionPerformed(e);
    }
}
