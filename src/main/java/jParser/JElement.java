package jParser;

import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 *  JElement holding only one node instance 
 */

public class JElement
{
	private Element 	_element;
	private Node	_node = null;
	
	protected JElement()
	{
		_element = null;
	}

	/**
	 * Constructor, creating an object from a deep copy of another element
	 * @param otherElement is the source element whose inner node is cloned
	 */
	public JElement(JElement otherElement)
	{
		// A null source gives an empty wrapper for which isNull() is true; a non-null source must
		// hold a node, or cloneNode fails with a NullPointerException.
		if (otherElement == null)
			_element = null;
		else
		{
			Node tmpNode = otherElement.getInnerNode();
			// The deep clone has no parent, so later edits never touch the source tree.
			tmpNode = tmpNode.cloneNode(true);
			if (tmpNode.getNodeType() != Node.ELEMENT_NODE)
			{
				_node = tmpNode;
				_element = null;
			}
			else
				_element = (Element)tmpNode;
		}
	}
	/**
	 * Internal constructor
	 * @param newNode represents a node from dom tree which is set as internal node
	 */
	protected JElement(Node newNode)
	{
		// Same split as the copy constructor, but the node is shared, not cloned, so edits through
		// this wrapper change the live tree.
		if (newNode == null)
			_element = null;
		else
			if (newNode.getNodeType() != Node.ELEMENT_NODE)
			{
				_node = newNode;
				_element = null;
			}
			else
				_element = (Element)newNode;
	}

	/**
	 * Add an attribute into the object
	 * @param attrName should be a valid attribute name
	 * @param attrValue sould contain the new value 
	 * @return boolean success of the operation 
	 */
    public boolean addAttribute(String attrName, String attrValue)
    {
        if (_element == null)
            return false;
        // An empty name is refused here instead of reaching setAttribute, where it would raise a
        // DOMException.
        if (attrName == null || attrName.equals(""))
            return false;
        // A null value is stored as the four-letter text "null", so the attribute is still
        // created.
        if (attrValue == null)
            attrValue = new String("null");
        try
        {
            _element.setAttribute(attrName, attrValue);
        }
        catch (DOMException dx)
        {
            return false;
        }
        return true;
    }

    /**
	 * get an attribute specified by name
	 * @param attrName should be a valid attribute name
	 * @return value of the attribute
	 */
    public String getAttribute(String attrName)
    {
        if (_element == null)
            return null;
        return _element.getAttribute(attrName);
    }

    /**
     * get the name of the internal node
     * @return name of the node
     */
    public String getElementName()
    {
		Node tmp = getInnerNode();
		if (tmp != null)
			return tmp.getNodeName();
		else
			return null;
    }

    /**
     * get the value of the internal element node
     * @return string as value of the node
     */
    public String getElementValue()
    {
    	// Returns the value of the first child that is not blank text or a comment; with no such
    	// child the walk reaches null, the NullPointerException is swallowed and null is returned.
    	String value = null;
    	boolean bHasValue = false;
        try
        {
        	if (_node == null)
        	{
        		Node tmpNode = _element.getFirstChild();
        		// The loop only ends on a non-empty node; isNodeEmpty treats null as empty, so
        		// running past the last child throws and is caught below.
        		while ( !bHasValue)
        		{
        			bHasValue = !isNodeEmpty(tmpNode);
        			if ( !bHasValue)
        				tmpNode = tmpNode.getNextSibling();
        		}
        		value = tmpNode.getNodeValue();
        	}
        	else
        		value = _node.getNodeValue();
        }
        catch (DOMException dx){}
        catch(NullPointerException e){}
        return value;

    }

    /**
	 * removes the attribute, specified into the current node
	 * @param attrName is name of the attribute that we want to remove
     * @return true if attribute is removed successfully
	 */
    public boolean removeAttribute(String attrName)
    {
		boolean bRes = false;
		
		if (attrName == null)
			return bRes;
		// A wrapper around a non-element node has a null _element, so this call throws a
		// NullPointerException that is not caught here.
		try
		{
			_element.removeAttribute(attrName);
			bRes = true;
		}
		catch(DOMException e){}
		return bRes;
	}
	
    /**
     * get a number of children
     * @return the number of all non-blank children, or -1 if this is not an element
     */
    public long countChildren()
    {
	    if (_element == null)
	        return -1;
	    // The count skips whitespace-only text but does include comments, so it can differ from
	    // the number of elements the list walks.
	    JElementList childList = new JElementList(_element.getChildNodes());
	    return childList.size();
    }

    /**
	 * get the parent element
	 * @return Element specifying the parent of the current element
	 */
    public JElement getParent()
    {
		JElement parentElement = null;
		
		if (isNull())
			return null;
        Node parentNode = null;
        // Parent lookup works for both forms; a text node's parent is returned wrapped as a new
        // JElement.
        if (_element != null) 
        	parentNode = _element.getParentNode();
        else 
        	parentNode = _node.getParentNode();
        if (parentNode != null)
        	parentElement = new JElement(parentNode);
        return parentElement;
    }

    /**
     * @return true if the element holds no inner node
     */
    public boolean isNull()
    {
	    if ( _element == null && _node == null)
	    	return true;
	    else
	        return false;
    }

   /**
     * removes a child node from list of children, specified bye the current node
	 * @param  childNode proves the child node instance JElement instance
     * @return the element, having the current element as parent only if execution was OK
     */
    public JElement removeChild(JElement childNode)
    {
    	JElement res = null;
    	Node nodeToRemove = null;
    	
    	if (childNode == null)
    		return null;
    	
    	nodeToRemove = childNode.getInnerNode();
    	if (nodeToRemove == null)
    		return null;
    	
	    try 
	    {
	    	// Only direct children can be removed; a node elsewhere in the tree makes DOM throw,
	    	// which is reported and turns into a null result.
	    	_element.removeChild(nodeToRemove);
    		res = this;
	    }
	    catch (DOMException dx)
	    {
	    	System.out.println("JElement.removeChild: " + dx.getMessage());
	    }
    	return res;
    }

    /**
     * Detaches this element from its parent and returns the parent; afterwards _element is null,
     * so this wrapper no longer reaches the detached node.
     */
    public JElement removeMe()
    {
    	JElement res = null;
    	Node parentNode = null;
    	
    	if (_element == null)
    		return null;
    	
    	parentNode = _element.getParentNode();
    	if (parentNode == null)
    		return null;
    	
	    try 
	    {
	    	parentNode.removeChild(_element);
	    	// Cleared only after the DOM removal succeeded, so on failure the wrapper still holds
	    	// the element.
	    	_element = null;
    		res = new JElement(parentNode);
	    }
	    catch (DOMException dx)
	    {
	    	System.out.println("JElement.removeChild: " + dx.getMessage());
	    }
    	return res;
    }

    /**
     * creates a new child element, having the current one as parent
     * @param  elementName is name for the newly created element
     * @param  elementValue is the value of the new element (could be null)
     * @return an element, having the current element as parent or null on error (null parameter or failed operation)
     */
    public JElement addChild(String elementName, String elementValue)
    {
	    try
	    {
	        Document doc = _element.getOwnerDocument();
	        Element newElement = doc.createElement(elementName);
	        // An empty or null value creates no text child, so the new element is written as an
	        // empty tag.
	        if (elementValue != null && !elementValue.equals(""))
	        {
	            Text textNode = doc.createTextNode(elementValue);
	            newElement.appendChild(textNode);
	        }

	        _element.appendChild(newElement);
			return new JElement(newElement);
	    }

	    catch(DOMException dx)
	    {
	    	return null;
	    }
    }

    /**
     * get the first child element
     * @return Element specified as current node
     */
    public JElement getFirstChild()
    {
    	// A non-element wrapper has no child list, and so no first child.
    	JElementList childList = getChildren();
    	return childList == null ? null : childList.getFirstElement();
    }

    protected short getType()
	{
		return getInnerNode().getNodeType();
	}
		
    /**
     * appends the newElement element in cildren list
     * @param  newElement is the JElement instance to be added as child
     * @throws SAXException
     */
    public JElement addChild(JElement newElement) throws SAXException
    {
    	if ((_element == null) || (newElement._element == null))
    		return null;
    	// A node from another document cannot be appended directly, so it is first moved into this
    	// element's document and the returned wrapper replaces the argument.
    	if (!_element.getOwnerDocument().equals(newElement._element.getOwnerDocument()))
    	{
    		JDocument document = new JDocument(_element.getOwnerDocument());
    		newElement = document.changeOwner(newElement);
    	}
        // appendChild moves the node: if it already had a parent it is taken out of that tree.
        _element.appendChild(newElement._element);
       	return newElement;
    }

    protected Node getInnerNode()
    {
    	if (_element == null)
    		return _node;
    	else
    		return _element;
    }
    /**
     * get the sibling element after current node
     * @return Element Next sibling of the current element
     */
    public JElement getNextSibling()
    {
    	Node curNode = getInnerNode();
    	if (curNode == null)
    		return null;
    	// Skips only whitespace-only text siblings; comments and non-blank text are returned as
    	// siblings.
    	for (curNode = curNode.getNextSibling(); 
    		curNode != null && 
    		(curNode.getNodeType() == Node.TEXT_NODE)&&
    		(curNode.getNodeValue().trim().equals("")); curNode = curNode.getNextSibling())
    		;
    	if (curNode != null)
    		return new JElement(curNode);
    	else
    		return null;
    }

    protected Document getOwner()
    {
    	return getInnerNode().getOwnerDocument();
    }
    
    /**
     * get the sibling element before the current node
     * @return Element Prev sibling of the current element
     */
    public JElement getPrevSibling()
    {
    	Node curNode = getInnerNode();
    	if (curNode == null)
    		return null;
    	for (curNode = curNode.getPreviousSibling(); 
    		curNode != null && 
    		(curNode.getNodeType() == Node.TEXT_NODE)&&
    		(curNode.getNodeValue().trim().equals("")); curNode = curNode.getPreviousSibling())
    		;
    	if (curNode != null)
    		return new JElement(curNode);
    	else
    		return null;
    }

    /**
     * removes a child node, specified bye the name of its child elements
     * @param  childName specify the name of the child
     * @return a copy of the current element if execution was OK
     */
    public JElement removeChild(String childName)
    {
    	JElement res = null;
        // getElementsByTagName searches all descendants, so the removed node may be a grandchild;
        // its own parent is used for the removal.
        JElementList childList = new JElementList(_element.getElementsByTagName(childName));
        JElement firstChild = childList.getFirstElement();
        if (firstChild == null)
        	return null;
        Node nodeToRemove = firstChild.getInnerNode();
        if (nodeToRemove == null)
        	return null;
        Node parentNode = nodeToRemove.getParentNode();
        if (parentNode == null)
        	return null;
	    try 
	    {
    		parentNode.removeChild(nodeToRemove);
    		// Returns a deep copy of this element after the removal, not this wrapper itself.
    		res = new JElement(this);
	    }
	    catch (DOMException dx)
	    {
	    	System.out.println("JElement.removeChild: " + dx.getMessage());
	    }
    	return res;
    }

    public boolean setElementValue(String value)
    {
	    boolean bRez = false;
	    boolean bHasValue = false;
	    try {
	    	// Leading blank text and comments are removed, then the first real child, unless it is an
	    	// element, is removed as well and replaced by a new text node appended at the end of the
	    	// children; a child element stays, and the new text goes in front of it.
	    	if (_node == null)
	    	{
	    		Node valNode = _element.getFirstChild();
	    		while ( !bHasValue && valNode != null)
	    		{
	    			bHasValue = !isNodeEmpty(valNode);
	    			if ( !bHasValue)
	    			{
	    				Node tmp = valNode.getNextSibling();
	    				valNode = _element.removeChild(valNode);
	    				valNode = tmp;
	    			}
	    		}
	    		if (bHasValue && valNode.getNodeType() != Node.ELEMENT_NODE)
	    		{
	    			_element.removeChild(valNode);
	    			valNode = null; 
	    		}
	    		if (valNode == null)
	    		{
	    			valNode = _element.getOwnerDocument().createTextNode(value);
	    			_element.appendChild(valNode);
	    		}
	    		else
	    			_element.insertBefore(_element.getOwnerDocument().createTextNode(value), valNode);
	    	}
	    	else
	    		_node.setNodeValue(value);
	    	bRez = true;
       }
	    catch(DOMException e){}
	    catch(NullPointerException e){}
	    return bRez;
    }

    /**
	 * Reimplemented java.lang.Object.equals method
	 * @param nodeObj is JElement or Node sample to be compared
	 * @return boolean value indicating comparison result
	 */
    @Override
    public boolean equals(Object nodeObj)
	{
    	Node node = null;
		
    	if (nodeObj == null)
			return false;
		// Only the exact JElement class or a DOM Node matches; a subclass leaves node null and
		// yields false.
		if (nodeObj.getClass().equals(JElement.class))
			node = ((JElement)nodeObj).getInnerNode();
		else
			if (nodeObj instanceof Node)
				 node = (Node)nodeObj;
		return isEqual(node);
	}
	
	/**
	 * Compares attributes and name of the element  
	 * @param other is the JElement that we compare
	 * @return true on success 
	 */
	public boolean equalsInAttributes(JElement other)
	{
		Node tmpNode = null;
		Node tmpOtherNode = null;
		
		try
		{
			if (other == null)
				return false;
			if (isNull() && other.isNull())
				return true;
			// Names and attribute values are compared ignoring case, but the attribute count must
			// match exactly.
			if ((getElementName()).equalsIgnoreCase(other.getElementName()) == false)
				return false;
			NamedNodeMap curAttrs = getInnerNode().getAttributes();
			NamedNodeMap otherAttrs = other.getInnerNode().getAttributes();
			if (curAttrs == null && otherAttrs == null)
				return true;
			if (curAttrs == null || otherAttrs == null)
				return false;
			int curAttLength = curAttrs.getLength();
			int otherAttLength = otherAttrs.getLength();
			if (curAttLength != otherAttLength)
				return false;
			for ( int index = 0 ; index < curAttLength; index++)
			{
				tmpNode = curAttrs.item(index);
				// Attributes are matched by name, so their order in the two maps does not matter.
				tmpOtherNode = otherAttrs.getNamedItem(tmpNode.getNodeName());
				if (tmpOtherNode == null)
					return false;
				if (tmpNode.getNodeValue().equalsIgnoreCase(tmpOtherNode.getNodeValue()) == false)
					return false;
			}
			return true;
		}
		catch(Throwable ex)
		{
			return false;
		}
	}

	/**
	 * Compares current element with otherNode
	 * @param otherNode is Node we compare
	 * @return true on success
	 */
	private boolean isEqual(Node otherNode)
	{
		String val = null;
		boolean bRez = false;
        
		if (otherNode == null)
			return bRez;
        int type = otherNode.getNodeType();
        switch(type)
        {
	        case Node.ELEMENT_NODE :
				JElement srcElement = null;
				JElement otherElement = null;
				
				// Element equality is attribute equality plus a matching child for each child of
				// the other node.
				bRez = equalsInAttributes(new JElement(otherNode));
				if (bRez)
				{
					JElementList otherChild = new JElementList(otherNode.getChildNodes());
					JElementList srcChild = new JElementList(_element.getChildNodes());
					srcElement = srcChild.getFirstElement();
					for (otherElement = otherChild.getFirstElement(); otherElement != null; otherElement = otherChild.getNextElement())
					{
						// After a match srcElement is reset, so the search for the next child of
						// the other node starts again from the first source child; this makes the
						// check order-independent.
						if (srcElement == null)
							srcElement = srcChild.getFirstElement();
			 			while(srcElement != null)
			 			{
			 				bRez = srcElement.isEqual(otherElement.getInnerNode());
			 				if (bRez)
			 				{
			 					srcElement = null;
			 					break;
			 				}
			 				srcElement = srcChild.getNextElement();
			 			}
						if (bRez == false)
							break;
					}
					// Both are null only when every child of the other node found a match, and both
					// must have as many children, so that none of either is left unmatched.
					if (otherElement != srcElement || srcChild.size() != otherChild.size())
						bRez = false;
				}
				break;
			case Node.COMMENT_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.TEXT_NODE:
				val = otherNode.getNodeValue();
				// Text, comments and CDATA are compared exactly, with no trimming or case folding,
				// against this wrapper's value.
				bRez = val.equals(getElementValue());
				break;
		}
		return bRez;
	}

    /**
     * get the list of children elements
     * @return JElementList instance of the children of the node
     */
    public JElementList getChildren()
    {
        if (_element == null)
            return null;
        return new JElementList(_element.getChildNodes());
    }

    /**
     * creates a new child element, having the current one as parent
     * @param  elementName is name for the newly created element
     * @return an element, having the current element as parent or null on error (null parameter or failed operation)
     */
    public JElement addChild(String elementName)
    {
	    try
	    {
	        Document doc = _element.getOwnerDocument();
	        Element newElement = doc.createElement(elementName);

	        _element.appendChild(newElement);
			return new JElement(newElement);
	    }

	    catch(DOMException dx)
	    {
	    	return null;
	    }
    }

    @Override
    public String toString()
    {
    	Node elem = null;
    	if (_element != null)
    		elem = _element;
    	else
            elem = _node;
        try {

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // Output is the node's markup only, without the leading <?xml ...?> line.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            Source source = new DOMSource(elem);
            StringWriter writer = new StringWriter();
            Result result = new StreamResult(writer);
            transformer.transform(source, result);
            return writer.toString();
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * adds a table of attributes for the current node
     * @param  attrs is a Hashtable mapping attribute names to attribute values
     * @return true if execution was OK
     */
    public boolean addAttributes(Hashtable attrs)
    {
	    String key = "";
	    String value = "";

	    if ((_element == null) || (attrs == null))
	        return false;

	    try
	    {
	        int len = attrs.size();
	        if (len > 0)
	        {
	        	Set keys = attrs.keySet();
	        	Iterator itr = keys.iterator();
	        	while (itr.hasNext())
	        	{
	        		// Keys and values must be Strings; any other type throws a ClassCastException,
	        		// which this method does not catch.
	        		key = (String)itr.next();
	        		value = (String)(attrs.get(key));
	        		_element.setAttribute(key, value);
	        	}
	        }
			return true;
	    }
	    catch(DOMException dx)
	    {
	    	return false;
	    }
    }

    /**
     * adds a CDATA section with the specified value
     * @param elementValue the value of the new CDATA element
     * @return the element that is added, or null on failure
     */
    public JElement addCDataElement(String elementValue)
    {
	    try
	    {
	    	Document doc = _element.getOwnerDocument();
	    	Node cdata = null;

	        // The check comes after getOwnerDocument, so a non-element wrapper throws a
	        // NullPointerException before a null value is looked at.
	        if (elementValue == null)
	            return null;
	        cdata = doc.createCDATASection(elementValue);
	        _element.appendChild(cdata);
			return new JElement(cdata);
	    }
	    catch(DOMException dx)
	    {
	    	return null;
	    }
    }

    /**
     * creates a new child element, having the current one as parent and an
     * arbitrary number of attributes
     * @param  elementName is name for the newly created element
     * @param  attrs is a Hashtable mapping attribute names to attribute values
     * @return an element, having the current element as parent or null on error (null parameter or failed operation)
     */
    public JElement addChild(String elementName, Hashtable attrs)
    {
	    try
	    {
	    	// If the name is rejected, addChild returns null and the next line throws a
	    	// NullPointerException that is not caught.
	    	JElement newElement = addChild(elementName);
	    	newElement.addAttributes(attrs);

	        return newElement;
	    }
	    catch(DOMException dx)
	    {
	    	return null;
	    }
    }

    /**
     * get the list of attributes of the current node
     * @return Hashtable with the attribute names and values
     */
    public Hashtable getAttributes()
    {
        Hashtable map = null;
        Node tmpNode = getInnerNode();
        if (tmpNode == null)
        	return null;
        // For a non-element node getAttributes returns null and the next line throws.
        NamedNodeMap attrs = tmpNode.getAttributes();
        int len = attrs.getLength();
        // Sized about twice the attribute count, so e.g. 4 attributes give an initial capacity of
        // 9.
        map = new Hashtable(len * 2 + 1);
        for(int i = 0; i < len; ++i)
        {
        	tmpNode = attrs.item(i);
        	map.put(tmpNode.getNodeName(), tmpNode.getNodeValue());
        }
        return map;
    }
	
	private boolean isNodeEmpty(Node node)
	{
		// Null, whitespace-only text and comments are all treated as having no value.
		return ((node == null) || 
				((node.getNodeType() == Node.TEXT_NODE) && 
				(node.getNodeValue().trim().equals(""))) || 
				(node.getNodeType() == Node.COMMENT_NODE));
	}
}
