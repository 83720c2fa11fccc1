/*
 * Integer codes for player factions, with 0 meaning none assigned.
 */
package com.quanenor.paraversume;

public class FactionType {
	public static final int FactionUndefined = 0;
	public static final int FactionAnarchists = 1;
	public static final int FactionRadicals = 2;
	public static final int FactionPPA = 3;
}
