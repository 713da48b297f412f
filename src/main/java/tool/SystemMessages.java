/*
 * Keeps one shared lookup over a messages XML file and fills a caller's Message from the record
 * whose ID matches. initDB must run first, since getSystemMessages returns null until it does.
 * getMessage reads the file from the top on every call, one record at a time. It parses each
 * record into the same Message and stops at the first ID match. On a miss it writes fallback texts
 * and a name into the Message.
 */
package tool;

import jParser.XMLBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import logger.Logger;

public class SystemMessages implements ISystemMessagesConstants
{
	private File _dbFile;
	private static String END_WITH = "</Message>";

	private static SystemMessages systemMessages;


	private SystemMessages(File dbFile)
	{
		_dbFile = dbFile;
	}


	public static void initDB(String path) throws Exception
	{
		// The path is joined with no separator, so it must end with one: "conf/" gives
		// "conf/Messages.xml". The file is not opened until getMessage.
		systemMessages = SystemMessages.generate(path + "Messages.xml");
	}


	private static SystemMessages generate(String path) throws Exception
	{
		return new SystemMessages(new File(path));
	}

	public static SystemMessages getSystemMessages()
	{
		return systemMessages;
	}


	public void getMessage(Message msg)
	{
		BufferedReader reader = null;

		String id = null;
		boolean found = false;
		try
		{
			reader = new BufferedReader(new FileReader(_dbFile));

			// The requested ID is saved before the loop because each parse can replace the ID held
			// in msg.
			id = msg.get_messageID();

			while (true)
			{
				String line = readLine(reader);

				// readLine gives null at end of file or on a read error, and either one ends the
				// search as a miss.
				if (line == null || line.length() == 0)
				{
					break;
				}

				msg.parse(line);

				if (msg.get_messageID().equals(id))
				{
					found = true;
					break;
				}
			}
		}
		catch (IOException ioe)
		{
			Logger.ERROR("IO Error while searching messages file: " + _dbFile, ioe);
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (IOException e)
			{
				Logger.ERROR("IO Error while searching messages file: " + _dbFile, e);
			}
		}

		if (!found)
		{
			Logger.ERROR("Message id:" + id + " was not found in the repository.");

			String notFound = "Message id " + id + " was not found, notify your administrator.";
			// The not-found text is also the format, since a non-converting message formats that
			// field and not the text.
			msg.set_unformatedMessageText(notFound);
			msg.set_messageText(notFound);
			msg.set_name("Site Failed to retrieve the message");
		}
	}

	/**
	 * Joins physical lines with XMLBuilder.c_NEW_LINE until a line whose trimmed text ends with
	 * "</Message>". For example, "<Message ...>" followed by "text</Message>" becomes one two-line
	 * record. If the file ends before that closing tag, the partial record is dropped and null is
	 * returned.
	 */
	private String readLine(BufferedReader reader)
	{
		StringBuffer buffer = new StringBuffer();

		try
		{
			boolean first = true;

			String line = "";

			while (true)
			{
				line = reader.readLine();
				if (line == null)
				{
					return null;
				}
				if (!first)
				{
					buffer.append(XMLBuilder.c_NEW_LINE);
				}
				buffer.append(line);

				if (first)
				{
					first = false;
				}

				if (line.trim().endsWith(END_WITH))
				{
					break;
				}
			}
		}
		catch (Throwable e)
		{
			Logger.ERROR("failed read line ", e);
			return null;
		}

		return buffer.toString();
	}
}
