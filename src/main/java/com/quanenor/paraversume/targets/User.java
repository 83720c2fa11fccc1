/*
 * Draws another player's ship as a selectable target. read fills base state from a buffer, and on
 * the first read it binds the player record, faction, name and ship mesh. draw bobs the ship,
 * projects its map position through the shared total matrix and culls it when it is off screen.
 * Otherwise it sets shader uniforms, draws the mesh range and stores the screen coordinates.
 * drawpart spawns damage particles around the same point, and their number grows as health falls.
 */
package com.quanenor.paraversume.targets;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.quanenor.paraversume.Globals;
import com.quanenor.paraversume.ModelUser;
import com.quanenor.paraversume.ObjectType;

import java.nio.ByteBuffer;

public class User extends Target
{
	public int Experience;
	int MeshStart;
	int MeshVerts;
	/**
	 * Triples per particle: angle around the ship, speed in [0.001, 0.006), and age.
	 */
	float[] parts;

	public User()
	{
		OType=ObjectType.User;
		parts=new float[Globals.USERPARTICLECOUNT*3];
		for (int i=0; i<Globals.USERPARTICLECOUNT; i++)
		{
			parts[i*3+0]=Globals.Rand.nextFloat()*(float)Math.PI*2;
			parts[i*3+1]=Globals.Rand.nextFloat()*0.005f+0.001f;
			// Age starts at zero, so every particle begins at the ship.
			parts[i*3+2]=Globals.Rand.nextFloat()*0.0f;
		}
	}

	@Override
	public void read(ByteBuffer bb)
	{
		super.read(bb);
		// Owner is null only until the first read binds it, so the player lookup and mesh choice
		// happen once.
		if (Owner==null)
		{
			ModelUser u=Globals.GetUser(ID);
			Faction=u.faction;
			Name=u.name;
			Owner=u;
			// Ship numbers start at 1, so ship 1 maps to MeshIDPlayerA.
			int meshidx=u.ship+Globals.MeshIDPlayerA-1;
			// fall back to the faction's default ship mesh
			if (meshidx<Globals.MeshIDPlayerA || meshidx>=Globals.MeshIDOwnedStructure) meshidx=u.faction+Globals.MeshIDPlayerA-1;
			MeshStart=Globals.MeshStarts[meshidx];
			MeshVerts=Globals.MeshGeomVerts[meshidx];
		}
	}

	@Override
	public void draw(int selfx,int selfy,int ssizex,int ssizey,float time)
	{
		wobble+=0.012435463f;
		// 1536 map units become 1.5 world units, and map Y is negated onto the Z axis.
		vec[0]=(LocationX-selfx)*1.5f/1536.0f;
		vec[2]=-(LocationY-selfy)*1.5f/1536.0f;
		vec[1]=Globals.PLAYERHEIGHT+(float)Math.sin(wobble)*0.005f;
		vec[3]=1.0f;

		// The clip-space result goes to vec[4..7], and vec[0..3] is kept, so vec[1] still holds
		// the height at the uniform call below.
		Matrix.multiplyMV(vec,4,Globals.mattotal,0,vec,0);
		// The horizontal limit loosens for near objects: clip z 1 gives 190, and z 3 gives 170.
		float zz=160.0f+30.0f/vec[6];
		if (!(vec[6]>0.1 && vec[4]<zz && vec[4]>-zz))
		{
			ScreenY=Globals.COORDOFFSCREEN;
			ScreenX=Globals.COORDOFFSCREEN;

			return;
		}

		// Perspective divide, then scale to half-screen pixels; the screen centre is added at the
		// end.
		vec[4]=vec[4]/vec[7]*ssizex/2.0f;
		vec[5]=vec[5]/vec[7]*ssizey/2.0f;
		
		if (actionon)
		{
			// The pulse runs abs(cos)/2, so the red tint swings between 0 and 0.5.
			actioncol+=3.9524355f*time;
			GLES20.glUniform4f(Globals._anicolslot,(float)Math.abs(Math.cos(actioncol))/2.0f,0.0f,0.0f,0.0f);
		} else GLES20.glUniform4fv(Globals._anicolslot,1,addercol,0);

		GLES20.glUniformMatrix4fv(Globals._modelslot,1,false,matrix,0);
		GLES20.glUniform4f(Globals._objectposslot,0.0f,vec[1],0.0f,0.0f);
		GLES20.glUniform2f(Globals._texcellslot,0.0f,0.0f);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES,MeshStart,MeshVerts);
		
		ScreenX=vec[4]+ssizex/2;
		ScreenY=vec[5]+ssizey/2;
	}

	@Override
	public void drawpart(int selfx,int selfy,float time)
	{
		vec[0]=(LocationX-selfx)*1.5f/1536.0f;
		vec[2]=-(LocationY-selfy)*1.5f/1536.0f;
		vec[1]=Globals.PLAYERHEIGHT+(float)Math.sin(wobble)*0.005f;

		// The count is the share of missing health, using integer division: max 100, value 25 and
		// count 20 give 15, and full health gives none.
		int cnt=(Health.Maximum-Health.Value)*Globals.USERPARTICLECOUNT/Health.Maximum;
		if (cnt>0)
		{
			int partcnt=0;
			for (int i=0; i<cnt; i++)
			{
				// Particles older than 0.6 respawn with a new angle and speed and emit nothing
				// this frame.
				if (parts[i*3+2]>0.6f)
				{
					parts[i*3+0]=Globals.Rand.nextFloat()*(float)Math.PI*2;
					parts[i*3+1]=Globals.Rand.nextFloat()*0.005f+0.001f;
					parts[i*3+2]=0.0f;
				} else
				{
					// The atlas frame comes from the speed: speed 0.0015 gives 0.0005*3200=1.6, so
					// frame 1.
					int frame=((int)((parts[i*3+1]-0.001f)*16.0f/0.005f))%4;
					float uvx=0.125f*frame;
					float uvy=0.75f;
					
					// Size follows sin(age*30), so it rises and falls and can turn negative, which
					// flips the quad.
					float size=0.5f*(float)Math.sin(parts[i*3+2]*30.0f);
					
					float xx=0.5f*(float)Math.cos(parts[i*3+0])*(parts[i*3+2]/2.0f+(float)Math.cos(parts[i*3+2]*(30.0f+parts[i*3+1]*10.0f/0.005f))/20.f)+vec[0];
					float yy=0.5f*parts[i*3+2]*2.0f+vec[1];
					float zz=0.5f*(float)Math.sin(parts[i*3+0])*(parts[i*3+2]/2.0f+(float)Math.cos(parts[i*3+2]*(30.0f+parts[i*3+1]*10.0f/0.005f))/20.f)+vec[2];

					// Age grows by the speed for every 0.03 of time.
					parts[i*3+2]+=parts[i*3+1]*time/0.03f;

					// Each particle becomes two triangles, six vertices of xyz plus uv (5 floats),
					// with corners spread along the partup and partright vectors.
					Globals.partdata[partcnt*5+0]=xx-Globals.partup[0]*size-Globals.partright[0]*size;
					Globals.partdata[partcnt*5+1]=yy-Globals.partup[1]*size-Globals.partright[1]*size;
					Globals.partdata[partcnt*5+2]=zz-Globals.partup[2]*size-Globals.partright[2]*size;
					Globals.partdata[partcnt*5+3]=uvx;
					Globals.partdata[partcnt*5+4]=uvy;
					partcnt++;

					Globals.partdata[partcnt*5+0]=xx-Globals.partup[0]*size+Globals.partright[0]*size;
					Globals.partdata[partcnt*5+1]=yy-Globals.partup[1]*size+Globals.partright[1]*size;
					Globals.partdata[partcnt*5+2]=zz-Globals.partup[2]*size+Globals.partright[2]*size;
					Globals.partdata[partcnt*5+3]=uvx+0.125f;
					Globals.partdata[partcnt*5+4]=uvy;
					partcnt++;

					Globals.partdata[partcnt*5+0]=xx+Globals.partup[0]*size+Globals.partright[0]*size;
					Globals.partdata[partcnt*5+1]=yy+Globals.partup[1]*size+Globals.partright[1]*size;
					Globals.partdata[partcnt*5+2]=zz+Globals.partup[2]*size+Globals.partright[2]*size;
					Globals.partdata[partcnt*5+3]=uvx+0.125f;
					Globals.partdata[partcnt*5+4]=uvy+0.125f;
					partcnt++;

					Globals.partdata[partcnt*5+0]=xx+Globals.partup[0]*size+Globals.partright[0]*size;
					Globals.partdata[partcnt*5+1]=yy+Globals.partup[1]*size+Globals.partright[1]*size;
					Globals.partdata[partcnt*5+2]=zz+Globals.partup[2]*size+Globals.partright[2]*size;
					Globals.partdata[partcnt*5+3]=uvx+0.125f;
					Globals.partdata[partcnt*5+4]=uvy+0.125f;
					partcnt++;

					Globals.partdata[partcnt*5+0]=xx+Globals.partup[0]*size-Globals.partright[0]*size;
					Globals.partdata[partcnt*5+1]=yy+Globals.partup[1]*size-Globals.partright[1]*size;
					Globals.partdata[partcnt*5+2]=zz+Globals.partup[2]*size-Globals.partright[2]*size;
					Globals.partdata[partcnt*5+3]=uvx;
					Globals.partdata[partcnt*5+4]=uvy+0.125f;
					partcnt++;

					Globals.partdata[partcnt*5+0]=xx-Globals.partup[0]*size-Globals.partright[0]*size;
					Globals.partdata[partcnt*5+1]=yy-Globals.partup[1]*size-Globals.partright[1]*size;
					Globals.partdata[partcnt*5+2]=zz-Globals.partup[2]*size-Globals.partright[2]*size;
					Globals.partdata[partcnt*5+3]=uvx;
					Globals.partdata[partcnt*5+4]=uvy;
					partcnt++;
				}
			}
			if (partcnt>0)
			{
				// Size in bytes is vertices times 5 floats times 4 bytes.
				GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,0,partcnt*4*5,Globals.partbuf);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,partcnt);
			}
		}
	}
}
