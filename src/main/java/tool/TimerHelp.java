/*
 * Thread that calls the listener once per arming, after _delay ms pass without a restart.
 */
package tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import logger.Logger;

public class TimerHelp extends Thread
{
	private long _delay;
	private ActionListener _listener;
	private boolean _isRunning;
	/**
	 * Counts armings, so the wait loop can tell a re-arm from a timeout.
	 */
	private long _starts;

	public TimerHelp(long delay, ActionListener listener, String name)
	{
		super(name);

		Logger.LOG("Timer Starting... ");

		setDelay(delay);

		_listener = listener;

		_isRunning = false;
	}

	protected boolean isRunning()
	{
		return _isRunning;
	}

	public void run()
	{
		// The catches keep this thread looping after any error, and it never exits.
		while (true)
		{
			try
			{
				boolean actionPerform = false;

				synchronized (this)
				{
					// Sleeps untimed until setRunning arms it; a stop and a start during
					// wait(_delay) restart the full delay.
					if (_isRunning == false)
						wait();

					// wait returns on timeout or notify. If _starts is unchanged and the timer is
					// still armed, the wait timed out, so the loop ends and the listener fires.
					for (long starts = -1; _isRunning == true && starts != _starts;)
					{
						starts = _starts;
						wait(_delay);
					}

					if (_isRunning == true) // need check again, may have been stopped while waiting
					{
						Logger.LOG("Timer WakeUp");

						// Disarming first makes each arming fire only once.
						_isRunning = false;

						actionPerform = true;
					}
				}

				if (actionPerform)
				{
					// Called outside the monitor, so start and stop calls from other threads are
					// not blocked while the listener runs.
					_listener.actionPerformed(new ActionEvent(new Object(), 1, "Stam"));
				}
			}
			catch (InterruptedException ie)
			{
				Logger.ERROR("Timer get InterruptedException ", ie);
			}
			catch (Throwable te)
			{
				Logger.ERROR("Timer get Throwable ", te);
			}
		}
	}

	protected synchronized void setDelay(long delay)
	{
		_delay = delay;
	}

	protected synchronized void setRunning()
	{
		// Arming an already armed timer does nothing, so repeated start calls do not push back the
		// firing time.
		if (_isRunning == false)
		{
			_isRunning = true;
			_starts++;
			notify();
		}
	}

	protected synchronized void setStopRunning()
	{
		if (_isRunning)
		{
			_isRunning = false;
			notify();
		}
	}
}
