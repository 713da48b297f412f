package tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import logger.Logger;

/**
 * Handles all logic to manage a single mail message<br>
 */
public class MailUtil {
	
	/** 
	 * Indicates the HTML format. 
	 */
	public static final boolean FORMAT_HTML = true;
	
	/** 
	 * Indicates the Text format. 
	 */
	public static final boolean FORMAT_TEXT = false;
	
	/** 
	 * The name of the file in which the attachment will be written to. 
	 */
	private static final String c_DATA_FILE = "msg.dat";
	
	/**
	 * Used for reading the attachment from the socket in chunks of 5kb
	 */
	private static final long c_READ_BLOCK_SIZE = 5120;

    /**
     * Subjects are cut to 254 characters, one below this limit, by the substring below.
     */
    private static final int c_MAX_SUBJECT_SIZE = 255;
	
	/**
	 * The mail util instance used throughout the application
	 */
	private static MailUtil _mail = null;
	
	/**
	 * The file key used to create a unique file.
	 */
	private static FileKey _fileKey = null;

	private MailUtil() {
		_fileKey = FileKeyFactory.getFileKey(this);
	}
	
	/**
	 * Creates a new instance if non was previously created.
	 * 
	 * @return
	 */
	public static MailUtil getInstance() {
		if (_mail == null) {
			_mail = new MailUtil();
		}
		return _mail;
	}
	
	/**
	 * Adds a file as an attachment to the message.
     *
	 * @param msg
	 * @param attachment
	 */
	private void addAttachment(javax.mail.Message msg, File attachment) {
		try {
			FileDataSource data = new FileDataSource(attachment);
			
			DataHandler dh = new DataHandler(data);
			
			MimeBodyPart body = new MimeBodyPart();
			// Every attachment is sent under this fixed name whatever the source file is called;
			// setContent replaces any body already on the message.
			body.setFileName(c_DATA_FILE);
			body.setDataHandler(dh);
			MimeMultipart multi = new MimeMultipart();
			multi.addBodyPart(body);
			
			msg.setContent(multi);
			
		} catch (MessagingException e) {
			Logger.ERROR("failure  attaching message", e);
		}
		
	}
	
	public void checkInComingServer(String protocol, String host, String user, String password, String folder) 
	                                                                                           throws MessagingException {
		Folder _folder = null;
		Store store = null;
		
		try {
			Properties prop = System.getProperties();			
			// getDefaultInstance shares one process-wide session, so properties set on the first
			// call stick for later ones.
			Session session = Session.getDefaultInstance(prop, null);
			store = session.getStore(protocol);
			store.connect(host, user, password);
			_folder = store.getFolder(folder);
			_folder.open(Folder.READ_WRITE);
		} catch (MessagingException e) {
			Logger.ERROR("error getting messages from mail server" , e);
			throw e;
		}finally {
			try {
				if (_folder != null) {
					// Closing with true expunges messages flagged for deletion.
					_folder.close(true);
				}
				if (store != null) {
					store.close();
				}
			} catch (MessagingException e) {
				Logger.ERROR("error closing folder in mailsrv");
			}
		}
	}
	
	/**
	 * 
	 * @param protocol
	 * @param host
	 * @param user
	 * @param password
	 * @throws MessagingException
	 */
	public void checkOutGoingServer(String protocol, String host, String user, String password)
                                                                                               throws MessagingException {
		Session session = null;
		
		try {			
			Properties props = new Properties();
			props.put("mail.smtp.host", host);
			if (user != null && user.length() > 0) {
				props.put("mail.smtp.auth", "true");
				session = Session.getInstance(props, new ServerAuthenticate (user, password));
			}
			else {
				props.put("mail.smtp.auth", "false");
				session = Session.getInstance(props);
			}
			Transport trans = session.getTransport(protocol);
			// A successful connect is the check; the transport is never closed here.
			trans.connect(host, user, password);
		} catch (MessagingException e) {
			Logger.ERROR("error connecting to the OutGoing mail server " , e);
			throw e;
		}
	}
	
	/**
	 * Creates a new MimeMessage which is then used to create the infrastructure
	 * of the email.
	 * 
	 * @param addressTo
	 * @param addressFrom
	 * @param host
	 * @param session
	 * @return
	 */
	private MimeMessage createMessage(String addressTo, String addressFrom, String subject, 
			                          String host, Session session) {
		MimeMessage msg = null;
		try {
			// Address or message errors are logged and may return a partly built message.
			msg = new MimeMessage(session);
			
			InternetAddress adr_from[] = new InternetAddress[1]; 
			adr_from[0] = new InternetAddress(addressFrom);
			msg.addFrom(adr_from);
			
			InternetAddress adr_to[] = new InternetAddress[1];
			adr_to[0] = new InternetAddress(addressTo);
			msg.addRecipients(MimeMessage.RecipientType.TO, adr_to);
			
			msg.setSubject(subject);
		} catch (AddressException e) {
			Logger.ERROR("failure creating address", e);
		} catch (MessagingException e) {
			Logger.ERROR("error while create message", e);
		}
		return msg;
	}
	
	/**
	 * Get the attachment of the message.
	 * 
	 * @param msg
	 * @return
	 */
	public File getAttachment(javax.mail.Message msg) {
		boolean eof = false;
		int i;
		InputStream stream = null;
		
		try {
			Object obj = msg.getContent();
						
			if (obj instanceof Multipart) {
				Multipart mp = (Multipart)msg.getContent();
				
				int n = mp.getCount();
				
				for (i = 0; i < n; ++i) {					
					Part part = mp.getBodyPart(i);
					String disposition = part.getDisposition();
					
					if (disposition == null) {
						continue;
					}
					// Only the first attachment or inline part is taken; further ones are ignored.
					if ((disposition.equals(Part.ATTACHMENT)) ||
							(disposition.equals(Part.INLINE))) {
						stream = part.getInputStream();
						break;
					}
				}
			} else {
				if (obj instanceof InputStream) {
					stream = (InputStream)obj;
				}
			}
			
			if (stream == null) {
				return null;
			}
			
			File attachmentFile = new TempFile(_fileKey.getFullPathKey());
			
			FileOutputStream fos = new FileOutputStream(attachmentFile);
			
			// Reads in blocks, so that a big attachment does not fill the memory, until the end
			// of the stream, writing only the bytes read.
			byte b[] = new byte[(int)c_READ_BLOCK_SIZE];
			while (!eof) {
				int read = stream.read(b);
				
				// At the end of the stream the attachment is complete.
				if (read < 0) {
					eof = true;
					stream.close();
					// The streams are only closed on this path; an exception leaves them open and
					// returns null.
					fos.close();
					return attachmentFile;
				}
				
				fos.write(b, 0, read);
			}
		} catch (Throwable e) {
			Logger.ERROR("error  while reading attchment", e);
		}
		return null;
	}
	
	public Vector getMessages(String protocol, String host, String user, String password, String folder)
			throws MessagingException {
		Vector response = new Vector();
		Folder _folder = null;
		Session session = null;
		Store store = null;
		try {				
			Properties prop = System.getProperties();
			if (user != null && user.length() > 0) {
				// This writes into the JVM-wide system properties, so the setting persists for all
				// later sessions.
				prop.put("mail.smtp.auth", "true");
				session = Session.getInstance(prop, new ServerAuthenticate (user, password));
			}
			else { 
				session = Session.getDefaultInstance(prop, null);			
			}
			store = session.getStore(protocol);
			store.connect(host, user, password);
			_folder = store.getFolder(folder);
			_folder.open(Folder.READ_WRITE);
			int count  = _folder.getMessageCount();
			javax.mail.Message messages[] = _folder.getMessages();
			Logger.LOG(count + " messages where retrieved from server " + host);
			for (int i = 0; i < count; i++) {
				Logger.LOG("message subject" + messages[i].getSubject());
				File attachment = getAttachment(messages[i]);
				// Only a message whose attachment was saved is flagged deleted and expunged when
				// the folder closes; one with no readable attachment stays on the server.
				if (attachment != null) {
					messages[i].setFlag(Flags.Flag.DELETED, true);
					response.addElement(attachment);
				}
			}
		}catch (MessagingException e) {
			Logger.ERROR("error getting messages from mail server" , e);
			throw e;
		}finally {
			try {
				if (_folder != null) {
					_folder.close(true);
				}
				if (store != null) {
					store.close();
				}
			} catch (MessagingException e) {
				Logger.ERROR("error closing folder in mailsrv");
				// Unlike checkInComingServer, a close failure here is rethrown and replaces any
				// result.
				throw e;
			}
		}		
		return response;
	}
	
	/**
	 * Sends the message to a destination address.
	 * 
	 * @param host
	 * @param addressTo
	 * @param msg
	 * @throws MessagingException
	 */
	private void send(String host, String protocol, String user, 
			          String password, String addressTo,  MimeMessage msg, Session session) 
	                                                                                    throws MessagingException {   
		Transport trans = null;
		try {
			InternetAddress adr_to[] = new InternetAddress[1];
			adr_to[0] = new InternetAddress(addressTo);
			
			trans = session.getTransport(protocol);
			
			if (!trans.isConnected()) {
				trans.connect(host, user, password);
			}
			
			trans.sendMessage(msg, adr_to);

		} catch (SendFailedException e) {
			Logger.ERROR("Sending failed. Host: " +  host + " user: " + user, e);
			throw e;
		} catch (AddressException e) {
			Logger.ERROR("Error creating address. Host: " +  host + " user: " + user, e);
			throw e;
		} catch (NoSuchProviderException e) {
			Logger.ERROR("There isn't such provider:" + protocol  + ". Host: " +  host + " user: " + user, e);
			throw e;
		} catch (MessagingException e) {
			Logger.ERROR("Failure sending mail. Host: " +  host + " user: " + user, e);
			throw e;
		} finally {
			// each send connects its own transport, so it is closed here
			if (trans != null && trans.isConnected()) {
				trans.close();
			}
		}
	}

    private static String removeLineBreaks(String str, char replaceChar) {
        // Line breaks are turned into spaces so a subject cannot inject extra header lines.
        str = str.replace('\f', replaceChar);
        str = str.replace('\r', replaceChar);
        str = str.replace('\n', replaceChar);

       return str;
    }
	
	/**
	 * Sends the file as an attachment to a destination address.
	 * 
	 * @param addressTo
	 * @param addressFrom
	 * @param host
	 * @param message
	 * @throws MessagingException
	 */
	public void sendMessageAsAttachment(String protocol, String host, String user, String password,
			String addressTo, String addressFrom, String subject, File message) throws MessagingException {
		MimeMessage msg;
		Session session = null;

        // A null subject throws NullPointerException here.
        subject = removeLineBreaks(subject,' ');

        if (subject.length() > c_MAX_SUBJECT_SIZE)
            subject = subject.substring(0,(c_MAX_SUBJECT_SIZE - 1));                                                                        

        Properties props = new Properties();
		props.put("mail.smtp.host", host);
		if (user != null && user.length() > 0) {
			props.put("mail.smtp.auth", "true");
			session = Session.getInstance(props, new ServerAuthenticate (user, password));
		}
		else {
			props.put("mail.smtp.auth", "false");
			session = Session.getInstance(props);
		}
		
		msg = createMessage(addressTo, addressFrom, subject, host, session);
		
		// If createMessage failed, msg may be null and these calls throw.
		addAttachment(msg, message);
		
		send(host, protocol, user, password, addressTo, msg, session);
	}
	
	/**
	 * Sends the file as a body of the message.
	 * 
	 * @param addressTo
	 * @param addressFrom
	 * @param host
	 * @param message
	 * @throws Exception
	 */
	public void sendMessageInBody(String protocol, String host, String user, String password,
			String addressTo, String addressFrom, String subject, String message, boolean isHTML) throws Exception {
		MimeMessage msg;
		MimeBodyPart body;
		
        subject = removeLineBreaks(subject,' ');

        if (subject.length() > c_MAX_SUBJECT_SIZE)
            subject = subject.substring(0,(c_MAX_SUBJECT_SIZE - 1));

        Properties props = new Properties();
		props.put("mail.smtp.host", host);
		Session session = null;
		if (user != null && user.length() > 0) {
			props.put("mail.smtp.auth", "true");
			session = Session.getInstance(props, new ServerAuthenticate (user, password));
		}
		else {
			props.put("mail.smtp.auth", "false");
			session = Session.getInstance(props);
		}
		
		msg = createMessage(addressTo, addressFrom, subject, host, session);
		
		
		body = new MimeBodyPart();
		
		if (isHTML) {
			// HTML is passed without a charset parameter, while setText uses the platform's
			// default encoding.
			body.setContent(message, "text/html");
		} else {
		    body.setText(message);
		}
		
		MimeMultipart multi = new MimeMultipart();

		multi.addBodyPart(body);
		
		msg.setContent(multi);
		
		send(host, protocol, user, password, addressTo, msg, session);
	}
}
