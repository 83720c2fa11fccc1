/*
 * Draws a burst of camera-facing particle quads that spread out and sink from the effect's
 * position. The constructor fixes one random offset per particle in mem. Each draw call scales
 * those offsets by pos, writes six textured vertices per particle into Globals.partdata, uploads
 * Globals.partbuf and draws it. Sprite frames come from rows 2 and 3 of a grid of 1/8-wide texture
 * cells. pos grows by time after each draw, and draw returns true once it reaches 0.5.
 */
package com.quanenor.paraversume.effects;

import android.opengl.GLES20;

import com.quanenor.paraversume.Globals;

public class ExploEffect extends VisualEffect
{
	public ExploEffect()
	{
		mem = new float[Globals.PARTICLECOUNT * 3];
		for(int i = 0; i < Globals.PARTICLECOUNT * 3; i += 3)
		{
			// Azimuth is in [0, 2π), elevation in [-π/2, π/2) and radius in [0.05, 0.1). They are
			// converted below to a point with y as the vertical axis.
			float angle = Globals.Rand.nextFloat() * (float)Math.PI * 2.0f;
			float elevation = Globals.Rand.nextFloat() * (float)Math.PI - (float)Math.PI / 2.0f;
			float radius = Globals.Rand.nextFloat() * 0.05f + 0.05f;
			
			mem[i + 0] = (float)Math.cos(elevation) * radius * (float)Math.cos(angle);
			mem[i + 1] = (float)Math.sin(elevation) * radius;
			mem[i + 2] = (float)Math.cos(elevation) * radius * (float)Math.sin(angle);
		}
	}

	@Override
	public boolean draw(int _x, int _y, float time)
	{
		// Screen offset to world units: a difference of 1536 maps to 1.5, so 1024 gives 1.0.
		// Screen y becomes negative world Z, and the effect's z becomes height Y.
		float X = (x - _x) * 1.5f / 1536;
		float Z = -(y - _y) * 1.5f / 1536;
		float Y = z;
		
		// With pos below 0.5 the frame is 0 to 15. For example, pos 0.3 gives frame 9, so tex_left
		// is 0.125 and tex_top is (1 + 2) × 0.125 = 0.375.
		frame = (int)(pos * 32.0f);
		
		float tex_left = (frame % 8) * 0.125f;
		float tex_top = (frame / 8 + 2) * 0.125f;
		
		
		// each particle is a billboard quad made of two triangles
		for(int i = 0; i < Globals.PARTICLECOUNT * 6; i++)
		{
			// At the top of each pass, i is six times the particle index, so i / 2 is the start of
			// that particle's triple in mem.
			float x = mem[i / 2 + 0] * pos * 4.0f + X;
			// The pos²/2 term lowers every particle, by 0.125 at pos 0.5.
			float y = mem[i / 2 + 1] * pos * 4.0f - pos * pos / 2.0f + Y;
			float z = mem[i / 2 + 2] * pos * 4.0f + Z;
			
			// Each vertex is x, y, z, u, v. The first triangle is bottom-left, bottom-right,
			// top-right, built from the billboard axes partup and partright.
			Globals.partdata[i * 5 + 0] = x - Globals.partup[0] - Globals.partright[0];
			Globals.partdata[i * 5 + 1] = y - Globals.partup[1] - Globals.partright[1];
			Globals.partdata[i * 5 + 2] = z - Globals.partup[2] - Globals.partright[2];
			Globals.partdata[i * 5 + 3] = tex_left;
			Globals.partdata[i * 5 + 4] = tex_top;
				i++;
			Globals.partdata[i * 5 + 0] = x - Globals.partup[0] + Globals.partright[0];
			Globals.partdata[i * 5 + 1] = y - Globals.partup[1] + Globals.partright[1];
			Globals.partdata[i * 5 + 2] = z - Globals.partup[2] + Globals.partright[2];
			Globals.partdata[i * 5 + 3] = tex_left + 0.125f;
			Globals.partdata[i * 5 + 4] = tex_top;
				i++;
			Globals.partdata[i * 5 + 0] = x + Globals.partup[0] + Globals.partright[0];
			Globals.partdata[i * 5 + 1] = y + Globals.partup[1] + Globals.partright[1];
			Globals.partdata[i * 5 + 2] = z + Globals.partup[2] + Globals.partright[2];
			Globals.partdata[i * 5 + 3] = tex_left + 0.125f;
			Globals.partdata[i * 5 + 4] = tex_top + 0.125f;
				i++;

			// The second triangle repeats top-right, then adds top-left and bottom-left to close
			// the quad.
			Globals.partdata[i * 5 + 0] = x + Globals.partup[0] + Globals.partright[0];
			Globals.partdata[i * 5 + 1] = y + Globals.partup[1] + Globals.partright[1];
			Globals.partdata[i * 5 + 2] = z + Globals.partup[2] + Globals.partright[2];
			Globals.partdata[i * 5 + 3] = tex_left + 0.125f;
			Globals.partdata[i * 5 + 4] = tex_top + 0.125f;
				i++;
			Globals.partdata[i * 5 + 0] = x + Globals.partup[0] - Globals.partright[0];
			Globals.partdata[i * 5 + 1] = y + Globals.partup[1] - Globals.partright[1];
			Globals.partdata[i * 5 + 2] = z + Globals.partup[2] - Globals.partright[2];
			Globals.partdata[i * 5 + 3] = tex_left;
			Globals.partdata[i * 5 + 4] = tex_top + 0.125f;
				i++;
			Globals.partdata[i * 5 + 0] = x - Globals.partup[0] - Globals.partright[0];
			Globals.partdata[i * 5 + 1] = y - Globals.partup[1] - Globals.partright[1];
			Globals.partdata[i * 5 + 2] = z - Globals.partup[2] - Globals.partright[2];
			Globals.partdata[i * 5 + 3] = tex_left;
			Globals.partdata[i * 5 + 4] = tex_top;
		}
		
		// 12000 bytes is 600 vertices of five 4-byte floats, written at offset 0 of the bound
		// GL_ARRAY_BUFFER. Those 600 vertices are drawn as 200 triangles.
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, 12000, 
			Globals.partbuf);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 600);
		
		// pos advances only after drawing, so a draw at pos 0 puts every particle on the centre.
		pos += time;
		
		// For example, with time 0.125 per call, pos reaches 0.5 and the effect ends on the fourth
		// call.
		return pos >= 0.5f;
	}
}
