/*
 * Base thread that starts a child process through the subclass's createProcess and, after a pause
 * of up to one second, writes an optional start string to the child's input. It then collects all
 * of standard output, followed by any standard error output, which also marks the run failed.
 * Another thread reads the results through volatile flags and plain fields once isFinished is
 * true. The exit code comes from waitFor after the output ends, and any exception marks the run
 * both finished and failed.
 */
package com.weltetra.common.process;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import tool.SmartString;

abstract class ProcessRunner extends Thread {
	Process scriptProc = null;
	String[] params;
	private String startString;
	private BufferedInputStream inStream = null;
	private BufferedOutputStream outStream = null;
	private BufferedInputStream errStream = null;
	private int returnValue = 0;
	private SmartString returnString = new SmartString();
	private volatile boolean isFinish = false;	
	private volatile boolean isFailed = false;

	public ProcessRunner(String[] params) {
		this.params = params; 
	}
	
	/**
	 * Must assign scriptProc, since run uses it right after this call.
	 */
	protected abstract void createProcess() throws IOException;
	
	/**
	 * Reads standard output to the end of the stream, so the first call returns everything the
	 * child writes and a later call returns empty.
	 */
	private SmartString receive() throws IOException {
		SmartString retStr = new SmartString();
		int len = 0;

		if (inStream == null) {
			throw new IOException("Invalid input stream.");
		} else {
			byte[] rBuf = new byte[10240];
			/* Read until the end of the stream */
			while (true) {
				len = inStream.read(rBuf);
				if (len > 0) {
					retStr.append(rBuf,0,len);
				} else break;
			}
		}
		return retStr;
	}
	
	public void run() {		
		try {
			createProcess();

			outStream = new BufferedOutputStream(scriptProc.getOutputStream());
			inStream = new BufferedInputStream(scriptProc.getInputStream());
			// stderr is read to its end on a thread of its own, so a child that fills it is never
			// blocked; what it held is taken in once stdout has ended
			ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
			Thread errReader = new Thread(() -> {
				try {
					scriptProc.getErrorStream().transferTo(errBytes);
				} catch (IOException e) {}
			});
			errReader.start();

		synchronized(this){
			// Pauses for up to one second before the start string is written to the child's input.
			this.wait(1000);
		}
		
			if (startString != null) {
				outStream.write(startString.getBytes(), 0, startString.getBytes().length);
				outStream.flush();
			}
			
			// Loops until receive returns nothing; since receive reads to the end of the stream,
			// this normally takes two passes.
			while (true) {
								
				// stderr output is taken in, and marks the run failed, once stdout has ended.
				if (!isFailed() && !isFinished()) {
					SmartString res = receive();
					if (res.length() != 0) {
						returnString.append(res);
					} else break;
				} else break;	
								
			}	
			// Waits for the stderr thread to reach the end of its stream, so all of the error
			// output is in errBytes before it is examined.
			errReader.join();
			errStream = new BufferedInputStream(new ByteArrayInputStream(errBytes.toByteArray()));
			readFromErrStream();
			// The exit code is fetched only after both output streams have ended.
			returnValue = scriptProc.waitFor();
			isFinish = true;
		} catch (Throwable te) {
			// Any error, including a failed launch, marks the run failed, and returnValue then
			// stays 0.
			isFinish = true;
			isFailed = true;
		} finally {
			// Final drain of any stderr still unread.
			try {
				readFromErrStream();
			} catch (Exception e) {} 

			if (outStream != null)
				try {
					outStream.close();
				} catch (IOException ioex) {
				}
			if (errStream != null)
				try {
					errStream.close();
				} catch (IOException ioex) {
				}			
			if (inStream != null)
				try {
					inStream.close();
				} catch (IOException ioex) {
				}
		}
	}
	
	
	
private void readFromErrStream() throws IOException {
	// available() on a stream over a byte array reports all remaining bytes, so any stderr output
	// is appended after the stdout text and marks the run failed.
	if (errStream != null && errStream.available() > 0) {
		SmartString readBuffer = receiveError(errStream);	
		if (readBuffer != null) {
			returnString.append (readBuffer);
			isFailed = true;
		}
	}
}



private SmartString receiveError(BufferedInputStream ioIn) throws IOException {
	SmartString retStr = new SmartString();
	int len = 0;
	long totalLen = 0;
	
	if (ioIn == null) {
		throw new IOException("Invalid input stream.");
	} else {
		byte[] rBuf = new byte[10240];
		/* Keep reading while full buffers come in and more data is available */
		do {
			// Keeps reading only while each read fills the 10240-byte buffer and more bytes are
			// waiting; for example, 25000 bytes come in as 10240, 10240 and 4520, and the short
			// read ends the loop.
			len = ioIn.read(rBuf);				
			if (len > 0) {
				retStr.append(rBuf,0,len);
			totalLen += len;
			} else break;
		} while (len == 10240 && ioIn.available() > 0 && !isFinish);		
	}
	// Returns null instead of an empty string when nothing was read, which readFromErrStream takes
	// to mean there was no error output.
	if (totalLen == 0) {				
		retStr = null;	
	}		
	return retStr;
}

public SmartString getReturnString() {
	return returnString;
}

public int getReturnValue() {
	return returnValue;
}

public boolean isFinished(){
	return isFinish;	
}
public boolean isFailed() {
	return isFailed;
}

/**
 * The engine calls this after its wait, whether or not the child has finished.
 */
public void terminate() {
	scriptProc.destroy();
}

public void setStartString(String string) {
	startString = string;
}

}
