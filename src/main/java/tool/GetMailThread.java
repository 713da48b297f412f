/*
 * As a Runnable, fetches messages from a mail folder through the shared MailUtil and reports the
 * outcome to the listener. On a MessagingException, the event's command is Failed and the
 * exception is its source. Otherwise the command is getMessages and the message Vector is the
 * source.
 */
package tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.mail.MessagingException;

import logger.Logger;

public class GetMailThread implements Runnable{
  private String _protocol, _host, _user, _password, _folder;
  private ActionListener _listener;
  
  public GetMailThread(String protocol, String host, String user, String password, String folder, ActionListener listener){
    _protocol = protocol;
    _host = host;
    _user = user;
    _password = password;
    _folder = folder;
    _listener = listener;
  }

  public void run(){
    MailUtil mailer = MailUtil.getInstance();
    Vector messages = null;
    ActionEvent e = null;
    try{
      messages = mailer.getMessages(_protocol, _host, _user, _password,_folder);
    }catch(MessagingException me){
      Logger.ERROR("problem connecting to InCommingServer", me);
      e = new ActionEvent(me, ActionEvent.ACTION_PERFORMED, "Failed");
      _listener.actionPerformed(e);
      // Returning here keeps the listener from also receiving a success event.
      return;
    }
    e = new ActionEvent(messages, ActionEvent.ACTION_PERFORMED, "getMessages");
    _listener.actionPerformed(e);
  }
}
