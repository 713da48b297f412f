package jParser;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import tool.SmartString;

/**
 * An XML document held as a DOM tree, built empty, parsed from text or a file, or wrapping a
 * given DOM document.
 */
public class JDocument
{
	/**
	 * SAX property through which the parser also reports comments, CDATA sections and DTD events
	 * to the handler.
	 */
	private static final String c_LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";

	private Document _document;

	/**
	 * Creates an empty document.
	 */
	public JDocument()
	{
		try
		{
			_document = newBuilder().newDocument();
		}
		catch (SAXException e)
		{
			// Building an empty document takes no input, so a failure here means no usable parser
			// is configured. It is rethrown unchecked.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Parses the given XML text.
	 */
	public JDocument(SmartString xml) throws SAXException
	{
		parse(new InputSource(new StringReader(xml.toString())));
	}

	/**
	 * Parses the given XML file.
	 */
	public JDocument(File file) throws SAXException
	{
		// Parsed through the file's URI, so relative references in the document resolve against
		// the file's location.
		parse(new InputSource(file.toURI().toString()));
	}

	/**
	 * Wraps the given DOM document.
	 */
	public JDocument(Document document)
	{
		_document = document;
	}

	private static DocumentBuilder newBuilder() throws SAXException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace aware, so prefixed names keep their namespace URIs in the tree.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder();
		}
		catch (Exception e)
		{
			throw new SAXException(e);
		}
	}

	private void parse(InputSource source) throws SAXException
	{
		try
		{
			_document = newBuilder().parse(source);
		}
		catch (SAXException e)
		{
			// A SAXException passes through unchanged. Only other failures, such as I/O errors,
			// are wrapped.
			throw e;
		}
		catch (Exception e)
		{
			throw new SAXException(e);
		}
	}

	/**
	 * @return the root element, or an element holding no node when the document has none
	 */
	public JElement getRoot()
	{
		return new JElement(_document.getDocumentElement());
	}

	/**
	 * Adds the root element, with a text child when the value is neither null nor empty.
	 */
	public JElement addElement(String name, String value)
	{
		Element element = _document.createElement(name);
		if (value != null && !value.equals(""))
		{
			element.appendChild(_document.createTextNode(value));
		}
		// A DOM document takes a single root element, so a second call fails in appendChild.
		_document.appendChild(element);
		return new JElement(element);
	}

	/**
	 * Brings the element's node, with its children, into this document without appending it.
	 * @return the element that now belongs to this document
	 */
	public JElement changeOwner(JElement element)
	{
		// The copy is deep. The source element's own document is left as it was.
		return new JElement(_document.importNode(element.getInnerNode(), true));
	}

	/**
	 * Reads the document through the handler: every element, attribute table and text value is
	 * passed to it in document order.
	 */
	public void read(IClassHandler handler) throws SAXException
	{
		DocHandler docHandler = new DocHandler(handler);
		docHandler.initMembers();
		docHandler.setOppCode(DocHandler.c_READ);
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.setProperty(c_LEXICAL_HANDLER, docHandler);
			// The tree is written out as text and parsed again so that the handler gets SAX
			// events. If toString gives null, the StringReader fails, and that failure is wrapped
			// in a SAXException.
			parser.parse(new InputSource(new StringReader(toString())), docHandler);
		}
		catch (SAXException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new SAXException(e);
		}
	}

	/**
	 * @return the document as XML text, with its XML declaration
	 */
	public String toString()
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(_document), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			// A failed transform gives null instead of text, so callers must bear a null here.
			return null;
		}
	}
}
