package tool;

import jParser.IClassHandler;
import jParser.JDocument;
import jParser.XMLBuilder;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Log entry of a software update, readable from and writable to XML
 */
public class SoftwareUpdateLog implements IClassHandler {
	private static final String c_TAG_ACTION = "Action";
	private static final String c_TAG_CREATION_DATE = "CreationDate";
	private static final String c_TAG_D = "D";
	private static final String c_TAG_EC = "EC";
	private static final String c_TAG_LOG = "Log";
	private static final String c_SUCCESS = "0";
	private Date _date;
	private StringBuffer _log;
	private String _errorCode;

	/**
	 * @param state the error code
	 * @param log the log text
	 * @param date the creation date
	 */
	public SoftwareUpdateLog(short state, StringBuffer log, Date date) {
		_date = date;
		_log = log;
		// The code is kept as a string. Success means exactly "0".
		_errorCode = String.valueOf(state);
	}

	public SoftwareUpdateLog() {
		super();
	}
	
	public static void main(String args[]) {

		try {
			SoftwareUpdateLog log1 = new SoftwareUpdateLog((short)1,new StringBuffer(" this \r\ndfsdffd end"), new Date());
			System.out.println(log1.toXML());

			long s =  System.currentTimeMillis();
			System.out.println(s);
			SoftwareUpdateLog log = new SoftwareUpdateLog();
			log.init(new File("c:\\log.xml"));
			System.out.println(log.toXML());
		}	catch (SAXException e) {
			e.printStackTrace();
		}
	}
	/**
	 * @return the creation date
	 */
	public Date getTime() {
		return this._date;
	}

	/**
	 * @return true if the error code is the success code
	 */
	public boolean isSuccess() {
		// Throws if no Action element set _errorCode. The no-argument constructor leaves it null.
		return this._errorCode.equals(c_SUCCESS);
	}

	/**
	 * @return the log text
	 */
	public StringBuffer getLog() {
		return this._log;
	}
	
	/**
	 * initialize this object from the given file
	 * @param file the file to read
	 * @throws SAXException
	 */
	public void init(File file) throws SAXException {
		JDocument doc = new JDocument(file);
		doc.read(this);
	}
	
	/* (non-Javadoc)
	 * @see jParser.IClassHandler#startDoc()
	 */
	public void startDoc() throws SAXException {
	}

	/* (non-Javadoc)
	 * @see jParser.IClassHandler#endDoc()
	 */
	public void endDoc() throws SAXException {
	}

	/* (non-Javadoc)
	 * @see jParser.IClassHandler#start(java.lang.String)
	 */
	public void start(String name) throws SAXException {
		if (name.equals(c_TAG_LOG)) {
			// A new buffer is created on each Log start tag. set() calls for Log before it would
			// hit a null buffer.
			this._log = new StringBuffer();
		}
	}

	/* (non-Javadoc)
	 * @see jParser.IClassHandler#end(java.lang.String, boolean)
	 */
	public void end(String name, boolean bFinished) throws SAXException {

	}

	/* (non-Javadoc)
	 * @see jParser.IClassHandler#set(java.lang.String, java.lang.String)
	 */
	public void set(String name, String value) throws SAXException {
		if (name.equals(c_TAG_LOG)) {
			this._log.append(value);
		}
	}

	/* (non-Javadoc)
	 * @see jParser.IClassHandler#getSearchResult()
	 */
	public Object getSearchResult() {
		return null;
	}

	/* (non-Javadoc)
	 * @see jParser.IClassHandler#getTagName()
	 */
	public String getTagName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see jParser.IClassHandler#set(java.lang.String, java.util.Hashtable)
	 */
	public void set(String name, Hashtable attrs) throws SAXException {
		if (name.equals(c_TAG_ACTION)) {
			// A missing EC attribute sets the code to null.
			this._errorCode = (String)attrs.get(c_TAG_EC);
		}
		else if (name.equals(c_TAG_D)) {
			try {
				DateParser dp = DateParser.getInstance();
				// Unparsable dates are ignored, keeping the previous _date, which may be null.
				this._date = dp.toDate(attrs).getTime();
			}
			catch (ParseException e) {
			}
		}
	}
	
	/**
	 * convert this object to an XML document
	 * @return this object as XML
	 */
	public String toXML() {
		DateParser dp = DateParser.getInstance();
		XMLBuilder xb = new XMLBuilder();
		Hashtable ht = new Hashtable(1);
		ht.put(c_TAG_EC,this._errorCode);
		xb.addElement(c_TAG_ACTION,ht,false);
		//creationDate
		xb.addElement(c_TAG_CREATION_DATE, false);
		// Throws NullPointerException if _date is null.
		xb.addNode(dp.toXml(this._date.getTime()));
		xb.close();
		//log
		xb.addElement(c_TAG_LOG,false);
		// The log goes into CDATA, so line breaks and markup characters are kept literally.
		xb.addCDATAElement(this._log);
		xb.close();
		//action
		xb.close();
		return xb.toString();
	
	}
	
}
