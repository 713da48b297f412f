package jParser;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

import tool.SmartString;

public class DocHandler extends DefaultHandler implements LexicalHandler {

	// M_MEMBERS
	//----------
	// Op_codes
	protected static short c_READ = 0;
	protected static short c_FIND = 1; // Find verb by node name or the value of a node.
	protected static short c_EXISTS = 2; // Checks whether a verb by node name or the value of a node exists or not.

	private IClassHandler _object;   // A reference to the object used for reading/searching the DOC
	private int _opp = 0; // Represents the current operation code
	private String _curTag = null; // Contains the name of most recently received tag
	private boolean _bOnlyExists = false;
	private boolean _bFound = false;
	private String _attNameToFind = null;
	private String _nodeNameToFind = null;   // Contains the node name which should be found.
	private Vector _valueToFind = null;  // vector which holds the values to find.
	private boolean _bRecordXML = false;  // If true, will record the xml we're currently inside of
	private SmartString _XMLResult = null;  // Used to store an xml found by the parser
	private boolean _isCDATA = false;
	private String _previousBuf = null;
	private boolean _bSkipFooter = false; // if true the footer will be skipped in the out string.
	private boolean _bSkipHeader = false;  // if true, the header will be skipped in the out string.


	// MEMBERS
	//--------
	private static final String LESS_THAN = "&lt;";
	private static final String GREATER_THAN = "&gt;";
	private static final String AMPERSAND="&amp;";
	private static final String INVERTED_COMMAS = "&quot;";
	private static final String APOSTRAPY = "&apos;";

	//======================
	// CONSTRUCTORS
	//======================
	// Constructors
	protected DocHandler(IClassHandler object){

		_object = object;
	}

	//=====================
	// PUBLIC PROCEDURES
	//=====================
	// Default ContentHandler interface implementation
	public void characters(char[] buf, int offset, int len) throws SAXException {
		String str = new String(buf, offset, len);

		if(!_bRecordXML)
		{
			// Whitespace-only text containing CR or LF is taken as the end of a tag's value, so
			// text buffered so far is flushed to the handler under the current tag.
			if(str.trim().equals("") && (str.indexOf('\r') != -1 || str.indexOf('\n') != -1))
			{//If actual tag value is empty
				if(_previousBuf != null)
					_object.set(_curTag, _previousBuf);
					// This reset runs whenever the whitespace-only branch is taken, not just when
					// a value was flushed, since only the set call is guarded by the if.
					_previousBuf = null;
			}
			else
				if(str.length() > 0)
					saveCurrentData(str);
		}
		
		// Non empty text may be the value we are searching for
		if(_opp == c_FIND && _attNameToFind==null && !str.trim().equals("") && !_bFound )	
			find(str.trim());

		// If needed for recording xml
		if(_bRecordXML && _bFound)
		{

			//In case its the first call of the first element, it should be ignored;
			if(_bSkipHeader)
				_bSkipHeader = false;
			else
			{
				// Text inside a CDATA section is copied as is, because the CDATA markers written
				// by startCDATA and endCDATA keep it literal.
				if(!_isCDATA)//Not in CDATA section
					str = normalize(str);

				_XMLResult.append(str);
			}
		}
	}

	public void comment(char[] ch, int start, int end) {}

	public void endCDATA() throws SAXException
	{
		if(_bRecordXML && _bFound)
			_XMLResult.append("]]>");
		_isCDATA = false;
	}

	public void endDocument() throws SAXException {
		_object.endDoc();
	}

	public void endDTD() throws SAXException {}

	public void endElement(String uri, String localName, String qName) 
		throws SAXException
	{
		boolean bFound = false;
		boolean bSkipFirstElement = false;

		// Closing tags are recorded only while a match is active; reaching the searched node's end
		// either ends the search or clears the match so the next value can be searched.
		if(_opp == c_FIND && _bFound)
		{
			if(localName.equalsIgnoreCase(_nodeNameToFind))
			{
				// With no values left to find, the search is complete; otherwise the match is
				// cleared and the remaining values stay in the vector.
				if(_valueToFind == null || _valueToFind.size() == 0)
					bFound = true;
				else _bFound = false;
				// When the first-child flags are set, the closing tag of the matched element is
				// left out, matching the skipped opening tag.
				if(_bSkipFooter)
				{
					bSkipFirstElement = true;
					_bSkipFooter = false;
				}
			}

			if(_bRecordXML && !bSkipFirstElement)
				_XMLResult.append("</" + localName + ">");
		}
			
		// In recording mode the handler object gets no set or end calls; the result comes only
		// from the recorded xml.
		if(!_bRecordXML)
		{
			if(_previousBuf != null)
			{
				_object.set(localName, _previousBuf);
				_previousBuf = null;
			}

			_object.end(localName,bFound);
		}

		// Throwing here aborts the SAX parse on purpose once the search is complete, so callers
		// must expect a SAXException whose message ends in " was found".
		if(bFound)
			throw new SAXException(localName + " was found");

	}

	public void endEntity(String name) throws SAXException {}

	/***************************************************************************************************	
	* Searches for the node name, or, if valueToFind is set, for one of its values as the data of the
	* current tag
	***************************************************************************************************/
	private void find(String elValue) throws SAXException
	{
		// With no values, the node name alone is matched, and it is compared case-sensitively
		// here, unlike the case-insensitive checks elsewhere.
		if(_valueToFind == null || _valueToFind.size() == 0)
		{
			if(elValue.equals(_nodeNameToFind))
				_bFound = true;
		}
		else
		{
			// Each matched value is removed, so a value is found only once and the search ends
			// when the vector is empty.
			if((_curTag.equalsIgnoreCase(_nodeNameToFind)) && _valueToFind.contains(elValue))
			{
				_bFound = true;
				_valueToFind.remove(elValue);
			}
		}

		// The purpose is to stop the parsing when find that a search tag exists.
		if(_bFound && _bOnlyExists)
			throw new SAXException("Element exists");
	}

	//Are we done yet?
	protected boolean isFinished()
	{
		return _bFound;
	}

	// Setters & Getters

	protected void setAttributeNameToFind(String newName)
	{
		_attNameToFind = newName;
	}

	/**
	 * Setting a node name switches the handler to find mode.
	 */
	protected void setNodeNameToFind(String newName)
	{
		_nodeNameToFind = newName;
		setOppCode();
	}

	protected void setOppCode(int newOpp)
	{
		_opp = newOpp;
	}

	public void startDocument() throws SAXException {
		
		if(_bRecordXML)
			_XMLResult = new SmartString();

		_object.startDoc();
	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException {}

	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) 
		throws SAXException
	{
		// Text buffered for a parent is discarded when a child element starts, so only text
		// directly before a close or a CR/LF whitespace run reaches the handler.
		_previousBuf = null;
		_curTag=localName;
		_object.start(localName);
			
		int len = (attrs != null) ? attrs.getLength() : 0;

		if(len>0)
		{
			// The capacity of len*2+1 keeps the table below its default load factor for len
			// attributes.
			Hashtable mapAttrs = new Hashtable(len*2 +1);
		
			for (int i = 0; i < len; i++)
			{
				mapAttrs.put(attrs.getLocalName(i), attrs.getValue(i));
			}

			//With search for data, we want to check whether the element's attribute has match our search arguments
			if(_opp == c_FIND && _attNameToFind != null)
				find(attrs);

			if(!_bRecordXML)
				_object.set(localName,mapAttrs);
			//BUT if we want to record the matched node's xml, we already have it here
		}

		//With search for data, we want to check whether the element has match our search arguments
		// Currently called only if we search for all attributes (no specific att name given)	
		if(_opp == c_FIND && !_bFound && _attNameToFind == null)
				find(localName);

		// If needed for recording xml
		if(_opp == c_FIND && _bRecordXML && _bFound){

			//In case its the first call of the first element, it should be ignored;
			if(_bSkipHeader)
				_bSkipHeader = false;
			else
				_XMLResult.append(recordAttributes(localName,attrs));
		}
	}

	public void startEntity(String name) throws SAXException {}

	protected int getOppCode()
	{
		return _opp;
	}

	protected Object getSearchResult()
	{
		if(_bRecordXML)
			return _XMLResult;
		else
			return _object.getSearchResult();
	}

	protected void setRecordXML(boolean bRecord)
	{
		// This is an assignment, not a comparison; it stores the flag and then picks whether a
		// fresh result buffer exists.
		if(_bRecordXML = bRecord)
			_XMLResult = new SmartString();
		else
			_XMLResult = null;
	}

	/**
	 * Replaces any earlier values with this one value and switches to find mode.
	 */
	protected void setValueToFind(String newVal)
	{
		_valueToFind = new Vector();
		_valueToFind.addElement(newVal);
		setOppCode();
	}

	/**************************************************************************************	
	* Searches the current element's attributes for _attNameToFind holding one of the
	* values in _valueToFind.
	**************************************************************************************/
	private void find(Attributes attrs) throws SAXException
	{
		//loop through all current element's attributes to search for _valueToFind.
		String attName = "";
		String attValue = "";
		int len = (attrs != null) ? attrs.getLength() : 0;

		for (int i = 0; i < len; i++)
		{
			attName = attrs.getLocalName(i);
			attValue = attrs.getValue(i);

			//found if the attribute has the searched name and one of the searched values
			if(attName.equalsIgnoreCase(_attNameToFind) && _valueToFind.contains(attValue))
			{
				_bFound = true;
				_valueToFind.remove(attValue);
				break;
			}
		}

		// The purpose is to stop the parsing when find that a search tag exists.
		if(_bFound && _bOnlyExists)
			throw new SAXException("Element exists");

	}

	//Builds the opening tag of an element together with its attributes.
	//Only used when -recordXML flag turned on
	private String recordAttributes(String name, Attributes attrs)
	{
		String val = null;
		StringBuffer attrBuf = new StringBuffer();
		attrBuf.append('<');
		attrBuf.append(name);

		int len = (attrs != null) ? attrs.getLength() : 0;
		for(int j=0;j<len;j++)
		{	
			//adding an attribute
			attrBuf.append(' ');
			attrBuf.append(attrs.getLocalName(j));
			attrBuf.append("=\"");
			val = attrs.getValue(j);
			// CDATA state is also checked for attribute values, though start tags do not normally
			// appear inside CDATA.
			if(!_isCDATA)//Not in CDATA section
				val = normalize(val);
			attrBuf.append(val);
			attrBuf.append('"');
		}

		// ends the open element tag
		attrBuf.append('>');

		return attrBuf.toString();
	}

	protected void setOnlyExists(boolean bStatus)
	{
		_bOnlyExists = bStatus;
	}

	/**
	 * Clears the search state between parses. The only-exists flag, CDATA state and buffered text
	 * are not cleared here.
	 */
	protected void initMembers()
	{
		_opp = c_READ;
		_curTag=null;
		_bFound = false;
		_attNameToFind = null;
		_valueToFind = null;
		_nodeNameToFind = null;
		_bRecordXML = false;
		_XMLResult = null;
		_bSkipHeader = false;
		_bSkipFooter = false;
	}

	/*******************************************************************************************
	* Used by the search setters and will set the opCode fitting for the current parsing state
	*******************************************************************************************/
	private void setOppCode()
	{
		// An empty but non-null value vector still selects find mode.
		if(_nodeNameToFind == null && _valueToFind == null)//Nothing to search for
			_opp = c_READ;
		else
		{
				_opp = c_FIND;
		}
	}


	protected void setValueToFind(Vector newVals)
	{
		if(newVals == null)
			_valueToFind = null;
		else
			_valueToFind = new Vector(newVals);

		setOppCode();
	}

	public void startCDATA() throws SAXException
	{
		if(_bRecordXML && _bFound)
			_XMLResult.append("<![CDATA[");

		_isCDATA = true;
	}

	/**
	 * Escapes the five XML special characters, for example a<b&c becomes a&lt;b&amp;c, 7
	 * characters longer, so change is 7 and the length is 3+7=10.
	 */
	protected static String normalize(String strToCheck)
	{
		// Check for NULL
		if(strToCheck == null)
			return "";


		char ch; // Contains current character
		int len=0, // Contains the length of the input string
		    start = 0, // Marks from which index the string will be builded.
		    change = 0; // Calculates the number of extra chars needed in case they are needed
		String strToAppend;


		// Create the output string.
		len = strToCheck!=null ? strToCheck.length() : 0;
		// Twenty spare characters cover a few escapes before the buffer has to grow.
		StringBuffer sb = new StringBuffer(len+20);


		for (int i=0;i<len;i++)
		{	
			ch = strToCheck.charAt(i);
			switch (ch)
			{
				case '>' :
					strToAppend = strToCheck.substring(start,i);
					sb.append(strToAppend);
					start = i+1;
					sb.append(GREATER_THAN);
					change += 3;
					break;
				case '<' : 
					strToAppend = strToCheck.substring(start,i);
					sb.append(strToAppend);
					start = i+1;
					sb.append(LESS_THAN);
					change += 3;
					break;
				case '&' : 
					strToAppend = strToCheck.substring(start,i);
					sb.append(strToAppend);
					start = i+1;

					sb.append(AMPERSAND);
					change += 4;
					break;

				case '"' : 
					strToAppend = strToCheck.substring(start,i);
					sb.append(strToAppend);
					start = i+1;
					sb.append(INVERTED_COMMAS);
					change += 5;
					break;
				case '\'' : 
					strToAppend = strToCheck.substring(start,i);
					sb.append(strToAppend);
					start = i+1;
					sb.append(APOSTRAPY);
					change += 5;
					break;
				//Might also insert the \r and \n if needed
			}
		}

		// When nothing was escaped the input object itself is returned, with no copy.
		if(change>0) //only things were has been changed
		{ 
			sb.append(strToCheck.substring(start,len));
			// Each change count is the entity length minus one, so len+change equals the built
			// length and this call does not change it.
			sb.setLength(len+change);     
			return sb.toString();
		}

		return strToCheck;
	}

	protected void setGetFirstChildFlags(boolean skipFirstElement)
	{
		_bSkipHeader = skipFirstElement;
		_bSkipFooter = skipFirstElement;
	}

	/**
	 * Same escaping as the String version; the input buffer is returned when there is nothing to
	 * escape.
	 */
	protected static StringBuffer normalize(StringBuffer strToCheck)
	{
		// Check for NULL
		if(strToCheck == null)
			return new StringBuffer("");


		char ch; // Contains current character
		int len=0, // Contains the length of the input string
		    start = 0, // Marks from which index the string will be builded.
		    change = 0; // Calculates the number of extra chars needed in case they are needed
		String strToAppend;


		// Create the output string.
		len = strToCheck!=null ? strToCheck.length() : 0;
		StringBuffer sb = new StringBuffer(len+20);


		for (int i=0;i<len;i++)
		{	
			ch = strToCheck.charAt(i);
			switch (ch)
			{
				case '>' : 
					strToAppend = strToCheck.substring(start,i);
					sb.append(strToAppend);
					start = i+1;
					sb.append(GREATER_THAN);
					change += 3;
					break;
				case '<' : 
					strToAppend = strToCheck.substring(start,i);
					sb.append(strToAppend);
					start = i+1;
					sb.append(LESS_THAN);
					change += 3;
					break;
				case '&' : 
					strToAppend = strToCheck.substring(start,i);
					sb.append(strToAppend);
					start = i+1;

					sb.append(AMPERSAND);
					change += 4;
					break;

				case '"' : 
					strToAppend = strToCheck.substring(start,i);
					sb.append(strToAppend);
					start = i+1;
					sb.append(INVERTED_COMMAS);
					change += 5;
					break;
				case '\'' : 
					strToAppend = strToCheck.substring(start,i);
					sb.append(strToAppend);
					start = i+1;
					sb.append(APOSTRAPY);
					change += 5;
					break;
				//Might also insert the \r and \n if needed
			}
		}

		if(change>0) //only things were has been changed
		{ 
			sb.append(strToCheck.substring(start,len));
			sb.setLength(len+change);
			return sb;
		}

		return strToCheck;
	}

	// Replaces the escaped xml entities with the characters they stand for
	public static String translate(String strToCheck)
	{
		if(strToCheck == null)
			return "";

		int i=0;
		StringBuffer translatedStr = new StringBuffer(strToCheck);

		// The ampersand goes last, and each search goes on after the last replacement, so that no
		// text is decoded twice.
		final String[] ENTITIES = { LESS_THAN, GREATER_THAN, INVERTED_COMMAS, APOSTRAPY, AMPERSAND};
		final String[] CHARACTERS = { "<", ">", "\"", "'", "&"};

		for(int j=0; j<ENTITIES.length; j++)
		{
			String strToReplace = ENTITIES[j];
			i = 0;
			while ((i = translatedStr.toString().indexOf(strToReplace, i)) != -1)
			{
				translatedStr = translatedStr.replace(i,i+strToReplace.length(), CHARACTERS[j]);
				i++;
			}
		}
		return translatedStr.toString();
	}

	/**
	 * Text split over several callbacks for one tag is joined here before it is passed on.
	 */
	private void saveCurrentData(String str)
	{
		if(_previousBuf == null)
		{
			_previousBuf = str; 
		}
		else
		{
			_previousBuf += str;
		}
	}

}
