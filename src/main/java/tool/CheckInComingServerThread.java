/*
 * Checks an incoming mail server through MailUtil on its own thread, then reports the result to a
 * listener with one ActionEvent. On failure the event has command "Failed" and the
 * MessagingException as its source; on success it has command "success" and the string "TRUE" as
 * its source.
 */
package tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.mail.MessagingException;

import logger.Logger;

public class CheckInComingServerThread extends Thread {

    private String _host;
    private String _user;
    private String _password;
    private String _protocol;
    /**
     * Called on this checking thread, once per run, and not on the thread that started it.
     */
    private ActionListener _listener;
    private String _folder;

    public CheckInComingServerThread(
        String protocol,
        String host,
        String user,
        String password,
        String folder,
        ActionListener listener) 
    {
        super("checkInComingServerThread");

        _protocol = protocol;
        _host = host;
        _user = user;
        _password = password;

        _listener = listener;
        _folder = folder; 
    }

    public void run() {

        MailUtil mailer = MailUtil.getInstance();
        ActionEvent e;
        try {
            // Only MessagingException is caught, so any other exception ends the thread without
            // notifying the listener.
            mailer.checkInComingServer(_protocol, _host, _user, _password, _folder);
        } catch (MessagingException me) {
            Logger.ERROR("problem connecting to InCommingServer", me);
            e = new ActionEvent(me, ActionEvent.ACTION_PERFORMED, "Failed");
            _listener.actionPerformed(e);
            // Returning here keeps the success event from also firing after a failure.
            return;
        }
        e = new ActionEvent("TRUE", ActionEvent.ACTION_PERFORMED, "success");
        _listener.actionPerformed(e);
    }

}
