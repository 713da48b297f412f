/*
 * Tests TasksScheduler periodic tasks and the package's one-shot Timer. The Timer fires once per
 * start; a stop cancels the firing, a restart waits the full delay, and a start while armed keeps
 * the running delay. The test also checks the daily UpdateDSTTask that DateParser starts.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class SchedulingTest
{
	/**
	 * Polls every 10 ms for up to 5 s. On timeout it returns quietly and leaves the check to the
	 * caller.
	 */
	private static void await(AtomicInteger counter, int count) throws InterruptedException
	{
		long limit = System.currentTimeMillis() + 5000;
		while (counter.get() < count && System.currentTimeMillis() < limit)
			Thread.sleep(10);
	}

	@Test
	void periodicTasksRunUntilCancelled() throws Exception
	{
		AtomicInteger runs = new AtomicInteger();
		TimerTask task = new TimerTask()
		{
			public void run()
			{
				runs.incrementAndGet();
			}
		};
		// The task runs after no delay, then every 30 ms. After cancel the count must not grow
		// during the next 100 ms.
		TasksScheduler.getInstance().addTask(task, 0, 30);
		await(runs, 3);
		assertTrue(runs.get() >= 3);
		task.cancel();
		int cancelledAt = runs.get();
		Thread.sleep(100);
		assertEquals(cancelledAt, runs.get());
	}

	@Test
	void theTimerFiresOncePerStartUnlessStopped() throws Exception
	{
		AtomicInteger fired = new AtomicInteger();
		// Timer resolves to this package's class, since only java.util.TimerTask is imported.
		Timer timer = new Timer(100, e -> fired.incrementAndGet(), "testTimer");
		timer.start();
		assertTrue(timer.isRunning());
		await(fired, 1);
		// The extra 250 ms shows no second firing, and the timer reports not running once it has
		// fired.
		Thread.sleep(250);
		assertEquals(1, fired.get());
		assertFalse(timer.isRunning());

		timer.start();
		// A stop right after start cancels the pending firing, so the count stays at 1.
		timer.stop();
		Thread.sleep(250);
		assertEquals(1, fired.get());

		// The new delay takes effect on the next start.
		timer.setDelay(50);
		timer.start();
		await(fired, 2);
		assertEquals(2, fired.get());
	}

	@Test
	void aTimerStoppedAndStartedAgainWaitsItsFullDelay() throws Exception
	{
		AtomicInteger fired = new AtomicInteger();
		AtomicLong firedAt = new AtomicLong();
		Timer timer = new Timer(200, e -> {
			firedAt.set(System.currentTimeMillis());
			fired.incrementAndGet();
		}, "restartedTimer");
		for (int i = 1; i <= 8; i++)
		{
			timer.start();
			Thread.sleep(50);
			timer.stop();
			timer.start();
			long restart = System.currentTimeMillis();
			await(fired, i);
			// A schedule left over from the first start would fire about 150 ms after the restart.
			// The 200 ms delay counted from the restart keeps the gap at 150 ms or more.
			assertTrue(firedAt.get() - restart >= 150, "restart " + i + " fired after " + (firedAt.get() - restart) + " ms");
		}

		// a start while armed keeps the delay that is running
		long start = System.currentTimeMillis();
		timer.start();
		Thread.sleep(100);
		timer.start();
		await(fired, 9);
		// If the second start had reset the delay, the firing would come near 300 ms. Keeping the
		// first 200 ms delay brings it in under 290 ms.
		assertTrue(firedAt.get() - start < 290);
	}

	@Test
	void theDateParserStartsTheDailyDstTask() throws Exception
	{
		// Getting the DateParser instance is what schedules the task. scheduledExecutionTime stays
		// 0 until the timer has scheduled it.
		DateParser.getInstance();
		UpdateDSTTask task = UpdateDSTTask.create();
		long limit = System.currentTimeMillis() + 5000;
		while (task.scheduledExecutionTime() == 0 && System.currentTimeMillis() < limit)
			Thread.sleep(10);
		assertTrue(task.scheduledExecutionTime() > 0);

		// the task drops a cached zone and reads the platform's again
		String platformZone = TimeZone.getDefault().getID();
		// Switches to a zone other than the platform's: Kiritimati, or UTC if the platform is
		// already on Kiritimati.
		TimeZone.setDefault(TimeZone.getTimeZone(platformZone.equals("Pacific/Kiritimati") ? "UTC" : "Pacific/Kiritimati"));
		try
		{
			// Running the task restores the platform zone as default, and DateParser's calendar
			// follows it.
			task.run();
			assertEquals(platformZone, TimeZone.getDefault().getID());
			assertEquals(platformZone, DateParser.getCalendar().getTimeZone().getID());
		}
		finally
		{
			// Passing null makes TimeZone fall back to the platform's default zone for later
			// tests.
			TimeZone.setDefault(null);
		}
	}
}
