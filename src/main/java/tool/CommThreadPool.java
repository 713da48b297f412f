package tool;

/**
 * A thread pool.
 */
public interface CommThreadPool
{
    /**
     * Adds a job to the thread pool.
     * If there is an idle thread in the pool it is used, otherwise a new
     * thread is created unless the maximum number of threads is reached.
     * 
     * @param job The job to run
     * @param maxTtl max time in milliseconds the caller waits for the job to complete.
     * @return true if the job did not complete within maxTtl, false otherwise, and
     * false at once when the pool is full and every thread is busy.
     */
    boolean addJob(Runnable job,long maxTtl);
    
    /**
     * Gets stats for this pool
     * @return a Stat instance for this pool
     */
    Stats getStats();
   
    /**
     * Removes the calling thread from the pool.
     */
    void removeMe();
}
