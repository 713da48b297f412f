package com.weltetra.watchdog;

import com.weltetra.common.process.ProcessEngine;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines an abstract Executer. Read the status of the updated software and in
 * case the updating started running the script
 */
public abstract class Executer {
	/**
	 * Used to print log messages
	 */
	static Log log = LogFactory.getLog(Executer.class);

	/**
	 * The files that may be used to run the Updated process. (e.g
	 * nnstart.bat...)
	 */
	private String[] filesToExecute = null;

	/**
	 * Used by the inherited class to get a list of files that may be executed
	 */
	protected Executer() {
		// get the scripts that might be executed
		createDefinedScripts();
	}

	/**
	 * Create an array from the property watchdog.scripts
	 */
	private void createDefinedScripts() {
		// Called from the superclass constructor, so subclass fields are not yet initialised here;
		// getDefinedScripts must rely only on system properties.
		String scripts = getDefinedScripts();
		// initiate string tokenizer
		StringTokenizer st = new StringTokenizer(scripts, ";:");
		// store the file names in filesToExecute array
		filesToExecute = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			filesToExecute[i++] = name;
		}
		// log the new Executer
		logExecuter();
	}

	/**
	 * Log the new Executer
	 */
	private void logExecuter() {
		StringBuffer sb = new StringBuffer();
		if (filesToExecute != null) {
			for (int i = 0; i < filesToExecute.length; i++) {
				sb.append("[");
				sb.append(filesToExecute[i]);
				sb.append("] ");
			}
		}
		log
				.info("Executer Created with the following files: "
						+ sb.toString());
	}

	/**
	 * Get watchdog.scripts parameter from the properties file.
	 * 
	 * @return property
	 */
	protected abstract String getDefinedScripts();

	/**
	 * Get the name of the script used to check the site
	 * 
	 * @return the script name
	 */
	protected abstract String getCheckSiteScript();

	/**
	 * Check if exists a file that may be run in order to update the software
	 * 
	 * @return true in case a file is found that might start the install
	 *         procedure process
	 */
	protected boolean isExecuterExist() {
		// Scripts are probed in the configured order under currentDir + "In/"; the first one
		// present on disk counts.
		if (filesToExecute != null) {
			for (int i = 0; i < filesToExecute.length; i++) {
				String fileName = filesToExecute[i];
				File file = new File(WatchDog.currentDir + IConstant.DIR_IN
						+ fileName);
				if (file.exists()) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Get the name of a file that may be used to run the update process
	 * 
	 * @return the name of the file
	 */
	protected String getFileToExecute() {
		// Uses the same order as isExecuterExist, so after that check passes this returns the
		// first existing file rather than null.
		if (filesToExecute != null) {
			for (int i = 0; i < filesToExecute.length; i++) {
				String fileName = filesToExecute[i];
				File file = new File(WatchDog.currentDir + IConstant.DIR_IN
						+ fileName);
				if (file.exists()) {
					return fileName;
				}
			}
		}
		log.warn("There are no file(s) to be executed.");
		return null;
	}

	/**
	 * Run the suiting script of this executer.
	 * 
	 * @return returns true when the process of updating finished successfully
	 *         (status in the status.watchdog file finished updating). Otherwise
	 *         (the timeout elapsed) returns false.
	 */
	protected final boolean execute() throws Exception {
		// Runs in the background so the update script can work while this thread polls the status
		// file; completion is judged by the status file, not by process exit.
		runProcess(WatchDog.currentDir + IConstant.DIR_IN, getFileToExecute(),
				null, true);
		return waitFor();
	}

	/**
	 * Wait for the process of updating to complete
	 */
	private boolean waitFor() {
		// get the timeout value
		long timeoutInMilli = Long.parseLong(System
				.getProperty(IConstant.PROPERTY_UPDATE_TO));
		log.info("Wait " + timeoutInMilli + " for the process to finish.");
		long limit = System.currentTimeMillis() + timeoutInMilli;
		// The status is first read only after one full minute, so a timeout under a minute still
		// waits one pass.
		while (System.currentTimeMillis() <= limit) {
			// wait needs the monitor; nothing here notifies, so it acts as a timed sleep.
			synchronized (this) {
				try {
					// sleep for a minute
					wait(60000);
				} catch (InterruptedException e) {
					log.error("Interuped exception ", e);
				}
			}
			try {
				// Any status other than finished, including regular, keeps polling until the
				// limit.
				short status = getStatus();
				switch (status) {
				case IConstant.STATUS_FINISH_UPDATING:
					log
							.info("Update finished. (The status in status.watchdog file is 3)");
					return true;
				case IConstant.STATUS_UPDATING:
					// do nothing
					break;
				}
			} catch (NumberFormatException nfe) {
				// An unreadable status file is logged and polling continues rather than aborting
				// the wait.
				log.error("Failed to read file status.watchdog", nfe);
			}
		}
		log.warn("Timeout elapse. Process didn't finish within the defined timeout");
		return false;
	}

	/**
	 * Read the status file
	 * 
	 * @return the status
	 */
	private short getStatus() throws NumberFormatException {
		return WatchDog.readStatus();
	}

	/**
	 * Execute the check Site script and return the output generated by the
	 * script
	 * 
	 * @return the output of the script execution or null in case there is no
	 *         script to check site
	 */
	public String checkSite() {
		try {
			if (log.isDebugEnabled())
				log.debug("Executing a script in order to check the site");
			// get the checkSite script
			ProcessEngine processEngine = runProcess("", getCheckSiteScript(),
					new String[] { System.getProperty(IConstant.PROPERTY_SITE_PORT) }, false);
			if (null == processEngine)
				return null;
			return processEngine.getReturnString().toString();
		} catch (Exception e) {
			log.error("Failed to check the site " + e.toString());
		}
		return null;
	}

	/**
	 * Run the defined script/exe/...
	 * 
	 * @param scriptPath
	 *            the path to the script that has to be performed
	 * @param scriptName
	 *            the name of the script to be run
	 * @param params
	 *            some parameters to be passed to the script after its path
	 * @param runInBG
	 *            defined if the script should run in background
	 * @return the processEngine that has been created in order to run this
	 *         script
	 * @throws Exception
	 */
	private ProcessEngine runProcess(String scriptPath, String scriptName,
			String[] params, boolean runInBG) throws Exception {
		// A null script name makes determine throw, which reaches checkSite's catch or execute's
		// caller.
		ScriptCmdCreator scc = new ScriptCmdCreator(scriptPath, scriptName,
				params);
		String[] cmd = scc.determine();
		// Every spawned process, background or not, gets watchdog.processTimeout milliseconds.
		ProcessEngine processEngine = new ProcessEngine(cmd, Long
				.parseLong(System.getProperty(IConstant.PROPERTY_PROCESS_TO)));
		if (runInBG)
			processEngine.start();
		else
			processEngine.runProcess();
		return processEngine;
	}
}
