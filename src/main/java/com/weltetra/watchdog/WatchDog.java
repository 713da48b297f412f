package com.weltetra.watchdog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

import tool.HandleFiles;
import tool.SoftwareUpdateLog;

/**
 * Implements the watch dog.
 */
public class WatchDog implements IConstant {

	/**
	 * Used to print log messages
	 */
	static Log log = LogFactory.getLog(WatchDog.class);

	/**
	 * The current directory
	 */
	protected static String currentDir = System.getProperty("user.dir")
			+ File.separator;

	/**
	 * Used to execute the distributed script
	 */
	private Executer executer = null;

	/**
	 * True in case we run the watch dog on a Unix machine
	 */
	protected static boolean isUnix;

	/**
	 * The interval time the watch dog waits between communications to the Site
	 * (default is 10 minutes)
	 */
	private long intervalInMilli;
	/**
	 * The server socket bound to the watchdog port
	 */
	private ServerSocket socket;

	/**
	 * stderr is redirected before logging is set up so that configuration errors end up in
	 * err.txt.
	 */
	public static void main(String[] args) {

		// everything that goes to System.err is written to the err.txt log
		redirectError(currentDir + IConstant.FILE_STANDARD_ERR);
		// create loggers for log4j
		setLogger();
		// sets the current thread to be called WatchDog
		Thread.currentThread().setName("WatchDog");
		// create the watch dog and start it
		WatchDog watchDog = new WatchDog();
		// start returns at once if the port is taken, so a second instance exits instead of
		// running.
		watchDog.start();
	}

	/**
	 * Initiate the watch Dog and read the properties file
	 */
	private void init() {
		log.info("Init watchdog. Load file " + currentDir
				+ IConstant.FILE_PROPERTIES);
		// Loading into the system properties lets every class read settings through
		// System.getProperty; a failed load leaves defaults in force.
		try (FileInputStream in = new FileInputStream(currentDir
				+ IConstant.FILE_PROPERTIES)) {
			System.getProperties().load(in);
		} catch (IOException e) {
			log.fatal("Failed to load properties file " + currentDir
					+ IConstant.FILE_PROPERTIES, e);
		}
		String os = System.getProperty("os.name");
		// Any os.name not starting with "win" is treated as Unix.
		if (os.substring(0, 3).equalsIgnoreCase("win")) {
			isUnix = false;
		} else {
			isUnix = true;
		}
		log.info("Os Machine is: " + (isUnix ? "Unix" : "Windows"));
		// create the status file with STATUS_REGULAR if it does not exist
		createStatusFile(STATUS_REGULAR, false);
		// save the properties
		saveProperties();
		// create the suited executer
		createExecuter();
	}

	/**
	 * Updates the interval time according to the given time in the properties
	 * file. Updates also the timeout for both the update process and the normal
	 * running process.
	 */
	private void saveProperties() {
		// get the interval time between connections to the Site
		long value = updateNumericProp(IConstant.PROPERTY_INTERVAL, 10, 1);
		// Value is already milliseconds; dividing by 60000 logs minutes.
		log.info("Set the interval to (minutes) " + value / (60 * 1000));
		// Reads back the millisecond value that updateNumericProp just stored.
		intervalInMilli = Long.parseLong(System
				.getProperty(IConstant.PROPERTY_INTERVAL));
		// get the update timeout
		value = updateNumericProp(IConstant.PROPERTY_UPDATE_TO, 30, 10);
		log.info("Set the update timeout to (minutes) " + value / (60 * 1000));
		// get the process timeout
		value = updateNumericProp(IConstant.PROPERTY_PROCESS_TO, 10, 2);
		log.info("Set the process timeout to (minutes) " + value / (60 * 1000));
	}

	/**
	 * Creates the status file in the given location with the given status
	 * 
	 * @param status
	 *            the status to be written into the status file
	 * @param override
	 *            true means that the file shall be created/overridden it is
	 *            needed. In case this parameter is false then in case the file
	 *            already exist it won't be created.
	 */
	private void createStatusFile(short status, boolean override) {
		if (override || !HandleFiles.isExists(currentDir + IConstant.FILE_STATUS)) {
			HandleFiles.writeToFile(currentDir + IConstant.FILE_STATUS, String
					.valueOf(status), false, false);
		}
	}

	/** 
	 * Start the watch dog by initializing all its parameters and properties
	 */
	private void start() {

		// if the server cannot bind to the configured port
		if (!bind()) {
			return;
		}
		log.info("===========================================");
		// initialize
		init();
		log.info("The watchdog is up. Check the Site every (minutes) "
				+ intervalInMilli / (60 * 1000));
		while (true) {
			synchronized (this) {
				// update the file that represents the last
				// time the watchdog checked the site
				updateLastCheckDate();
				// process according to the current status
				process();
				// wait till next process time
				try {
					// The monitor is held during processing and released during the wait; nothing
					// notifies, so it is a timed pause.
					wait(intervalInMilli);
				} catch (InterruptedException e) {
					log.error("Interrupted during wait action ", e);
				}
			}
		}
	}

	/**
	 * Updates the last date called in the last date file. If the file does not
	 * exists the method creates the file.
	 */
	private void updateLastCheckDate() {
		HandleFiles.writeToFile(currentDir + IConstant.FILE_LAST_CHECK_DATE,
				new Date().toString(), false, false);
	}

	/**
	 * Act according to the status read from the status file: check the site,
	 * start the update or reset the data
	 */
	private void process() {
		boolean resetData = false;
		try {
			// get the current status of the watch dog
			short status = readStatus();
			switch (status) {
			case STATUS_REGULAR:
				CheckSite();
				break;
			case STATUS_REQUIRED_UPDATE:
				startUpdate();
				break;
			case STATUS_FINISH_UPDATING:
			// Finding updating or finished at the start of a cycle means a previous update is over
			// or stalled, so the state is reset.
			case STATUS_UPDATING:
			default:
				// reset the data
				resetData = true;
				break;
			}
		} catch (Exception e) {
			log.error("Failed to read status file status.watchdog", e);
			// An unreadable or non-numeric status file is also treated as needing a reset.
			resetData = true;
		}
		// do we reset the status & delete In Dir
		if (resetData)
			resetData();
		// do we need to reload the properties file
		checkSelfRestart();
	}

	/**
	 * Re sets the status to STATUS_REGULAR and deletes the IN directory.
	 */
	private void resetData() {
		if (log.isDebugEnabled())
			log.debug("Reset data (i.e. delete " + DIR_IN + " and update "
					+ FILE_STATUS + ")");
		// Deletes the In directory before the status goes back to regular, so a later request
		// finds no old files.
		deleteDir(currentDir + DIR_IN);
		// set the status back to regular
		createStatusFile(STATUS_REGULAR, true);
	}

	/**
	 * Start the update process.
	 */
	private void startUpdate() {
		log.info("Software Update is Required");
		boolean success = true;
		// the reason Out/result.xml gives for a failure
		StringBuffer reason = new StringBuffer(ERR_STR_NO_EXE_TO_RUN);
		// do we have any file to run?
		if (!isExecuterCanRun()) {
			success = false;
			log.warn("Found no file to execute in " + DIR_IN);
		} else {
			// inform the system that software is being
			// updated and wait !
			createStatusFile(STATUS_UPDATING, true);
			try {
				// run the suiting script
				boolean done = executer.execute();
				if (done) {
					resetData();
				}else{
					// delete all data
					resetData();
					// save state error logs to the out directory
					saveResultFile(STATE_ERROR,
							new StringBuffer(ERR_STR_NO_EXE_TO_RUN));
				}
			} catch (Exception e) {
				// The error result, with this exception as its reason, and the reset happen in the
				// block below.
				log.error("Failed to run the update script", e);
				reason = new StringBuffer("Failed to run the update script: " + e);
				success = false;
			}
		}
		// in case of failure, report the error and reset the data
		if (!success) {
			// save state error logs to the out directory
			saveResultFile(STATE_ERROR, reason);
			// re set the state
			createStatusFile(STATUS_REGULAR, true);
			// delete all data
			deleteDir(currentDir + DIR_IN);
		}
	}

	/**
	 * Check if there is any file to be run as part of the update (updating or
	 * installing new program version) process.
	 * 
	 * @return true in case there is a file to run
	 */
	private boolean isExecuterCanRun() {
		return executer.isExecuterExist();
	}

	/**
	 * Creates an executer (either a Unix or Windows) to run the script
	 * included in the Distributed data.
	 */
	private void createExecuter() {
		if (isUnix)
			executer = new UnixExecuter();
		else
			executer = new WinExecuter();
	}

	/**
	 * Save the given message in a log file
	 * 
	 * @param state
	 *            the state of the update process (OK, ERROR...)
	 * @param log
	 *            the string representing the message to be saved
	 */
	private void saveResultFile(short state, StringBuffer log) {
		// save error messages for the software that runs in the Site
		SoftwareUpdateLog sulog = new SoftwareUpdateLog(state, log, new Date());
		// Out is created on demand; the result file is overwritten each time.
		HandleFiles.createDir(WatchDog.currentDir + DIR_OUT);
		HandleFiles
				.writeToFile(WatchDog.currentDir + DIR_OUT + FILE_LOG, sulog
						.toXML(), false, false);
	}

	/**
	 * Checks if the restart.watchdog file exists in the current directory. If
	 * it exists, the watchdog reloads the properties file, changes its
	 * timeouts accordingly and deletes the file.
	 */
	private void checkSelfRestart() {
		String fileName = WatchDog.currentDir + "restart.watchdog";
		if (HandleFiles.isExists(fileName)) {
			// read the new properties; the millisecond values stored by the last load go first,
			// so that a key the file leaves out takes its default again
			log.info("Required to reload the properties file");
			System.clearProperty(IConstant.PROPERTY_INTERVAL);
			System.clearProperty(IConstant.PROPERTY_UPDATE_TO);
			System.clearProperty(IConstant.PROPERTY_PROCESS_TO);
			// init also re-checks the status file and rebuilds the executer.
			init();
			// delete restart.watchdog file
			HandleFiles.deleteFile(fileName);
		}
	}

	/**
	 * Run the check-site script and log its result.
	 */
	private void CheckSite() {
		if (log.isDebugEnabled())
			log.debug("Check the Site...");
		try {
			String ret = executer.checkSite();
			if (log.isDebugEnabled())
				log.debug("The script execution result: " + ret);
		} catch (Exception e) {
			log.error("Failed to execute check-site script", e);
		}
	}

	/**
	 * Deletes the given directory (with all its files and subdirectories) .
	 * 
	 * @param dir
	 *            the directory to be deleted.
	 */
	private void deleteDir(String dir) {
		HandleFiles.deleteDir(dir);
	}

	/**
	 * Read the status file
	 * 
	 * @return the status
	 */
	static short readStatus() throws NumberFormatException {
		// get the status from the file
		String status = HandleFiles.readToString(currentDir + FILE_STATUS);
		// A missing or non-numeric file surfaces as an exception from here, which callers treat as
		// a reset or keep polling.
		return Short.parseShort(status.trim());
	}

	/**
	 * This method is responsible to update the property
	 * 
	 * @param propertyName
	 *            the name of the property to be updated
	 * @param defaultValueInMin
	 *            the default value in minutes
	 * @param minimumValueInMin
	 *            the minimum value allowed for the property to take in minutes
	 * @return the property's value in milli seconds
	 */
	private long updateNumericProp(String propertyName, int defaultValueInMin,
			int minimumValueInMin) {
		String str = System.getProperty(propertyName, String
				.valueOf(defaultValueInMin));
		long value;
		try {
			value = Long.parseLong(str);
			// Values below the minimum fall back to the default, not the minimum; e.g. interval 0
			// becomes 10 minutes.
			if (value < minimumValueInMin)
				value = defaultValueInMin;
		} catch (NumberFormatException nfe) {
			log.error("Wrong interval value " + str + " for property "
					+ propertyName);
			value = defaultValueInMin;
		}
		// Minutes to milliseconds: 10 becomes 600000.
		value *= (60 * 1000);
		// Stored back so readers later see milliseconds; calling this again on the stored value
		// would scale it twice, so a reload clears it first.
		System.setProperty(propertyName, String.valueOf(value));
		return value;
	}

	/**
	 * Initialize the loggers and the levels of the loggers.
	 */
	private static void setLogger() {
		// if there is no logs directory we create a new one
		File dir = new File(IConstant.DIR_LOG);
		if (!dir.exists()) {
			boolean success = dir.mkdir();
			if (!success) {
				System.err.println("Faied to create logs directory");
				System.err.flush();
			}
		}
		// configure the logger according to the log4j.properties file
		PropertyConfigurator.configure("log4j.properties");
	}

	/**
	 * Redirects any message to System.err and persist them in a file (err.txt)
	 * 
	 * @param logName
	 *            the file where we save all messages
	 */
	private static void redirectError(String logName) {
		try {
			System
					.setErr(new PrintStream(new BufferedOutputStream(
							new FileOutputStream(logName)), true));
		} catch (Throwable e) {

		}
	}

	/**
	 * Try and bind to a TCP port on this machine
	 * 
	 * @return true: if could bind the given port. False: Otherwise.
	 */
	private boolean bind() {
		try {
			// Used when watchdog.port is missing or not a number, and always on first start since
			// properties are loaded only after binding.
			int port = 8445;
			try {
				port = Integer.parseInt(System
						.getProperty(IConstant.PROPERTY_PORT));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			// The socket is kept open to hold the port as a single-instance lock; it never accepts
			// connections.
			socket = new ServerSocket(port);
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}

}
