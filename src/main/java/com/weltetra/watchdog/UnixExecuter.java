package com.weltetra.watchdog;

/**
 * Describes a Unix specific Executer. This class read the scripts:
 * nnstart.sh, nnstart.pl from the properties: watchdog.scripts.unix
 * (the script to run the update) and watchdog.checksite.unix
 * (the default ping script script).
 */
public class UnixExecuter extends Executer {

	/**
	 * Creates an instance of this class
	 */
    protected UnixExecuter() {
		super();
	}

	/**
     * Get watchdog.scripts parameter from the properties file.
     * In case the property does not exist (which should never happened)
     * the system returns nnstart.pl or nnstart.sh as a default.
     * @return property
     */
    protected String getDefinedScripts() {
        // Names are separated by ';' or ':' and checked in this order, so nnstart.pl wins over
        // nnstart.sh when both exist.
        return System.getProperty(IConstant.PROPERTY_SCRIPTS_UNIX,
                "nnstart.pl;nnstart.sh");
    }

    /**
     * Get the name of the script used to check the site
     * (checksite.pl by default)
     * @return the script name
     */
    protected String getCheckSiteScript() {
        // Run with an empty path, so it is found relative to the working directory.
        return System.getProperty(IConstant.PROPERTY_PING_SITE_UNIX,
                "checksite.pl");
    }
}
