/*
 * Raises the target's additive alpha from near -2 to 0, finishing after 0.5 time.
 */
package com.quanenor.paraversume.effects;

public class FadeInEffect extends VisualEffect
{
	@Override
	public boolean draw(int _x, int _y, float time)
	{
		pos += time * 4.0f;

		target.addercol[3] = -2.0f + pos;

		return pos >= 2.0f;
	}
}
