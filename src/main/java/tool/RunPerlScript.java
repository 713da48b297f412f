package tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Runs a perl script as an external process and collects its console output.
 */
public class RunPerlScript extends Thread {
  private Process _scriptProc = null;
  private BufferedInputStream _inStream = null;
  private BufferedOutputStream _outStream = null;
  private String[] _params;
  private ExecutePerlScript _exec = null;
  private int _returnValue = 0;
  private SmartString _returnString = new SmartString();
  private boolean _isFinish=false;
  private boolean _isFail=false;
  
  /**
   * constructor, params - arguments to command line, exec - Execution instance. 
   */
  public RunPerlScript(String[] params, ExecutePerlScript exec) {
    _params = params;
    _exec = exec;
  }

  /**
   * Bring data from console output.
   * @return String result from console out. 
   */
  private SmartString receive()throws IOException {
    SmartString retStr = new SmartString();
    if (_inStream==null) {
      throw new IOException("Invalid input stream.");
    }
    // Reads up to 10240 bytes per read call.
    byte[] rBuf = new byte[10240];
    int len = 0;
    while (true) {
    	len = _inStream.read(rBuf);//read data from console as sequence of bytes...
    	// A zero or negative read is end of stream; run treats an empty result as the script
    	// having closed its output.
    	if(len <= 0)//until buffer is empty continue to read.
    		break;
    	retStr.append(rBuf, 0, len);
    }

    return retStr;
  }
  /*
   * execute perl script, returns result, if execution correctely than it is the return Value of script. 
   * putting in return string console out. 
   * (non-Javadoc)
   * @see java.lang.Thread#run()
   */
  public void run() {
    try {
      try {
      	// The error stream is not read, so it is discarded and never fills up to block the script.
      	_scriptProc = new ProcessBuilder(_params).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      	
      } catch (Throwable t){
        // Wakes the waiting executor even when exec failed; the next line then fails on a null
        // process and the outer catch marks the run as failed.
        synchronized (_exec) {
          _exec.notify();
        }
      }
      _outStream = new BufferedOutputStream(_scriptProc.getOutputStream());//buffer of output stream opened on script..
      _inStream = new BufferedInputStream(_scriptProc.getInputStream());//buffer of input stream opened on script..
      synchronized(this) {
        // Waits up to one second before signalling readiness and sending the start line.
        wait(1000);
      }

      synchronized (_exec) {
        _exec.notify();
      }

      // The script is expected to wait for this line on its input before producing output.
      String start = "start\r\n";
      _outStream.write(start.getBytes(), 0, start.getBytes().length);
      _outStream.flush();

      while (true) {
        SmartString res = receive();
        if (res.length()==0) {
          _returnValue = _scriptProc.waitFor();//waiting for script to terminate, then call is-finish and fail....
          _isFinish = true;
          synchronized (_exec) {
            _exec.notify();
          }
          return;
        } else {
          _returnString.append(res);
        }
      }
    }
    catch (Throwable t) {
      _isFinish = true;
      _isFail = true;
      // Marks a failure inside this class, distinct from any exit code the script returns.
      _returnValue = -777;
      synchronized (_exec) {
        _exec.notify();
      }
    }
    finally {
      try {
        if (_inStream != null) _inStream.close();
        if (_outStream != null) _outStream.close();
      }
      catch (IOException e) {
      }
    }
  }
  /**
   * return string containing all console output result. 
   * @return SmartString (extends StringBuffer)
   */
  public SmartString getReturnString(){
    return _returnString;
  }
 
  /**
   * @return	return value of command, if 0 - ok, else error.
   */
  public int getReturnValue() {
    return _returnValue;
  }
  /**
   * is procedure of reading data from perl script terminated indicator. 
   */
  public boolean isFinish(){
    return _isFinish;
  }
  /**
   * Has error occurred. 
   */
  public boolean isFail(){
    return _isFail;
  }
  
  /** if process of executing fail try to kill it. */
  public void terminate(){
    // Throws NullPointerException if exec never started a process or terminate was already called.
    _scriptProc.destroy();
    _scriptProc = null;
  }
  
}
