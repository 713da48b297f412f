package logger;

import java.text.MessageFormat;
import java.util.Date;

import tool.DateParser;
import tool.SmartString;

 //This message will look like :
 //PRINTOUT=> dd/MM/yy HH:mm:ss thread=CommThread80 , ObjectID="203.0.113.2", CollectionRoutineID="getFileSystem" Message:
 //Content of the message..

public class ScriptPrintMsg{ 
	//constants
	private static final String AMESG_PATTERN = "PRINTOUT=> {0,date,dd/MM/yy} {0,time,HH:mm:ss} thread={1} , ObjectID=\"{2}\", CollectionRoutineID=\"{3}\" Message:";
	//members
	private String _crID = null;
	private String _objID = null;
	private String m_threadId = null;
	private Date   m_timeStamp = null;
	private SmartString _msg = null;
	/**
	 * ctor
	 */
	public ScriptPrintMsg(SmartString msg,String objID,String crID){

		// Captured on the caller's thread at construction, so the header names the thread that
		// logged, not the queue thread.
		m_threadId = Thread.currentThread().getName();
		m_timeStamp = DateParser.getCalendar().getTime();
		_msg = msg;
		_crID = crID;
		_objID= objID;
	}
	public SmartString[] getMessage() {
		Object[] o = new Object[]{m_timeStamp ,m_threadId,_objID,_crID};
		SmartString[] ret = new SmartString[2];
		// Index 0 holds the header formatted from the time stamp, thread name, object ID and
		// routine ID; index 1 holds the original body, passed through unchanged.
		ret[0] = new SmartString(MessageFormat.format( AMESG_PATTERN,o)); 
		ret[1] = _msg;		
		return ret;
	}
	/*
	 * The method that on her basis build the instance of the class and add it to queue
	 */
	static public void write(SmartString msg,String objID,String crID) 
	{
		MessageMngr m = MessageMngr.getInstance();
		// Writing is handed to the singleton manager; this call does not write to the file itself.
		m.writeMessage(new ScriptPrintMsg(msg,objID,crID));
	}


}
