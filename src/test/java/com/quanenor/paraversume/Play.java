package com.quanenor.paraversume;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/** Plays Paraversume against the stand-in game server the way a player and the device would. */
class Play
{
	static Paraversume open(String user, String password) throws Exception
	{
		GameServer.start();
		Paraversume a = Robolectric.buildActivity(Paraversume.class).setup().get();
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
		waitFor("game view", () -> a.findViewById(R.id.viewGame).getVisibility() == View.VISIBLE);
		GameView gv = a.findViewById(R.id.gameview);
		gl(gv);
		gv.renderer.onSurfaceCreated(null, null);
		gv.renderer.onSurfaceChanged(null, 320, 480);
		fix(lat, lon);
		waitFor("local items", () -> Globals.targets.size() >= 5);
		return gv;
	}

	static void fix(double lat, double lon)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager)Globals.Activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Waits until the GL thread has run everything queued to it. */
	static void gl(GameView gv) throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		gv.queueEvent(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Ends the connection, so a later test's activity hears nothing from this one. */
	static void end() throws InterruptedException
	{
		if (Globals.Server != null && Globals.Server.sock != null)
		{
			Globals.Server.Disconnect();
			Globals.Server.thread.join(3000);
		}
		Globals.Server = null;
		shadowOf(Looper.getMainLooper()).idle();
	}
}
