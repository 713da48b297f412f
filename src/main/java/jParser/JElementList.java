package jParser;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for manipulating a JElementList list
 */
public class JElementList
{
	private static String c_ELEMENT_NAME = "ElName";
	private static String c_ELEMENT_VALUE = "ElVal";
	private static String c_ATTR_NAME = "AttName";
	private static String c_ATTR_VALUE = "AttVal";
	private static int c_MAP_SIZE = 13;

	private NodeList 	_nodeList;
	private JElement 	_curNode;
	private HashMap		_searchParam;

	protected JElementList()
	{
		_nodeList = null;
		// A wrapper with no node makes getNextElement start from the first element.
		_curNode = new JElement();
		_searchParam = new HashMap(c_MAP_SIZE);
	}

	protected JElementList(NodeList newList)
	{
		_nodeList = newList;
		_curNode = new JElement();
		_searchParam = new HashMap(c_MAP_SIZE);
	}

	protected NodeList getInternalList()
	{
		return _nodeList;
	}
	
	/**
	 * get the first element with attribute, matching the input parameters
	 * @param attrName	is name of the attribute that we search
	 * @param attrValue is the value of the attribute we search
	 * @return Element if such is found or null otherwise
	 */
	public JElement findByAttribute(String attrName, String attrValue)
	{
		_searchParam.clear();
		_searchParam.put(c_ATTR_NAME, attrName);
		_searchParam.put(c_ATTR_VALUE, attrValue);
		// Clearing the cursor makes the search start from the first element of the list.
		_curNode = null;
		if (attrName == null || attrValue == null)
			return null;
		// Leaves _curNode null if nothing matched, because getNextElement returns null at the end.
		p_findByAttribute(attrName, attrValue);
		return _curNode;
	}	
	
	/**
	 * get the first element with a child matching the given name and value
	 * @param elementName is name of the child element that we search
	 * @param elementValue is the value of the child element that we search
	 * @return Element is the first element that matches the search parameters
	 */
	public JElement findByElement(String elementName, String elementValue)
	{
		_searchParam.clear();
		_searchParam.put(c_ELEMENT_NAME, elementName);
		_searchParam.put(c_ELEMENT_VALUE, elementValue);
		_curNode = null;
		p_findByElement(elementName, elementValue);
		return _curNode;
	}	
	
	/**
	 * get the first element with value, matching given parameter
	 * @param value is the value of the searched element
	 * @return Element is the first element with this parameter and null otherwise
	 */
	public JElement findByValue(String value)
	{
		_searchParam.clear();
		_searchParam.put(c_ELEMENT_VALUE, value);
		_curNode = null;
		p_findByValue(value);
		return _curNode;
	}	

	/**
	 * gives the number of elements in the current instance
	 * @return size of the JElementList
	 */
	public long size()
	{
		Node curNode = null;
		long counter = 0;
		
		if (_nodeList == null)
			return -1;
		int len = _nodeList.getLength();
		for (int index = 0; index < len; index++)
		{
			// Blank text and comments are skipped, as when iterating.
			curNode = _nodeList.item(index);
			if (curNode == null || 
				( (curNode.getNodeType() == Node.TEXT_NODE) &&(curNode.getNodeValue().trim().equals(""))) ||
				 (curNode.getNodeType() == Node.COMMENT_NODE) )
				continue;
			counter++;
		}
		return counter;
	}
	
	/**
	 * checks whether the encapsulated NodeList is null
	 * @return true if the JElementList is null, and false otherwise
	 */
	public boolean isNull()
	{
		if (_nodeList == null)
			return true;
		else
			return false;
	}
	
	/**
	 * gets the current node of the list
	 * @return Element pointed as current node of the JElementList instance
	 */
	protected JElement getCurrentNode()
	{
		return _curNode;
	}
	
	/**
	 * get the first element into the list
	 * @return Element first element of the JElementList instance
	 */
	public JElement getFirstElement()
	{
		boolean bBreak = false;
		Node curNode = null;
		
		if (_nodeList == null) 
			return null;
		int len = _nodeList.getLength();
		// The index is incremented once more after the match, but curNode still holds the matched
		// node.
		for (int index = 0; index < len && !bBreak; index++)
		{
			curNode = _nodeList.item(index);
			if (curNode == null || 
				( (curNode.getNodeType() == Node.TEXT_NODE) && (curNode.getNodeValue().trim().equals(""))) ||
				 (curNode.getNodeType() == Node.COMMENT_NODE) )
				continue;
			bBreak = true;
		}
		if (bBreak)
		{
			_curNode = new JElement(curNode);
			return _curNode;
		}
		else
			return null;
	}

	/**
	 * get the next element of the list accorsing to the current Elemnent
	 * @return Element next element after the current one
	 */
	public JElement getNextElement()
	{
		Node curNode = null;
		
		if (_nodeList == null)
			return null;
		if (_curNode == null || _curNode.isNull())
		{
			_curNode = getFirstElement();
			return _curNode;
		}
		// Steps through real DOM siblings instead of the list's indexes, so it only fits lists
		// made of the child nodes of one parent.
		for (curNode = _curNode.getInnerNode().getNextSibling(); 
			curNode != null && 
			(((curNode.getNodeType() == Node.TEXT_NODE) && (curNode.getNodeValue().trim().equals(""))) ||
			   (curNode.getNodeType() == Node.COMMENT_NODE)); curNode = curNode.getNextSibling())
			;
	    if (curNode != null)
	    	_curNode = new JElement(curNode);
	    else
	    	_curNode = null;
	    return _curNode;
	}

	/**
	 * Get the first non-blank element of the list at or after a given 0-based index
	 * @param elementIndex is the index where the search starts
	 * @return Element the element found, or null if there is none
	 */
	public JElement getElementByIndex(int elementIndex)
	{
		boolean bBreak = false;
		Node curNode = null;
		
		if (_nodeList == null)
			return null;
		int len = _nodeList.getLength();
		// A negative start index is passed straight to item(), which returns null there, so those
		// positions are skipped.
		for (int index = elementIndex; index < len && !bBreak; index++)
		{
			curNode = _nodeList.item(index);
			if (curNode == null || 
				( (curNode.getNodeType() == Node.TEXT_NODE) && (curNode.getNodeValue().trim().equals(""))) ||
				 (curNode.getNodeType() == Node.COMMENT_NODE) )
				continue;
			bBreak = true;
		}
		if (bBreak)
		{
			_curNode = new JElement(curNode);
			return _curNode;
		}
		else
			return null;
	}

	/**
	 * Find the first element with a given name in the current JElementList
	 * @param name is the element name that we search
	 * @return Element the first element with this name
	 */
	public JElement findByName(String name)
	{
		_searchParam.clear();
		_searchParam.put(c_ELEMENT_NAME, name);
		_curNode = null;
		
		if (name == null)
			return null;
		p_findByName(name);
		return _curNode;
	}
	
	private void p_findByAttribute(String attrName, String attrValue)
	{
		String name = null;
		while (getNextElement()!= null)
		{
			name = _curNode.getAttribute(attrName);
			if (name != null && name.equals(attrValue))
				break;
		}
	}
	
	private void p_findByElement(String elementName, String elementValue)
	{
		JElementList list = null;
		boolean bBreak = false;
		
		while (!bBreak && getNextElement()!= null)
		{
			list = _curNode.getChildren();
			// Text children have no child list, so getChildren returns null and they are passed
			// over.
			while (list != null && list.getNextElement() != null)
			{
				if (list._curNode.getElementName().equalsIgnoreCase(elementName) && list._curNode.getElementValue().equals(elementValue))
				{
					bBreak = true;
					break;
				}
			}
		}
		// Clears the cursor so that a failed search returns null instead of the last element
		// checked.
		if (!bBreak)
			_curNode = null;
	}
	
	private void p_findByName(String name)
	{
		while (getNextElement() != null)
		{
			if ((_curNode.getElementName()).equals(name))
				break;
		}
	}
	
	private void p_findByValue(String value)
	{
		while (getNextElement() != null)
		{
			if (value.equals(_curNode.getElementValue()))
				break;
		}
	}

	/**
	 * Find the next element according to the parameters of the last find call
	 */
	public JElement findNext() throws RuntimeException
	{
		// Resumes from the current cursor; after a search failed the cursor is null, so findNext
		// starts again at the first element.
		String name = (String)_searchParam.get(c_ELEMENT_NAME);
		String value = (String)_searchParam.get(c_ELEMENT_VALUE);
		
		// The stored keys decide the search: a name means by name or by child element, a value
		// alone means by value, otherwise by attribute.
		if (name != null)
		{
			if (value == null)
				p_findByName(name);
			else
				p_findByElement(name, value);
		}
		else
		if (value != null)
			p_findByValue(value);
		else
		{
			name = (String)_searchParam.get(c_ATTR_NAME);
			value = (String)_searchParam.get(c_ATTR_VALUE);
			if (name == null || value == null)
				throw (new RuntimeException("Invalid search parameters"));
			p_findByAttribute(name, value);
		}
		return _curNode;
	}
}
