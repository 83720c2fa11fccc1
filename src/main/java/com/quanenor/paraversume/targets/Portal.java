/*
 * Represents a portal received from the server and renders it with a rising column of particles.
 * read decodes the shared Target fields, then the owner id, a packed stamp and a one-byte country,
 * and takes Faction from the owner. draw projects the position, draws a faction mesh and stores
 * the screen point. drawpart advances the particles and writes them into the shared
 * Globals.partdata array, then uploads and draws them in one call. The particle state lives in
 * parts, with three floats per particle: angle, rise speed and height.
 */
package com.quanenor.paraversume.targets;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.quanenor.paraversume.FactionType;
import com.quanenor.paraversume.GameRenderer;
import com.quanenor.paraversume.Globals;
import com.quanenor.paraversume.ObjectType;
import com.quanenor.paraversume.ServerComm;

import java.nio.ByteBuffer;

public class Portal extends Target {
	public int Stamp;
	public int Country;
	/**
	 * Three floats per particle: angle around the centre in radians, rise speed per 0.03 of
	 * elapsed time, and current height.
	 */
	float[] parts = new float[Globals.PARTICLECOUNT*3];
	
	/**
	 * Seeds every particle at a random height in [0, 1.3), so the column is already full on the
	 * first frame instead of growing up from the respawn height.
	 */
	public Portal() {
		OType = ObjectType.Portal;
		for (int i=0;i<Globals.PARTICLECOUNT;i++) {
			parts[i*3+0] = Globals.Rand.nextFloat()*(float)Math.PI*2f;
			parts[i*3+1] = Globals.Rand.nextFloat()*0.01f+0.001f;
			parts[i*3+2] = Globals.Rand.nextFloat()*1.3f;
		}
	}
	
	@Override
	public void read(ByteBuffer bb) {
		super.read(bb);
		int owner = bb.getInt();
		// Looks the user up only when the owner id changed, so repeated updates reuse the existing
		// ModelUser; Faction is then copied from that owner.
		if(Owner==null || Owner.id!=owner) Owner = Globals.GetUser(owner);
		Faction=Owner.faction;
		Stamp = ServerComm.readPacked(bb);
		// Country is a single signed byte taken from the stream.
		Country = bb.get();
	}
	
	@Override
	public void draw(int selfx,int selfy,int ssizex,int ssizey,float time) {
		float vec[] = new float[8];
		// World offset to scene units: 1.5/256/6 maps 1024 units to 1.0, and y is negated to
		// become -z.
		vec[0] = (LocationX-selfx)*1.5f/256f/6f;
		vec[2] = -(LocationY-selfy)*1.5f/256f/6f;
		float xmax;
		vec[1] = -0.45f;
		vec[3] = 1f;
		// Projects the point into vec[4..7]; vec[0..3] is left intact, so vec[1] can still be used
		// afterwards.
		Matrix.multiplyMV(vec, 4, Globals.mattotal, 0, vec, 0);
		// The horizontal limit widens for near points: at z 1 it is 190, at z 3 it is 170.
		xmax = 160f+30f/vec[6];
		if(vec[6]>0.1 && vec[4]<xmax && vec[4]>-xmax) {
			GLES20.glUniform4fv(Globals._anicolslot, 1, addercol, 0);
			// Divides by w and scales to half the screen, giving pixels from the screen centre;
			// the centre offset is added when ScreenX and ScreenY are set.
			vec[4]=vec[4]/vec[7]*ssizex/2f;
			vec[5] = vec[5]/vec[7]*ssizey/2f;
			// Lowers the model by 0.05, to -0.5, for the object position uniform.
			vec[1]+=-0.05f;
		GLES20.glUniformMatrix4fv(Globals._modelslot, 1, false, matrix, 0);
		GLES20.glUniform4f(Globals._objectposslot, 0f, vec[1], 0f, 0f);
		GLES20.glUniform2f(Globals._texcellslot, 0f, 0f);
		
		// draw
			if(Faction==FactionType.FactionRadicals) {
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, Globals.MeshStarts[Globals.MeshIDPortalR], Globals.MeshGeomVerts[Globals.MeshIDPortalR]);
			} else if(Faction==FactionType.FactionAnarchists) {
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, Globals.MeshStarts[Globals.MeshIDPortalA], Globals.MeshGeomVerts[Globals.MeshIDPortalA]);
			}
			// Adds the owned-structure mesh when the local user owns this portal, guarded by the
			// vertex count entry at index 18 being positive.
			if(Owner.id==Globals.userself.ID && Globals.MeshGeomVerts[18]>0) 
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, Globals.MeshStarts[Globals.MeshIDOwnedStructure], Globals.MeshGeomVerts[Globals.MeshIDOwnedStructure]);
		
			ScreenX = vec[4]+ssizex/2;
			ScreenY = vec[5]+ssizey/2;
		} else {
			// Sentinel position for points behind the near limit or outside the horizontal limit.
			ScreenY = Globals.COORDOFFSCREEN;
			ScreenX = Globals.COORDOFFSCREEN;
		}
	}

	@Override
	public void drawpart(int selfx, int selfy, float time) {
		// At zero or negative energy nothing is drawn and the particle state is not advanced
		// either.
		if(Energy.Value>0) {
		int partcnt = 0;
		int frame;
		float xx,yy,zz,txx,tyy;
		float size = 0.5f;
		float vec[] = new float[3];
		vec[0] = (LocationX-selfx)*1.5f/256f/6f;
		vec[2] = -(LocationY-selfy)*1.5f/256f/6f;
		vec[1] = -0.5f;
		// update and draw portal particles
		for(int r=0;r<Globals.PARTICLECOUNT;r++) {
			// A particle above 1.3 respawns near the base at 0.1 with a new angle and speed, and
			// is skipped in this frame.
			if(parts[r*3+2]>1.3f) {
				parts[r*3+0] = Globals.Rand.nextFloat()*(float)Math.PI*2f;
				parts[r*3+1] = Globals.Rand.nextFloat()*0.01f+0.001f;
				parts[r*3+2] = 0.1f;
			} else {
				// Animation frame derived from rise speed: speed 0.0015 gives 0.0005*3200 = 1.6,
				// so frame 1; speed 0.00225 gives 4, so frame 0.
				frame = (int)((parts[r*3+1]-0.001f)*16f/0.005f) % 4;
				// Atlas cells are 0.125 wide, so this picks columns 4 to 7 of the row that starts
				// at v 0.75.
				txx = (4+frame)*0.125f;
				tyy = 1f-0.125f*2f;
				// Particles sit on a circle of radius 0.005 around the portal and only move
				// upward.
				xx = (float)Math.cos(parts[r*3+0])*0.005f+vec[0];
				yy = parts[r*3+2]+vec[1];
				zz = (float)Math.sin(parts[r*3+0])*0.005f+vec[2];
				// Height grows with elapsed time: at speed 0.006, a time of 0.03 adds 0.006.
				parts[r*3+2]+=parts[r*3+1]*time/0.03f;

				// Each particle is two triangles, six vertices of five floats (x, y, z, u, v),
				// facing the camera through partup and partright; the y components are doubled, so
				// the quad is stretched vertically. partcnt counts vertices, not particles.
				Globals.partdata[partcnt*5+0] = xx-Globals.partup[0]*size-Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = yy-Globals.partup[1]*size*2f-Globals.partright[1]*size*2f;
				Globals.partdata[partcnt*5+2] = zz-Globals.partup[2]*size-Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = txx;
				Globals.partdata[partcnt*5+4] = tyy;
				partcnt++;
				Globals.partdata[partcnt*5+0] = xx-Globals.partup[0]*size+Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = yy-Globals.partup[1]*size*2f+Globals.partright[1]*size*2f;
				Globals.partdata[partcnt*5+2] = zz-Globals.partup[2]*size+Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = 0.125f+txx;
				Globals.partdata[partcnt*5+4] = tyy;
				partcnt++;
				Globals.partdata[partcnt*5+0] = Globals.partup[0]*size+xx+Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = Globals.partup[1]*size*2f+yy+Globals.partright[1]*size*2f;
				Globals.partdata[partcnt*5+2] = Globals.partup[2]*size+zz+Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = 0.125f+txx;
				Globals.partdata[partcnt*5+4] = 0.125f+tyy;
				partcnt++;
				
				Globals.partdata[partcnt*5+0] = Globals.partup[0]*size+xx+Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = Globals.partup[1]*size*2f+yy+Globals.partright[1]*size*2f;
				Globals.partdata[partcnt*5+2] = Globals.partup[2]*size+zz+Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = 0.125f+txx;
				Globals.partdata[partcnt*5+4] = 0.125f+tyy;
				partcnt++;
				Globals.partdata[partcnt*5+0] = Globals.partup[0]*size+xx-Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = Globals.partup[1]*size*2f+yy-Globals.partright[1]*size*2f;
				Globals.partdata[partcnt*5+2] = Globals.partup[2]*size+zz-Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = txx;
				Globals.partdata[partcnt*5+4] = 0.125f+tyy;
				partcnt++;
				Globals.partdata[partcnt*5+0] = xx-Globals.partup[0]*size-Globals.partright[0]*size;
				Globals.partdata[partcnt*5+1] = yy-Globals.partup[1]*size*2f-Globals.partright[1]*size*2f;
				Globals.partdata[partcnt*5+2] = zz-Globals.partup[2]*size-Globals.partright[2]*size;
				Globals.partdata[partcnt*5+3] = txx;
				Globals.partdata[partcnt*5+4] = tyy;
				partcnt++;
			}
		}
		if(partcnt>0) {
			// feed dynamic buffer and draw all particles at once
			GLES20.glGetError();
			// Byte count is vertices times five floats times four bytes, written at offset 0 of
			// the currently bound array buffer.
			GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0,partcnt*5*4,Globals.partbuf);
			GameRenderer.checkGlError("portal part");
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, partcnt);
			GameRenderer.checkGlError("portal part");
		}
		}
	}
}
