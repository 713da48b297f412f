package logger;

import tool.Message;
import tool.SystemMessages;

/**
 * Static entry points; each builds a LogMessage with target LOG and sends it. Calls without a
 * throwable pass the shared EXCEPTION; the caller is found from its trace in every call.
 */
public class Logger
{

    /**
     * Shared by all threads; LogMessage refills its stack trace under a lock on this object.
     */
    static Exception EXCEPTION = new Exception("Traced in:");

    private Logger()
    {
    }

    /**
     * Print Error message
     * @param txt message text
     */
    public static void ERROR(String txt) 
    {
        sendMessage(txt,LogMessage.LOG,LogMessage.ERROR,EXCEPTION, false);
    }
    
    /**
    * Print Error message
    * @param txt message text
    */
    public static void ERROR(String txt, Throwable e)
    {
        // Only the ERROR calls that take a throwable include the stack; the WARNING calls with a
        // throwable pass false and log only the calling method.
        sendMessage(txt,LogMessage.LOG,LogMessage.ERROR,e, true);
    }

    /**
    * Print message to a log file
    * @param txt message text
    */
   public static void LOG(String txt)
   {
       sendMessage(txt,LogMessage.LOG,LogMessage.INFORMATION,EXCEPTION, false);
   }

   /**
    * Print Warning message to a log file
    * @param txt message text
    */
    public static void WARNING(String txt)
    {
        sendMessage(txt,LogMessage.LOG,LogMessage.WARNING,EXCEPTION, false);
    }

    /**
     * Print Warning message to a log file
     * @param txt message text
     */
     public static void WARNING(String txt, Throwable e)
     {
         sendMessage(txt,LogMessage.LOG,LogMessage.WARNING,e, false);
     }

    /**
     * Print error message to a log file
     * @param messageID the message code
     * @param params the message parameters
     */
    public static void ERROR(String messageID, Object[] params)
    {
        sendMessage(messageID,params,LogMessage.LOG,LogMessage.ERROR,EXCEPTION, false);
    }

    /**
     * Print error message to a log file
     * @param messageID the message code
     * @param params the message parameters
     */
     public static void ERROR(String messageID, Object[] params, Throwable e)
     {
         sendMessage(messageID,params,LogMessage.LOG,LogMessage.ERROR,e, true);
     }

    /**
     * Print message to a log file
     * @param messageID the message code
     * @param params the message parameters
     */
    public static void LOG(String messageID, Object[] params)
    {
        sendMessage(messageID,params,LogMessage.LOG,LogMessage.INFORMATION,EXCEPTION, false);
    }

    //**************************/
    // General methods for printing to Log files (general LogMessage printing)
    //**************************/
    public static void sendMessage(String messageID,Object[] params,short level,short sevirity,Throwable e, boolean printStack)
    {
        // Looks up the text for messageID with params through SystemMessages; the found text is
        // then logged like a plain message.
        SystemMessages sm = SystemMessages.getSystemMessages();
        Message message   = new Message(true,messageID,params,false);
        sm.getMessage(message);
        String messageText = message.get_messageText();
        new LogMessage(messageText,level,sevirity,e,printStack).send();
    }

    public static void sendMessage(String txt,short level,short sevirity,Throwable e, boolean printStack)
    {
        LogMessage message = new LogMessage(txt,level,sevirity,e,printStack);
        message.send();
    }
        
    /**
     * Print Warning message to a log file
     * @param messageID the message code
     * @param params the message parameters
     */
    public static void WARNING(String messageID,Object[] params)
    {
        sendMessage(messageID,params,LogMessage.LOG,LogMessage.WARNING,EXCEPTION, false);
    }

    /**
     * Print Warning message to a log file
     * @param messageID the message code
     * @param params the message parameters
     */
     public static void WARNING(String messageID,Object[] params, Throwable e)
     {
         sendMessage(messageID,params,LogMessage.LOG,LogMessage.WARNING,e, false);
     }
        
    /*
     * Print a system message. The SYS_INFO severity is used to represent a system
     * message which is always printed into log files
     */
    public static void SYSTEM(String txt)
    {
        sendMessage(txt,LogMessage.LOG,LogMessage.SYS_INFO,EXCEPTION, false);
    }
    
    /**
     * Print system message to a log file
     * @param messageID the message code
     * @param params the message parameters
     */
    public static void SYSTEM(String messageID,Object[] params)
    {
        sendMessage(messageID,params,LogMessage.LOG,LogMessage.SYS_INFO,EXCEPTION, false);
    }
}
