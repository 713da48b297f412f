package com.weltetra.watchdog;

/**
 * Describes a Windows specific Executer. This class read the scripts:
 * nnstart.bat, nnstart.exe and nnstart.pl from the properties: watchdog.scripts.win
 * (the script to run the update) and watchdog.checksite.win (the default ping 
 * script script).
 */
public class WinExecuter extends Executer {

	/**
	 * Creates an instance of this class
	 */
    protected WinExecuter() {
		super();
	}

	/**
     * Get watchdog.scripts parameter from the properties file.
     * In case the property does not exist (which should never happened)
     * the system returns nnstart.bat or nnstart.exe or nnstart.pl as a default.
     * @return property
     */
    protected String getDefinedScripts() {
        // Checked in this order, so nnstart.bat is preferred when several exist.
        return System.getProperty(IConstant.PROPERTY_SCRIPTS_WIN,
                "nnstart.bat;nnstart.exe;nnstart.pl");
    }

    /**
     * Get the name of the script used to check the site
     * (checksite.bat by default)
     * @return the script name
     */
    protected String getCheckSiteScript() {
        // Run with an empty path, so it is found relative to the working directory.
        return System.getProperty(IConstant.PROPERTY_PING_SITE_WIN,
                "checksite.bat");
    }
}
