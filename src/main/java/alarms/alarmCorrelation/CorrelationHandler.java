package alarms.alarmCorrelation;

import java.util.HashMap;

import logger.Logger;

/**
 * Reports system alarms to the log.
 */
public class CorrelationHandler
{
	private static CorrelationHandler _instance = null;

	private CorrelationHandler()
	{
	}

	public static synchronized CorrelationHandler getInstance()
	{
		// Synchronized so that threads asking at the same time all get the one instance.
		if (_instance == null)
		{
			_instance = new CorrelationHandler();
		}
		return _instance;
	}

	/**
	 * @param alarmId the id of the system alarm
	 * @param raised true when the alarm is raised, false when it is cleared
	 * @param params the alarm's parameters
	 */
	public void handleSystemAlarm(int alarmId, boolean raised, HashMap<String, String> params)
	{
		// A null params map is written as "null", since string concatenation turns null into that
		// text.
		Logger.SYSTEM("System alarm " + alarmId + (raised ? " raised" : " cleared") + " params: " + params);
	}
}
