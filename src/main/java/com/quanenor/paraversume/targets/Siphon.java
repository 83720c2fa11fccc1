/*
 * Represents a siphon received from the server and renders it with a swirling ring of particles
 * whose count follows its energy. read decodes the shared Target fields and the owner id, then
 * reallocates and reseeds the particle array on every call. draw projects the position and draws
 * the faction mesh. drawpart animates only as many particles as the energy fraction allows and
 * draws them through the shared Globals.partdata buffer. read must run before drawpart, because
 * parts stays null until then.
 */
package com.quanenor.paraversume.targets;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.quanenor.paraversume.FactionType;
import com.quanenor.paraversume.GameRenderer;
import com.quanenor.paraversume.Globals;
import com.quanenor.paraversume.ObjectType;

import java.nio.ByteBuffer;

public class Siphon extends Target {
	/**
	 * Three floats per particle: base angle, speed, and a progress value starting at 0 that sets
	 * radius, spin and size.
	 */
	float[] parts;
	public Siphon() {
		OType=ObjectType.Siphon;
	}
	
	@Override
	public void read(ByteBuffer bb) {
		super.read(bb);
		int owner = bb.getInt();
		// The user is looked up only when the owner id changes.
		if(Owner==null || Owner.id!=owner) Owner = Globals.GetUser(owner);
		Faction=Owner.faction;
		// Every update discards the running animation; starting progress is random in [0, 0.3).
		parts = new float[Globals.SIPHONPARTICLECOUNT*3];
		for (int i=0;i<Globals.SIPHONPARTICLECOUNT;i++) {
			parts[i*3+0] = Globals.Rand.nextFloat()*(float)Math.PI*2f;
			parts[i*3+1] = Globals.Rand.nextFloat()*0.005f+0.001f;
			parts[i*3+2] = Globals.Rand.nextFloat()*0.3f;
		}
	}
	
	@Override
	public void draw(int selfx,int selfy,int ssizex,int ssizey,float time) {
		float vec[] = new float[8];
		vec[0] = (LocationX-selfx)*1.5f/256f/6f;
		vec[2] = -(LocationY-selfy)*1.5f/256f/6f;
		float xmax;
		// -0.475 is used only for projection; the mesh itself is placed at -0.5 further down.
		vec[1] = -0.475f;
		vec[3] = 1f;
		Matrix.multiplyMV(vec, 4, Globals.mattotal, 0, vec, 0);
		xmax = 160f+30f/vec[6];
		// Same visibility test as the other structures: the projected z must exceed 0.1, and x
		// must lie within 160 + 30/z.
		if(vec[6]>0.1 && vec[4]<xmax && vec[4]>-xmax) {
			vec[4]=vec[4]/vec[7]*ssizex/2f;
			vec[5] = vec[5]/vec[7]*ssizey/2f;
			vec[1]=-0.5f;

			GLES20.glUniform4fv(Globals._anicolslot, 1, addercol, 0);
		GLES20.glUniformMatrix4fv(Globals._modelslot, 1, false, matrix, 0);
		GLES20.glUniform4f(Globals._objectposslot, 0f, vec[1], 0f, 0f);
		GLES20.glUniform2f(Globals._texcellslot, 0f, 0f);
		
		// draw
			if(Faction==FactionType.FactionRadicals) {
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, Globals.MeshStarts[Globals.MeshIDSiphonR], Globals.MeshGeomVerts[Globals.MeshIDSiphonR]);
			} else if(Faction==FactionType.FactionAnarchists) {
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, Globals.MeshStarts[Globals.MeshIDSiphonA], Globals.MeshGeomVerts[Globals.MeshIDSiphonA]);
			}
			// Owned-structure marker for the local user's siphons, guarded by the vertex count
			// entry at index 18.
			if(Owner.id==Globals.userself.ID && Globals.MeshGeomVerts[18]>0) 
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, Globals.MeshStarts[Globals.MeshIDOwnedStructure], Globals.MeshGeomVerts[Globals.MeshIDOwnedStructure]);
		
			ScreenX = vec[4]+ssizex/2;
			ScreenY = vec[5]+ssizey/2;
		} else {
			// Sentinel position for a siphon that is out of view.
			ScreenY = Globals.COORDOFFSCREEN;
			ScreenX = Globals.COORDOFFSCREEN;
		}
	}

	@Override
	public void drawpart(int selfx, int selfy, float time) {
		if(Energy.Value>0) {
		int partcnt = 0;
		int cnt;
		int frame;
		float xx,yy,zz,txx,tyy;
		float size;
		float vec[] = new float[3];
		vec[0] = (LocationX-selfx)*1.5f/256f/6f;
		vec[2] = -(LocationY-selfy)*1.5f/256f/6f;
		vec[1] = -0.425f;
		// update and draw siphon particles
		cnt=Globals.SIPHONPARTICLECOUNT*Energy.Value/Energy.Maximum;
		if(cnt>0) {
		for(int r=0;r<cnt;r++) {
			// Above a progress of 0.6 the particle respawns at 0 with an angle in [0, π), and it
			// is not drawn in that frame.
			if(parts[r*3+2]>0.6f) { //max for 30-particle siphon
				parts[r*3+0] = Globals.Rand.nextFloat()*(float)Math.PI;
				parts[r*3+1] = Globals.Rand.nextFloat()*0.005f+0.001f;
				parts[r*3+2] = 0.0f;
			} else {
				frame = (int)((parts[r*3+1]-0.001f)*16f/0.005f) % 4;
				// Radicals use atlas columns 4 to 7 and any other faction columns 0 to 3, in the
				// row starting at v 0.875.
				txx = ((Faction==FactionType.FactionRadicals?4:0)+frame)*0.125f;
				tyy = 1f-0.125f*1f;
				// Size follows sin(5p): 0 at p 0, a peak of 0.4 near p 0.314, and about 0.056 at p
				// 0.6.
				size = 0.4f*(float)Math.sin(parts[r*3+2]*5f);
				// Radius is 0.05*sin(5p) and the angle turns by 10p, so particles spiral out and
				// back in at the fixed height vec[1].
				xx = (float)Math.cos(parts[r*3+0]+parts[r*3+2]*10f)*(float)Math.sin(parts[r*3+2]*5f)*0.5f/10f+vec[0];
				yy = vec[1];
				zz = (float)Math.sin(parts[r*3+0]+parts[r*3+2]*10f)*(float)Math.sin(parts[r*3+2]*5f)*0.5f/10f+vec[2];
				// Progress advances with elapsed time: at speed 0.003, a time of 0.03 adds 0.003.
				parts[r*3+2]+=parts[r*3+1]*time/0.03f;

				// Same six-vertex, five-float quad layout as the portal particles, but without
				// vertical stretching.
				Globals.partdata[partcnt*5+0] = xx-Globals.partup[0]*size-Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = yy-Globals.partup[1]*size-Globals.partright[1]*size;
				Globals.partdata[partcnt*5+2] = zz-Globals.partup[2]*size-Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = txx;
				Globals.partdata[partcnt*5+4] = tyy;
				partcnt++;
				Globals.partdata[partcnt*5+0] = xx-Globals.partup[0]*size+Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = yy-Globals.partup[1]*size+Globals.partright[1]*size;
				Globals.partdata[partcnt*5+2] = zz-Globals.partup[2]*size+Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = 0.125f+txx;
				Globals.partdata[partcnt*5+4] = tyy;
				partcnt++;
				Globals.partdata[partcnt*5+0] = Globals.partup[0]*size+xx+Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = Globals.partup[1]*size+yy+Globals.partright[1]*size;
				Globals.partdata[partcnt*5+2] = Globals.partup[2]*size+zz+Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = 0.125f+txx;
				Globals.partdata[partcnt*5+4] = 0.125f+tyy;
				partcnt++;
				
				Globals.partdata[partcnt*5+0] = Globals.partup[0]*size+xx+Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = Globals.partup[1]*size+yy+Globals.partright[1]*size;
				Globals.partdata[partcnt*5+2] = Globals.partup[2]*size+zz+Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = 0.125f+txx;
				Globals.partdata[partcnt*5+4] = 0.125f+tyy;
				partcnt++;
				Globals.partdata[partcnt*5+0] = Globals.partup[0]*size+xx-Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = Globals.partup[1]*size+yy-Globals.partright[1]*size;
				Globals.partdata[partcnt*5+2] = Globals.partup[2]*size+zz-Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = txx;
				Globals.partdata[partcnt*5+4] = 0.125f+tyy;
				partcnt++;
				Globals.partdata[partcnt*5+0] = xx-Globals.partup[0]*size-Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = yy-Globals.partup[1]*size-Globals.partright[1]*size;
				Globals.partdata[partcnt*5+2] = zz-Globals.partup[2]*size-Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = txx;
				Globals.partdata[partcnt*5+4] = tyy;
				partcnt++;
			}
		}
		if(partcnt>0) {
			// feed dynamic buffer and draw all particles at once
			GLES20.glGetError();
			// Byte count is vertices times five floats times four bytes; the draw call uses
			// partcnt as the vertex count.
			GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0,partcnt*5*4,Globals.partbuf);
			GameRenderer.checkGlError("portal part");
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, partcnt);
			GameRenderer.checkGlError("portal part");
		}
		}
		}
	}
}
