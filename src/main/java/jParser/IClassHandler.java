/*
 * Receives the parse events DocHandler forwards: document start and end, each element's start, its
 * attributes or text through set, and its end.
 */
package jParser;

import java.util.Hashtable;

import org.xml.sax.SAXException;

public interface IClassHandler 
{
	public void startDoc() throws SAXException;
	public void endDoc() throws SAXException;
	public void start(String tagName) throws SAXException;
	/**
	 * find is true only when a search matched at this element and no values remain to be matched.
	 */
	public void end(String name,boolean find) throws SAXException;
	public void set(String name,String value) throws SAXException;
	public void set(String name,Hashtable attrs) throws SAXException;
	public Object getSearchResult();
	public String getTagName();
}
