package com.weltetra.system;

import java.io.File;

import tool.HandleFiles;
import tool.NetworkInfo;

/**
 * Facts about this machine. A getter gives null where the platform does not tell the fact.
 */
public class SystemInfo
{
	private static final String c_DMI_PATH = "/sys/class/dmi/id/";

	/**
	 * Package-private: code outside this package gets the shared instance from SystemInfoFactory.
	 */
	SystemInfo()
	{
	}

	public String getOsName()
	{
		return System.getProperty("os.name");
	}

	public String getOsArch()
	{
		return System.getProperty("os.arch");
	}

	public String getMac()
	{
		return NetworkInfo.getMacAddress();
	}

	public String getSystemManufacturer()
	{
		return readDmi("sys_vendor");
	}

	public String getSystemModel()
	{
		return readDmi("product_name");
	}

	public String getBiosVersion()
	{
		return readDmi("bios_version");
	}

	/**
	 * No platform source for the display's plug-and-play id is read here.
	 */
	public String getDisplayPNPId()
	{
		return null;
	}

	/**
	 * No platform source for the volume serial number is read here.
	 */
	public String getVolumeSerialNumber()
	{
		return null;
	}

	/**
	 * No platform source for the hardware abstraction layer is read here.
	 */
	public String getHardwareAbstractionLayer()
	{
		return null;
	}

	/**
	 * Reads one DMI file by name, e.g. sys_vendor from /sys/class/dmi/id/sys_vendor. Gives null
	 * when the file is missing or unreadable, as on platforms without that directory.
	 */
	private String readDmi(String name)
	{
		File file = new File(c_DMI_PATH + name);
		if (!file.canRead())
			return null;
		String value = HandleFiles.readToString(file);
		// Trimmed so the line break that ends the file's text is not part of the value.
		return value == null ? null : value.trim();
	}
}
