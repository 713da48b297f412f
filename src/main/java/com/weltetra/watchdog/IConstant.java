package com.weltetra.watchdog;

import java.io.File;

/**
 * Constant values used in the watch dog application
 */
public interface IConstant {

	/**
	 * The err output file
	 */
	public static final String FILE_STANDARD_ERR = "err.txt";

	/**
	 * The properties file
	 */
	public static final String FILE_PROPERTIES = "watchdog.properties";

	/**
	 * The file that contains the status of the watch dog.
	 */
	public static final String FILE_STATUS = "status.watchdog";

	/**
	 * Represents the last date the watch dog checked the site
	 */
	public static final String FILE_LAST_CHECK_DATE = "lastCheckDate.watchdog";

	/**
	 * The file where the result logs are saved
	 */
	public static final String FILE_LOG = "result.xml";

	/**
	 * The directory where the result logs are saved
	 */
	public static final String DIR_LOG = "logs";

	/**
	 * The directory to be used for input data.
	 */
	public static final String DIR_IN = "In" + File.separator;

	/**
	 * The directory to be used for putting data to be used by software that
	 * runs the update process.
	 */
	public static final String DIR_OUT = "Out" + File.separator;

	/**
	 * The properties from the watchdog.properties file
	 */
	public static final String PROPERTY_PORT = "watchdog.port";
	/**
	 * The timeout and interval values are written in minutes but rewritten in milliseconds at
	 * startup.
	 */
	public static final String PROPERTY_INTERVAL = "watchdog.intervalTime";
	public static final String PROPERTY_UPDATE_TO = "watchdog.upgradeTimeout";
	public static final String PROPERTY_PROCESS_TO = "watchdog.processTimeout";
	public static final String PROPERTY_PING_SITE_WIN = "watchdog.checksite.win";
	public static final String PROPERTY_PING_SITE_UNIX = "watchdog.checksite.unix";
	public static final String PROPERTY_SCRIPTS_WIN = "watchdog.scripts.win";
	public static final String PROPERTY_SCRIPTS_UNIX = "watchdog.scripts.unix";
	/**
	 * Its value becomes the first command element for .pl scripts.
	 */
	public static final String PROPERTY_PERL_PATH = "perlPath";
	public static final String PROPERTY_SITE_PORT = "site.port";

	/**
	 * Update statuses used to read the content of the status file
	 */
	public static final short STATUS_REGULAR = 0;
	/**
	 * The status file holds one of these numbers as text; 1 asks the watchdog to run the update on
	 * its next cycle.
	 */
	public static final short STATUS_REQUIRED_UPDATE = 1;
	/**
	 * Written by the watchdog itself just before launching the update script.
	 */
	public static final short STATUS_UPDATING = 2;
	/**
	 * Expected to be written by the update script when it completes; execute treats it as success.
	 */
	public static final short STATUS_FINISH_UPDATING = 3;

	/**
	 * State representing the update OK state
	 */
	public static final short STATE_OK = 0;

	/**
	 * State representing the an error state
	 */
	public static final short STATE_ERROR = 1;

	/**
	 * When no executable file runs as a result to the updating process an error
	 * is printed described below
	 */
	public static final String ERR_STR_NO_EXE_TO_RUN = "The distributed Software is not recognized as Site related Software.";
}
