package tool;

/**
 *
 * This interface is used by thought creating worker threads
 */
public interface ThreadPool
{
	/**
	 * Add a worker as a request to run later
	 *
	 * @param newWorker
	 */
	public boolean addJob(Runnable newWorker, boolean waitForSlot);

	/**
	 * Returns the pool's Stats object.
	 */
	public Stats getStats();

	public void removeMe();
}
