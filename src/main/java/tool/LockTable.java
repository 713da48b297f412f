package tool;

import java.util.Hashtable;

import logger.Logger;

/**
 *
 * This class extends Hashtable, it wraps every element in inside class
 * that counts how many times this element was requested or something like reference counter
 * ##During multithreaded scenario, after the element is no longer needed
 *  stopElementLock method must be called!!!!!
 *
 * Right before removing the element from table, deleteAndCancelLock
 * must be called For Global Lock!!!
 */
public class LockTable extends Hashtable{

    private static final long serialVersionUID = 645812799897736191L;
    /**
     * Shared scratch field written by every synchronized method; it is only meaningful inside one
     * call and must not be read outside the table's lock.
     */
    LockWrapper _lw;

    public LockTable()
    {
    }

    /**
     * This method should be called whenever the table is about to use specific object
     * it suppose to be synchronized to pick this object in right order according
     * to system need
     * 
     * @param i_key
     * @param i_value
     *
     * @return
     */
    public synchronized Object getElement(Object i_key, Object i_value)
    {
        try
        {
            // On first request the wrapper starts at count 1 and stores i_value; later callers get
            // the first stored object and their own i_value is ignored.
            _lw = (LockWrapper) get(i_key);
            if (_lw == null) //Doesn't exist
                put(i_key,new LockWrapper(i_value));
            else
            //exist
            {
                _lw.increaseCounter(); //indicates that the lock is here
            }
            // Any failure, including a key that maps to something other than a LockWrapper, yields
            // null instead of an exception.
            return (((LockWrapper) get(i_key))._obj); //pick a reference to the lock
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     ****** very important
     * releases one lock on the element without removing it from the table
     *
     *
     * @param i_key  
     */
    public synchronized void stopElementLock(Object i_key)
    {
        try
        {
            _lw = (LockWrapper) get(i_key);             
            // The count never drops below zero, and the entry stays in the table even at zero, so
            // a later getIfExits can revive it.
            if ((_lw != null) && (_lw._counter > 0))
                _lw.decreaseCounter();
        }
        catch (Throwable e)
        {
        }
    }


    /**
     *
     * Releases one lock on the element and removes it from the table when no locks remain
     *
     * @param i_key
     */
    public synchronized void deleteAndCancelLock(Object i_key)
    {
        //Retrieve the wrapper with the object
        try
        {
            _lw = (LockWrapper) get(i_key);
            //If there is such wrapper with locks
            if ((_lw != null) && (_lw._counter > 0))
            {
            //stop the lock (Lock - Countrer ++ UnLock - Counter --)
                _lw.decreaseCounter(); 
                //If after #stopping Lock#, it has No Actual Lock, Then Delete it
                if (_lw._counter <= 0) 
                    remove(i_key);
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * can return null!!!!
     * 
     * This method returns that object if it stored!! in the table
     * 
     * @param i_key
     *
     * @return
     */
    public synchronized Object getIfExits(Object i_key)
    {
        try
        {
            // Unlike getElement this never creates an entry, but on a hit it still takes a
            // reference that the caller must release.
            _lw = (LockWrapper) get(i_key);
            if (_lw == null) //Doesn't exist
                return null;
            //exist
            _lw.increaseCounter(); //indicates that the lock is here

            return _lw._obj; //pick a reference to the lock
        }
        catch (Throwable e)
        {
            Logger.ERROR(e.getMessage(),e);
            return null;
        }
    }

    /**
     * !!!!!!!!                IMPORTANT
     * 
     * This method suppose to be called when the Element is about to be changed (modification/Deletion)
     * it suppose to remove the lock in the right time for (Modification/Deletion) 
     * 
     * @param i_key
     *
     * @return
     */
    public synchronized boolean isNeedToDelete(Object i_key)
    {
        try
        {
            _lw = (LockWrapper) get(i_key);          
            //If there is such wrapper with elements 
            if ((_lw != null) && (_lw._counter > 0))                
            {
                // Releases the caller's reference; true means it was the last one, but the entry
                // is not removed here, so the caller must remove it.
                _lw.decreaseCounter(); //stop the lock (Lock - Countrer ++ UnLock - Counter --)
                //After Lock increased counter by one, we Unlock, therefore after countre will be zero,
                //it have to be deleted
                if (_lw._counter > 0) //After stopping Lock, it has Lock s, Then Don't Delete
                    return false;
                //If after #stopping Lock#, it has No Actual Lock, Then Delete it
                return true;
            }
        }
        catch (Throwable e)
        {
            Logger.ERROR(e.getMessage(),e);
        }
        //Either there is no lock wrapper, or not with actual lock(means never tried to get) , Then Don't Delete
        return false;
    }

    //This is a wrapper it has an object, counter and increase/Decrease
    public class LockWrapper{

        private int _counter;
        private Object _obj;

        LockWrapper(Object i_value)
        {
            // Creation counts as the first reference, so the creating caller must release it too.
            _counter = 1;
            _obj = i_value;
        }

        /**
         * These synchronize on the wrapper, while callers already hold the table lock; all counter
         * changes go through the table.
         */
        private synchronized void increaseCounter()        
        {
            _counter ++;
        }

        private synchronized void decreaseCounter()
        {
            _counter --;
        }
    }
}
