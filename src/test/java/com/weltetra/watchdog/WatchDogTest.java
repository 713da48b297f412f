package com.weltetra.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.TestFiles;
import tool.HandleFiles;
import tool.SoftwareUpdateLog;

/**
 * Starts the real watchdog in child JVMs, each in a working directory made from the shipped
 * properties, and checks the files it leaves. The update case waits for the watchdog's first
 * status read, one minute after it starts the update script.
 */
class WatchDogTest
{
	@TempDir
	Path dir;

	/**
	 * Every child is kept, even one that has exited, so that each is killed after the test.
	 */
	private final List<Process> children = new ArrayList<Process>();

	@AfterEach
	void stopChildren()
	{
		for (Process child : children)
			child.destroyForcibly();
	}

	/**
	 * Each replace must match the shipped properties text exactly, or it silently changes nothing.
	 * The stub path is made absolute because the child runs with this folder as its working
	 * directory.
	 */
	private File workDir(String name, int sitePort) throws Exception
	{
		File work = new File(dir.toFile(), name);
		work.mkdirs();
		Files.copy(new File("src/main/watchdog/log4j.properties").toPath(), new File(work, "log4j.properties").toPath());
		String props = TestFiles.read(new File("src/main/watchdog/watchdog.properties"))
				.replace("../../../stubs/checksite.pl", new File("stubs/checksite.pl").getAbsolutePath())
				.replace("site.port=8080", "site.port=" + sitePort)
				.replace("watchdog.intervalTime=10", "watchdog.intervalTime=1")
				.replace("watchdog.upgradeTimeout=30", "watchdog.upgradeTimeout=10")
				.replace("watchdog.processTimeout=10", "watchdog.processTimeout=2");
		HandleFiles.writeToFile(new File(work, "watchdog.properties"), props, false);
		return work;
	}

	/**
	 * Returns a loopback port that the system handed out, and releases it before returning.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return s.getLocalPort();
		}
	}

	private Process start(File work, int port) throws Exception
	{
		// watchdog.port marks the instance; a second watchdog given the same port exits.
		Process child = TestFiles.java(work, "-Dwatchdog.port=" + port, WatchDog.class.getName()).start();
		children.add(child);
		return child;
	}

	private static String status(File work)
	{
		return TestFiles.read(new File(work, "status.watchdog")).trim();
	}

	@Test
	void checksTheSiteRunsAnUpdateAndReportsAMissingScript() throws Exception
	{
		// The site socket stays open for the whole test so the check-site script can connect to
		// it.
		try (ServerSocket site = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			File check = workDir("check", site.getLocalPort());
			File update = workDir("update", freePort());
			File missing = workDir("missing", freePort());

			new File(update, "In").mkdirs();
			// Status 1 makes the watchdog run In/nnstart.sh. The "missing" folder has status 1
			// too, but no script.
			HandleFiles.writeToFile(new File(update, "In/nnstart.sh"), "echo ran > ran.txt\necho 3 > status.watchdog\n", false);
			HandleFiles.writeToFile(new File(update, "status.watchdog"), "1", false);
			HandleFiles.writeToFile(new File(missing, "status.watchdog"), "1", false);
			File reload = workDir("reload", freePort());
			// Dropping the intervalTime line makes a reload fall back to the default interval.
			// restart.watchdog is the file that asks for the reload.
			String props = TestFiles.read(new File(reload, "watchdog.properties")).replace("watchdog.intervalTime=1", "");
			HandleFiles.writeToFile(new File(reload, "watchdog.properties"), props, false);
			HandleFiles.writeToFile(new File(reload, "restart.watchdog"), "", false);

			int checkPort = freePort();
			start(check, checkPort);
			start(update, freePort());
			start(missing, freePort());
			start(reload, freePort());

			// the check-site script connects to the site's port
			site.setSoTimeout(30000);
			try (Socket fromScript = site.accept())
			{
				assertTrue(fromScript.isConnected());
			}
			String log = TestFiles.awaitText(new File(check, "logs/watchdog.log"), "Site answers on port " + site.getLocalPort(), 10000);
			assertTrue(log.contains("Site answers on port " + site.getLocalPort()), log);
			assertEquals("0", status(check));
			assertTrue(TestFiles.read(new File(check, "lastCheckDate.watchdog")).length() > 0);

			// a second watchdog on the same port exits at once
			Process second = start(check, checkPort);
			// waitFor is true only if the second process exited within 20 s.
			assertTrue(second.waitFor(20, TimeUnit.SECONDS));

			// no update script: the error is written to Out/result.xml and the status is reset
			File result = new File(missing, "Out/result.xml");
			TestFiles.awaitText(result, "</Action>", 20000);
			SoftwareUpdateLog updateLog = new SoftwareUpdateLog();
			updateLog.init(result);
			assertFalse(updateLog.isSuccess());
			assertEquals(IConstant.ERR_STR_NO_EXE_TO_RUN, updateLog.getLog().toString());
			// The result time must lie within two minutes of now.
			assertTrue(Math.abs(updateLog.getTime().getTime() - new Date().getTime()) < 120000);
			assertEquals("0", status(missing));

			// the update script runs, writes 3, and the watchdog then resets the status and In/
			long limit = System.currentTimeMillis() + 120000;
			while (new File(update, "In").exists() && System.currentTimeMillis() < limit)
				Thread.sleep(500);
			assertTrue(new File(update, "ran.txt").exists());
			assertFalse(new File(update, "In").exists());
			assertEquals("0", status(update));
			// A successful update leaves no Out/result.xml behind.
			assertFalse(new File(update, "Out/result.xml").exists());

			// a reload gives an interval that the file leaves out its default again
			assertFalse(new File(reload, "restart.watchdog").exists());
			String reloaded = TestFiles.read(new File(reload, "logs/watchdog.log"));
			// The default interval of 10 is logged twice: once at start and once after the reload.
			assertEquals(2, reloaded.split("Set the interval to \\(minutes\\) 10\\s", -1).length - 1, reloaded);
		}
	}
}
