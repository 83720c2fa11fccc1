/*
 * Base effect: draw advances it by time and returns true when finished, here immediately.
 */
package com.quanenor.paraversume.effects;

import com.quanenor.paraversume.targets.Target;

public class VisualEffect
{
	public int x, y;
	public float z;
	public Target target;
	public float pos;
	public int frame;
	/**
	 * Per-particle offsets, three floats each, filled by particle effects' constructors.
	 */
	float[] mem;
	
	public boolean draw(int _x, int _y, float time)
	{
		return true;
	}
}
