package jParser;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import logger.Logger;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import tool.HandleFiles;
import tool.SmartString;

public class JAXPValidation extends DefaultHandler {
	//Constants
	private final static String JAXP_SCHEMA_LANGUAGE =
			"http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private final static String W3C_XML_SCHEMA =
			"http://www.w3.org/2001/XMLSchema";
	private final static String c_DTD_POSTFIX = ".dtd";
	private final static String c_FILE_PATH_DELIMITER = "/";

	//Members
	SAXParserFactory _validationFactory  = null;
	private Locator  _locator = null; 
	private boolean  _debug = false; 
	private String   _dtdPath = null; //where the DTD file should be taken from

	/**
	 * External general and parameter entities and XInclude are turned off for every parser this
	 * factory creates.
	 */
	public JAXPValidation() throws Throwable
	{
		_validationFactory  = SAXParserFactory.newInstance();
		_validationFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		_validationFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		_validationFactory.setXIncludeAware(false);
	}

	// Overrides the ErrorHandler.error(SAXParseException) method
	// To change behavior when a validity error occurs
 	public void error(SAXParseException e) throws SAXParseException{ 
		// Throw exception if you reject document with invalid tags
		throw(e);
	}

	/**
	 * Warnings are rethrown too, so a document that only raises warnings is also rejected.
	 */
	public void warning(SAXParseException e) throws SAXParseException{
		throw(e);
	}
   
	public static void main(String[] args)
	{
		JAXPValidation handler = null;
		String filePath = "K:\\JUnitData\\JAXPValidationTest\\";
		String validXMLScheme = "RemoteServers.xml";

		try
		{		
			handler = new JAXPValidation();

			//Is valid with scheme
			boolean res = handler.checkIfValidXmlWithScheme(
				new File(filePath,validXMLScheme), filePath);
			System.out.println("\r\nIs valid file:"+ validXMLScheme + " validates?" + String.valueOf(res));
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	//This method will return the input source of a DTD present locally under the _dtdPath
	//BEFORE: systemid is assumed to either have a path to the external dtd or none at all.
	public InputSource resolveEntity (String publicId,String systemID)
	{
		InputSource is = null;
		try
		{
			is = new InputSource();
			// A DTD is recognized only by a ".dtd" suffix in the system id.
			int dtdIndex = systemID.lastIndexOf(c_DTD_POSTFIX);
			
			//If a DTD was found in the external path, open the DTD from the local machine, not the external link
			if(_dtdPath != null && _dtdPath.length() > 0 && dtdIndex != -1)
			{
				int fileNameIndex = systemID.lastIndexOf(c_FILE_PATH_DELIMITER);
				systemID = _dtdPath + systemID.substring(fileNameIndex + 1);
			}

			is.setPublicId(publicId);
			is.setSystemId(systemID);
		}
		catch(Exception eio) { }
		return is;
	}

	//This method loads the xmlFile path
	//BEFORE: the file should have a DTD that is external or internal in the xmlFile
	/**
	 * @param xmlFile: full path
	 */
	public boolean removeDTDFromXML(String xmlFile)
	{
		return this.removeDTDFromXML(new File(xmlFile));
	}
		
	//BEFORE: the file should have a DTD that is external or internal in the xmlFile
	/**
	 * @param xmlFile: file to change. At the success of this method this file will be edited so there is 
	 * a chance that you will need to copy the file to another location for storage.  
	 */
	public boolean removeDTDFromXML(File xmlFile)
	{
		SmartString ss = null;
		char c = ' ';
		String elemName = null;
		File temp = null;

		try
		{					
			ss = HandleFiles.readToSmartString(xmlFile);

			//Find the DOCTYPE declaration
			int start = ss.indexOf("<!DOCTYPE");
			int end = 0;

			if(start == -1) //If the file doesn't have a DOC tag
				return true;
			start += "<!DOCTYPE".length();

			// Skips the spaces after DOCTYPE; start ends one past the first letter of the root
			// name, so the name begins at start-1.
			while(c == ' ')
			{
				c = ss.substring(start,start + 1).charAt(0);
				start++;
			}
			end = start;

			// The root name runs up to the next space, '[' or '>'.
			while(c != ' ' && c != '[' && c != '>')
			{
				c = ss.substring(end,end + 1).charAt(0);
				end++;
			}
			elemName = ss.substring(start - 1, end - 1);
				
			//Create a copy of this file in case of error
			temp = File.createTempFile(".org","");
			HandleFiles.copy(xmlFile.toString(), temp.toString(), true);

			// The root element is searched from after the DOCTYPE name, and everything before it,
			// including the prolog, is dropped.
			int startElem = ss.indexOf("<" + elemName, end);
			if(startElem == -1)
			{
				HandleFiles.deleteFile(temp.toString());
				return false;
			}

			//Write to the xmlfile the stripped xml
			if(!HandleFiles.writeToFile(xmlFile, ss.subSmartString(startElem).toString(),true))
			{
				HandleFiles.copy(temp.toString(), xmlFile.toString(),true);
				HandleFiles.deleteFile(temp.toString());

				return false;
			}

			HandleFiles.deleteFile(temp.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if (temp != null)
				HandleFiles.deleteFile(temp.toString());
			return false;
		}

		return true;
	}

	//Same as the below but converts string to file
	public boolean checkIfWellFormed(String file,String dtdPath)
	{ return checkIfWellFormed(new File(file),dtdPath); }


	/**
	 * This method is for checking well formed. 
	 * @param file: full path. This is used heavily when the xml file includes a DTD that needs a path
	 * @return true for success
	 */
	public boolean checkIfWellFormed(File file,String dtdPath)
	{
		try
		{
			_dtdPath = dtdPath;
			getSaxParser(false).parse(file,this);
			return true;
		}
		catch(SAXParseException spe)
		{
			// Error generated by the parser
			if(_locator != null)
			{
				Logger.ERROR(
					" * Parsing error, line " + spe.getLineNumber() + 
					", uri " + spe.getSystemId());
				Logger.ERROR("    " + spe.getMessage(),spe);

				if(_debug)
				{
					System.out.println(
						" * Parsing error, line " + spe.getLineNumber() + 
						", uri " + spe.getSystemId());
					System.out.println("    " + spe.getMessage());
				}
			}
		}
		catch(SAXException sxe)
		{
			// Error generated during parsing
		}
		catch(IOException ioe)
		{
			// I/O error
		}
		catch(Exception t)
		{
		}

		return false;
	}

	//Same as the below but converts string to file
	public boolean checkIfValidXml(String file,String dtdPath)
	{ return checkIfValidXml(new File(file),dtdPath); }

	//Same as the below but converts string to file
	public boolean checkIfValidXmlWithScheme(String file,String dtdPath)
	{ return checkIfValidXmlWithScheme(new File(file),dtdPath); }

	/**
	 * This method is for checking well formed using SCHEME. 
	 * @param file: full path of XML.
	 * @return true for success
	 */
	public boolean checkIfValidXmlWithScheme(File file,String dtdPath)
	{
		try
		{
			_dtdPath = dtdPath;
			// If schema language setup failed the returned null causes an exception here that
			// returns false.
			getSchemeParser().parse(file);
			return true;
		}
		catch(SAXParseException spe)
		{
			// Error generated by the parser
			if(_locator != null)
			{
				Logger.ERROR(
					" * Parsing error, line " + spe.getLineNumber() + 
					", uri " + spe.getSystemId());
				Logger.ERROR("    " + spe.getMessage(),spe);

				if(_debug)
				{
					System.out.println(
						" * Parsing error, line " + spe.getLineNumber() + 
						", uri " + spe.getSystemId());
					System.out.println("    " + spe.getMessage());
				}
			}
		}
		catch(SAXException sxe)
		{
			// Error generated during parsing
		}
		catch(IOException ioe)
		{
			// I/O error
		}
		catch(Exception t)
		{
		}

		return false;
	}

	/**
	 * This method is for checking well formed. 
	 * @param file: full path. This is used heavily when the xml file includes a DTD that needs a path
	 * @return true for success
	 */
	public boolean checkIfValidXml(File file,String dtdPath)
	{
		try
		{
			_dtdPath = dtdPath;
			getSaxParser(true).parse(file,this);
			return true;
		}
		catch(SAXParseException spe)
		{
			// Error generated by the parser
			if(_locator != null)
			{
				Logger.ERROR(
					" * Parsing error, line " + spe.getLineNumber() + 
					", uri " + spe.getSystemId());
				Logger.ERROR("    " + spe.getMessage(),spe);

				if(_debug)
				{
					System.out.println(
						" * Parsing error, line " + spe.getLineNumber() + 
						", uri " + spe.getSystemId());
					System.out.println("    " + spe.getMessage());
				}
			}
		}
		catch(SAXException sxe)
		{
			// Error generated during parsing
		}
		catch(IOException ioe)
		{
			// I/O error
		}
		catch(Exception t)
		{
		}

		return false;
	}

	//Creates a SAX parser
	private SAXParser getSaxParser(boolean bValidate) throws Exception
	{
		// The factory is shared, so this sets validation for each newly created parser.
		_validationFactory.setValidating(bValidate);
		return _validationFactory.newSAXParser();
	}

	//Creates a DOM parser
	private DocumentBuilder getSchemeParser() throws Exception
	{
		DocumentBuilderFactory factory =
			DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);

		// Provide the XMLSchema language to the JAXP API
		try
		{
			// Parsers that do not support the schema language attribute throw here, and the method
			// then gives null.
			factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}

		DocumentBuilder builder = factory.newDocumentBuilder();
		// error() rethrows, so a document that breaks its schema fails the parse.
		builder.setErrorHandler(this);
		// a DTD is read from dtdPath, as in the other checks
		builder.setEntityResolver(this);
		return builder;
	}

	// Hadles the begining of the parsing, used for storing the locator
	// to be able to report errors
	public void setDocumentLocator(Locator l)
	{
		_locator = l;
	}
}
