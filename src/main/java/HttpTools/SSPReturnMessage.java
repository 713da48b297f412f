/*
 * Holds an error code, a message text and a date string, and converts them to and from an XML
 * document whose root is SSPReturnMessage, with one child element for each value. Parsing requires
 * that root name and a date element, and it accepts the date under either a short or a long tag. A
 * missing message text becomes empty. Writing always uses the short date tag.
 */
package HttpTools;

import jParser.JDocument;
import jParser.JElement;
import jParser.JElementList;

import tool.SmartString;

/**
 * A return message with an error code, a message text and a date,
 * parsed from and written to XML.
 */
public class SSPReturnMessage {
	
	//XML tags
	private static String SSP_RETURN_MESSSAGE = "SSPReturnMessage";
	private static String ERROR_CODE = "ErrorCode";
	private static String MESSAGE_TEXT = "MessageText";
	/**
	 * The short tag is tried first when parsing and is the only one toString writes, so a message
	 * read with a Date element is written back with D.
	 */
	private static String DATE = "D";  
	private static String LONG_DATE = "Date";
		
	//fields 
	private String _date;
	private String _errorCode;
	private String _messageText;
	
	//---- CONSTRUCTORS ----
	
	public SSPReturnMessage(String errorCode, String messageText) {
		// This constructor leaves the date null.
		_errorCode = errorCode;
		_messageText = messageText;
	}

	public SSPReturnMessage(String errorCode, String messageText,String Date) {
		_errorCode = errorCode;
		_messageText = messageText;
		_date = Date;
	}	
	
	public SSPReturnMessage(String XMLstr) throws Exception{
		this(new SmartString(XMLstr));
	}
	
	public SSPReturnMessage(SmartString XMLstr) throws Exception{
		JDocument doc = new JDocument(XMLstr);
		if(!doc.getRoot().getElementName().equals(SSP_RETURN_MESSSAGE))
			throw new Exception("not a valid return mesage");
		JElementList list = doc.getRoot().getChildren();
		JElement text = list.findByName(MESSAGE_TEXT);
		_messageText = text == null ? null : text.getElementValue();
		if(_messageText==null)_messageText="";
		_errorCode = list.findByName(ERROR_CODE).getElementValue();
		JElement date = list.findByName(DATE);
		if(date == null) {
			date = list.findByName(LONG_DATE);		
		}
		if(date==null) {
			throw new Exception("Missing Date tag in SSPReturn message");		
		}
		_date = date.getElementValue();
	}
	
	/**
	 * Builds a new document on each call, with the children in the order error code, message text,
	 * date.
	 */
	public String toString(){
		JDocument doc = new JDocument();
		JElement root = doc.addElement(SSP_RETURN_MESSSAGE,"");
		root.addChild(ERROR_CODE,_errorCode);
		root.addChild(MESSAGE_TEXT,_messageText);
		root.addChild(DATE,_date);
		return doc.toString();
	}
	
	
	//---- ACCESSORS ----

	public String get_date() {
		return _date;
	}

	public String get_errorCode() {
		return _errorCode;
	}

	public String get_messageText() {
		return _messageText;
	}

	public void set_date(String new_date) {
		_date = new_date;
	}

	public void set_errorCode(String new_errorCode) {
		_errorCode = new_errorCode;
	}

	public void set_messageText(String new_messageText) {
		_messageText = new_messageText;
	}

}
