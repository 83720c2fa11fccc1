/*
 * Each test builds a new activity through login(), which checks that the login view shows with
 * version text "1.0" and fills both fields. The test then clicks a button and checks either the
 * latest alert dialog or the register web view. An error must leave the login button enabled, so
 * the player can try again.
 */
package com.quanenor.paraversume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen and the register page, through the activity as a player uses it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	/**
	 * This does not click login, so the register test can reuse it with empty fields.
	 */
	private Paraversume login(String user, String password)
	{
		Paraversume a = Robolectric.buildActivity(Paraversume.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ViewLogin).getVisibility());
		assertEquals("1.0", ((TextView)a.findViewById(R.id.txtLoginVersion)).getText().toString());
		((TextView)a.findViewById(R.id.txtUsername)).setText(user);
		((TextView)a.findViewById(R.id.txtPassword)).setText(password);
		return a;
	}

	private void assertDialog(Paraversume a, int title, int message)
	{
		// getLatestAlertDialog gives the most recent dialog, so each check has to follow its own
		// click.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(title), shadowOf(d).getTitle().toString());
		assertEquals(a.getString(message), shadowOf(d).getMessage().toString());
		assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
	}

	@Test
	public void emptyUsernameOrPasswordShowsErrorDialog()
	{
		// A username made only of spaces is expected to count as empty.
		Paraversume a = login("  ", "secret");
		a.findViewById(R.id.btnLogin).performClick();
		assertDialog(a, R.string.LoginErrorTitle, R.string.ErrorNoUsernameMessage);

		// This uses a new activity, so the no-password case does not depend on the first
		// activity's state.
		a = login("alice", "");
		a.findViewById(R.id.btnLogin).performClick();
		assertDialog(a, R.string.LoginErrorTitle, R.string.ErrorNoPasswordMessage);
	}

	@Test
	public void noLocationProviderShowsGpsDialog()
	{
		Paraversume a = login("alice", "secret");
		// The credentials are valid, but the shadow LocationManager now reports location as off,
		// so login has to stop at the GPS check.
		shadowOf((LocationManager)a.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		a.findViewById(R.id.btnLogin).performClick();
		assertDialog(a, R.string.ErrorGPSTitle, R.string.ErrorGPSMessage);
	}

	@Test
	public void registerShowsWebPageAndCloseHidesIt()
	{
		Paraversume a = login("", "");
		WebView web = a.findViewById(R.id.webRegister);
		a.findViewById(R.id.btnRegister).performClick();
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("https://map.game-server.example/Game/Register/", shadowOf(web).getLastLoadedUrl());
		// the page and its Close label cover the login form
		assertTrue(Play.drawnAbove(web, a.findViewById(R.id.btnLogin)));
		// drawnAbove compares child order where the two views' branches meet, so the Close label
		// must be a later child than the page.
		assertTrue(Play.drawnAbove(a.findViewById(R.id.txtRegisterClose), web));
		a.findViewById(R.id.txtRegisterClose).performClick();
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.txtRegisterClose).getVisibility());
		// isShown requires every ancestor to be visible, so this proves the login form is shown
		// again.
		assertTrue(a.findViewById(R.id.btnLogin).isShown());
	}
}
