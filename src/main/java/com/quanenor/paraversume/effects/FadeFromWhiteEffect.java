/*
 * Fades the target's additive RGB from near 1 down to 0, finishing after 0.5 total time.
 */
package com.quanenor.paraversume.effects;

public class FadeFromWhiteEffect extends VisualEffect
{
	@Override
	public boolean draw(int _x, int _y, float time)
	{
		pos += time * 2.0f;

		target.addercol[0] = target.addercol[1] = target.addercol[2] = 1.0f - pos;

		return pos >= 1.0f;
	}
}
