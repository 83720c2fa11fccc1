/*
 * Integer codes for object kinds, 0 through 6, with 0 used for None.
 */
package com.quanenor.paraversume;

public class ObjectType {
    public static final int None = 0;
    public static final int User = 1;
    public static final int NPC = 2;
    public static final int Nexus = 3;
    public static final int Turret = 4;
    public static final int Portal = 5;
    public static final int Siphon = 6;
}
