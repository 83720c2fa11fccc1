/*
 * Draws camera-facing particle quads that start spread around the effect's position and contract
 * onto it. The constructor stores one random offset per particle in mem. Each draw scales those
 * offsets by twice cos(pos·π), which reaches 0 at pos 0.5. It then fills six textured vertices per
 * particle in Globals.partdata, uploads Globals.partbuf and draws it. Sprite frames come from rows
 * 4 and 5 of the 1/8 texture grid. draw returns true once pos, advanced by time after drawing,
 * reaches 0.5.
 */
package com.quanenor.paraversume.effects;

import android.opengl.GLES20;

import com.quanenor.paraversume.Globals;

public class HealEffect extends VisualEffect
{
	public HealEffect()
	{
		mem = new float[Globals.PARTICLECOUNT * 3];
		for(int i = 0; i < Globals.PARTICLECOUNT * 3; i += 3)
		{
			// Each particle gets a random point in a shell of radius 0.05 to 0.1: azimuth in [0,
			// 2π), elevation in [-π/2, π/2), with y as the vertical axis.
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
		// 1536 screen units map to 1.5 world units. Screen y becomes negative world Z, and the
		// effect's z becomes height Y.
		float X = (x - _x) * 1.5f / 1536;
		float Z = -(y - _y) * 1.5f / 1536;
		float Y = z;
		
		// For example, pos 0.2 gives frame 6, so tex_left is 0.75 and tex_top is (0 + 4) × 0.125 =
		// 0.5.
		frame = (int)(pos * 32.0f);
		
		float tex_left = (frame % 8) * 0.125f;
		float tex_top = (frame / 8 + 4) * 0.125f;
		
		float zoom = (float)Math.sin(pos * (float)Math.PI * 2.0f) / 2.0f;
		
		// each particle is a billboard quad made of two triangles
		for(int i = 0; i < Globals.PARTICLECOUNT * 6; i++)
		{
			// i / 2 indexes the current particle's triple because i is six times the particle
			// index here. The spread factor is 2 at pos 0 and about 1.41 at pos 0.25.
			float x = mem[i / 2 + 0] * (float)Math.cos(pos * (float)Math.PI) * 2.0f + X;
			float y = mem[i / 2 + 1] * (float)Math.cos(pos * (float)Math.PI) * 2.0f + Y;
			float z = mem[i / 2 + 2] * (float)Math.cos(pos * (float)Math.PI) * 2.0f + Z;

			// Each vertex is x, y, z, u, v. The first triangle is bottom-left, bottom-right,
			// top-right on the partup and partright axes, with quads kept at full size.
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

			// The second triangle is top-right, top-left, bottom-left, completing the quad.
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
		
		// 12000 bytes is 600 vertices times five 4-byte floats, and all 600 are drawn as
		// triangles.
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, 12000, 
			Globals.partbuf);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 600);
		
		// pos advances after drawing, so the first draw uses the starting pos.
		pos += time;
		
		return pos >= 0.5f;
	}
}
