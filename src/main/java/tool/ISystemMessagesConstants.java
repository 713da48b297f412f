package tool;

import java.io.File;

/**
 * Holds the constants used to describe system message nodes.
 */
public interface ISystemMessagesConstants {
	
	/**
	 * The name of the SystemMessage Node ID
	 */
	public static final String c_ID = "ID";
	
	/**
	 * The name of the SystemMessage Node Message
	 */
	public static final String c_MESSAGE = "Message";
	
	/**
	 * The name of the SystemMessage Node Name
	 */
	public static final String c_NAME = "Name";

    /**
     * The name of the SystemMessage Node MessageFormat
     */
    public static final String c_MESSAGE_FORMAT="MessageFormat";
	
	/**
	 * Platform dependent file sperator
	 */
	public static final String c_FILE_SEPERATOR = File.separator;
	
}
