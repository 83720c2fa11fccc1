/*
 * Draws camera-facing particle quads that burst outward from the effect's position while
 * shrinking. The constructor stores one random offset per particle in mem. Each draw scales those
 * offsets by twice sin(pos·π), which grows from 0. It also scales each quad's half-size by zoom =
 * cos(pos·π)/2, which falls from 0.5 to 0 at pos 0.5. Six textured vertices per particle go into
 * Globals.partdata, and Globals.partbuf is uploaded and drawn. Frames come from rows 0 and 1 of
 * the 1/8 texture grid. draw returns true once pos reaches 0.5.
 */
package com.quanenor.paraversume.effects;

import android.opengl.GLES20;

import com.quanenor.paraversume.Globals;

public class ZapEffect extends VisualEffect
{
	public ZapEffect()
	{
		mem = new float[Globals.PARTICLECOUNT * 3];
		for(int i = 0; i < Globals.PARTICLECOUNT * 3; i += 3)
		{
			// Random shell point per particle: azimuth in [0, 2π), elevation in [-π/2, π/2),
			// radius in [0.05, 0.1), with y vertical.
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
		// Screen-to-world mapping: 1536 screen units become 1.5. Screen y is negated into Z, and
		// the effect's z is used as height Y.
		float X = (x - _x) * 1.5f / 1536;
		float Z = -(y - _y) * 1.5f / 1536;
		float Y = z;
		
		// For example, pos 0.4 gives frame 12, so tex_left is 4 × 0.125 = 0.5 and tex_top is 1 ×
		// 0.125 = 0.125.
		frame = (int)(pos * 32.0f);
		
		float tex_left = (frame % 8) * 0.125f;
		float tex_top = (frame / 8) * 0.125f;
		
		// At pos 0.25, zoom is about 0.354, so quads are about 71% of their starting size.
		float zoom = (float)Math.cos(pos * (float)Math.PI) / 2.0f;
		
		// each particle is a billboard quad made of two triangles, scaled by zoom
		for(int i = 0; i < Globals.PARTICLECOUNT * 6; i++)
		{
			// Because i is six times the particle index here, i / 2 picks its triple. The spread
			// is 0 at pos 0, so all particles start on the centre, and about 1.41 at pos 0.25.
			float x = mem[i / 2 + 0] * (float)Math.sin(pos * (float)Math.PI) * 2.0f + X;
			float y = mem[i / 2 + 1] * (float)Math.sin(pos * (float)Math.PI) * 2.0f + Y;
			float z = mem[i / 2 + 2] * (float)Math.sin(pos * (float)Math.PI) * 2.0f + Z;

			// Each vertex is x, y, z, u, v. The first triangle is bottom-left, bottom-right,
			// top-right, with the partup and partright axes scaled by zoom.
			Globals.partdata[i * 5 + 0] = x - Globals.partup[0] * zoom - Globals.partright[0] * zoom;
			Globals.partdata[i * 5 + 1] = y - Globals.partup[1] * zoom - Globals.partright[1] * zoom;
			Globals.partdata[i * 5 + 2] = z - Globals.partup[2] * zoom - Globals.partright[2] * zoom;
			Globals.partdata[i * 5 + 3] = tex_left;
			Globals.partdata[i * 5 + 4] = tex_top;
				i++;
			Globals.partdata[i * 5 + 0] = x - Globals.partup[0] * zoom + Globals.partright[0] * zoom;
			Globals.partdata[i * 5 + 1] = y - Globals.partup[1] * zoom + Globals.partright[1] * zoom;
			Globals.partdata[i * 5 + 2] = z - Globals.partup[2] * zoom + Globals.partright[2] * zoom;
			Globals.partdata[i * 5 + 3] = tex_left + 0.125f;
			Globals.partdata[i * 5 + 4] = tex_top;
				i++;
			Globals.partdata[i * 5 + 0] = x + Globals.partup[0] * zoom + Globals.partright[0] * zoom;
			Globals.partdata[i * 5 + 1] = y + Globals.partup[1] * zoom + Globals.partright[1] * zoom;
			Globals.partdata[i * 5 + 2] = z + Globals.partup[2] * zoom + Globals.partright[2] * zoom;
			Globals.partdata[i * 5 + 3] = tex_left + 0.125f;
			Globals.partdata[i * 5 + 4] = tex_top + 0.125f;
				i++;

			// The second triangle is top-right, top-left, bottom-left, which closes the quad.
			Globals.partdata[i * 5 + 0] = x + Globals.partup[0] * zoom + Globals.partright[0] * zoom;
			Globals.partdata[i * 5 + 1] = y + Globals.partup[1] * zoom + Globals.partright[1] * zoom;
			Globals.partdata[i * 5 + 2] = z + Globals.partup[2] * zoom + Globals.partright[2] * zoom;
			Globals.partdata[i * 5 + 3] = tex_left + 0.125f;
			Globals.partdata[i * 5 + 4] = tex_top + 0.125f;
				i++;
			Globals.partdata[i * 5 + 0] = x + Globals.partup[0] * zoom - Globals.partright[0] * zoom;
			Globals.partdata[i * 5 + 1] = y + Globals.partup[1] * zoom - Globals.partright[1] * zoom;
			Globals.partdata[i * 5 + 2] = z + Globals.partup[2] * zoom - Globals.partright[2] * zoom;
			Globals.partdata[i * 5 + 3] = tex_left;
			Globals.partdata[i * 5 + 4] = tex_top + 0.125f;
				i++;
			Globals.partdata[i * 5 + 0] = x - Globals.partup[0] * zoom - Globals.partright[0] * zoom;
			Globals.partdata[i * 5 + 1] = y - Globals.partup[1] * zoom - Globals.partright[1] * zoom;
			Globals.partdata[i * 5 + 2] = z - Globals.partup[2] * zoom - Globals.partright[2] * zoom;
			Globals.partdata[i * 5 + 3] = tex_left;
			Globals.partdata[i * 5 + 4] = tex_top;
		}
		
		// 12000 bytes covers 600 vertices of five 4-byte floats, and those 600 vertices are drawn
		// as 200 triangles.
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, 12000, 
			Globals.partbuf);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 600);
		
		// pos advances after drawing, so the call that ends the effect still draws.
		pos += time;
		
		return pos >= 0.5f;
	}
}
