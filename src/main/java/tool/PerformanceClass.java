package tool;

public class PerformanceClass {
    
  /**
   * Timestamps are epoch milliseconds from the wall clock, so a clock change can give negative
   * deltas.
   */
  private long _lastTimeValue=0;
  private long deltaInMili=0l;
  private long currentTime=0l;
  private String preFixString="";
  private long sumDelta = 0l;
  private static final String c_DELTA = " Delta in ";

  public PerformanceClass() {
  }

  public void init()
  {
    currentTime = System.currentTimeMillis();
    _lastTimeValue=currentTime;
    // Only init and construction reset the sum; initCurrent keeps it.
    sumDelta=0l;
    deltaInMili = 0l;
  }
  /**
   * Show Sum between all Delta's called.
   * after init - set sum to 0.
   * called and still dont init - sum up all Deltas.
   */
  public long getSum()
  {
    return sumDelta;
  }
  /**init current time to current also after we get Delta. */
  public void initCurrent()
  {
    currentTime = System.currentTimeMillis();
    _lastTimeValue=currentTime;
    deltaInMili = 0l;
  }

  /**
   * update sum for calculating total sum for all calls for p. 
   */
  public void uds()
  {
    currentTime = System.currentTimeMillis();
    deltaInMili = currentTime - _lastTimeValue;
    sumDelta = sumDelta + deltaInMili;
  }
  /**
   * print Delta Sum
   */
  public void pDeltaSum()
  {
    System.out.println("Total sum of Deltas:" + String.valueOf(sumDelta));
  }
  /**
   * print Time in mili seconds between this call to prev call.
   */
  public void pa()
  {
    currentTime = System.currentTimeMillis();
    deltaInMili = currentTime - _lastTimeValue;
    System.out.println(preFixString + c_DELTA + "miliseconds=" + String.valueOf(deltaInMili) + c_DELTA +
                       "seconds=" + String.valueOf(deltaInMili/1000l));
    _lastTimeValue = currentTime;
  }
  /**
   * print Delta string with pre string, and updating Delta Sum. 
   */
  public void pad(String prefix)
  {
    pa(prefix);
    sumDelta = sumDelta + deltaInMili;
  }
  /**
   * write Delta, and update sum. 
   */
  public void pd()
  {
    p();
    sumDelta = sumDelta + deltaInMili;

  }

  /**
   * pre fix explanation string to print. set p*String and then call pa().
   */
  public void pa(String prefix)
  {
    preFixString = prefix;
    pa();
  }
  /** print time in mili seconds between this call to prev call (no explanation to it.) */
  public void p()
  {
    currentTime = System.currentTimeMillis();
    deltaInMili = currentTime - _lastTimeValue;
    System.out.println(deltaInMili);
    _lastTimeValue = currentTime;
  }


}
