/*
 * Task created once that calls DateParser.handleDST right away and then once a day on the shared
 * TasksScheduler.
 */
package tool;

import java.util.TimerTask;

import logger.Logger;

public class UpdateDSTTask extends TimerTask
{
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
     */
    private static final int c_SLEEPING_TIME_IN_MILLI = 1000 * 60 * 60 * 24;
    
    private static UpdateDSTTask _updateDSTTask = null;
    
    
    private UpdateDSTTask()
    {
        
    }
    
    protected static UpdateDSTTask create()
    {
        
        if(_updateDSTTask == null)
        {
            _updateDSTTask = new UpdateDSTTask();
            TasksScheduler tasks = TasksScheduler.getInstance();
            tasks.addTask(_updateDSTTask, 0, c_SLEEPING_TIME_IN_MILLI);
            
        }
        
       return _updateDSTTask; 
    }
    
    public void run()
    {
        try
        { 
            DateParser.handleDST();
        }
        catch (Throwable e)
        {
            Logger.ERROR(e.getMessage());
        }
        
    }
}
