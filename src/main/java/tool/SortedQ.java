package tool;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

/**
 * The TreeMap orders keys by natural order, so all keys must be mutually comparable. Each value
 * list is non-empty only when removeValue is used. removeKey drops the whole list.
 */
public class SortedQ 
/** SortedQ IMPLEMENTS A SORTED QUEUED DATABASE.
    THE KEYS ARE KEPT SORTED. putAll EXPECTS THE KEYS TO BE Date OBJECTS.

    YOU CAN STORE SEVELRAL VALUES FOR ONE KEY AND USE THEM AS A LinkedList QUEUED

*/
{
  private TreeMap _Qmap = null;

  /**
   * That Constructor craetes an emty treemap
   */
  public SortedQ()
  {
    _Qmap = new TreeMap();
  }

  /**
   * That Constructor craetes a treemap from the treemap of an exist SortedQ
   * @param oldMap SortedQ
   */
  public SortedQ(SortedQ oldMap)
  {
    // This is a shallow copy: both queues share the same LinkedList objects, so put on an existing
    // key changes both.
    _Qmap = new TreeMap(oldMap._Qmap);
  }

  public String toString()
  {
    return _Qmap.toString();
  }


  /**
   *
   * @param key Object - SortedQ use the key to retrive all values
   * @return LinkedList - return a LinkedList object of all values that assign to the key
   */
  public LinkedList get(Object key)
  {
    try
    {
      // Incomparable or null keys raise ClassCastException or NullPointerException, and these are
      // mapped to null.
      if (!_Qmap.containsKey(key))
        return null;
    }
    catch (RuntimeException x)
    {
      return null;
    }
    // Returns the live list, so changes by the caller affect the queue.
    return (LinkedList) _Qmap.get(key);
  }

  /**
   * That function add a value to the SortedQ. If that's a new key it creates a new LinkedList of one value.
   * If the key already exist that function will add the new value to the LinkedList
   * @param key Object
   * @param item Object
   * @return boolean
   */
  public boolean put(Object key, Object item)
  {
    LinkedList lstValues=null;
    try
    {
      if (_Qmap.containsKey(key))
      {
        lstValues = (LinkedList) _Qmap.get(key);
        // Duplicate items are allowed, and order within a key is insertion order.
        lstValues.add(item);
      }
      else
      {
        lstValues = new LinkedList();
        lstValues.add(item);
        _Qmap.put(key, lstValues);
      }
      return true;
    }
    catch (RuntimeException x)
    {
      System.out.println("Failed put in the Q. (key:" + key + " value:" + item + ")" + x.getMessage());
      return false;
    }
    catch (Throwable e)
    {
      System.out.println("Failed put in the Q. (key:" + key + " value:" + item + ")" + e.getMessage());
      return false;
    }

  }

  /**
   * That function return a booean indicated if the key exist in the SortedQ
   * @param key Object
   * @return boolean
   */
  public boolean containsKey(Object key)
  {
    try
    {
      return _Qmap.containsKey(key);
    }
    catch (RuntimeException x)
    {
      return false;
    }
  }

  /**
   * That function return a set of keys in the SortedQ
   * @return Set
   */
  public Set keySet()
  {
    return _Qmap.keySet();
  }

  /**
   * That function delete key and values from SortedQ
   * @param key Object
   * @throw NoSuchElementException
   * @return boolean
   */
  public boolean removeKey(Object key) throws NoSuchElementException
  {
    try
    {
      if (!_Qmap.containsKey(key))
        throw new NoSuchElementException("Invalid key of SortedQ");
    }
    catch (RuntimeException x)
    {
      throw new NoSuchElementException("Invalid key of SortedQ");
    }

    LinkedList lstValues = ((LinkedList) _Qmap.get(key));
    // The list is cleared before removal, so any reference obtained earlier from get() also
    // becomes empty.
    lstValues.clear();
    try
    {
      _Qmap.remove(key);
      return true;
    }
    catch (RuntimeException x)
    {
      return false;
    }
  }

  /**
   * That function delete a specific value for a specific key from the SortedQ
   * @param key Object
   * @param item Object
   * @throw NoSuchElementException
   * @return boolean
   */
  public boolean removeValue(Object key, Object item) throws NoSuchElementException
  {
    try
    {
      if (!_Qmap.containsKey(key))
        throw new NoSuchElementException("Invalid key of SortedQ");
    }
    catch (RuntimeException x)
    {
      throw new NoSuchElementException("Invalid key of SortedQ");
    }
    LinkedList lstValues = (LinkedList) _Qmap.get(key);
    // Checks contains first so a missing item throws, not returns false.
    if (!lstValues.contains(item))
      throw new NoSuchElementException("Invalid value of key in SortedQ");
    if (!lstValues.remove(item))
      return false;
    // An empty list is removed so that keys only exist with values.
    if (lstValues.size()==0)
    {
      try
      {
        _Qmap.remove(key);
        return true;
      }
      catch (RuntimeException x)
      {
        return false;
      }
    }

    return true;

  }

  /**
   * That function delete a specified value from all SortedQ
   * @param item Object
   * @return boolean
   */
  public boolean removeValue(Object item)
  {
    Set keys;
    keys = keySet();
    Iterator it = keys.iterator();
    while (it.hasNext())
    {
      try
      {

        // Removes only the first occurrence, in key order, then stops.
        if (removeValue(it.next(), item))
          return true;
      }
      catch (NoSuchElementException e)
      {
      }

    }
    return false;
  }

  /**
   * That function returns a boolean indicated if the SortedQ empty
   * @return boolean
   */
  public boolean isEmpty()
  {
    // Counts keys, not values.
    if (_Qmap.size()==0)
      return true;
    return false;
  }

  /**
   * That function returns the total number of keys in the SortedQ
   * @return int
   */
  public int size()
  {
    return _Qmap.size();
  }

  /**
   * That function returns the number of values that assign with a specifed key
   * @param key Object
   * @throw RuntimeException
   * @return int
   */
  public int keySize(Object key) throws RuntimeException
  {

    try
    {
      if (!_Qmap.containsKey(key))
        return 0;
    }
    catch (RuntimeException x)
    {
      // The original exception is dropped, with no cause and no message.
      throw new RuntimeException();
    }
    return  ((LinkedList) _Qmap.get(key)).size();
  }

  /**
   * That function removes all keys and values from the SortedQ
   */
  public void clear()
  {
    _Qmap.clear();
  }

  /**
   * That function returns the first key in the SortedQ
   * @throw NoSuchElementException
   * @return Object
   */
  public Object firstKey() throws NoSuchElementException
  {
    try
    {
      return _Qmap.firstKey();
    }
    catch (NoSuchElementException x)
    {
      throw new NoSuchElementException("Empty sortedQ");
    }
  }

  /**
   * That function returns the last key in the SortedQ
   * @throw NoSuchElementException
   * @return Object
   */
  public Object lastKey() throws NoSuchElementException
  {
    try
    {
      return _Qmap.lastKey();
    }
    catch (NoSuchElementException x)
    {
      throw new NoSuchElementException("Empty sortedQ");
    }
  }

  /**
   * That function return the Privat Java treemap
   * @return TreeMap
   */
  protected TreeMap getQmap()
  {
    return _Qmap;
  }

  /**
   * That function adds all values of another SortedQ (with Date keys) to this SortedQ
   * @param oldQ SortedQ
   * @return boolean
   */
  public boolean putAll(SortedQ oldQ)
  {
    try
    {

      Set set = oldQ.keySet();
      Iterator key = set.iterator();
      while (key.hasNext())
      {
        // Throws ClassCastException for non-Date keys, which the catch reports and then returns
        // false. Keys copied before that stay.
        Date time = (Date) key.next();
        LinkedList list = oldQ.get(time);
        Object obj= _Qmap.get(time);
        if (obj==null)
        {
          LinkedList myList= new LinkedList();
          // The list is copied, so the two queues do not share a list for new keys.
          myList.addAll(list);
          _Qmap.put(time, myList);
        }
        else
        {
          ((LinkedList)obj).addAll(list);
        }
      }
      return true;
    }
    catch (RuntimeException rx)
    {
      System.out.println(rx.getMessage());
      return false;
    }

  }

}
