package tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SchedulingTest
{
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
		Timer timer = new Timer(100, e -> fired.incrementAndGet(), "testTimer");
		timer.start();
		assertTrue(timer.isRunning());
		await(fired, 1);
		Thread.sleep(250);
		assertEquals(1, fired.get());
		assertFalse(timer.isRunning());

		timer.start();
		timer.stop();
		Thread.sleep(250);
		assertEquals(1, fired.get());

		timer.setDelay(50);
		timer.start();
		await(fired, 2);
		assertEquals(2, fired.get());
	}

	@Test
	void theDateParserStartsTheDailyDstTask() throws Exception
	{
		DateParser.getInstance();
		UpdateDSTTask task = UpdateDSTTask.create();
		long limit = System.currentTimeMillis() + 5000;
		while (task.scheduledExecutionTime() == 0 && System.currentTimeMillis() < limit)
			Thread.sleep(10);
		assertTrue(task.scheduledExecutionTime() > 0);

		// the task drops a cached zone and reads the platform's again
		String platformZone = TimeZone.getDefault().getID();
		TimeZone.setDefault(TimeZone.getTimeZone(platformZone.equals("Pacific/Kiritimati") ? "UTC" : "Pacific/Kiritimati"));
		try
		{
			task.run();
			assertEquals(platformZone, TimeZone.getDefault().getID());
			assertEquals(platformZone, DateParser.getCalendar().getTimeZone().getID());
		}
		finally
		{
			TimeZone.setDefault(null);
		}
	}
}
