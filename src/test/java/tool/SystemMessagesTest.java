/*
 * Checks that message records read from a Messages.xml file are formatted, turned into XML and
 * logged by id. The setUp method writes three records into a temporary directory, loads them with
 * SystemMessages.initDB and opens messages.log there. Then each test either builds a Message
 * directly or logs through Logger and polls that log file, which all tests share.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;

import logger.LogMessage;
import logger.Logger;
import logger.MessageMngr;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.TestFiles;

class SystemMessagesTest
{
	/**
	 * Because the field is static, JUnit makes one directory for the whole class.
	 */
	@TempDir
	static Path dir;

	private static File log;

	@BeforeAll
	static void setUp() throws Exception
	{
		// The trailing separator lets file names be appended straight to the directory path.
		String path = dir.toString() + File.separator;
		// The record with ID 1002 puts its format on an indented line of its own, yet the log
		// check expects "-Disk" with no whitespace before it.
		HandleFiles.writeToFile(path + "Messages.xml",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Messages>\n"
				+ "<Message ID=\"1001\" Name=\"FileMissing\" Severity=\"3\"><MessageFormat>File {0} is missing</MessageFormat></Message>\n"
				+ "<Message ID=\"1002\" Name=\"DiskLow\" Severity=\"2\">\n"
				+ "  <MessageFormat>Disk {0} has {1} MB left</MessageFormat>\n</Message>\n"
				+ "<Message ID=\"1003\" Name=\"Last\" Severity=\"1\"><MessageFormat>last record {0}</MessageFormat></Message>\n"
				+ "</Messages>\n", false, false);
		SystemMessages.initDB(path);
		MessageMngr.getInstance().openLogFiles(path, path, "messages.log", "script.log", 100, 100, LogMessage.INFORMATION);
		log = new File(path, "messages.log");
	}

	@Test
	void aMessageIsFormattedFromItsRecordAndWrittenAsXml() throws Exception
	{
		Locale before = Locale.getDefault();
		// The Message is built under the French default locale, and the finally block restores the
		// old default so other tests are not affected.
		Locale.setDefault(Locale.FRANCE);
		Message message;
		try
		{
			message = new Message(false, "1001", new Object[] {"a.txt"});
			// Building a Message must leave the default locale unchanged.
			assertEquals(Locale.FRANCE, Locale.getDefault());
		}
		finally
		{
			Locale.setDefault(before);
		}

		assertEquals("File a.txt is missing", message.get_messageText());
		assertEquals("FileMissing", message.get_name());
		assertEquals("Error", message.getSeverity().getDesc());
		assertEquals("1001", message.get_errorCode());
		String xml = message.toString();
		assertTrue(xml.startsWith("<SSPReturnMessage><S>false</S>"), xml);
		assertTrue(xml.contains("<E EC=\"1001\"><ES><![CDATA[File a.txt is missing]]></ES></E>"), xml);
	}

	@Test
	void theLoggerLogsAMessageByIdWithItsParameters() throws Exception
	{
		Logger.ERROR("1002", new Object[] {"/var", "12"});

		// The log entry may reach the file later, so the file is polled for up to 5000 ms.
		String text = TestFiles.awaitText(log, "Disk /var has 12 MB left", 5000);
		assertTrue(text.contains("ERROR thread:"), text);
		assertTrue(text.contains("-Disk /var has 12 MB left"), text);
	}

	@Test
	void anUnknownIdLogsTheNotFoundText() throws Exception
	{
		// ID 4711 has no record, so the logger writes a not-found text instead, and the parameter
		// is not applied to any other record.
		Logger.WARNING("4711", new Object[] {"x"});

		String text = TestFiles.awaitText(log, "-Message id 4711 was not found", 5000);
		assertTrue(text.contains("WARNING thread:"), text);
		assertTrue(text.contains("-Message id 4711 was not found, notify your administrator."), text);
		assertFalse(text.contains("last record x"), text);
	}
}
