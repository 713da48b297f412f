package tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadPoolTest
{
	private static Properties props(String... pairs)
	{
		Properties props = new Properties();
		// Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2)
			props.setProperty(pairs[i], pairs[i + 1]);
		return props;
	}

	private static Runnable sleeper(long millis, AtomicInteger done)
	{
		return () -> {
			try
			{
				Thread.sleep(millis);
			}
			catch (InterruptedException e)
			{
			}
			// Counted even when interrupted, so a cut-short sleep still counts as a finished job.
			done.incrementAndGet();
		};
	}

	/**
	 * Threads mark themselves idle and take queued jobs on their own time.
	 */
	private static void awaitStats(CommThreadPoolImpl pool, int pendingJobs, int jobsInProgress) throws InterruptedException
	{
		// Gives up silently after 5000 ms; the caller's own assertions then report the failure.
		long limit = System.currentTimeMillis() + 5000;
		while ((pool.getStats().pendingJobs != pendingJobs || pool.getStats().jobsInProgress != jobsInProgress)
				&& System.currentTimeMillis() < limit)
			Thread.sleep(5);
	}

	/**
	 * Runs the work on that many caller threads at once and waits until all have ended.
	 */
	private static void runCallers(int count, Runnable work) throws InterruptedException
	{
		Thread[] callers = new Thread[count];
		for (int i = 0; i < callers.length; i++)
		{
			callers[i] = new Thread(work);
			callers[i].start();
		}
		for (Thread caller : callers)
			caller.join();
	}

	@Test
	void jobsRunOnPooledThreadsWithinTheWaitLimit() throws Exception
	{
		// The limit is 2 threads and 1 is kept, so idle threads above that leave after 300 ms.
		CommThreadPoolImpl pool = new CommThreadPoolImpl(props("maxThreads", "2", "minThreads", "1", "maxIdleTime", "300"));
		AtomicInteger done = new AtomicInteger();

		// a new thread whose job outlasts the wait limit
		assertTrue(pool.addJob(sleeper(800, done), 100));
		// The true above means the 100 ms wait ran out before the 800 ms job ended.
		Stats busy = pool.getStats();
		assertEquals(2, busy.maxThreads);
		assertEquals(1, busy.minThreads);
		assertEquals(300, busy.maxIdleTime);
		assertEquals(1, busy.numThreads);
		assertEquals(1, busy.jobsInProgress);

		// a second thread whose job ends in time
		assertFalse(pool.addJob(sleeper(50, done), 5000));
		// Only the 50 ms job has ended; the 800 ms job is still running.
		assertEquals(1, done.get());

		// the idle thread takes the next job, which outlasts the wait limit
		awaitStats(pool, 0, 1);
		assertTrue(pool.addJob(sleeper(600, done), 100));
		awaitStats(pool, 0, 2);
		// The idle thread was reused, so no third thread was started.
		assertEquals(2, pool.getStats().numThreads);

		// both threads busy: the job waits in the queue, the caller does not, and it runs when a
		// thread is free
		long start = System.currentTimeMillis();
		assertFalse(pool.addJob(sleeper(10, done), 5000));
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertEquals(1, pool.getStats().pendingJobs);
		long limit = System.currentTimeMillis() + 5000;
		// 4 jobs in all: 800, 50, 600 and 10 ms.
		while (done.get() < 4 && System.currentTimeMillis() < limit)
			Thread.sleep(20);
		assertEquals(4, done.get());
		assertTrue(pool.getStats().lastTimeReleaseThread > 0);

		// idle threads above minThreads expire
		limit = System.currentTimeMillis() + 5000;
		// The wait is well above maxIdleTime of 300 ms, which gives the extra thread time to
		// expire.
		while (pool.getStats().numThreads > 1 && System.currentTimeMillis() < limit)
			Thread.sleep(50);
		assertEquals(1, pool.getStats().numThreads);
		CountDownLatch reused = new CountDownLatch(1);
		// The thread that remains must still take new work.
		assertFalse(pool.addJob(reused::countDown, 1000));
		assertTrue(reused.await(1, TimeUnit.SECONDS));
	}

	@Test
	void noCallWaitsForAJobThatAlreadyRan() throws Exception
	{
		// jobs handed in back to back: a thread that has just finished often takes the next job
		// before the idle thread the caller picked
		CommThreadPoolImpl pool = new CommThreadPoolImpl(new Properties());
		AtomicInteger done = new AtomicInteger();
		for (int i = 0; i < 200; i++)
		{
			long start = System.currentTimeMillis();
			assertFalse(pool.addJob(done::incrementAndGet, 1000), "call " + i);
			// A caller must not sit out its whole limit for a job that another thread already ran.
			assertTrue(System.currentTimeMillis() - start < 1000, "call " + i);
		}

		// with no limit a caller returns once its own job has run, or has thrown
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			// A throwing job with no limit still returns false and must not stall later calls.
			assertFalse(pool.addJob(() -> {
				throw new IllegalStateException("job fails");
			}, 0));
			for (int i = 0; i < 200; i++)
			{
				int before = done.get();
				pool.addJob(done::incrementAndGet, 0);
				// With limit 0 the count must rise before addJob returns, which proves the caller
				// waited for its own job.
				assertEquals(before + 1, done.get(), "call " + i);
			}
		});
	}

	@Test
	void noPoolThreadDiesWaitingWithoutMaxIdleTime() throws Exception
	{
		// several callers hand in empty jobs back to back to a pool with no maxIdleTime; a job
		// added while an idle thread looks at the pending list must not end that thread
		AtomicInteger deaths = new AtomicInteger();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Any thread ended by an uncaught exception is counted; the global handler is restored in
		// finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> deaths.incrementAndGet());
		try
		{
			for (int round = 0; round < 30; round++)
			{
				CommThreadPoolImpl pool = new CommThreadPoolImpl(new Properties());
				runCallers(3, () -> {
					for (int j = 0; j < 5000; j++)
						pool.addJob(() -> {
						}, 1000);
				});
				// Checked only after all callers have joined, so a late death shows up in a later
				// round.
				assertEquals(0, deaths.get(), "round " + round);
			}
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	void callersFindIdleThreadsWhileOthersExpire() throws Exception
	{
		// 16 callers look for an idle thread while idle threads leave the pool after 1 ms
		CommThreadPoolImpl pool = new CommThreadPoolImpl(props("maxThreads", "1000", "minThreads", "0", "maxIdleTime", "1"));
		AtomicInteger failures = new AtomicInteger();
		long end = System.currentTimeMillis() + 3000;
		runCallers(16, () -> {
			while (System.currentTimeMillis() < end)
			{
				try
				{
					pool.addJob(() -> {
					}, 50);
				}
				catch (RuntimeException e)
				{
					failures.incrementAndGet();
				}
			}
		});
		assertEquals(0, failures.get());
	}

	@Test
	void wrongSettingsAreRefused()
	{
		// maxThreads must be at least 1.
		assertThrows(IllegalArgumentException.class, () -> new CommThreadPoolImpl(props("maxThreads", "0")));
		// minThreads must not exceed maxThreads.
		assertThrows(IllegalArgumentException.class, () -> new CommThreadPoolImpl(props("maxThreads", "2", "minThreads", "3")));
		// minThreads 1 is refused when the other settings keep their defaults.
		assertThrows(IllegalArgumentException.class, () -> new CommThreadPoolImpl(props("minThreads", "1")));
		assertThrows(IllegalArgumentException.class, () -> new CommThreadPoolImpl(props("maxIdleTime", "0")));
		// A value that is not a number fails with NumberFormatException rather than a plain
		// IllegalArgumentException.
		assertThrows(NumberFormatException.class, () -> new CommThreadPoolImpl(props("maxThreads", "many")));
	}
}
