package com.quanenor.paraversume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import com.quanenor.paraversume.targets.NPC;
import com.quanenor.paraversume.targets.Target;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The GPS fix places the player; the world arrives, changes, is drawn and its map loads. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest
{
	@After
	public void end() throws Exception
	{
		Play.end();
	}

	/**
	 * Players are type 1; bob has id 2.
	 */
	private static Target user(int id)
	{
		synchronized (Globals.targets)
		{
			for (Target t : Globals.targets)
				if (t.OType == 1 && t.ID == id)
					return t;
		}
		return null;
	}

	@Test
	public void gpsFixFillsTheWorldThatChangesAndIsDrawn() throws Exception
	{
		final GameView gv = Play.enter("alice", "secret", 20, 30);
		// Only x is linear in longitude; y is taken from the player and checked by the inverse
		// below.
		final int x = Play.mercatorX(30), y = Globals.userself.LocationY;
		assertEquals(x, Globals.userself.LocationX);
		assertEquals(y, gv._prevy);
		// the map's inverse projection gives the fix's latitude back
		assertEquals(20, Math.toDegrees(2 * Math.atan(Math.exp(y / 20037508.34 * Math.PI)) - Math.PI / 2), 1e-4);
		Set<Integer> types = new HashSet<Integer>();
		for (Target t : Globals.targets)
			types.add(t.OType);
		// The five types the first fix places nearby.
		assertTrue(types.toString(), types.containsAll(Set.of(2, 3, 4, 5, 6)));

		// At least 9 non-empty map tiles in the cache.
		Play.waitFor("map tiles", () -> Globals.cachedir.list((d, n) -> n.startsWith("map-") && new File(d, n).length() > 0).length >= 9);

		gv.renderer.onDrawFrame(null);
		Target npc = Play.find(ObjectType.NPC);
		assertTrue(npc.ScreenX > 0 && npc.ScreenX < 320 && npc.ScreenY > 0 && npc.ScreenY < 480);
		// a siphon at 40 of 100 energy shows 12 of its 30 particles; the first call restarts the
		// ones the frame above carried past their end
		Target siphon = Play.find(ObjectType.Siphon);
		siphon.Energy.Value = 40;
		siphon.drawpart(x, y, 0);
		Arrays.fill(Globals.partdata, Float.NaN);
		siphon.drawpart(x, y, 0);
		// 12 particles of 6 vertices by 5 floats fill 360 floats: index 359 is written, 360 is
		// not.
		assertFalse(Float.isNaN(Globals.partdata[12 * 6 * 5 - 1]));
		assertTrue(Float.isNaN(Globals.partdata[12 * 6 * 5]));

		// another player arrives, moves and turns
		Play.Peer bob = new Play.Peer("bob", "hunter2");
		bob.location(x + 100, y + 400);
		Play.waitFor("bob", () -> user(2) != null);
		// over a thousand drones, many at equal distances and all nearer than the hostile turret
		// and bob, are sorted and shown on the minimap
		synchronized (Globals.targets)
		{
			// 1001 drones at only five distances, 0 to 4 from the player.
			for (int i = 0; i <= 1000; i++)
			{
				NPC n = new NPC();
				n.LocationX = x + i % 5;
				n.LocationY = y;
				Globals.targets.add(n);
			}
		}
		bob.location(x + 150, y + 450);
		Play.waitFor("bob moves", () -> {
			synchronized (gv.renderer.movers)
			{
				for (MoverInfo mi : gv.renderer.movers)
					if (mi.target == user(2) && mi.ox == x + 100 && mi.x == x + 150 && user(2).LocationX == x + 150)
						return true;
			}
			return false;
		});
		bob.turn(90);
		// A heading of 90 becomes a rotation of pi/2.
		Play.waitFor("bob turns", () -> Math.abs(user(2).rotation - Math.PI / 2) < 0.01);
		// his model turns a quarter with him
		float[] id = new float[16];
		Matrix.setIdentityM(id, 0);
		user(2).doMatrix(id, user(2).LocationX, user(2).LocationY);
		// cos(pi/2) is 0.
		assertEquals(0, user(2).matrix[0], 1e-6);
		synchronized (Globals.targets)
		{
			for (int i = 1; i < Globals.targets.size(); i++)
				assertTrue(Globals.targets.get(i - 1).distanceTo(Globals.userself) <= Globals.targets.get(i).distanceTo(Globals.userself));
		}
		gv.renderer.updateminimap = true;
		gv.renderer.onDrawFrame(null);
		bob.sock.close();
	}
}
