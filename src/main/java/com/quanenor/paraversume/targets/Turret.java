/*
 * Represents a turret received from the server and draws its faction mesh, pulsing red while an
 * action is on. read decodes the shared fields, then a one-byte type, then the owner id; this
 * order is the record layout and must match the stream. draw projects the position like the other
 * structures and stores either the screen point or the offscreen sentinel.
 */
package com.quanenor.paraversume.targets;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.quanenor.paraversume.FactionType;
import com.quanenor.paraversume.Globals;
import com.quanenor.paraversume.ObjectType;

import java.nio.ByteBuffer;

public class Turret extends Target {
	public byte Type;
	public Turret() {
		OType=ObjectType.Turret;
	}
	
	@Override
	public void read(ByteBuffer bb) {
		super.read(bb);
		Type=bb.get();
		int owner = bb.getInt();
		// The user is looked up only when the owner id changed; Faction always follows the owner.
		if(Owner==null || Owner.id!=owner) Owner = Globals.GetUser(owner);
		Faction=Owner.faction;
	}
	
	@Override
	public void draw(int selfx,int selfy,int ssizex,int ssizey,float time) {
		float vec[] = new float[8];
		vec[0] = (LocationX-selfx)*1.5f/256f/6f;
		vec[2] = -(LocationY-selfy)*1.5f/256f/6f;
		float xmax;
		vec[1] = -0.45f;
		vec[3] = 1f;
		Matrix.multiplyMV(vec, 4, Globals.mattotal, 0, vec, 0);
		xmax = 160f+30f/vec[6];
		if(vec[6]>0.1 && vec[4]<xmax && vec[4]>-xmax) {
			// actioncol keeps accumulating; |cos|/2 gives a red value in [0, 0.5] that repeats
			// every π/3.9524355 ≈ 0.795 time units.
			if(actionon) {
				actioncol+=time*3.9524355f;
				GLES20.glUniform4f(Globals._anicolslot, (float)Math.abs(Math.cos(actioncol))/2f,0f,0f,0f);
			} else
				GLES20.glUniform4fv(Globals._anicolslot, 1, addercol, 0);
			vec[4]=vec[4]/vec[7]*ssizex/2f;
			vec[5] = vec[5]/vec[7]*ssizey/2f;
			vec[1]+=-0.05f;
		GLES20.glUniformMatrix4fv(Globals._modelslot, 1, false, matrix, 0);
		GLES20.glUniform4f(Globals._objectposslot, 0f, vec[1], 0f, 0f);
		GLES20.glUniform2f(Globals._texcellslot, 0f, 0f);
		
		// draw
			if(Faction==FactionType.FactionRadicals) {
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, Globals.MeshStarts[Globals.MeshIDTurretR], Globals.MeshGeomVerts[Globals.MeshIDTurretR]);
			} else if(Faction==FactionType.FactionAnarchists) {
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, Globals.MeshStarts[Globals.MeshIDTurretA], Globals.MeshGeomVerts[Globals.MeshIDTurretA]);
			}
			// Adds the owned-structure marker for the local user's turrets, guarded by the vertex
			// count entry at index 18.
			if(Owner.id==Globals.userself.ID && Globals.MeshGeomVerts[18]>0) 
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, Globals.MeshStarts[Globals.MeshIDOwnedStructure], Globals.MeshGeomVerts[Globals.MeshIDOwnedStructure]);

			ScreenX = vec[4]+ssizex/2;
			ScreenY = vec[5]+ssizey/2;
		} else {
			ScreenY = Globals.COORDOFFSCREEN;
			ScreenX = Globals.COORDOFFSCREEN;
		}
	}
}
