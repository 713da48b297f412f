/*
 * One-shot timer over a TimerHelp thread, which starts in the constructor but stays unarmed. Each
 * start fires the listener once after the delay, and stop disarms it.
 */
package tool;

import java.awt.event.ActionListener;

public class Timer
{
	private TimerHelp _timerHelp;

	public Timer(long delay, ActionListener listener, String name)
	{
		_timerHelp = new TimerHelp(delay, listener, name);

		_timerHelp.start();
	}

	public boolean isRunning()
	{
		if (_timerHelp != null)
		{
			return _timerHelp.isRunning();
		}

		return false;
	}

	public void kill()
	{
		// intentionally does nothing
	}

	public void setDelay(long delay)
	{
		_timerHelp.setDelay(delay);
	}

	public void start()
	{
		_timerHelp.setRunning();
	}

	public void stop()
	{
		_timerHelp.setStopRunning();
	}
}
