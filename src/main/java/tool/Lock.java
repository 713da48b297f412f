package tool;

/**
 * A lock held by one thread at a time. Only the holder can free it, so an unlock on a path that
 * never locked does nothing.
 */
public class Lock
{
	private Thread _owner = null;

	/**
	 * Waits until the lock is free and takes it for the calling thread.
	 */
	public synchronized void lock()
	{
		boolean interrupted = false;
		while (_owner != null)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				// An interrupt does not end the wait. It is remembered and restored once the lock
				// is taken.
				interrupted = true;
			}
		}
		_owner = Thread.currentThread();
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	/**
	 * Frees the lock when the calling thread holds it; otherwise does nothing.
	 */
	public synchronized void unlock()
	{
		if (_owner == Thread.currentThread())
		{
			_owner = null;
			// notifyAll, because every waiter loops on the owner check and only one of them takes
			// the lock.
			notifyAll();
		}
	}
}
