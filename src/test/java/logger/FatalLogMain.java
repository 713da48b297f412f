package logger;

/**
 * Child process of LoggerTest: logs a fatal exception or a fatal text, then says it went on.
 */
public class FatalLogMain
{
	public static void main(String[] args)
	{
		// The log paths are relative, so the files land in the working directory the test gives.
		MessageMngr.getInstance().openLogFiles("logs/", "logs/", "app.log", "script.log", 100, 100, (short) 3);
		if (args[0].equals("exception"))
			Logger.ERROR("allocation failed", new OutOfMemoryError("test heap"));
		else
			Logger.ERROR("java.lang.OutOfMemoryError: Java heap space");
		// A fatal error must end the process first; the test fails if this line is printed.
		System.out.println("still running");
	}
}
