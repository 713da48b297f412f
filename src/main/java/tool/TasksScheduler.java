/*
 * Runs one background thread that owns a java.util.Timer for repeating tasks. getInstance creates
 * and starts that thread on first use. The thread then only waits until stopAll wakes it. At that
 * point it cancels the timer and clears the instance, so a later getInstance builds a new
 * scheduler.
 */
package tool;

import java.util.TimerTask;

import logger.Logger;

public class TasksScheduler extends Thread
{
	private static TasksScheduler	_tasks = null;
	private java.util.Timer		_timer = new java.util.Timer();
	private boolean 	_stopRunning = false;

	private TasksScheduler()
	{
		super("TasksScheduler");
	}

	public synchronized static TasksScheduler getInstance()
	{
		if (_tasks == null)
		{
			_tasks = new TasksScheduler();

			_tasks.start();
		}

		return _tasks;
	}
	public synchronized void addTask(TimerTask task, long delay, long period)
	{
		try
		{
			// Runs the task after delay ms and then every period ms, measured between runs. A
			// scheduling failure is logged rather than thrown.
			_timer.schedule(task, delay,  period);
		}
		catch (Throwable e)
		{
			Logger.ERROR("failed scheduler tasks, Error:", e);
		}
	}

	public synchronized void stopAll()
	{
		_stopRunning = true;

		notifyAll();
	}

	public void run()
	{
		try
		{
			while (_stopRunning == false)
			{
				synchronized (this)
				{
					// checked again under the monitor that stopAll holds, so its notify is not missed
					if (_stopRunning == false)
						this.wait();
				}
			}
			_timer.cancel();

			_timer = null;

			_tasks = null;
		}
		catch (Throwable e)
		{
			Logger.ERROR("failed scheduler tasks, Error:", e);
		}
	}
}
