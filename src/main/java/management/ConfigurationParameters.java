package management;

/**
 * The site's configuration, read from the system properties.
 */
public class ConfigurationParameters
{
	/**
	 * Read on every call, so a change to the system property is seen at once.
	 */
	private static final String c_SITE_ID = "siteServer.siteID";

	private static ConfigurationParameters _instance = null;

	private ConfigurationParameters()
	{
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized ConfigurationParameters getInstance()
	{
		if (_instance == null)
		{
			_instance = new ConfigurationParameters();
		}
		return _instance;
	}

	/**
	 * @return the site's id, or null when the siteServer.siteID property is not set
	 */
	public String getSiteID()
	{
		return System.getProperty(c_SITE_ID);
	}
}
