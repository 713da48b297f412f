package tool;

import java.util.Enumeration;
import java.util.Vector;

import logger.Logger;

/**
 * Splits a SmartString by a char, by a string, or into startStr...closeStr spans. The first two
 * modes split eagerly in the constructor, and the third finds spans lazily.
 */
public class SmartStringTokenizer {

	/**
	 * _string field represents the original SmartString to parse
	 */
	private SmartString _string = null;

	/**
	 * delm field represents the delimeter of the string
	 */
	private char _delim;

	/**
	 * _length field represents the length of the string to parse
	 */
	private int _length = -1;

	/**
	 * elements field represents vector of elements
	 */
	private Vector _elements = null;


	/**
	 * _enum field represents enumeration of the vector of elements 
	 */
	private Enumeration _enum = null;

        /**
         * _closeStr field represents the close string
         */
        private String _closeStr = null;
        
        /**
         * _delString field represents the delimiter string
         */
        private String _delString = null;
            
        /**
         * _startStr field represents the start string
         */
        private String _startStr = null;
        
        /**
         * end field represents the end position of the string
         */
        private int end = 0;
    
        /**
         * isEndOfString
         */
        private boolean isEndOfString = false;
        
        /**
         * isVectorUpdated
         */
        private boolean isVectorUpdated = false;
    
        /**
         * start field represents the start position of string
         */
        private int start = 0;
        
	/**
	 * default cunstructor
	 */
	public SmartStringTokenizer() {
		this._string = new SmartString();
	}

	/**
	 * complex cunstructor
	 * @param string - original SmartString to parse
	 * @param delim - delimeter of the string
	 */
	public SmartStringTokenizer(SmartString string, char delim) {
		// The char delimiter mode. Empty pieces between adjacent delimiters are kept, but a
		// trailing empty piece is not.
		this._string = string;
		this._delim = delim;
		this._length = string.length();
		this._elements = new Vector();
		updateCharDelimiterVector();
                isVectorUpdated = true;
	}
        
        /**
         * complex cunstructor
         * @param string - source SmartString object
         * @param delString - delimiter
         */
        
        public SmartStringTokenizer(SmartString string, String delString) {
            this._string = string;
            this._delString = delString;
            this._length = string.length();
            this._elements = new Vector();
            // An empty _delString would find a match at every position without moving start, so it
            // must be non-empty.
            updateStringDelimiterVector();
            isVectorUpdated = true;
        }
        
        /**
         * complex constructor
         * @param string - source SmartString object
         * @param startStr - start string
         * @param closeStr - close string
         */
        public SmartStringTokenizer(SmartString string, String startStr, String closeStr) {                    
            // The start/close mode. hasMoreElements stays true until getNextXMLString has failed
            // once.
            this._string = string;
            this._startStr = startStr;
            this._closeStr = closeStr;
            this._length = string.length();
        }
        
        /**
         * Returns true if there are more elements in vector or the end of the XML case string was not reached
         * @return boolean
         */
        public boolean hasMoreElements() {
            if (isVectorUpdated) {
                return _enum.hasMoreElements();
            }
            // Lazy mode cannot know in advance whether another span exists. So this can be true
            // while the next call returns null.
            return !isEndOfString;
            
        }
        
    /**
     * Returns the vector of elements
     * @return the vector of elements
     */
	public Vector get_elements() {
		return _elements;
    }
        
    /**
	 * Returns the next string in _string using start string and end string
	 * @return the next string, or null if none was found
	 */
	public SmartString getNextXMLString() {	
            // The search resumes at the last close index, not after it, so overlapping start/close
            // strings can be found again.
            start = _string.indexOf(_startStr, end);
            try {
                if(start != -1) {
                    // The close marker is looked for after the start marker, which may be the same
                    // string.
                    end = _string.indexOf(_closeStr, start + _startStr.length());
                    if(end != -1) {
                        // The span includes both markers, for example "<a>x</a>" when startStr is
                        // "<a>" and closeStr is "</a>".
                        return _string.subSmartString(start, end + _closeStr.length());
                    }						
                }
                // Reached when either marker is missing. Any trailing text without a close marker
                // is dropped.
                isEndOfString = true;
            }   
            catch (Throwable e) {
                Logger.ERROR("Error parsing with SmartStringTokenizer. start = "+_startStr + ", End string = " + _closeStr, e);
            }
            return null;
        } 


	/**
	 * Returns the next element in _enum, or the next XML string
	 * @return the next element
	 */
	public Object nextElement() {
          if (isVectorUpdated) {
              return _enum.nextElement();
          }
          else {
              return getNextXMLString();
          }
    }
        
        

        /**
	 * Fills the vector of elements regarding the CHAR delimeter and string to parse
	 */
	public void updateCharDelimiterVector() {
		// Relies on start being 0, so calling this again would append duplicates from a stale
		// position.
		end = _string.indexOf(String.valueOf(_delim));
                try {
                    while ( end !=-1 ) {
                        this._elements.addElement(_string.subSmartString(start, end));
                        // For example, with "a,b,,c" and ',' this gives "a", "b", "", "c".
                        start = end + 1;
                        end = _string.indexOf(String.valueOf(_delim),end+1);
                    }
                    // Input "a," gives only "a", and empty input gives no elements.
                    if ( start < _length ) {
                        this._elements.addElement(_string.subSmartString(start, _length));
                    } 
                    // _enum is set only if no exception occurred. Otherwise hasMoreElements throws
                    // NullPointerException.
                    this._enum = this._elements.elements();                    
                }   
                catch (Throwable e) {
                    Logger.ERROR("Error parsing with SmartStringTokenizer. _delm = " + String.valueOf(_delim), e);
                }
     }


	/**
	 * Fills the vector of elements regarding the STRING delimeter and string to parse
	 */
	public void updateStringDelimiterVector() {
            
		end = _string.indexOf(_delString);
                
                try {                    
                    while ( end !=-1 ) {
                        this._elements.addElement(_string.subSmartString(start, end));
                        // Skips the whole delimiter. For example, "a::b" with "::" gives "a", "b".
                        start = end + _delString.length();
                        end = _string.indexOf(_delString,end+_delString.length());
                    }
                    
                    if ( start < _length ) {                   
                        this._elements.addElement(_string.subSmartString(start, _length));
                    } 
                    this._enum = this._elements.elements();                    
                }   
                catch (Throwable e) {
                    Logger.ERROR("Error parsing with SmartStringTokenizer. _string = " + _string.toString(), e);
                }
        }

}
