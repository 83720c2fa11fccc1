/*
 * Holds the common state of structures received from the server (position, owner, faction, energy,
 * health and rotation) and offers distance and model-matrix helpers. read decodes the common
 * prefix of a record, and each subclass calls it before reading its own fields. draw and drawpart
 * do nothing here and are overridden by subclasses, which set ScreenX and ScreenY.
 */
package com.quanenor.paraversume.targets;

import android.opengl.Matrix;

import com.quanenor.paraversume.CounterVariable;
import com.quanenor.paraversume.ModelUser;
import com.quanenor.paraversume.ServerComm;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Target {
	public float ScreenX; // x on the screen
	public float ScreenY; // y on the screen
	public int OType; // object type: 4-turret 5-portal 6-siphon
	public int ID;
	public int LocationX;
	public int LocationY;
	public int Faction;
	public String Name = "";
	public ModelUser Owner = null;	
	public float[] addercol = new float[4];
	public float[] matrix = new float[16];
	public float rotation = 0f;
	public boolean actionon = false;
	public float actioncol = 0f;
	public float wobblespeed;
	public float wobble = 0;
	public CounterVariable Energy = new CounterVariable();
	public CounterVariable Health = new CounterVariable();
	
	static float[] vec = new float[8];	// for internal calculations
	
	/**
	 * Package-private, so only classes in this package construct targets.
	 */
	Target() {
		Name = "";
		addercol[0]=addercol[1]=addercol[2]=addercol[3]=0f;
	}

	/**
	 * Wire order: packed ID, two ints for the location, the name, energy, health, then a short
	 * rotation in degrees that is converted to radians (90 gives π/2). Observers are notified only
	 * after both counters have been read.
	 */
	public void read(ByteBuffer bb) {
		ID = ServerComm.readPacked(bb);
		LocationX = bb.getInt();
		LocationY = bb.getInt();
		Name = ServerComm.readString(bb, Name);
		Energy.read(bb);
		Health.read(bb);
		// rotation
		rotation=bb.getShort()*(float)Math.PI/180f;
		Energy.notifyObservers();
		Health.notifyObservers();
	}
	
	public void draw(int selfx,int selfy,int ssizex,int ssizey,float time) {
	}
	/**
	 * Returns the squared distance with no square root: offsets 3 and 4 give 25, so compare the
	 * result against squared thresholds.
	 */
	public float distanceTo(Target other) {
		float xx = LocationX-other.LocationX;
		float yy = LocationY-other.LocationY;
		return xx*xx+yy*yy;
	}
	/**
	 * Copies matmodel so the caller's array is left unchanged, then translates using the same
	 * 1/1024 scale as draw.
	 */
	public void doMatrix(float[] matmodel,int selfx,int selfy) {
		float x,z;
		x = (LocationX-selfx)*1.5f/256f/6f;
		z = -(LocationY-selfy)*1.5f/256f/6f;
		matrix = Arrays.copyOf(matmodel, 16);
		Matrix.translateM(matrix, 0, x, 0f, z);
		// Rotates by pi minus rotation, so rotation 0 faces the model the other way; rotateM takes
		// degrees.
		Matrix.rotateM(matrix, 0, (float) (Math.PI-rotation) * 180 / (float) Math.PI, 0f, 1f, 0f);
	}
	
	/**
	 * Treats locations as Mercator x/y: longitude is x/2.0037508E7*π, and latitude comes from the
	 * inverse Mercator 2*atan(exp(y*π/2.0037508E7)) - π/2. The haversine formula then gives the
	 * central angle, which is scaled by the final constant.
	 */
	public float realDistanceTo(Target other) {
		float uniround = 2.0037508E7f;
		float lon1 = other.LocationX;
		float lat1 = other.LocationY;
		float lon2 = LocationX;
		float lat2 = LocationY;
		lon1 = lon1/uniround * (float)Math.PI;
		lat1 = (float)(2.0*Math.atan(Math.exp(lat1/uniround*(float)(Math.PI)))-(float)Math.PI/2f);
		lon2 = lon2/uniround * (float)Math.PI;
		lat2 = (float)(2.0*Math.atan(Math.exp(lat2/uniround*(float)(Math.PI)))-(float)Math.PI/2f);
		float latdiff = lat1-lat2;
		float londiff = lon1-lon2;
		float a = (float)Math.sin(latdiff*0.5f); a = a*a;
		float b = (float)Math.sin(londiff*0.5f); b = b*b;
		a += (float)Math.cos(lat1)*(float)Math.cos(lat2)*b;
		return 1.2745595E7f*(float)Math.asin(Math.sqrt(a));
	}

	public void drawpart(int cornerx, int cornery, float time) {
	}

	@Override
	protected void finalize() throws Throwable {
		// Unregisters both counters through CounterVariable.Remove when the object is collected.
		CounterVariable.Remove(Energy);
		CounterVariable.Remove(Health);
		super.finalize();
	}
}
