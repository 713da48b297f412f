package support;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Waits for files that other threads or processes write, and starts child JVMs on this classpath.
 */
public final class TestFiles
{
	private TestFiles()
	{
	}

	public static String read(File file)
	{
		try
		{
			// A missing or unreadable file reads as "", so polling can begin before the file
			// exists.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * @return the file's text once it holds the given text, or what it holds when the time is up
	 */
	public static String awaitText(File file, String text, long millis) throws InterruptedException
	{
		long limit = System.currentTimeMillis() + millis;
		String content = read(file);
		// Reads at least once even with a zero wait, then every 50 ms.
		while (!content.contains(text) && System.currentTimeMillis() < limit)
		{
			Thread.sleep(50);
			content = read(file);
		}
		return content;
	}

	public static ProcessBuilder java(File workDir, String... mainAndArgs)
	{
		List<String> cmd = new ArrayList<String>();
		// Uses the same Java runtime that runs the tests.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("--add-exports=java.base/sun.net.www.protocol.http=ALL-UNNAMED");
		cmd.add("-Dfile.encoding=ISO-8859-1");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		for (String s : mainAndArgs)
			cmd.add(s);
		// stderr is merged into stdout, so one stream holds all output. The working directory
		// resolves the child's relative paths.
		return new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true);
	}
}
