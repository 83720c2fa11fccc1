package com.quanenor.paraversume;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/** Plays Paraversume against the stand-in game server the way a player and the device would. */
class Play
{
	static ActivityController<Paraversume> controller;

	static Paraversume open(String user, String password) throws Exception
	{
		// Does nothing if the server already runs; its world and accounts stay across tests.
		GameServer.start();
		// the process's statics outlive a test: start each with the camera and selection of a new process
		Globals.rotx = Globals.roty = 0;
		Globals.target = null;
		Globals.seltargetptr = 0;
		Globals.lastfeed = Globals.lastprivate = 0;
		Globals.feeditem = Globals.pmitem = null;
		Globals.soundpool = null;
		Globals.player = null;
		Globals.targets.clear();
		Globals.ownentities.clear();
		for (java.util.Vector<?> v : java.util.List.of(Globals.teamportals, Globals.Missions, Globals.BuffItems, Globals.MsgLocalChat,
				Globals.MsgTeamChat, Globals.MsgMixedChat, Globals.MsgStatuses, Globals.MsgPrivates))
			v.clear();
		controller = Robolectric.buildActivity(Paraversume.class).setup();
		Paraversume a = controller.get();
		((TextView)a.findViewById(R.id.txtUsername)).setText(user);
		((TextView)a.findViewById(R.id.txtPassword)).setText(password);
		return a;
	}

	static Paraversume login(String user, String password) throws Exception
	{
		Paraversume a = open(user, password);
		a.findViewById(R.id.btnLogin).performClick();
		return a;
	}

	/** Logs in, plays the GL surface's creation and sends a GPS fix; returns with the world around. */
	static GameView enter(String user, String password, double lat, double lon) throws Exception
	{
		final Paraversume a = login(user, password);
		// The game view shows only once the server has accepted the login.
		waitFor("game view", () -> a.findViewById(R.id.viewGame).getVisibility() == View.VISIBLE);
		GameView gv = a.findViewById(R.id.gameview);
		// Let queued GL work finish before the renderer is driven directly from this thread.
		gl(gv);
		gv.renderer.onSurfaceCreated(null, null);
		// 320 by 480 is the surface size that tap, select and fire assume.
		gv.renderer.onSurfaceChanged(null, 320, 480);
		fix(lat, lon);
		// The five objects placed around the player on the first fix.
		waitFor("local items", () -> Globals.targets.size() >= 5);
		return gv;
	}

	static com.quanenor.paraversume.targets.Target find(int type)
	{
		// The client fills targets from another thread.
		synchronized (Globals.targets)
		{
			for (com.quanenor.paraversume.targets.Target t : Globals.targets)
				if (t.OType == type)
					return t;
		}
		return null;
	}

	static void fix(double lat, double lon)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager)Globals.Activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	static int mercatorX(double lon)
	{
		// Longitude to Web Mercator x, truncated: 30 gives 3339584.
		return (int)(lon * 20037508.34 / 180);
	}

	static void touch(View v, int action, double x, double y)
	{
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float)x, (float)y, 0));
	}

	static void tap(View v, double x, double y)
	{
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the middle of a view through the activity's window, as a finger would. */
	static void tap(View v)
	{
		// Idle before so layout and posted work are done, and after so what the tap posts runs.
		shadowOf(Looper.getMainLooper()).idle();
		int[] p = new int[2];
		v.getLocationInWindow(p);
		tap(v.getRootView(), p[0] + v.getWidth() / 2.0, p[1] + v.getHeight() / 2.0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether top is shown and drawn over under: the later child where their branches part in the view tree. */
	static boolean drawnAbove(View top, View under)
	{
		if (!top.isShown())
			return false;
		// Climbs from both views to the first shared parent; the higher child index is drawn
		// later, so on top.
		for (View t = top; t.getParent() instanceof ViewGroup; t = (View)t.getParent())
			for (View u = under; u.getParent() instanceof ViewGroup; u = (View)u.getParent())
				if (t.getParent() == u.getParent())
					return ((ViewGroup)t.getParent()).indexOfChild(t) > ((ViewGroup)t.getParent()).indexOfChild(u);
		return false;
	}

	/** Draws a frame, then taps the target's screen position until the renderer selects it. */
	static void select(GameView gv, com.quanenor.paraversume.targets.Target t)
	{
		gv.renderer.onDrawFrame(null);
		for (int i = 0; i < 10 && Globals.target != t; i++)
			tap(gv, t.ScreenX, 480 - t.ScreenY);
		if (Globals.target != t)
			throw new AssertionError("could not select " + t + " at " + t.ScreenX + "," + t.ScreenY);
	}

	/** Presses the action circle, slides into segment row (0..4, counted from the left) and releases. */
	static void fire(GameView gv, int row)
	{
		// Row 0 gives an angle of pi/10, so x is about 65 and y about 449; row 4 mirrors it at x
		// about 255.
		double a = (row + 0.5) * Math.PI / 5, x = 160 - 100 * Math.cos(a), y = 480 - 100 * Math.sin(a);
		touch(gv, MotionEvent.ACTION_DOWN, 160, 478);
		touch(gv, MotionEvent.ACTION_MOVE, x, y);
		touch(gv, MotionEvent.ACTION_UP, x, y);
	}

	/** A second player on a socket of its own, speaking the client's protocol. */
	static class Peer
	{
		final Socket sock = new Socket("game.example", 7272);

		Peer(String user, String password) throws IOException
		{
			// The data version goes first, then the login, in the same order the client uses.
			BinaryWriter bw = packet(0x29);
			bw.writeInt16(GameServer.DATAVERSION);
			send(bw);
			bw = packet(0x0A);
			bw.writeInt16(ServerComm.PROTOCOLVERSION);
			bw.writeString(user);
			bw.writeString(password);
			bw.writeInt32(0);
			bw.writeByte((byte)0);
			bw.writeByte((byte)0);
			send(bw);
		}

		static BinaryWriter packet(int tag)
		{
			BinaryWriter bw = new BinaryWriter();
			// Placeholder for the length, patched in send.
			bw.writeInt32(0);
			bw.writeInt16(tag);
			return bw;
		}

		void send(BinaryWriter bw) throws IOException
		{
			byte[] b = bw.getArray();
			// The length leaves out the 4-byte prefix. Only its two low bytes are set; the high
			// two stay 0 from the placeholder, so a body must stay under 65536 bytes.
			int len = b.length - 4;
			b[0] = (byte)len;
			b[1] = (byte)(len >> 8);
			sock.getOutputStream().write(b);
		}

		void location(int x, int y) throws IOException
		{
			BinaryWriter bw = packet(1);
			// The server skips the first pair and takes the second as the position.
			for (int v : new int[] { x, y, x, y })
				bw.writeInt32(v);
			send(bw);
		}

		/** An action with no target that the rules do not act on, so only its heading shows. */
		void turn(int heading) throws IOException
		{
			BinaryWriter bw = packet(18);
			// Type 0 means no target, so no id follows.
			bw.writeByte((byte)0);
			bw.writeByte((byte)0);
			bw.writeInt16(heading);
			send(bw);
		}
	}

	/** Waits until the GL thread has run everything queued to it. */
	static void gl(GameView gv) throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		gv.queueEvent(done::countDown);
		// The await result is ignored: after 10 seconds this returns even if the GL thread has not
		// caught up.
		done.await(10, TimeUnit.SECONDS);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			// Posted UI work runs only when the main looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Ends the connection and the GPS updates, so a later test hears nothing from this one. */
	static void end() throws InterruptedException
	{
		if (Globals.LocMgr != null && Globals.Responder != null)
			Globals.LocMgr.removeUpdates(Globals.Responder);
		if (Globals.Server != null && Globals.Server.sock != null)
		{
			Globals.Server.Disconnect();
			// Waits up to 3 seconds for the reader thread to end, so it cannot touch the next
			// test's statics.
			Globals.Server.thread.join(3000);
		}
		Globals.Server = null;
		shadowOf(Looper.getMainLooper()).idle();
	}
}
