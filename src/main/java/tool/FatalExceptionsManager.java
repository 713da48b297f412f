package tool;

/**
 * Tells which errors the process cannot go on after. Nothing here logs, since the logger asks it.
 */
public class FatalExceptionsManager
{
	private static final String c_OUT_OF_MEMORY = OutOfMemoryError.class.getSimpleName();

	private FatalExceptionsManager()
	{
	}

	public static boolean isFatalExceptionType(Throwable t)
	{
		return t instanceof OutOfMemoryError;
	}

	public static boolean isFatalMessageSubString(String txt)
	{
		// Matches messages that name OutOfMemoryError by its simple name. Null text is never
		// fatal.
		return txt != null && txt.indexOf(c_OUT_OF_MEMORY) != -1;
	}
}
