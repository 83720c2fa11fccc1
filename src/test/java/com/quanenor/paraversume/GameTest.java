/*
 * Plays sessions against the game server through Play and checks what the GameView and its
 * renderer do. The tests cover turning by touch and actions, server answers turned into effects
 * and sounds, jumping away from and back to the GPS position, the order of back presses, and
 * music. The has and played helpers check the renderer's effect lists under their locks and the
 * shadow sound pool, and Play.waitFor takes the condition each step waits on.
 */
package com.quanenor.paraversume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.quanenor.paraversume.effects.ExploEffect;
import com.quanenor.paraversume.effects.FadeFromWhiteEffect;
import com.quanenor.paraversume.effects.FadeInEffect;
import com.quanenor.paraversume.effects.HealEffect;
import com.quanenor.paraversume.effects.VisualEffect;
import com.quanenor.paraversume.effects.ZapEffect;
import com.quanenor.paraversume.targets.Target;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.net.Uri;

import java.io.File;
import java.util.Vector;

/** Touch, effects and sounds, the back button and music, in the game view. */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	@After
	public void end() throws Exception
	{
		Play.end();
	}

	private static boolean has(Vector<VisualEffect> effects, Class<?> kind, Target t)
	{
		// Locks the list as its producers do; the effect must sit at the target's current
		// position.
		synchronized (effects)
		{
			for (VisualEffect e : effects)
				if (kind.isInstance(e) && e.target == t && e.x == t.LocationX && e.y == t.LocationY)
					return true;
		}
		return false;
	}

	private static boolean played(String sound)
	{
		return shadowOf(Globals.soundpool).wasPathPlayed(Globals.datadir + "/" + sound);
	}

	@Test
	public void dragTapActionCircleAndPortalCorner() throws Exception
	{
		GameView gv = Play.enter("alice", "secret", 21, 31);
		Paraversume a = (Paraversume)Globals.Activity;
		float roty = Globals.roty;
		// A 50 pixel drag to the right lowers roty by 0.1.
		Play.touch(gv, MotionEvent.ACTION_DOWN, 100, 300);
		Play.touch(gv, MotionEvent.ACTION_MOVE, 150, 300);
		Play.touch(gv, MotionEvent.ACTION_UP, 150, 300);
		assertEquals(roty - 0.1f, Globals.roty, 0.001f);

		final Target npc = Play.find(ObjectType.NPC);
		Play.select(gv, npc);
		assertSame(npc, Globals.target);

		ImageView label = a.findViewById(R.id.imgActionLbl);
		// Press near the bottom centre and drag 100 px out at 18 degrees above the left. The
		// action label shows during the drag and hides on release, and the server's answer leaves
		// the NPC at 50 health.
		Play.touch(gv, MotionEvent.ACTION_DOWN, 160, 478);
		Play.touch(gv, MotionEvent.ACTION_MOVE, 160 - 100 * Math.cos(Math.PI / 10), 480 - 100 * Math.sin(Math.PI / 10));
		assertEquals(View.VISIBLE, label.getVisibility());
		assertNotNull(label.getDrawable());
		Play.touch(gv, MotionEvent.ACTION_UP, 160 - 100 * Math.cos(Math.PI / 10), 480 - 100 * Math.sin(Math.PI / 10));
		assertEquals(View.INVISIBLE, label.getVisibility());
		Play.waitFor("attack answered", () -> npc.Health.Value == 50);

		// A tap at (300, 20) opens the portal list.
		Play.tap(gv, 300, 20);
		Play.waitFor("portal list", () -> a.findViewById(R.id.viewPortals).getVisibility() == View.VISIBLE);
	}

	@Test
	public void serverAnswersBecomeEffectsAndSounds() throws Exception
	{
		final GameView gv = Play.enter("alice", "secret", 22, 32);
		final Target npc = Play.find(ObjectType.NPC);
		Play.select(gv, npc);
		// Segment 0 on the selected NPC zaps it, and a second zap destroys it.
		Play.fire(gv, 0);
		Play.waitFor("zapped", () -> has(gv.renderer.effects, ZapEffect.class, npc) && has(gv.renderer.effects2, FadeFromWhiteEffect.class, npc)
				&& played("zap1.wav"));
		Play.fire(gv, 0);
		// destroyed: removed, no longer selected, exploding with its sound
		Play.waitFor("destroyed", () -> has(gv.renderer.effects, ExploEffect.class, npc) && played("explode.wav") && Globals.target == null);
		assertFalse(Globals.targets.contains(npc));

		// with nothing selected the first segment builds a turret, which appears
		Play.fire(gv, 0);
		Play.waitFor("turret appears", () -> {
			for (Target t : Globals.ownentities)
				if (t.OType == ObjectType.Turret && has(gv.renderer.effects2, FadeInEffect.class, t))
					return true;
			return false;
		});

		final Target siphon = Play.find(ObjectType.Siphon);
		Play.select(gv, siphon);
		// Segment 3 on a siphon heals it.
		Play.fire(gv, 3);
		Play.waitFor("healed", () -> has(gv.renderer.effects, HealEffect.class, siphon));
	}

	@Test
	public void jumpLeavesTheGpsPositionAndDewarpReturnsToIt() throws Exception
	{
		final GameView gv = Play.enter("alice", "secret", 23, 33);
		Target portal = Play.find(ObjectType.Portal);
		final int px = portal.LocationX, py = portal.LocationY;
		Play.select(gv, portal);
		// Segment 1 on a portal jumps there, which turns islocal false.
		Play.fire(gv, 1);
		Play.waitFor("jumped", () -> Globals.userself.LocationX == px && Globals.userself.LocationY == py && !gv.islocal);

		// a GPS fix while away keeps the player where they jumped to
		final Target seen = Globals.targets.firstElement();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		Play.fix(23.001, 33.001);
		// The fix updates _prevx and brings a new target list, yet the player stays at the portal.
		Play.waitFor("fix answered", () -> gv._prevx == Play.mercatorX(33.001) && !Globals.targets.contains(seen));
		assertEquals(px, Globals.userself.LocationX);
		assertFalse(gv.islocal);

		// Segment 2 returns to the last fix and makes islocal true again.
		Play.fire(gv, 2);
		Play.waitFor("back at the GPS position", () -> Globals.userself.LocationX == gv._prevx && Globals.userself.LocationY == gv._prevy);
		assertTrue(gv.islocal);
	}

	@Test
	public void backClosesPanelThenLogsOutThenLeaves() throws Exception
	{
		final Paraversume a = Play.login("alice", "secret");
		Play.waitFor("game view", () -> a.findViewById(R.id.viewGame).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.btnHandleChat).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.viewChats).getVisibility());
		// Back first closes the open panel, then stays in the game, then returns to login, and
		// finally finishes the activity.
		a.onBackPressed();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.viewChats).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.viewGame).getVisibility());
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.findViewById(R.id.viewGame).getVisibility());
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ViewLogin).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.viewGame).getVisibility());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void musicPlaysAfterLoginAndPausesWithTheActivity() throws Exception
	{
		File mp3 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bg.mp3");
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// Registered under both the path and the file Uri forms, so the shadow player knows the 60
		// s track whichever way it is opened.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), info);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(mp3)), info);
		final Paraversume a = Play.login("alice", "secret");
		Play.waitFor("game view", () -> a.findViewById(R.id.viewGame).getVisibility() == View.VISIBLE);
		assertTrue(Globals.player.isPlaying());
		// Pausing the activity pauses the music, and resuming starts it again.
		Play.controller.pause();
		assertFalse(Globals.player.isPlaying());
		Play.controller.resume();
		assertTrue(Globals.player.isPlaying());
	}
}
