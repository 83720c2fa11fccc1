/*
 * Keeps a server-supplied counter that refills locally between updates. Each instance joins a
 * shared set on construction, and one static timer thread calls Tick on every member once a
 * second; Tick adds Adder to Value every Timespan ticks, capped at Maximum. read replaces all four
 * fields and restarts the countdown, and observers hear of both kinds of change.
 */
package com.quanenor.paraversume;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class CounterVariable extends Observable
{
  /**
   * Every access locks this set, since the constructor, Remove and the timer thread all use it
   * from different threads.
   */
  static Set<CounterVariable> cvars = new HashSet<CounterVariable>();
  public static void Remove(CounterVariable cvar)
  {
    synchronized(cvars) 
    {  
      cvars.remove(cvar);
    }

  }

  static Timer timer = new Timer("CounterVariable");
  static
  {
      timer.scheduleAtFixedRate(new TimerTask() 
      {
        @Override
        public void run() 
        {
          synchronized(cvars) 
          {
            for (CounterVariable cv : cvars) cv.Tick();
          }
        }
      }, 1000, 1000); //once a second
  } 

  public int Adder=0;
  public int Value=0;
  public int Timespan=1;
  public int Maximum=1;
  
    public CounterVariable()
    {
      synchronized(cvars) 
      { 
        cvars.add(this);
      }
    }
  	
	  public void read(final ByteBuffer bb)
	  {
      _curtime=Timespan;

      Value = ServerComm.readPacked(bb);
      Maximum = ServerComm.readPacked(bb);
      Adder = ServerComm.readPacked(bb);
      Timespan = ServerComm.readPacked(bb);

      _curtime=Timespan;

      setChanged(); notifyObservers();
	  }

    int _curtime;
    void Tick()
    {
      //Normal tick
    if(Timespan>0 && Adder>0)
    {
        _curtime--;
        if(_curtime<=0)
        {
          _curtime=Timespan;
          // Example: Value 8, Maximum 10, Adder 5 becomes 10, not 13; at the maximum nothing
          // changes and observers are not notified.
          if(Value<Maximum)
          {
            Value+=Adder;
            if(Value>Maximum) Value=Maximum;
              setChanged(); notifyObservers();
          }
        }
    }  

  }
}
