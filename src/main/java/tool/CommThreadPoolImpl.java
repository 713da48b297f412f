package tool;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import logger.Logger;

/**
 * Defualt implementaition for CommThreadPool interface
 * 
 */
public class CommThreadPoolImpl implements CommThreadPool
{
    /**
     * A lock who's responsability is to hold the calling thread untill 
     * 1. the job was completed
     * 2. the wait timed out. 
     */
    private class TimeoutLock
    {

        /**
         * True until the job has completed.
         */
        private boolean _timeout = true;

        /**
         * The job whose completion this lock reports.
         */
        private Runnable _job;

        public TimeoutLock(Runnable job)
        {
            _job = job;
        }

        /**
         * Returns true while the job has not completed.
         * @return true while the job has not completed.
         */
        public boolean isTimeout()
        {
            // Stays true until the pool thread finishes a job, so a caller that gets woken up by
            // the wait timeout sees true.
            return _timeout;
        }

        /**
         * Sets whether the job is still considered not completed.
         * @param timeout true while the job has not completed.
         */
        public void setTimeout(boolean timeout)
        {
            _timeout = timeout;
        }
    }

    /**
     * Holds a valid maximum bound on the number of runnable threads.
     */
    private int _maxThreads = -1;
    /**
     * Holds a valid minimum bound on  the number of runnable threads.
     */
    private int _minThreads = -1;
    /**
     * Holds a valid maximum bound on an interval of idle time 
     */
    private int _maxIdleTime = -1;

    /**
     * Jobs to perform, each held by the lock its caller waits on.
     */
    private Vector _pendingJobs = new Vector();

    /**
     * All threads in the pool
     */
    private Vector _availableThreads = new Vector();

    /**
     * Any value of the "debug" or "highPriorety" property, including "false", turns the flag on;
     * only whether the key is present matters.
     */
    private boolean _debug = false;
    private boolean _highPriorety = false;
    private long _lastTimeReleaseThread = 0L;

    private class ThreadElement
    {
        private boolean _idle;
        private Thread _thread;
        /**
         * Constructor
         * @param thread the wrapped pool thread.
         */
        public ThreadElement(Thread thread){
            _thread = thread;
            _idle = true;
            if (_highPriorety) {
                _thread.setPriority(Thread.MAX_PRIORITY);
            }
        }
        
    }
    
    /**
     * Constructor 
     * @throws NumberFormatException Thrown if the given props can NOT be 
     * transformed to integers  
     * @throws IllegalArgumentException Thrown if some poperty is invalide.
     */
    public CommThreadPoolImpl(Properties props)
        throws NumberFormatException, IllegalArgumentException
    {
        if (props == null)
        {
            return;
        }

        String o = props.getProperty("maxThreads");
        if (o != null)
        {
            int n = Integer.parseInt(o);
            if (n < 1)
            {
                throw new IllegalArgumentException(
                    "maxThreads must be an integral value greater than 0");
            }
            _maxThreads = n;
        }

        o = props.getProperty("minThreads");
        if (o != null)
        {
            int n = Integer.parseInt(o);
            if (n < 0)
            {
                throw new IllegalArgumentException(
                    "minThreads must be an integral value greater than or equal to 0");
            }
            // When maxThreads is absent it stays -1, so any minThreads of 0 or more is rejected;
            // maxThreads must be set for minThreads to be accepted.
            if (n > _maxThreads)
            {
                throw new IllegalArgumentException(
                    "minThreads cannot be greater than maxThreads");
            }

            _minThreads = n;

        }
        o = props.getProperty("maxIdleTime");
        if (o != null)
        {
            int n = Integer.parseInt(o);
            if (n < 1)
            {
                throw new IllegalArgumentException(
                    "maxIdleTime must be an integral value greater than 0");
            }
            _maxIdleTime = n;
        }

        o = props.getProperty("debug");
        if (o != null)
        {
            _debug = true;
        }
        o = props.getProperty("highPriorety");
        if (o != null)
        {
            _highPriorety = true;
        }
    }

    /**
     * @see tool.CommThreadPool#addJob(java.lang.Runnable, long)
     */
    public boolean addJob(Runnable job,long maxTtl)
    {
        ThreadElement te = null ;

        // add the job to the pending list; whichever thread runs it signals this lock.
        TimeoutLock timeoutLock = new TimeoutLock(job);
        _pendingJobs.add(timeoutLock);

        // find a waiting thraed (if there is)
        int index = findFirstIdleThread();
        if (index == -1)
        {
            // no threads wating
            if (_maxThreads == -1 || _availableThreads.size() < _maxThreads)
            {
                if (_debug)
                {
                    System.out.println("Creating a new Thread for "
                        + job.toString());
                }
                // The pool object is passed as the thread's lock, so its pending-job checks
                // synchronize on the same monitor as the synchronized pool methods.
                te = new ThreadElement(new PoolThread(this));                
                te._idle = false;
                // The new thread takes the first pending job, which need not be the one just added
                // when others are still waiting. It is in the list before it starts, so that it
                // finds itself there when its job ends.
                _availableThreads.add(te);
                te._thread.start(); // run the job (because the job is already in the pendings
                synchronized (timeoutLock)
                {
                    try
                    {
                        // A zero maxTtl waits until the job completes; a job that completed
                        // before this point is not waited for.
                        if (timeoutLock.isTimeout())
                            timeoutLock.wait(maxTtl);
                    }
                    catch (InterruptedException ex)
                    {
                        Logger.ERROR(ex.getMessage(),ex);
                    }
                }
            // True when the job did not finish in time, on this path and on the reuse path.
            return timeoutLock.isTimeout();
            }
            else
            {
                // The job is left pending with no thread signalled, and false is returned at once
                // without waiting.
                if (_debug)
                {
                    System.out.println(new Date()
                        + " Max Threads created, all threads"
                        + " in the pool are busy for " + job.toString());
                }
            }
        }
        else
        {
            synchronized (this)
            {
                if (_debug)
                {
                    System.out.println(new Date()
                        + " :Using an existing thread for " + job.toString());

                }

                // Found again under the pool monitor: another caller may have taken that thread,
                // or it may have left the pool. With none idle, the job waits for a busy thread.
                index = findFirstIdleThread();
                if (index != -1)
                {
                    te = (ThreadElement) _availableThreads.get(index);
                    te._idle = false;
                    synchronized (te._thread)
                    {
                        // Wakes the idle PoolThread, which waits on its own monitor, so it looks
                        // at the pending list again.
                        te._thread.notify(); // notifyAll is exess.
                    }
                }

            }

            // Force to Wait till the other thread relses the lock we will wait aproximatly (ttl) miliseconds atmost  
            synchronized (timeoutLock)
            {
                try
                {
                    if (timeoutLock.isTimeout())
                        timeoutLock.wait(maxTtl);
                }
                catch (InterruptedException e)
                {
                    Logger.ERROR(e.getMessage(),e);
                }
            }
            return timeoutLock.isTimeout();
        }
        
        return false;
    }

    /**
     * Returns the index of the first thread that is idle. Runs under the pool monitor, under
     * which an idle thread removes itself from the list.
     * @return the index of the first thread that is idle.
     */
    private synchronized int findFirstIdleThread()
    {
        int size = _availableThreads.size();
        for (int i = 0; i < size; i++)
        {
            // Threads are scanned in insertion order, so the oldest idle thread is reused first.
            if (((ThreadElement) _availableThreads.get(i))._idle)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the index of the calling thread in the threadPool vector.
     * @return the index of the calling thread in the threadPool vector.
     */
    private int findMe()
    {
        int size = _availableThreads.size();
        for (int i = 0; i < size; i++)
        {
            if (((ThreadElement) _availableThreads.get(i))._thread
                == Thread.currentThread())
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the number of the idle threads
     * @return the number of the idle threads
     */
    private int findNumIdleThreads()
    {
        int idleThreads = 0;
        int size = _availableThreads.size();
        for (int i = 0; i < size; i++)
        {
            if (((ThreadElement) _availableThreads.get(i))._idle)
            {
                idleThreads++;
            }
        }
        return idleThreads;
    }

    /**
     * @see tool.CommThreadPool#getStats()
     */
    public synchronized Stats getStats()
    {
        Stats stats = new Stats();

        stats.maxThreads = _maxThreads;
        stats.minThreads = _minThreads;
        stats.maxIdleTime = _maxIdleTime;
        stats.pendingJobs = _pendingJobs.size();
        stats.numThreads = _availableThreads.size();
        stats.jobsInProgress = _availableThreads.size() - findNumIdleThreads();
        stats.lastTimeReleaseThread = getLastTimeReleaseThread();

        return stats;
    }

    /**
     * @see tool.CommThreadPool#removeMe()
     */
    public synchronized void removeMe() {
        int size = _availableThreads.size();
        for (int i = 0; i < size; i++)
        {
            if (((ThreadElement) _availableThreads.get(i))._thread
                == Thread.currentThread())
            {
                // Once removed, findMe returns -1 for this thread, which its run loop treats as
                // the signal to exit.
                _availableThreads.remove(i);
                return;
            }
        }
    }

    /**
     * Internal Thread in the pool.
     */
    private class PoolThread extends Thread
    {
        private Object _lock;
        private TimeoutLock _timeoutLock;

        public PoolThread(Object lock)
        {
            _lock = lock;
        }

        public void run()
        {
            Runnable job = null;
            while (true)
            {
                if (_debug)
                {
                    System.out.print(
                        "-----------------------\n"
                            + new Date()
                            + "\nPending jobs "
                            + _pendingJobs.size());
                    System.out.println(
                        ", available    "
                            + _availableThreads.size()
                            + "\n-----------------------\n");
                }
                // Taking a job and marking the thread idle happen under the pool monitor, so
                // addJob's synchronized reuse path cannot run between them.
                synchronized (_lock)
                {
                    if (_pendingJobs.size() == 0)
                    { 
                        // no pending job - mark this thread idle
                        if (_debug)
                        {
                            System.out.println("No jobs are waiting...");
                        }
                        // A thread not found in the list was removed from the pool, so it exits
                        // instead of waiting.
                        int index = findMe();
                        if (index == -1)
                        {
                            // thread was removed
                            break ; // die
                        }
                        else
                        {
                            ((ThreadElement) _availableThreads.get(index))._idle =
                                true;
                        }
                    }
                    else
                    {
                        // take the first pending job and the lock its caller waits on
                        _timeoutLock = (TimeoutLock) _pendingJobs.firstElement();
                        job = _timeoutLock._job;
                        _pendingJobs.removeElementAt(0);
                    }
                }
                if (job != null)
                {
                    // we got some work to do - go work.
                    if (_debug)
                    {
                        System.out.println(
                            new Date() + " Run " + job.toString());
                    }

                    try
                    {
                        job.run();
                    }
                    catch (Throwable t)
                    {
                        // a job that throws still ends, and the thread goes on to the next
                        Logger.ERROR("Job failed " + job.toString(), t);
                    }
                    updateLastTimeReleaseThread();
                    // The flag is cleared before notify, so a caller woken by this notify sees
                    // that the job completed.
                    _timeoutLock.setTimeout(false);
                    synchronized (_timeoutLock)
                    {
                        _timeoutLock.notify(); 
                    }
                    if (_debug)
                    {
                        System.out.println(
                            new Date() + " Finish Run " + job.toString());

                    }
                    job = null;
                }
                else
                {
                    // There is nothing to do let's wait.
                    try
                    {
                        synchronized (this)
                        {
                            if (_debug)
                            {
                                System.out.println("Waiting ...");
                            }
                            // The pending list is read once: a job added since this thread marked
                            // itself idle is not waited for; one added later is notified on this
                            // monitor.
                            boolean noJobPending = _pendingJobs.size() == 0;
                            if (noJobPending && _maxIdleTime == -1)
                            {
                                // With no maxIdleTime the thread waits until addJob notifies it;
                                // it never expires on its own.
                                wait();
                            }
                            else if (noJobPending)
                            {
                                wait(_maxIdleTime);
                            }
                        }
                    }
                    catch (InterruptedException ie)
                    {
                        synchronized (_lock)
                        {
                            if (_debug)
                            {
                                System.out.println("Interrupted...");
                            }
                            // An interrupted pool thread removes itself and ends, whatever
                            // minThreads is.
                            removeMe();
                        }
                        break; // die
                    }
                    synchronized (_lock)
                    {
                        // the wait has timed out: if there is no work to do,
                        // die
                        if (_pendingJobs.size() == 0
                            && _minThreads != -1
                            && _availableThreads.size() > _minThreads)
                        {
                            if (_debug)
                            {
                                System.out.println("Thread timed out...");
                            }
                            removeMe();
                            break; // die
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns the lastTimeReleaseThread.
     * @return long
     */
    private synchronized long getLastTimeReleaseThread() {
        return _lastTimeReleaseThread;
    }
    /**
     * updates the lastTimeReleaseThread to the System Current Time.
     */
    private synchronized void updateLastTimeReleaseThread() {
        _lastTimeReleaseThread = System.currentTimeMillis();
    }


}
