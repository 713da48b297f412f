package tool;

/**
 * Runs a perl script through RunPerlScript and waits on itself until the runner reports that the
 * script finished or the timeout passed.
 */
public class ExecutePerlScript
{
	/**
	 * @param params the command line, e.g. {"perl", "script.pl", "arg"}
	 * @param timeoutInMilli how long to wait for the script to finish
	 * @return the runner, holding the script output and return value; a script still running at
	 *         the timeout is terminated, and its runner finishes soon after, with the killed
	 *         script's return value (143 on Unix) or, when the process was already cleared, as
	 *         failed (-777)
	 */
	public synchronized RunPerlScript execute(String[] params, long timeoutInMilli) throws InterruptedException
	{
		RunPerlScript runner = new RunPerlScript(params, this);
		// The deadline is fixed before the runner starts. Early or spurious wake-ups only shorten
		// the remaining wait.
		long limit = System.currentTimeMillis() + timeoutInMilli;
		runner.start();
		// The runner also notifies once when the script is ready, so the wait goes on until it is
		// finished.
		long left;
		while (!runner.isFinish() && (left = limit - System.currentTimeMillis()) > 0)
		{
			// wait releases this object's monitor, which the runner needs in order to notify.
			// Since execute is synchronized, calls run one at a time.
			wait(left);
		}
		if (!runner.isFinish())
		{
			runner.terminate();
		}
		return runner;
	}
}
