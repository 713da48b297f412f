package tool;

/**
 * A snapshot of a thread pool, filled by the pool's getStats.
 */
public class Stats
{
	/**
	 * Plain public fields with no checks. The pool's getStats sets each value.
	 */
	public int maxThreads;
	public int minThreads;
	public int maxIdleTime;
	public int pendingJobs;
	public int numThreads;
	public int jobsInProgress;
	public long lastTimeReleaseThread;
}
