/*
 * Single shared writer for two log files: the general log and the script-print file, each fed
 * through its own MessageQue thread that owns a PrintWriter. openLogFiles must run first: it
 * builds both paths, opens each file for appending with a header, and starts the two queues.
 * writeMessage drops LOG messages whose severity is above the filter level, then, while holding
 * the inherited lock, hands each message to its queue. When a queue's current size reaches the
 * configured limit, the printer is closed, the file is rotated into numbered backups by
 * renameLogFile, and a fresh file with a header replaces the printer.
 */
package logger;

import jParser.XMLBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

import tool.DateParser;
import tool.HandleFiles;
import tool.Lock;

/**
 * Singletone class 
 */
public class MessageMngr extends Lock
{
    /**
     * Arguments: 0 creation time (date and time), 1 Java version, 2 Java home, 3 server mode; the
     * lines are joined with CRLF.
     */
    private static String FILE_HEADER = "********************************************  Log File Created at {0,date,short }"+
                                        "   {0,time,medium}   *********************"+ XMLBuilder.c_NEW_LINE +
                                        "**Java Runtime Environment version: {1}"+ XMLBuilder.c_NEW_LINE +
                                        "**Java installation directory: {2}" +XMLBuilder.c_NEW_LINE +
                                        "**Site Server mode: {3}" ;
                                        
    private static MessageFormat HEADER_FORMATER = new MessageFormat(FILE_HEADER);
    private static MessageMngr ms_messageMngr = null; 
    /**
     * Highest backup number kept; a rotation deletes the file with this number.
     */
    private final int c_NUMBER_OF_FILES_TO_SAVE = 10; 

    /**
     * LOG messages with a severity number greater than this are dropped. Example: at 2 (WARNING),
     * INFORMATION (3) is dropped, while ERROR (1) and SYS_INFO (-1) are kept.
     */
    private short  m_filterLevel = 0;
    private PrintWriter m_fileWriter = null;  //General Log File
    private File m_logFile = null;
    private File m_ScriptPrintFile = null;
    /**
     * Byte limit for the general log, from logSize times 1024.
     */
    private long m_maxSizeForL = 0;
    /**
     * Byte limit for the script-print file, from scriptSize times 1024.
     */
    private long m_maxSizeForS = 0;
    private String m_logFileName = null;
    private String m_scriptFileName = null;
    private MessageQue m_messageQueLog = null;
    private MessageQue m_messageQueScript = null;

    private MessageMngr()
    {
    }

    /**
     * Static synchronization makes sure concurrent first calls create one instance.
     */
    public synchronized static MessageMngr getInstance()
    {
        if (ms_messageMngr == null)
        {
            ms_messageMngr = new MessageMngr();
            return ms_messageMngr;
        }

        return ms_messageMngr;
    }

    /**
     * Close the log file.
     */
     public void closeLogFile(boolean doWait)
     {
         // Closes only this field's writer; the printers held by the queues are closed in
         // writeMessage.
         if(m_fileWriter != null)
         {
             m_fileWriter.close();
             m_fileWriter = null;
         }
     }

     public short getM_filterLevel()
     {
       return m_filterLevel;
     }

    /**
     * Open the provided log file, rotating an existing file first
     * @param logFile File
     * @return the writer, or null if opening failed
     */
     private PrintWriter openLogFile(File logFile,boolean printHeader)
     {
         PrintWriter fileWriter = null;
         
         if(logFile != null)
         {
             if(logFile.exists())
             {
                 closeLogFile(true);
                 if (!renameLogFile(logFile))
                 {
                     System.err.println("MessageMngr::openLogFile --> Can't rename log file " + logFile.getAbsolutePath());
                     System.err.flush();
                     // logging goes on at the end of the same file
                     return createLogFile(logFile,printHeader);
                 }
             }

             try
             {
                 // FileWriter without the append flag starts the file empty; the second argument
                 // turns on auto-flush after each println.
                 fileWriter = new PrintWriter(new FileWriter(logFile),true);
             }
             catch(IOException e)
             {
                 System.err.println("MessageMngr::openLogFile --> IO problem can't write to log file " + logFile.getAbsolutePath());
                 e.printStackTrace();
                 System.err.flush();
                 return null;
             }

             if (printHeader)
             {
                 String javaVersion = System.getProperty("java.version");
                 String installationDir = System.getProperty("java.home");
                 String siteServerMode;
                 // Mode comes from the siteServer.debugMode system property, which defaults to
                 // false, giving "Regular".
                 if(new Boolean(System.getProperty("siteServer.debugMode","false")).booleanValue())
                     siteServerMode = "Debug";
                 else
                     siteServerMode = "Regular";
                
                 Object[] args = {DateParser.getCalendar().getTime(),javaVersion,installationDir,siteServerMode}; 
                 fileWriter.println(HEADER_FORMATER.format(args));
             }
            return fileWriter;
         }
         return null;
     }

     //opens the file for appending (adds a header to files)
    private PrintWriter createLogFile(File logFile,boolean printHeader)
    {
        PrintWriter fileWriter = null;

        if(logFile != null)
        {
            if(logFile.exists())
            {
                closeLogFile(true);
            }

            String fileName = null;
            try
            {
                fileName = logFile.getAbsolutePath();
                // Append mode keeps what the file already holds; two blank lines then separate the
                // new header from it.
                fileWriter = new PrintWriter(new FileWriter(fileName,true),true);
            }
            catch(IOException e)
            {
                System.err.println("MessageMngr::createLogFile --> IO problem cant write to file " + fileName);
                e.printStackTrace();
                System.err.flush();
                return null;
            }

            if (printHeader)
            {
                String javaVersion = System.getProperty("java.version");
                String installationDir = System.getProperty("java.home");
                String siteServerMode;
                if(new Boolean(System.getProperty("siteServer.debugMode","false")).booleanValue())
                    siteServerMode = "Debug";
                else
                    siteServerMode = "Regular";
               
                Object[] args = {DateParser.getCalendar().getTime(),javaVersion,installationDir,siteServerMode}; 
                fileWriter.println();
                fileWriter.println();
                fileWriter.println(HEADER_FORMATER.format(args));
            }
           return fileWriter;
        }
        return null;
    }

     /**
      * Paths are joined by plain concatenation, so each directory string needs its own trailing
      * separator, for example "logs/" + "app.log". Sizes are in KB: 512 gives 524288 bytes.
      */
     public void openLogFiles(String logPath, String scriptPath, String logFileName,String scriptFileName, int logSize, int scriptSize, short level)
     {
    	 m_logFileName = logPath + logFileName; 
    	 m_filterLevel = level;
        
    	 HandleFiles.createDir(logPath);
         m_logFile = new File(m_logFileName);
         m_maxSizeForL = logSize * 1024; // in KB
         m_maxSizeForS = scriptSize * 1024; // in KB

         //Open a fore Log file 
	     PrintWriter logWriter = createLogFile(m_logFile,true);
	     // Queue thread for the general log; it receives the writer from createLogFile, which may
	     // be null if opening failed.
	     m_messageQueLog = new MessageQue(m_logFile,logWriter,"LoggerThread");
	     m_messageQueLog.start();
         
	    m_scriptFileName = scriptPath + scriptFileName; 
	    HandleFiles.createDir(scriptPath);
	    m_ScriptPrintFile = new File(m_scriptFileName);

	    //Open ScriptPrint Debug file fore debugging scripts
        PrintWriter scriptWriter = createLogFile(m_ScriptPrintFile,true);
	    m_messageQueScript = new MessageQue(m_ScriptPrintFile,scriptWriter,"ScriptPrintDbgThread");
	    m_messageQueScript.start();
	 } // openLogFiles

    /**
     * Shifts numbered backups up by one, oldest first. Example for /logs/app.log: app10.log is
     * deleted, then app9→app10, app8→app9, …, app1→app2, and finally app.log→app1.log. The
     * renameTo results are ignored, so this returns true unless an exception is thrown, for
     * example by buildLogName when the path has no dot; openLogFile then appends to the same file.
     */
    private boolean renameLogFile(File logFile)
    {
        try
        {
            int filesNum = c_NUMBER_OF_FILES_TO_SAVE;
            String path = logFile.getAbsolutePath();
            File oldFile = new File(buildLogName(path,filesNum--));
            File newFile = new File(buildLogName(path,filesNum--));
            if (oldFile.exists())
            {
                oldFile.delete();
            }
            for (;filesNum>0;filesNum--)
            {
                File tempFile = new File(buildLogName(path,filesNum));
                if (newFile.exists()) 
                    newFile.renameTo(oldFile);
                oldFile = newFile;
                newFile = tempFile;
            }
            if (newFile.exists())
            {
                newFile.renameTo(oldFile);
            }
            if (logFile.exists())
            {
                logFile.renameTo(newFile);
            }
            return true;
        }
        catch (Throwable e)
        {
            System.err.println("MessageMngr::renameLogFile --> Exception in log Can't rename log file name");
            e.printStackTrace();
            System.err.flush();
            return false;
        }
    }

    /**
     * Inserts the index before the last dot of the path: "/logs/app.log" with 3 gives
     * "/logs/app3.log".
     */
    private String buildLogName(String absolutePath, int ind) throws Exception
    {
        int extSeparatorInd = absolutePath.lastIndexOf(".");
        if (extSeparatorInd == -1) throw new Exception("Cannot find dot separator in log file. File: "+absolutePath);
        String absolutePathNoExtStr = absolutePath.substring(0, extSeparatorInd);
        String extStrIncludeDot = absolutePath.substring(extSeparatorInd);
        StringBuffer resBuffer = new StringBuffer();
        resBuffer.append(absolutePathNoExtStr);
        resBuffer.append(ind);
        resBuffer.append(extStrIncludeDot);
        return resBuffer.toString();
    }
    
    /**
     *
     * @param newM_appLevel short
     */
    public void setM_filterLevel(short newM_appLevel)
    {
       m_filterLevel = newM_appLevel;
     }
    
    public void writeMessage(LogMessage msg)
    {
        try
        {
            PrintWriter fileWriter = null;   //fore logging

            // The severity filter applies only to LOG targets and runs before the lock is taken.
            if(msg.getSevirity() > m_filterLevel && msg.getTarget() == LogMessage.LOG)
                return;
            
            // The lock serializes both writeMessage overloads, so only one caller at a time checks
            // a size or rotates a file.
            lock();
            switch(msg.getTarget())
            {
                case LogMessage.LOG:
                    //rollback if necessary
                   if (m_messageQueLog.getM_currentSize() >= m_maxSizeForL)
                   {
                     // The swap holds the queue's monitor, so the queue thread never prints to
                     // the closed printer.
                     synchronized (m_messageQueLog)
                     {
                       m_messageQueLog.getM_FilePrinter().close();
                       // openLogFile rotates the current file into app1 and the other backups
                       // before opening an empty file with a header.
                       fileWriter = openLogFile(m_logFile,true);
                       // a file that cannot be opened leaves the closed printer, and the next message tries again
                       if (fileWriter != null)
                       {
                         m_messageQueLog.setM_FilePrinter(fileWriter);
                         // The queue's size count restarts, so the next rotation comes after
                         // another m_maxSizeForL bytes.
                         m_messageQueLog.setM_currentSize(0);
                       }
                     }
                   }
                   
                    // The message is queued whether or not the rotation succeeded.
                    m_messageQueLog.add(msg);
                    
                    break;
           }//end switch
        }//end try
        catch(Throwable e)
        {
            System.err.println("MessageMngr::writeMessage --> Fail write Log\\Notification\\Violation message.");
            e.printStackTrace();
            System.err.flush();

            return;
        }//end catch
        finally
        {
            unlock();
        }
     }//end writeMessage

    /**
     * Script-print messages are never filtered by severity; they follow the same size-limit
     * rotation, using m_maxSizeForS.
     */
    public void writeMessage(ScriptPrintMsg msg)
    {
        try
        {
            PrintWriter fileWriter = null; //for script debug logging
            
            lock();
            if (m_messageQueScript.getM_currentSize() < m_maxSizeForS)
            { 
                m_messageQueScript.add(msg);
            }
            else
            {
              synchronized (m_messageQueScript)
              {
                m_messageQueScript.getM_FilePrinter().close();
                fileWriter = openLogFile(m_ScriptPrintFile,true);
                // a file that cannot be opened leaves the closed printer, and the next message tries again
                if (fileWriter != null)
                {
                  m_messageQueScript.setM_FilePrinter(fileWriter);
                  m_messageQueScript.setM_currentSize(0);
                }
              }
                // Queued after the swap attempt, so a failed reopen leaves the message with the
                // closed printer until a later call opens the file.
                m_messageQueScript.add(msg);
            }
        }//end try
        catch(Throwable e)
        {
            System.err.println("MessageMngr::writeMessage --> Fail write ScriptPrintMsg");
            e.printStackTrace();
            System.err.flush();

            return;
        }//end catch
        finally
        {
            unlock();
        }
     }//end writeMessage
}
