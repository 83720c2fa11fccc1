package com.quanenor.paraversume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanenor.paraversume.targets.Target;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** J4: the GPS fix places the player; the world arrives, changes, is drawn and its map loads. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest
{
	@After
	public void end() throws Exception
	{
		Play.end();
	}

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
		final int x = Play.mercatorX(30), y = Globals.userself.LocationY;
		assertEquals(x, Globals.userself.LocationX);
		assertEquals(y, gv._prevy);
		// the map's inverse projection gives the fix's latitude back
		assertEquals(20, Math.toDegrees(2 * Math.atan(Math.exp(y / 20037508.34 * Math.PI)) - Math.PI / 2), 1e-4);
		Set<Integer> types = new HashSet<Integer>();
		for (Target t : Globals.targets)
			types.add(t.OType);
		assertTrue(types.toString(), types.containsAll(Set.of(2, 3, 4, 5, 6)));

		Play.waitFor("map tiles", () -> Globals.cachedir.list((d, n) -> n.startsWith("map-") && new File(d, n).length() > 0).length >= 9);

		gv.renderer.onDrawFrame(null);
		Target npc = Play.find(ObjectType.NPC);
		assertTrue(npc.ScreenX > 0 && npc.ScreenX < 320 && npc.ScreenY > 0 && npc.ScreenY < 480);

		// another player arrives, moves and turns
		Play.Peer bob = new Play.Peer("bob", "hunter2");
		bob.location(x + 100, y + 400);
		Play.waitFor("bob", () -> user(2) != null);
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
		Play.waitFor("bob turns", () -> Math.abs(user(2).rotation - Math.PI / 2) < 0.01);
		bob.sock.close();
	}
}
