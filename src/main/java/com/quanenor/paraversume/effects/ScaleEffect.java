/*
 * Each call shrinks target.matrix in place by 0.75 and draws the target, finishing on the tenth
 * call.
 */
package com.quanenor.paraversume.effects;

import android.opengl.Matrix;

public class ScaleEffect extends VisualEffect
{
	@Override
	public boolean draw(int _x, int _y, float time)
	{
		Matrix.scaleM(target.matrix, 0, 0.75f, 0.75f, 0.75f);
		target.draw(_x, _y, 1, 1, time);
		frame++;

		return frame >= 10;
	}
}
