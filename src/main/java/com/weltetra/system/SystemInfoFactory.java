package com.weltetra.system;

/**
 * Hands out the facts of the machine the process runs on.
 */
public class SystemInfoFactory
{
	/**
	 * Built once when the class loads and shared by every caller. SystemInfo keeps no state of its
	 * own.
	 */
	private static final SystemInfo _systemInfo = new SystemInfo();

	private SystemInfoFactory()
	{
	}

	public static SystemInfo getSystemInfo()
	{
		return _systemInfo;
	}
}
