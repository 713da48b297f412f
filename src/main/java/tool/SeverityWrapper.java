/*
 * Wraps a short severity level and maps it to display text and to a shared boxed Short; the levels
 * rise from clear (-10) through OK (0) to critical (4), so comparing the numbers orders them.
 */
package tool;

public class SeverityWrapper{
	
	public static final short c_CLEAR_SEVERITY = -10;
	public static final short c_OK_SEVERITY = 0;
	public static final short c_INFO_SEVERITY = 1;
	public static final short c_WARNING_SEVERITY = 2;
	public static final short c_ERROR_SEVERITY = 3;
	public static final short c_CRITICAL_SEVERITY = 4;
	
	/**
	 * Returned for any level outside the six named ones; -9 is not itself a named level, so
	 * getDesc gives an empty text for it.
	 */
	public static final Short c_UNKNOWN_SEVERITY_OBJ = new Short((short)-9);
	public static final Short c_CLEAR_SEVERITY_OBJ = new Short(c_CLEAR_SEVERITY); 
	public static final Short c_OK_SEVERITY_OBJ = new Short(c_OK_SEVERITY);
	public static final Short c_INFO_SEVERITY_OBJ = new Short(c_INFO_SEVERITY);
	public static final Short c_WARNING_SEVERITY_OBJ = new Short(c_WARNING_SEVERITY);
	public static final Short c_ERROR_SEVERITY_OBJ = new Short(c_ERROR_SEVERITY);
	public static final Short c_CRITICAL_SEVERITY_OBJ = new Short(c_CRITICAL_SEVERITY);
	
	private static final String c_CLEAR_TEXT = "Clear";
	private static final String c_OK_TEXT = "OK";
	private static final String c_INFO_TEXT = "Info";
	private static final String c_WARNING_TEXT = "Warning";
	private static final String c_ERROR_TEXT = "Error";
	private static final String c_CRITICAL_TEXT = "Critical";
	
	private short _level;
	
	public SeverityWrapper(short i_severity){
		_level = i_severity;
	}
	
	/**
	 * Also returns true when both levels are equal, so it acts as greater-or-equal; for example
	 * INFO (1) against INFO (1) gives true.
	 */
	public boolean greaterThen(SeverityWrapper sw){
		if(_level >= sw._level)
			return true;
		return false;
	}
	
	public short get_severity() {
		return _level;
	}
	public void set_severity(short new_severity) {
		_level = new_severity;
	}

	public String toString(){
		return String.valueOf(_level);
	}
	public String getDesc(){
		return getDesc(_level);
	}
	
	/**
	 * Unknown levels, including -9, yield an empty string rather than null.
	 */
	public static String getDesc(short level){
		switch(level){
		case c_OK_SEVERITY: return c_OK_TEXT;
		case c_INFO_SEVERITY: return c_INFO_TEXT;
		case c_WARNING_SEVERITY: return c_WARNING_TEXT;
		case c_ERROR_SEVERITY: return c_ERROR_TEXT;
		case c_CRITICAL_SEVERITY: return c_CRITICAL_TEXT;
		case c_CLEAR_SEVERITY: return c_CLEAR_TEXT;
		default : return "";
	}
		
	}
	public Short getSeverityAsShort() {
		return getSeverityAsShort(_level);
	}
	/**
	 * Returns one of the shared constants instead of boxing a new Short, so each level always maps
	 * to the same object; for example 7 maps to the unknown object holding -9.
	 */
	public static Short getSeverityAsShort(short i_level) {
		
		switch(i_level){
		case c_OK_SEVERITY: return 	c_OK_SEVERITY_OBJ;
		case c_INFO_SEVERITY: return 	c_INFO_SEVERITY_OBJ;
		case c_WARNING_SEVERITY: return 	c_WARNING_SEVERITY_OBJ;
		case c_ERROR_SEVERITY: return 	c_ERROR_SEVERITY_OBJ;
		case c_CRITICAL_SEVERITY: return 	c_CRITICAL_SEVERITY_OBJ;
		case c_CLEAR_SEVERITY: return c_CLEAR_SEVERITY_OBJ;
		default : return c_UNKNOWN_SEVERITY_OBJ;
	}
		
	}
	
	
}
