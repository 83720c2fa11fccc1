/*
 * Logs in through the activity against a local GameServer and checks what the user sees in each
 * case. A good login shows the game view with the data files stored once, a refusal shows the
 * server's message in a dialog, and a stopped server shows the connect error. Play opens, logs in,
 * waits and ends each session, and end runs after every test.
 */
package com.quanenor.paraversume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

/** Connecting and logging in against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest
{
	@After
	public void end() throws Exception
	{
		Play.end();
	}

	private static TextView label(Paraversume a)
	{
		return a.findViewById(R.id.txtLoginVersion);
	}

	@Test
	public void rightCredentialsDownloadDataOnceAndShowTheGame() throws Exception
	{
		final Paraversume a = Play.open("alice", "secret");
		final List<String> labels = new ArrayList<>();
		// Records every text the version label takes, so "Loading updates..." is still seen after
		// it has been replaced.
		label(a).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { labels.add(s.toString()); }
		});
		a.findViewById(R.id.btnLogin).performClick();
		Play.waitFor("game view", () -> a.findViewById(R.id.viewGame).getVisibility() == View.VISIBLE);

		assertEquals(View.GONE, a.findViewById(R.id.ViewLogin).getVisibility());
		assertTrue(labels.contains("Loading updates..."));
		// Every file under stubs/data must have arrived, non-empty, in the app's files dir.
		for (String f : new File("stubs/data").list())
			assertTrue(f, new File(a.getFilesDir(), f).length() > 0);
		assertEquals(GameServer.DATAVERSION, Globals.prefs.getInt("DataVersion", 0));
		// the name is remembered, the password is not
		assertEquals("alice", Globals.prefs.getString("Username", ""));
		assertFalse(Globals.prefs.contains("Password"));

		// Second login after deleting the atlas: with DataVersion already current, no data is
		// fetched again, so the atlas stays missing.
		Play.end();
		File atlas = new File(a.getFilesDir(), "atlas.png");
		atlas.delete();
		final Paraversume b = Play.login("alice", "secret");
		Play.waitFor("game view", () -> b.findViewById(R.id.viewGame).getVisibility() == View.VISIBLE);
		assertFalse(atlas.exists());
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception
	{
		final Paraversume a = Play.login("alice", "wrong");
		Play.waitFor("login failed", () -> label(a).getText().toString().equals("Login failed"));
		assertEquals("Wrong username or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The login button is enabled again for a retry.
		assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ViewLogin).getVisibility());
	}

	@Test
	public void unreachableServerShowsConnectError() throws Exception
	{
		final Paraversume a = Play.open("alice", "secret");
		// The server is stopped after the activity opens but before the login click.
		GameServer.stop();
		a.findViewById(R.id.btnLogin).performClick();
		Play.waitFor("login failed", () -> a.findViewById(R.id.btnLogin).isEnabled());
		assertEquals(a.getString(R.string.ErrorLoginConnect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
