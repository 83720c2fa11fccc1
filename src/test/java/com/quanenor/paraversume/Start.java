package com.quanenor.paraversume;

import android.widget.TextView;

import com.quanenor.paraversume.targets.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game under Robolectric against the stand-in game server (README's start command, not
 * part of the test run): logs in as -Duser/-Dpassword, plays the device's GL surface and a GPS fix
 * at -Dlat/-Dlon, and prints what the player is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void play() throws Exception
	{
		// Without properties this plays alice at 48.2, 16.4.
		GameView gv = Play.enter(System.getProperty("user", "alice"), System.getProperty("password", "secret"),
				Double.parseDouble(System.getProperty("lat", "48.2")), Double.parseDouble(System.getProperty("lon", "16.4")));
		// One frame sets each target's screen position for the listing.
		gv.renderer.onDrawFrame(null);
		Play.waitFor("labels", () -> ((TextView)Globals.Activity.findViewById(R.id.lblEnergy)).length() > 0);
		System.out.println("Logged in as " + Globals.userself.Name + " at " + Globals.userself.LocationX + "," + Globals.userself.LocationY
				+ ", energy " + ((TextView)Globals.Activity.findViewById(R.id.lblEnergy)).getText()
				+ ", shields " + ((TextView)Globals.Activity.findViewById(R.id.lblShields)).getText() + ", credits " + Globals.credits);
		for (Target t : Globals.targets)
			System.out.println(String.format("  %-14s type %d, faction %d, health %d/%d, on screen at %.0f,%.0f",
					t.Name, t.OType, t.Faction, t.Health.Value, t.Health.Maximum, t.ScreenX, t.ScreenY));
		// There is no @After here, so end the connection and GPS updates directly.
		Play.end();
	}
}
