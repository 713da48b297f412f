package tool;

import jParser.JAXPValidation;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Tools
{

	/*
	* this function return the Date that correspond to the GMT time.
	*/
	public static Date getDateGMTTime()
	{
		Date date = new Date();
		// Formats the current time as a GMT string and parses it back, so the result is the same
		// instant without its milliseconds.
		Date GMTDate = new Date(date.toGMTString());

		return(GMTDate);
	}

	/*
	* this function return the string representation of the Date that correspond
	* to the GMT time.
	*/
	public static String getGMTTime()
	{
		Date GMTTime = getDateGMTTime();

		DateFormat format = DateFormat.getDateTimeInstance();
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return(format.format(GMTTime));
	}



	/*
	* Checks a dotted four-part address (each part 0-254) and resolves it.
	* Throws an exception if the address is rejected.
	*/
	public static InetAddress checkIPRangeValidity(String IPString) throws Exception
	{

		// Throws NullPointerException when IPString is null.
		if (IPString.trim().equals(""))
		{
			throw(new Exception("Illegal IP address"));
		}

		StringTokenizer st = new StringTokenizer(IPString, ".");

		String value = null;
		int subVal = 0;
		boolean bRez = true;

		if (st.countTokens() == 4)
		{
			try
			{
				while (st.hasMoreTokens())
				{
					value = st.nextToken();
					subVal = Integer.parseInt(value);

					// 255 is rejected here, while isIP accepts it.
					if ((subVal < 0) || (subVal > 254))
					{
						bRez = false;

						break;
					}
				}
			}
			catch (Throwable ex)
			{
				bRez = false;
			}
		}
		else
		{
			bRez = false;
		}

		if (bRez == false)
		{
			throw (new Exception("Illegal IP address"));
		}

		return InetAddress.getByName(IPString);
	}


	public static String getNumberFormat(double nuberForFormat)
	{
		DecimalFormat decimalFormat = new DecimalFormat();

		// Example: 3.14159 gives "3.1", 1234.0 gives "1234"; no grouping separators.
		decimalFormat.setMaximumFractionDigits(1);
		decimalFormat.setGroupingUsed(false);

		return decimalFormat.format(nuberForFormat);
	}


	/*
	This function check if the string contains an invalid control character,
	that should be given as invalid field message error and not invalid xml.
	Returns false if such a character was found or the trimmed string is empty.

	param caller One of the callers; anything other than the device type
			uses the default character set.

	*/
	public static boolean checkInvalidSpecialChars(String stringToCheck, int caller)
	{

		// Both sets hold code points 0-31 except tab (9), line feed (10) and carriage return (13),
		// so those three pass.
		final char [] deviceType = {0, 1,2,3,4,5,6,7,8,11,12,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31 };

		final char [] defaultChars = {0, 1,2,3,4,5,6,7,8,11,12,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31 };

		final int CALLER_DEVICETYPE = 1;

		char[] specialChars = null;

		boolean bRez = true;

		switch (caller)
		{


			case CALLER_DEVICETYPE:
				{
					specialChars = deviceType;

					break;
				}

			default:
				{
					specialChars = defaultChars;

					break;

				}
		}


		// A null string returns true; only a non-null string that trims to empty returns false.
		if (stringToCheck != null)
		{
			stringToCheck = stringToCheck.trim();

			if (stringToCheck.length() > 0)
			{

				int len = specialChars.length;

				for (int i = 0; i < len; i++)
				{
					if (stringToCheck.indexOf(specialChars[i]) != -1)
					{
						bRez = false;

						return(bRez);
					}
				}
			}
			else
			{
				bRez = false;
			}
		}

		return bRez;
	}

	  /**
	   * Replaces every occurrence left to right. If anything throws, the partial result built so
	   * far is returned. An empty i_oldString never advances and loops forever.
	   */
	  public static String replaceString(String i_str, String i_oldString, String i_newString)
	  {
		StringBuffer sb;
		sb = new StringBuffer();
		try
		{
			int index;
			while ((index = i_str.indexOf(i_oldString)) != -1)
			{
				sb.append(i_str.substring(0,index) + i_newString);
				i_str = i_str.substring(index + i_oldString.length());
			}
			sb.append(i_str);
			}
		catch (Throwable e)
		{
		}
		return sb.toString();
	  }

	/*
	This function check if the string is a legal IP address.
	*/
	public static boolean isIP(String IPString)
	{

		if (IPString == null)
		{
			return false;
		}

		String value = null;
		int subVal = 0;
		boolean bRez = true;
		StringTokenizer st = new StringTokenizer(IPString, ".");

		if (st.countTokens() == 4)
		{
			try
			{
				while (st.hasMoreTokens())
				{
					value = st.nextToken();
					subVal = Integer.parseInt(value);

					if ((subVal < 0) || (subVal > 255))
					{
						bRez = false;

						break;
					}
				}
			}
			catch (Throwable ex)
			{
				bRez = false;
			}
		}
		else
		{
			bRez = false;
		}

		return(bRez);
	}

	public static boolean isValidXML(
		String xmlFileName,
		String dtdFilePath,
		String dtdFileName,
		String rootTagName)
	{
		// A DOCTYPE line naming the DTD is added because the file on disk has none, after the XML
		// declaration where there is one, and the copy with the header is written to a new file
		// that is then validated.
		String headerLine = "<!DOCTYPE " + rootTagName +
							" SYSTEM \"" + dtdFileName + "\">\r\n";
		JAXPValidation parser = null;

		boolean isValid = false;

		File xmlFile = new File(xmlFileName);

		try
		{
			if (xmlFile.exists())
			{
				parser = new JAXPValidation();

				String xml = HandleFiles.readToString(xmlFile);
				int declarationEnd = xml.startsWith("<?xml") ? xml.indexOf("?>") + 2 : 0;
				xml = xml.substring(0, declarationEnd) + headerLine + xml.substring(declarationEnd);
				String fileName = FileKeyFactory.getFileKey(xmlFile).getFullPathKey();
				File file = HandleFiles.createFile(fileName, xml, true);

				if (parser.checkIfValidXml(file, dtdFilePath) == true)
				{
					isValid = true;
				}
			}
			else
			{
                System.err.println("The XML file " + xmlFileName + " Not exist.");
                System.err.flush();
			}
		}
		catch (Throwable t)
		{
		    System.err.println("Error using the JAXP Validation.   " +
                               "ERROR:" + t.getMessage());
            System.err.flush();
		}

		return isValid;
	}
}
