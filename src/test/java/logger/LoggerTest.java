/*
 * Opens the singleton MessageMngr's log files in a JUnit temporary folder, writes through Logger
 * and ScriptPrintMsg, and reads the files back. Lines are awaited with TestFiles.awaitText rather
 * than read at once. Each openLogFiles call redirects all later Logger calls to the new folder, so
 * every test opens its own files first. Further cases cover the line format, level filtering,
 * exception traces, size-based rotation and its failure cases, and a child JVM whose fatal log
 * stops it.
 */
package logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.TestFiles;
import tool.SmartString;

class LoggerTest
{
	@TempDir
	Path dir;

	/**
	 * The app and script logs share one folder. logSizeKB is the size limit that rotation tests
	 * shrink, and level is the filter.
	 */
	private File open(int logSizeKB, short level)
	{
		String path = dir.toString() + File.separator;
		MessageMngr.getInstance().openLogFiles(path, path, "app.log", "script.log", logSizeKB, 100, level);
		return new File(path, "app.log");
	}

	@Test
	void linesCarryTimeSeverityThreadAndCaller() throws Exception
	{
		File log = open(100, LogMessage.INFORMATION);
		Logger.LOG("plain information");
		Logger.ERROR("an error");
		Logger.WARNING("a warning");
		Logger.SYSTEM("a system line");

		// Waits for the last of the four lines, then checks the shape of each.
		String text = TestFiles.awaitText(log, "a system line", 5000);
		String caller = "at logger.LoggerTest.linesCarryTimeSeverityThreadAndCaller";
		// A line is date and time in two-digit groups, the severity, the thread name, the caller
		// frame, then "-" and the text. SYSTEM lines show as SystemInfo.
		String stamp = "\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d ";
		String thread = " thread:" + Pattern.quote(Thread.currentThread().getName()) + " : ";
		assertTrue(Pattern.compile(stamp + "INFORMATION" + thread + Pattern.quote(caller) + ".*-plain information").matcher(text).find(), text);
		assertTrue(Pattern.compile(stamp + "ERROR" + thread + ".*-an error").matcher(text).find(), text);
		assertTrue(Pattern.compile(stamp + "WARNING" + thread + ".*-a warning").matcher(text).find(), text);
		assertTrue(Pattern.compile(stamp + "SystemInfo" + thread + ".*-a system line").matcher(text).find(), text);
	}

	@Test
	void messagesAboveTheFilterLevelAreDropped() throws Exception
	{
		// With the filter at WARNING, the INFORMATION line from Logger.LOG is dropped, while
		// WARNING and ERROR lines are kept.
		File log = open(100, LogMessage.WARNING);
		Logger.LOG("dropped information");
		Logger.WARNING("kept warning");
		Logger.ERROR("kept error", new IllegalStateException("cause text"));

		String text = TestFiles.awaitText(log, "cause text", 5000);
		assertTrue(text.contains("kept warning"), text);
		// The exception is written in its toString form, class name then message.
		assertTrue(text.contains("java.lang.IllegalStateException: cause text"), text);
		assertFalse(text.contains("dropped information"), text);
	}

	/**
	 * Creating the exception in its own method gives it a top frame that differs from the logging
	 * test's frame.
	 */
	private static Exception thrownHere()
	{
		return new IllegalStateException("cause text");
	}

	@Test
	void aLoggedExceptionKeepsItsOwnTrace() throws Exception
	{
		File log = open(100, LogMessage.INFORMATION);
		Exception cause = thrownHere();
		Logger.ERROR("with a cause", cause);
		// The cast picks the Throwable overload with null, which must still log the line.
		Logger.WARNING("with no cause", (Throwable) null);

		String text = TestFiles.awaitText(log, "with no cause", 5000);
		assertEquals("thrownHere", cause.getStackTrace()[0].getMethodName());
		// The log holds the exception's own frame, while the caller field still names the test
		// that logged.
		assertTrue(text.contains("at logger.LoggerTest.thrownHere"), text);
		assertTrue(Pattern.compile("ERROR thread:.* : " + Pattern.quote("at logger.LoggerTest.aLoggedExceptionKeepsItsOwnTrace") + ".*-with a cause").matcher(text).find(), text);
	}

	@Test
	void theLogFileRotatesAtItsSizeLimit() throws Exception
	{
		// With a 1 KB limit, a few 300-character lines force a rotation into app1.log.
		File log = open(1, LogMessage.INFORMATION);
		File rotated = new File(dir.toFile(), "app1.log");
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < 300; i++)
			line.append('x');
		// The loop stops at the first rotation, within 100 lines; the sleeps give the writer time.
		for (int i = 0; i < 100 && !rotated.exists(); i++)
		{
			Logger.LOG(line.toString() + i);
			Thread.sleep(20);
		}
		assertTrue(rotated.exists());
		// The fresh app.log opens with a header and is shorter than the full rotated file.
		assertTrue(TestFiles.read(log).contains("Log File Created at"));
		assertTrue(log.length() < rotated.length());

		// a file name without a dot cannot rotate, and logging goes on in the same file
		String path = dir.resolve("nodot").toString() + File.separator;
		MessageMngr.getInstance().openLogFiles(path, path, "applog", "scriptlog", 1, 100, LogMessage.INFORMATION);
		for (int i = 0; i < 10; i++)
			Logger.LOG(line.toString() + "#" + i);
		// All ten lines must end up in applog.
		assertTrue(TestFiles.awaitText(new File(path, "applog"), "#9", 5000).contains("#9"));

		// a log whose folder is gone cannot reopen at its limit; logging goes on once it is back
		File gone = dir.resolve("gone").toFile();
		path = gone.getPath() + File.separator;
		MessageMngr.getInstance().openLogFiles(path, path, "app.log", "script.log", 1, 100, LogMessage.INFORMATION);
		// The folder is deleted while the log is open, so reaching the 1 KB limit cannot reopen
		// the file. Once the folder is back, one more line must land in a new app.log.
		for (File file : gone.listFiles())
			file.delete();
		gone.delete();
		for (int i = 0; i < 10; i++)
		{
			Logger.LOG(line.toString() + "~" + i);
			Thread.sleep(20);
		}
		gone.mkdirs();
		Logger.LOG("back again");
		assertTrue(TestFiles.awaitText(new File(gone, "app.log"), "back again", 5000).contains("back again"));
	}

	@Test
	void noLineIsLostWhenTheFileRotates() throws Exception
	{
		// fresh log files that rotate a few times each; the last line is written without a later call
		for (int round = 0; round < 3; round++)
		{
			File folder = dir.resolve("round" + round).toFile();
			String path = folder.getPath() + File.separator;
			// A 2 KB limit with 400 short lines rotates each round a few times.
			MessageMngr.getInstance().openLogFiles(path, path, "app.log", "script.log", 2, 100, LogMessage.INFORMATION);
			for (int i = 0; i < 400; i++)
				Logger.LOG("[" + i + "]");

			// The leading "-" ties the match to the message text after the header fields.
			StringBuilder all = new StringBuilder(TestFiles.awaitText(new File(folder, "app.log"), "-[399]", 5000));
			// Old files up to app10.log are gathered; a missing one reads as "".
			for (int n = 1; n <= 10; n++)
				all.append(TestFiles.read(new File(folder, "app" + n + ".log")));
			// the oldest lines may have gone with the tenth old file; from the first kept one on, all are there
			int first = 0;
			// Finds the first line still kept, since the oldest may be gone.
			while (first < 399 && all.indexOf("-[" + first + "]") < 0)
				first++;
			for (int i = first; i < 400; i++)
				assertTrue(all.indexOf("-[" + i + "]") >= 0, "round " + round + ", line " + i);
		}
	}

	@Test
	void scriptPrintoutsReachTheScriptFile() throws Exception
	{
		open(100, LogMessage.INFORMATION);
		// The printout goes to script.log with the object id and routine id in its header.
		ScriptPrintMsg.write(new SmartString("body of the printout"), "203.0.113.2", "getFileSystem");

		String text = TestFiles.awaitText(new File(dir.toFile(), "script.log"), "body of the printout", 5000);
		assertTrue(text.contains("ObjectID=\"203.0.113.2\", CollectionRoutineID=\"getFileSystem\" Message:"), text);
		assertTrue(text.contains("body of the printout"), text);
	}

	@Test
	void aFatalExceptionOrTextShutsTheProcessDown() throws Exception
	{
		for (String mode : new String[] {"exception", "text"})
		{
			// The child JVM runs in the temp folder with stdout and stderr merged, so the shutdown
			// text can be read.
			Process child = TestFiles.java(dir.toFile(), FatalLogMain.class.getName(), mode).start();
			String out = new String(child.getInputStream().readAllBytes());
			// Exit code 0 without "still running" shows the fatal ERROR stops the process before
			// its println, in both modes.
			assertEquals(0, child.waitFor());
			assertTrue(out.contains("The Site Server going to shutdown!!!"), out);
			assertFalse(out.contains("still running"), out);
		}
	}
}
