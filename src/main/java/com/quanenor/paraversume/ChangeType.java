/*
 * Integer codes for the kinds of change an entity can report, running from 0 for none to 8 for
 * appeared.
 */
package com.quanenor.paraversume;

public class ChangeType
{
    static final int None=0;
    static final int Disappeared=1; 
    static final int Parameters=2;
    static final int Zapped=3; 
    static final int Destroyed=4; 
    static final int Healed=5;
    static final int ActionStarted=6;
    static final int ActionStopped=7;
    static final int Appeared=8;
}
