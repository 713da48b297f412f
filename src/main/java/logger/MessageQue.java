/*
 * Runs one background thread that writes queued log messages to a PrintWriter in the order they
 * were added, and keeps a running count of what has been written on top of the log file's starting
 * length. Callers use add(), which appends the message and wakes the thread. The thread writes a
 * plain log message as one line. It writes a script printout as a header line followed by a body
 * streamed in chunks.
 */
package logger;

import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

import tool.SmartString;

/*
 * An internal class handled by MessageMngr to provide fast serialized
 * logging sending thread
 */

class MessageQue extends Thread
{
	/**
	 * Callers append here through add(), while run() reads and removes at index 0. Only run()
	 * removes, so the element it reads at index 0 is still there when it removes it.
	 */
	private Vector m_msgQue = null;

	private PrintWriter m_FilePrinter = null;
	private boolean m_finish;
	/**
	 * Starts at the file's length in bytes, then grows by the character count of each text
	 * written, not counting line separators.
	 */
	private long m_currentSize = 0;
	
	public MessageQue(File logFile,PrintWriter pw, String name)
	{
		super(name);
		m_FilePrinter = pw;
		m_msgQue =new Vector();
		m_currentSize = 0;
		// For example, an existing 1,000-byte file starts the count at 1000 rather than 0.
		m_currentSize = logFile.length();
	}
	private boolean isFinish()
	{
		return m_finish;
	}
	public void run()
	{
	
		try
		{
			while(!isFinish())
			{

				// Drains every queued message before the thread waits again.
				while(m_msgQue.size()>0)
				{
					Object obj = m_msgQue.elementAt(0);
					if (obj.getClass()==LogMessage.class)
					{
						LogMessage msg = (LogMessage)obj;
						m_msgQue.removeElementAt(0);
						String txt = msg.rcoverFormat();
						// Printing holds this queue's monitor, under which MessageMngr swaps the
						// printer at rotation, so no line goes to a closed printer.
						synchronized (this)
						{
							m_FilePrinter.println(txt);

							m_currentSize += txt.length();
						}
						continue;
					}

					if (obj.getClass()==ScriptPrintMsg.class)
					{
						ScriptPrintMsg msg = (ScriptPrintMsg)obj;
						m_msgQue.removeElementAt(0);
						SmartString[] txt = msg.getMessage();

						synchronized (this)
						{
							// The formatted header line is written whole, so the body that follows
							// sits under its header.
							m_FilePrinter.println(txt[0].toString());
							m_currentSize += txt[0].length();
						}
						
						// print the message		
						try{
								// The body is read buffer by buffer from start() until hasNext()
								// is false. Each chunk is printed and flushed under its own
								// monitor hold, so a printer swap can fall between chunks.
								txt[1].start();					
								while (txt[1].hasNext()){
									String str = new String(txt[1].getNextBuffer());
									synchronized (this)
									{
										m_FilePrinter.print(str);
										m_FilePrinter.flush();
										m_currentSize += str.length();
									}
								}
							
							} catch(Throwable e) {
									// A failure while streaming the body is reported, the header
									// already written stays, and the loop goes on to the next
									// message.
									System.err.println("MessageQueue::run --> Exception while handle ScriptMsg.");
									e.printStackTrace();
									System.err.flush();		
							}
						}
				}
				if (!isFinish())
				{
					// The size is checked again under the monitor that add() notifies on, so a
					// message added since the check above is not left waiting.
					synchronized (m_msgQue)		
					{ 
						try
						{ 
							if (m_msgQue.size() == 0)
								m_msgQue.wait(); 
						}
						catch (InterruptedException e ) {} 
					
					}		
				}
			
			}
			
		} catch(Throwable te) {
				System.err.println("MessageQueue::run --> Throwable in the MessageQueue thread. ");
				te.printStackTrace();
		}
		System.err.println("MessageQueue::run --> The MessageQueue thread Finish!! It should never happen.");
		System.err.flush();
	}
	public void add(LogMessage msg) throws Exception 
	{
		// isAlive() is false before start() and after run() returns, so a message is refused
		// unless the writer thread is running.
		if (this.isAlive()==false) 
			throw new Exception("The Queue thread is not alive"); 

		m_msgQue.add(msg);
		 synchronized (m_msgQue)		
		{ 
			// Wakes run() if it is waiting on this same monitor because the queue was empty.
			m_msgQue.notify(); 
		}
	}
	public void add(ScriptPrintMsg msg) throws Exception 
	{
		if (this.isAlive()==false) 
			throw new Exception("The Queue thread is not alive"); 

		m_msgQue.add(msg);
		 synchronized (m_msgQue)		
		{ 
			m_msgQue.notify(); 
		}
	}
	public long getM_currentSize() {
		return m_currentSize;
	}
	protected java.io.PrintWriter getM_FilePrinter() {
		return m_FilePrinter;
	}
	public void setM_currentSize(long newM_currentSize) {
		// Overwrites the running count; later writes add to whatever value is set here.
		m_currentSize = newM_currentSize;
	}
	protected void setM_FilePrinter(java.io.PrintWriter newM_FilePrinter) {
		m_FilePrinter = newM_FilePrinter;
	}
}
