package logger;

import jParser.XMLBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;

import tool.DateParser;
import tool.FatalExceptionsManager;

/**
 * One log entry: holds text, severity, thread name, time and stack text, and formats the log line
 * when the manager writes it.
 */
public class LogMessage
{
    // Private constants
    private static final String c_NEW_LINE_CONST = "_RM_NEW_LINE_";

    private static final boolean c_IGNORE_EOL         = false;
    private static final boolean c_OPP_LOG            = true;

    // Public constants
    // Target Types
    public static final short SYS_INFO                = -1;
    /**
     * Internal severity set by init when the text is null; in the log pattern the choice for 0
     * also prints "Internal Logger Problem".
     */
    public static final short LOGGER_PROBLEM   = -9;
    
    // Severities
    public static final short CRITICAL          = 0;
    public static final short ERROR             = 1;
    public static final short WARNING           = 2;
    public static final short INFORMATION       = 3;

    // Protected constants
    protected static final short LOG                  = 1;

    /**
     * Arguments: 0 timestamp, 1 thread name, 2 text, 3 severity, 4 calling method. The choice maps
     * LOGGER_PROBLEM, -1 and 0..3 to labels.
     */
    private static final String AMESG_PATTERN_LOG = "{0,date,dd/MM/yy} {0,time,HH:mm:ss} " +
                                                    "{3,choice,-9#Internal Logger Problem|-1#SystemInfo|0#Internal Logger Problem|1#ERROR|2#WARNING|3#INFORMATION} thread:{1} : {4}-{2} ";

    private static final String AMESG_PATTERN_LOGGER_PROBLEM = "No message text! Message severity is : " +
                                                                "{0,choice,-1#SystemInfo|1#ERROR|2#WARNING|3#INFORMATION}.";

    /**
     * Used only as a lock object; the formatting calls use the static MessageFormat.format.
     */
    private static MessageFormat aFORMATER = new MessageFormat(AMESG_PATTERN_LOG);
    
    private Date m_timeStamp       = null;
    private short  m_target        = SYS_INFO;
    private short  m_sevirity      = CRITICAL;
    private String m_txt           = null;
    private String m_threadId      = null;
    private String m_throwable     = null;
    private String m_calledFrom;
    /**
     * @return target type
     */
    public short getTarget()
    {
        return m_target;
    }

    public short getSevirity()
    {
        return m_sevirity;
    }

    public String getThrowable(Throwable ex)
    {
        if (ex == null)
            return null;

        StringWriter trace = new StringWriter();
        PrintWriter tracePrinter = new PrintWriter(trace);
        StringBuffer text = new StringBuffer();
        // fillInStackTrace resets the trace of Logger's shared EXCEPTION to this point, so it
        // shows the logging call site; a caller's own throwable keeps its trace. The lock keeps
        // two threads from refilling it at once.
        synchronized (ex)
        {
            if (ex == Logger.EXCEPTION)
                ex.fillInStackTrace();
            text.append("\t");
            ex.printStackTrace(tracePrinter);
        }
        tracePrinter.close();
        text.append(trace.toString());

        return text.toString();
    }

    public LogMessage()
    {
    }
    
    /**
     * Constructor. A fatal exception or fatal message text shuts the process down.
     * @param txt text message
     * @param level target type
     * @param sevirity CRITICAL,ERROR,WARNING,INFORMATION
     * @param ex throwable used for the stack trace
     * @param printStack whether the stack trace is added to the text
     */
    public LogMessage(String txt, short level ,short sevirity, Throwable ex, boolean printStack)
    {
        // A fatal exception or fatal text ends the process with exit code 0.
        if (FatalExceptionsManager.isFatalExceptionType(ex) || FatalExceptionsManager.isFatalMessageSubString(txt)) {
        	String msgToPrint = "*** " + new Date()
			+ " *** Got the message: " + txt
			+ " Exception: " + (ex == null ? null : ex.getMessage())
			+ "\r\nThe Site Server going to shutdown!!!";

        	System.err.println(msgToPrint);
        	System.out.println(msgToPrint);
        	System.exit(0);
        }
        else {
        	init(txt, level, sevirity, ex, printStack);
        }
    }

    //Generate a LoggerProblem message, where txt == null
    private void init(String txt, short level, short sevirity, Throwable ex, boolean printStack)
    {
        m_txt = txt;
        m_threadId = Thread.currentThread().getName();  
        m_timeStamp = DateParser.getCalendar().getTime();
        m_target = level;
        m_sevirity = sevirity;
        // The calling method is read from the shared EXCEPTION, refilled at this depth.
        m_calledFrom = parseCalledFrom(getThrowable(Logger.EXCEPTION));
        if (printStack) m_throwable = getThrowable(ex);
        else            m_throwable = "";
        if (m_txt == null) {
            synchronized(aFORMATER) {
                Object[] args = {new Short(m_sevirity)};
                m_txt = MessageFormat.format(AMESG_PATTERN_LOGGER_PROBLEM,args);
                m_sevirity = LOGGER_PROBLEM;
            }
        }
    }

    private String messageParser()
    {
        String parsed = new String();
        
        synchronized(aFORMATER) {
            Object[] args = {m_timeStamp, m_threadId, m_txt, new Short(m_sevirity)
            , m_calledFrom }; //throwable is now part of message text
            // Only the LOG target is formatted; any other target gives an empty string.
            if (m_target == LOG) { parsed = MessageFormat.format(AMESG_PATTERN_LOG,args); }
        }
        return parsed;
    }

    //Parsing the throwable string to get the methond name, its called by...
    private String parseCalledFrom(String throwable)
    {
        StringBuffer line = new StringBuffer();
        final char CR = '\r';
        final char LF = '\n';
        char ch;
        boolean crlf = false;
        
        int count = 1;
        
        // up to line 6 we do nothing
        for(int i=0; i<throwable.length(); i++)
        {
            ch = throwable.charAt(i);
            
            if(count == 7) //take only line 7 (up to the next new line)
               line.append(ch);
           
            switch(ch) {
            // No break: after LF the CR case runs too and sets crlf.
            case LF:
             //a LF encountered increase count: if count = 7 -> we are on the second line already
             if(++count > 7) { //if we got the 2nd line, then return the collected chars up to here :)
                 return line.toString().trim();
             }
            case CR:
             if(!crlf) {
                 crlf = true;
             }
             break;
            default:
                crlf = false;
                break;
            }
        }
        
        return "Method not Avialabale"; //we're not supposed to get here
    }
    
    protected String rcoverFormat()
    {
        String res = null;
        if (m_target == LOG)
        {
            // Turns each _RM_NEW_LINE_ marker into CR LF before the stack text is appended and the
            // line is formatted.
            m_txt = removeNewLineConst(m_txt,c_OPP_LOG,c_IGNORE_EOL);
            m_txt = (m_throwable != null) ? m_txt+m_throwable : m_txt;
            res = m_txt;
            String save = m_txt;
            m_txt = messageParser();
            res = m_txt;
            // m_txt is restored to the raw text plus stack, while the formatted line is returned.
            m_txt = save;
        }
        else
        {
            res = m_txt;
        }
        return res;
    }
        
    /**
     * Only newLine is used: true gives CR LF and false a space. A null param is caught and gives
     * an empty string.
     */
    private String removeNewLineConst(String param,boolean newLine,boolean bOpLog)
    {
        int pos,start=0;
        String new_txt = "";
        try
        {
            do
            {
                pos = param.indexOf(c_NEW_LINE_CONST,start);
                if (pos >= 0)
                {
                    new_txt += param.substring(start,pos);
                    if (newLine)
                    {
                        new_txt += XMLBuilder.c_NEW_LINE;
                    }
                    else
                    {
                        new_txt += " ";
                    }
                }
                else
                {
                    new_txt += param.substring(start);
                }
                // On the last pass pos is -1; start is then set but not used, since the loop ends.
                start = pos+c_NEW_LINE_CONST.length();
            }
            while (pos >= 0);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return new_txt;
    }
        
    /* Sends this message to the message manager, which writes it to the log file
     */
    public void send()
    {
        MessageMngr myMessageMngr = null;
        
        myMessageMngr = MessageMngr.getInstance();
        
        try
        {
            myMessageMngr.writeMessage(this);
        }
        catch(Throwable e)
        {
            System.err.println("Error in LogMessage::send ExceptionTrace = ");
            e.printStackTrace();
            System.err.flush();
        }
    }
}
