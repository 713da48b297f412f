/*
 * Builds an XML text step by step in one SmartString buffer, appending start tags, end tags, text
 * elements, CDATA sections and raw fragments in the order of the calls. Every start tag left open,
 * from addElement with bCloseElement false or from createDoc, is pushed onto a stack, and close()
 * and closeDoc() pop it to write the matching end tag, so end tags come out in reverse order of
 * opening. createDoc switches on document mode, where close() keeps the root tag for closeDoc().
 * The text is read back through toString, toStringBuffer or toSmartString.
 */
package jParser;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import tool.SmartString;

public class XMLBuilder
{
    //***********************************************************************************
    //* Constants ***********************************************************************
    //***********************************************************************************
    private static final String c_Encoding = "UTF-8";
    /**
     * XML declaration, written only by createDoc and only when the header flag was given to the
     * constructor.
     */
    private static final String c_Header = "<?xml version=\"1.0\" encoding=\"" + c_Encoding + "\"?>";
    /**
     * CRLF, written by addNewLine and also used by the logger classes to join header lines.
     */
    public static final String c_NEW_LINE = "\r\n";

    //***********************************************************************************
    //* Private Members *****************************************************************
    //***********************************************************************************
    private SmartString _bufferXML;
    /**
     * Top of the stack is the most recently opened element, which is the one close() ends next.
     */
    private Stack _openTags;          // Represent the open tags (just for checking the XML-Consistancy)
    private boolean _addHeader = false;
    /**
     * Set only by createDoc; while true, close() refuses to pop the last remaining tag.
     */
    private boolean _isDoc = false; // Flag for document creation

    //***********************************************************************************
    //* Constructors & Initializing *****************************************************
    //***********************************************************************************
    public XMLBuilder()
    {
         _bufferXML = new SmartString();
         _openTags = new Stack();
        _addHeader = false;    
    }

    public XMLBuilder ( boolean bAddHeader )
    {
         _bufferXML = new SmartString();
         _openTags = new Stack();
        _addHeader = bAddHeader;
    }

    //Works like a Copy Constructor
    public XMLBuilder(XMLBuilder builderToCopy)
    {
        // Copies buffer text, open tags and the flags, so a copy of an open document keeps its
        // root for closeDoc() as the original does.
        this();
        _bufferXML.append(builderToCopy._bufferXML.toString());
        // Stack is a Vector, so addAll copies the tags bottom to top and the copy pops them in the
        // same order as the original.
        _openTags.addAll(builderToCopy._openTags);
        _addHeader = builderToCopy._addHeader;
        _isDoc = builderToCopy._isDoc;
    }
    
    //***********************************************************************************
    //* Public Methods ******************************************************************
    //***********************************************************************************
    public void addElement(String elementName, String elementValue)
    {
        // A null name writes nothing; a null value still writes an empty element, for example
        // <a></a>.
        if(elementName == null) return;
        
         _bufferXML.append('<');
         _bufferXML.append(elementName);
         _bufferXML.append('>');
        if(elementValue != null)
            _bufferXML.append(DocHandler.normalize(elementValue));
         _bufferXML.append("</");
         _bufferXML.append(elementName);
         _bufferXML.append('>');    
    }

    public void addNode(String stringXML)
    {
        if(stringXML == null) return;
        
         _bufferXML.append(stringXML);
    }

    //Return how many open tags I've left
    public int close() throws RuntimeException    
    {
        // num is how many tags must stay open: one (the root) in document mode, otherwise none.
        // Example: after createDoc("r") and addElement("a", false) the stack holds 2, close()
        // writes </a> and returns 1, and a second close() throws because 1 is not greater than 1.
        int num = 0;                
        if(_isDoc)
            num = 1;     
        if (_openTags.size() > num)
        {                     
            String elementToClose = (String)( _openTags.pop() );
             _bufferXML.append("</");
             _bufferXML.append(elementToClose);
             _bufferXML.append('>');

             return  _openTags.size();
        }
        else
            throw new RuntimeException("Can't close XML Element. No open Elements are available.");
    }

    public void closeDoc() throws RuntimeException
    {   
        // Pops the last tag and expects it to be the only one; if others remain, nothing is
        // popped or written.
        if( _openTags.empty() )
            throw new RuntimeException("Unknown XML document. No XML Document is open");
        if( _openTags.size() > 1 )
            throw new RuntimeException("Can't close XML document. Some XML Elements are open: " + _openTags.toString());            
        String elementToClose = (String)( _openTags.pop() );
        
         _bufferXML.append("</");
         _bufferXML.append(elementToClose);
         _bufferXML.append('>');
    }

    /**
     * true writes a self-closed <name/> and pushes nothing; false writes <name> and pushes the
     * name, so a later close() must end it.
     */
    public void addElement(String elementName, boolean bCloseElement)
    {
        if(elementName == null) return;
        
         _bufferXML.append('<');
         _bufferXML.append(elementName);
        if(bCloseElement)
             _bufferXML.append("/>");
        else
        {
             _bufferXML.append('>');
             _openTags.push(elementName);
        }
    }

    public String toString()
    {
        if( _bufferXML != null)
            return  _bufferXML.toString();
        else
            return null;
    }

    /**
     * Only the buffer and the stack are reset; _isDoc and _addHeader keep their values, so a
     * builder that had createDoc called still keeps one tag in close().
     */
    public void clear()
    {
         _bufferXML = new SmartString();
         _openTags.clear();
    }

    public void addCDATAElement(String data)
    {
        // The data is written unchanged between the CDATA markers; a null writes nothing.
        if(data == null) return;
        
         _bufferXML.append("<![CDATA[");
         _bufferXML.append(data);
         _bufferXML.append("]]>");
    }

    public void addElement(String elementName, Hashtable attrs, boolean bCloseElement)
    {
        if(elementName == null) return;
        
         _bufferXML.append('<');
         _bufferXML.append(elementName);
        // A null table writes the bare tag name with no attributes.
        if(attrs!=null)
            _bufferXML.append(concatAttributes(attrs));
            
        if(bCloseElement)
             _bufferXML.append("/>");
        else
        {
             _bufferXML.append('>');
             _openTags.push(elementName);
        }
    }
    
    /**
     * Each entry becomes a space, the key text, and the normalized value in double quotes; for
     * example a table {id=5} gives ` id="5"`. Order follows the Hashtable key iteration, not
     * insertion order; a null or empty table gives an empty string.
     */
    public static String concatAttributes(Hashtable attrs)
    {
        String name = "";		
        StringBuffer buffer = new StringBuffer();
        if(attrs != null)
        {
            Set names = attrs.keySet();
            Iterator itr = names.iterator();
            while(itr.hasNext())
            {
                name = itr.next().toString();
                buffer.append(' ');
                buffer.append(name);
                buffer.append("=\"");
                buffer.append(DocHandler.normalize(attrs.get(name).toString()));
                buffer.append('"');
            }
        }
        return buffer.toString();
    }

    /**
     * Writes the declaration (if enabled) at the current end of the buffer, so it is first only
     * when called on an empty builder; the root start tag is pushed and stays open until
     * closeDoc().
     */
    public void createDoc(String tagName, Hashtable attrs)
    {    
        if(tagName == null) return;        
        
            if(_addHeader)
                 _bufferXML.append(c_Header + '\n');
             _bufferXML.append('<');
             _bufferXML.append(tagName);
            if(attrs!=null)
                 _bufferXML.append(concatAttributes(attrs));
             _bufferXML.append('>');
            _openTags.push(tagName);
            _isDoc = true; 
    }

    // return the XML as a StringBuffer
    public StringBuffer toStringBuffer()
    {
        if( _bufferXML != null)
            return  _bufferXML.toStringBuffer();
        else
            return null;
    }

    /**
     * Appends CRLF; it does not touch the tag stack.
     */
    public void addNewLine()
    {
         _bufferXML.append(c_NEW_LINE);
    }

    /**
     * Raw fragments are appended unchecked and do not affect the tag stack.
     */
    public void addNode(StringBuffer stringXML)
    {
        if(stringXML == null) return;
        
         _bufferXML.append(stringXML);
    }

    /**
     * Same as the String overload, for a SmartString fragment.
     */
    public void addNode(SmartString stringXML)
    {
        if(stringXML == null) return;
        
         _bufferXML.append(stringXML);
    }

    /**
     * Returns the builder's own buffer object, so later appends to the builder show in the
     * returned value.
     */
    public SmartString toSmartString()
    {
        if( _bufferXML != null)
            return  _bufferXML;
        else
            return null;
    }

    /**
     * Same as the String overload; the StringBuffer value is normalized before it is written.
     */
    public void addElement(String elementName, StringBuffer elementValue)
    {
        if(elementName == null) return;
        
         _bufferXML.append('<');
         _bufferXML.append(elementName);
         _bufferXML.append('>');
        if(elementValue != null)
            _bufferXML.append(DocHandler.normalize(elementValue));
         _bufferXML.append("</");
         _bufferXML.append(elementName);
         _bufferXML.append('>');            
    }
    
    /**
     * CDATA section from a SmartString, appended unchanged.
     */
    public void addCDATAElement(SmartString data)
    {
        if(data == null) return;
        
         _bufferXML.append("<![CDATA[");
         _bufferXML.append(data);
         _bufferXML.append("]]>");
    }

    /**
     * CDATA section from a StringBuffer, appended unchanged.
     */
    public void addCDATAElement (StringBuffer data)
    {
        if(data == null) return;
        
         _bufferXML.append("<![CDATA[");
         _bufferXML.append(data);
         _bufferXML.append("]]>");
    }        
}
