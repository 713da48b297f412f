/*
 * Holds the result of an operation (a success flag, error code, timestamp, message ID, parameters
 * and text) and renders it as XML through XMLBuilder. Text is stored with apostrophes and line
 * breaks replaced by delimiter tokens; replaceConsts and get_messageTextNoConsts turn the tokens
 * back. The ID-based setMessage asks SystemMessages to look up this message, then formats
 * _unformatedMessageText with the parameters, so the lookup has to leave the pattern in that field
 * first. Several errors can be gathered as inner ErrorMessage entries, or a ready-made XML list
 * can be supplied through setList.
 */
package tool;

import jParser.XMLBuilder;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class Message
{
	/**
	 * Initial capacity of the error list vector that addErrorToList creates.
	 */
	private final static int c_ERR_NUM = 10;
	
	private final static String	ID				= "ID";
	private final static String	NAME			= "Name";
	private final static String	MESSAGE_FORMAT	= "MessageFormat";
	private final static String	MESSAGE			= "SSPReturnMessage";
	private final static String SEVERITY 		= "Severity";
		
	private final static String	SUCCESS			= "S";
	private final static String DATE			= "Date";
	private final static String DATE_FORMAT		= "dd-MMM-yyyy HH:mm";
	
	private final static String c_ERROR_LIST 	= "EL";
	private final static String c_ERROR			= "E";
	private final static String c_ERROR_CODE 	= "EC";
	private final static String c_ERROR_STRING 	= "ES";
	
	public static final boolean c_KEEP_EOL_CHARS = false;
	public static final boolean c_CONVERT_EOL_CHARS = true;
	
	public static final String c_RM_NEW_LINE_DELIMITER ="_RM_NEW_LINE_"; //used instead of \r\n
	public static final String c_APASTROPH_DELIMITER ="_APAS_"; //used instead of '
	
	
	private boolean		_success;
	private StringBuffer _messageText	= new StringBuffer(50);
	private String		_errorCode;
	private String		_date;
	/**
	 * Read by set_messageText: true encodes apostrophes and line breaks into tokens, and false
	 * decodes tokens back.
	 */
	private boolean		_bConvertEOL   = true;
	
	// in case multiple errors occur
	private Vector		_errList	= null;
	/**
	 * Set only by setList; buildString then writes _messageText as a raw node instead of an error
	 * element.
	 */
	private boolean		_isList		= false;
	
	//error severity
	private SeverityWrapper _severity = new SeverityWrapper(SeverityWrapper.c_OK_SEVERITY);
	
	private String		_messageID = "0";
	private String		_name;
	
	private Object[] _params = null;
	
	public Message(boolean success, String messageText) 
	{
		setMessage(success, messageText);
	}	

	
	/**
	 * _bConvertEOL is assigned before setMessage because set_messageText reads it while storing
	 * the formatted text.
	 */
	public Message(boolean sucsess, String messageID, Object[] params, boolean bConvertNewLine)
	{
		_params = params;
		_messageID = messageID;
		_bConvertEOL   = bConvertNewLine;
		setMessage(sucsess, messageID, params);
	}
	
	/**
	 * Add error to list
	 * @param i_errCode
	 * Can be a negative number. A positive code means success,
	 * otherwise the code is stored as positive
	 * @param i_IP
	 * @param params
	 */
	public void addErrorToList(int i_errCode, String i_IP, Object[] params)
	{
		// Zero also counts as failure. For example, -5 gives bSuccess false and code 5, and 7
		// gives success with code 7.
		boolean bSuccess = i_errCode > 0;
		if (!bSuccess)
			i_errCode *= -1;
		setMessage(bSuccess, String.valueOf(i_errCode), params);
		// ErrorMessage copies the buffer's current text, so the entry keeps it after the buffer is
		// dropped below.
		ErrorMessage em = this.new ErrorMessage(i_errCode, i_IP, _messageText);
		if (_errList == null)
			_errList = new Vector(c_ERR_NUM);
		_errList.addElement(em);
		// The next set_messageText sees null and allocates a fresh buffer. replaceConsts treats a
		// null buffer as the cue to decode the list entries instead.
		_messageText = null;
	}
	
	
	/**
	 * Builds SSPReturnMessage with S and Date children and an EL element. EL holds one E per
	 * listed error, the raw setList text, or a single E with an EC attribute and the text as CDATA
	 * inside ES.
	 */
	private XMLBuilder buildString() 
	{
		XMLBuilder builder = new XMLBuilder();  
		final boolean DONT_CLOSE_ELEMENT = false; 
		
		builder.createDoc(MESSAGE, null);
		builder.addElement(SUCCESS, String.valueOf(_success));
		builder.addElement(DATE, _date);
		//create error list element
		builder.addElement(c_ERROR_LIST, DONT_CLOSE_ELEMENT);
		if (_errList != null && _errList.size() != 0)
		{
			Hashtable attr = new Hashtable(3);
			for (int i=0; i < _errList.size(); i++)
			{
				((Message.ErrorMessage)_errList.elementAt(i)).toString(builder, attr);
				// The attribute table is shared across entries, and each ErrorMessage puts its EC
				// into it, so it is cleared before the next one.
				attr.clear();
			}
		}
		else 
			if (_isList)
				builder.addNode(_messageText); //seted by setList()
			else
			{
				Hashtable attr = new Hashtable(3);
				attr.put(c_ERROR_CODE, _errorCode);
				builder.addElement(c_ERROR, attr, DONT_CLOSE_ELEMENT);
				builder.addElement(c_ERROR_STRING, DONT_CLOSE_ELEMENT);
				builder.addCDATAElement(_messageText.toString());
				//close nodes
				builder.close();
				// The first close ends ES and this one ends E; the close after the if/else then
				// ends EL.
				builder.close();//close error node
			}
		builder.close(); //Close error list node
		builder.closeDoc();
		return builder;
	}

	public Message() 
	{
		_success = true;
		_date = getCurrentTime();
	}
	/**
	 * Failure always gets code "-1" here, whereas the private overload keeps the code it is given.
	 */
	public void setMessage(boolean success, String messageText) 
	{
		_success = success;
		set_messageText(messageText);
		if (_success) 
		{
			_errorCode = "0";
		} 
		else 
		{
			_errorCode = "-1";
		}
	}
	public boolean is_success() {
		return _success;
	}
	/**
	 * The buffer is emptied in place rather than replaced. Encoding turns "it's\r\nok" into
	 * "it_APAS_s_RM_NEW_LINE_ok". "\r\n" is replaced before "\n" so a CRLF becomes one token
	 * instead of a stray \r followed by a token.
	 */
	public void set_messageText(String new_messageText) 
	{
		if (_messageText == null)
			_messageText = new StringBuffer(50);
		else
			_messageText.delete(0, _messageText.length());
		
		if (_bConvertEOL)
		{
			_unformatedMessageText = new_messageText;//keeping the original!
			new_messageText = Tools.replaceString(new_messageText, "'", c_APASTROPH_DELIMITER);
			new_messageText = Tools.replaceString(new_messageText, "\r\n", c_RM_NEW_LINE_DELIMITER);
			new_messageText = Tools.replaceString(new_messageText, "\n", c_RM_NEW_LINE_DELIMITER);

		}
		else
		{
			new_messageText = Tools.replaceString(new_messageText, c_APASTROPH_DELIMITER, "'");
			new_messageText = Tools.replaceString(new_messageText, c_RM_NEW_LINE_DELIMITER, XMLBuilder.c_NEW_LINE);	
		}
		// The buffer is empty at this point, so inserting at 0 has the same effect as appending.
		_messageText.insert(0, new_messageText);
	}
	
	//message is kept in simplified format; revert the delimiters back
	public void replaceConsts()
	{
		// An empty or null buffer usually means the text lives in the error list, so each entry is
		// decoded instead.
		if (_messageText == null || _messageText.length() == 0)
		{
			if (_errList != null && _errList.size() != 0)
			{
				int numOf = _errList.size();
				for (int i=0; i<numOf; i++)
					((ErrorMessage)_errList.elementAt(i)).replaceConsts();
			}
			
			return;
		}
		
		String oldMsg = _messageText.toString(); 
		oldMsg = Tools.replaceString(oldMsg, c_APASTROPH_DELIMITER, "'");
		oldMsg = Tools.replaceString(oldMsg, c_RM_NEW_LINE_DELIMITER, XMLBuilder.c_NEW_LINE);
		int len = _messageText.length();
		// The buffer is rewritten only when decoding changed the length.
		if (oldMsg.length() != len)
		{
			_messageText.delete(0, len);
			_messageText.insert(0,oldMsg);
		}	
	}
	
	/**
	 * Decodes a copy and leaves the stored buffer encoded.
	 */
	public String get_messageTextNoConsts()
	{
		if (_messageText == null || _messageText.length() == 0)
			return "";
		
		String newMsg = _messageText.toString();
		newMsg = Tools.replaceString(newMsg, c_APASTROPH_DELIMITER, "'");
		newMsg = Tools.replaceString(newMsg, c_RM_NEW_LINE_DELIMITER, XMLBuilder.c_NEW_LINE);
		return newMsg;
	}
	public Object[] getParams() {
		return _params;
	}
	public void set_success(boolean new_success) {
		_success = new_success;
	}
	public Message(boolean sucsess, String messageID, Object[] params) {
		_params = params;
		_messageID = messageID;
		setMessage(sucsess, messageID, params);

	}
	/**
	 * Success can only be lowered: once false, it stays false. This always encodes regardless of
	 * _bConvertEOL, and each appended piece ends with a line-break token.
	 */
	public void appendMessage(boolean success, String messageText) {
		if (_success) {
			_success = success;
		}
		messageText = Tools.replaceString(messageText, "'", c_APASTROPH_DELIMITER);
		messageText = Tools.replaceString(messageText, "\r\n", c_RM_NEW_LINE_DELIMITER);
		messageText = Tools.replaceString(messageText, "\n", c_RM_NEW_LINE_DELIMITER);
		_messageText.append(messageText + c_RM_NEW_LINE_DELIMITER);
	}
	public void appendMessage(boolean success, String messageID, Object[] params) {
		Message msg = new Message(success,messageID,params);
		appendMessage(msg);
	}
	public void setMessage(boolean success, String messageID, Object[] params) {
		_messageID = messageID;
		SystemMessages messages = getMessages();
		messages.getMessage(this);
		String messageText = getFormattedMessage(params);
		setMessage(success, messageText , messageID, params);
	}
	protected SystemMessages getMessages() {
		return SystemMessages.getSystemMessages();
	}

	private String getCurrentTime() {
		// The formatter's locale makes the month in "dd-MMM-yyyy HH:mm" come out in English, for
		// example "05-Mar-2021 14:07".
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		return simpleDateFormat.format(cal.getTime());
	}
	public void set_errorCode(String new_errorCode) {
		_errorCode = new_errorCode;
	}
	/**
	 * On failure the error code passed in is kept, which the ID-based setMessage supplies as the
	 * message ID. The date is stamped again on every call.
	 */
	private void setMessage(boolean success, String messageText,
			String errorCode, Object[] params) {
		_success = success;
		set_messageText(messageText);
		if (_success) {
			_errorCode = "0";
		} else {
			_errorCode = errorCode;
		}

		_date = getCurrentTime();
		_params = params;
	}
	public void appendMessage(Message msgToAppend) {
		appendMessage(msgToAppend.get_success(), msgToAppend.get_messageText());
		String msgErr = msgToAppend.get_errorCode();
		// Takes the appended code unless it is "0" and ours is already nonzero. For example, ours
		// "12" with appended "0" stays "12", and ours "0" with appended "7" becomes "7".
		if (msgErr != null && (_errorCode == null || 
				_errorCode.equals("0") || !msgErr.equals("0") ) ) {
			_errorCode = msgErr;
		}
		_messageID = msgToAppend.get_messageID();
		_params = msgToAppend.getParams();
	}
	public String get_errorCode() {
		return _errorCode;
	}
	public String get_messageText() {
		return _messageText.toString();
	}
	/**
	 * In list mode the raw XML is returned without the SSPReturnMessage wrapper.
	 */
	public String getListToString()
	{
		if (_isList)
			return _messageText.toString();
		return buildString().toString();
	}
	public boolean get_success() {
		return _success;
	}
	
	public SmartString toSmartString()
	{
		return buildString().toSmartString();
	}
	
	public String toString() 
	{
		return buildString().toString();
	}

//original message text, before the delimiters replaced quotes and line breaks
	private String _unformatedMessageText = "";
	public String get_unformatedMessageText() {
		return _unformatedMessageText;
	}
	public void set_unformatedMessageText(String new_unformatedMessageText) {
		_unformatedMessageText = new_unformatedMessageText;
	}
	public String get_messageID() {
		return _messageID;
	}
	public String get_name() {
		return _name;
	}
	
	/**
	 * The format call runs while holding a lock on the MessageFormat class object. For example,
	 * the pattern "File {0} missing" with {"a.txt"} gives "File a.txt missing".
	 */
	public String getFormattedMessage(Object[] param)
	{
		String ret = null;
		synchronized(MessageFormat.class)
		{
			ret = MessageFormat.format(_unformatedMessageText, param);
		}
		return ret;
	}
	/**
	 * Scans for the ID, Name, Severity and MessageFormat keys in that order, with each search
	 * starting after the previous value. An attribute value starts at key length + 2, which skips
	 * the = and opening quote, so ID="42" yields "42". Severity must parse as a short, or a
	 * NumberFormatException is thrown. The format text runs from one character past its key up to
	 * the next "</".
	 */
	public void parse(String XMLStr) 
	{	
		int indStart 	= XMLStr.indexOf(ID);
		int indEnd 		= XMLStr.indexOf('"', indStart + ID.length()   + 2);
		
		_messageID = XMLStr.substring(indStart + ID.length()   + 2, indEnd);
		
		indStart 	= XMLStr.indexOf(NAME, indEnd);
		indEnd 		= XMLStr.indexOf('"', indStart + NAME.length() + 2);
		
		_name = XMLStr.substring(indStart + NAME.length() + 2 , indEnd);
		
		indStart 	= XMLStr.indexOf(SEVERITY, indEnd);
		indEnd 		= XMLStr.indexOf('"', indStart + SEVERITY.length() + 2);
		_severity.set_severity(Short.parseShort(XMLStr.substring(indStart + SEVERITY.length() + 2 , indEnd)));
		
		indStart 	= XMLStr.indexOf(MESSAGE_FORMAT, indEnd);
		indEnd 		= XMLStr.indexOf("</", indStart + MESSAGE_FORMAT.length() + 1);
		
		_unformatedMessageText = XMLStr.substring(indStart + MESSAGE_FORMAT.length() + 1 , indEnd);
	}
	
	public void set_name(String new_name) {
		_name = new_name;
	}
	/**
	 * Set message content from data allready converted to XML Format
	 * @param XML_List
	 */
	public void setList(StringBuffer XML_List) 
	{
		// The caller's buffer becomes this message's buffer itself, so later edits by either side
		// show in both.
		_isList = true;
		_messageText = XML_List;
		_errorCode = "0";
		_success = true;
	}
public void setList(String XML_List) 
{
	_isList = true;
	// Appends to the existing buffer, so any earlier text stays in front of the list.
	_messageText.append(XML_List);
	_errorCode = "0";
	_success = true;
}
/**
 * Inner instance class, created with this.new, holding one entry of the error list.
 */
public class ErrorMessage
{
		private final static String c_ERROR = "E";
		private final static String c_ERROR_CODE = "EC";
		private final static String c_ERROR_STRING = "ES";
		private final static String		c_IP			= "IP";
		
		
		private final static boolean DONT_CLOSE_ELEMENT = false;
				
		private int _errCode = 0;
		private String _errString = null;
		private String _ip = null;
		public ErrorMessage(int i_errCode, String i_IP, StringBuffer i_errString)
		{
			_errCode = i_errCode;
			_ip = i_IP;
			_errString = new String(i_errString.toString());	
		}
		public String toString()
		{
			XMLBuilder xb = new XMLBuilder();
			Hashtable attr = new Hashtable(3);
			toString(xb, attr);
			return xb.toString();
		}
		/**
		 * Writes E with an EC attribute, then ES holding the text as CDATA, then an IP element,
		 * and closes E. It puts EC into the caller's table without clearing it, so the caller
		 * clears the table between entries.
		 */
		protected void toString(XMLBuilder i_xb, Hashtable i_attr)
		{
			i_attr.put(c_ERROR_CODE, String.valueOf(_errCode));
			i_xb.addElement(c_ERROR, i_attr, DONT_CLOSE_ELEMENT);
			i_xb.addElement(c_ERROR_STRING, DONT_CLOSE_ELEMENT);
			i_xb.addCDATAElement(_errString);
			i_xb.close();
			i_xb.addElement(c_IP, _ip);
			i_xb.close();
		}
		
		/**
		 * Decodes the delimiter tokens in this entry's text and does nothing when the text is
		 * empty.
		 */
		protected void replaceConsts()
		{
			if (_errString == null || _errString.length() == 0)
				return;
			
			_errString = Tools.replaceString(_errString, c_APASTROPH_DELIMITER, "'");
			_errString = Tools.replaceString(_errString, c_RM_NEW_LINE_DELIMITER, XMLBuilder.c_NEW_LINE);
		}
}



public SeverityWrapper getSeverity()
{
	return _severity;
}
public void setSeverity(SeverityWrapper severity)
{
	_severity = severity;
}
}
