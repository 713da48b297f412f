/*
 * Runs an external command on a separate runner thread. When a timeout is set, it waits up to that
 * many milliseconds, then copies the runner's output, exit value and failure flag and destroys the
 * child process. With no timeout, runProcess returns right after starting the runner, and the
 * copied results keep their initial values.
 */
package com.weltetra.common.process;

import tool.SmartString;

public class ProcessEngine extends Thread {

	private ProcessRunner process = null;	
	private long timeOut = 0;
	private boolean isTimeOut = false;
	private boolean isFailed = false;
	private SmartString returnString = new SmartString();
	private int returnValue;
	
	
	public static void main(String[] args) {
		String[] params = {"perl.exe", "c:\\test.pl"};
		// 5 * 60 * 1000 gives 300000 milliseconds, a five-minute limit.
		ProcessEngine processEngine = new ProcessEngine(params, 5 * 60 * 1000);
		processEngine.runProcess();
	}
	public ProcessEngine(String[] params, long timeOutInMilli) {
		process = new ScriptProcess(params);
		timeOut = timeOutInMilli;
	}
	public ProcessEngine(String[] params) {
		process = new ScriptProcess(params);
		timeOut = -1;
	}
	public void run() {
		runProcess();
	}

	public void runProcess() {
		process.start();		
		
		try {
			if (timeOut == -1) return;
			synchronized (process) {
				// The runner is a Thread, and the JVM notifies a thread's monitor when that thread
				// ends, so this wait returns as soon as the command finishes instead of always
				// lasting timeOut.
				process.wait(timeOut);
			}
			// A runner still unfinished after the wait counts as a timeout; the process is
			// destroyed in either case.
			isTimeOut = !process.isFinished();
			returnString = process.getReturnString();
			returnValue = process.getReturnValue();
			isFailed = process.isFailed();
			process.terminate();
			
		} catch (Throwable e) {
		}
			
	}
	
	public SmartString getReturnString() {
		return returnString;
	}
	
	public int getReturnValue() {
		return returnValue;
	}
	
	public boolean isTimeOut() {
		return isTimeOut;
	}
	
	public boolean isFail() {
		return isFailed;
	}
	
	public void setStartString(String string) {	
		process.setStartString(string);
	} 
	
	public void terminate() {
		process.terminate();
	}
}
