/*
 * Builds rows from the chat, feed, mission and portal adapters under Robolectric and checks their
 * text. The checks cover ages rounded down to minutes, hours or days, comment-count wording,
 * mission expiry, and portal age, distance and sorting by distance. Each test fills plain vectors,
 * wraps them in an adapter and reads cells by view id through row and cell.
 */
package com.quanenor.paraversume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quanenor.paraversume.adapters.ChatAdapter;
import com.quanenor.paraversume.adapters.FeedAdapter;
import com.quanenor.paraversume.adapters.MissionAdapter;
import com.quanenor.paraversume.adapters.PortalAdapter;
import com.quanenor.paraversume.targets.Portal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

/** The wording rules the panels' rows rest on: ages, comment counts, expiry and distance. */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();

	private View row(ArrayAdapter<?> a, int i)
	{
		// A FrameLayout parent lets the row inflate with layout params, and no old view is reused.
		return a.getView(i, null, new FrameLayout(ctx));
	}

	private String cell(ArrayAdapter<?> a, int i, int id)
	{
		return ((TextView)row(a, i).findViewById(id)).getText().toString();
	}

	@Test
	public void chatAndFeedAgesAndCommentCounts()
	{
		int now = Globals.SecondsEpoch();
		Vector<TextMessage> lines = new Vector<TextMessage>();
		Vector<StatusMessage> feed = new Vector<StatusMessage>();
		// 30 s shows 0 min, 600 s shows 10 min, 7300 s shows 2 h (2.03 rounded down) and 90000 s
		// shows 1 d (1.04).
		int[] ages = { 30, 600, 7300, 90000 };
		for (int i = 0; i < ages.length; i++)
		{
			TextMessage tm = new TextMessage();
			tm.Stamp = now - ages[i];
			lines.add(tm);
			StatusMessage sm = new StatusMessage();
			sm.Message = "";
			sm.Stamp = now - ages[i];
			// Counts 0, 1, 2 and 5 cover the none, singular and plural wordings.
			sm.CommentCount = i == 3 ? 5 : i;
			feed.add(sm);
		}
		ChatAdapter chat = new ChatAdapter(ctx, lines);
		FeedAdapter statuses = new FeedAdapter(ctx, feed);
		String[] shown = { "0 min", "10 min", "2 h", "1 d" }, comments = { "no comments", "1 comment", "2 comments", "5 comments" };
		for (int i = 0; i < ages.length; i++)
		{
			assertEquals(shown[i], cell(chat, i, R.id.lblTime));
			assertEquals(shown[i], cell(statuses, i, R.id.lblTime));
			assertEquals(comments[i], cell(statuses, i, R.id.lblComments));
		}
	}

	@Test
	public void missionExpiryAndCompletion()
	{
		Vector<Mission> missions = new Vector<Mission>();
		for (int i = 0; i < 3; i++)
		{
			Mission m = new Mission();
			// 630 s ahead shows 10 minutes (10.5 rounded down); 60 s behind counts as expired.
			m.Expiretime = Globals.SecondsEpoch() + (i == 1 ? -60 : 630);
			m.Done = i == 2;
			missions.add(m);
		}
		MissionAdapter a = new MissionAdapter(ctx, missions);
		assertEquals("Expires in 10 minutes", cell(a, 0, R.id.txtExpires));
		assertEquals("EXPIRED", cell(a, 1, R.id.txtExpires));
		// Expired and done rows each get their own background colour, and a done row hides its
		// expiry line.
		assertEquals(0x7fff7f7f, ((ColorDrawable)row(a, 1).getBackground()).getColor());
		assertEquals(View.GONE, row(a, 2).findViewById(R.id.txtExpires).getVisibility());
		assertEquals(0x7f7fff7f, ((ColorDrawable)row(a, 2).getBackground()).getColor());
	}

	@Test
	public void portalAgesAndDistance()
	{
		// the flag atlas is read through the activity
		Globals.Activity = Robolectric.buildActivity(Paraversume.class).setup().get();
		ModelUser owner = new ModelUser();
		owner.name = "carol";
		Vector<Portal> portals = new Vector<Portal>();
		int[] ages = { 0, 30, 120, 1500 };
		for (int i = 0; i < ages.length; i++)
		{
			Portal p = new Portal();
			p.Owner = owner;
			p.Name = "";
			// Portal stamps count minutes, so 120 shows 2 h and 1500 shows 1 d.
			p.Stamp = Globals.MinutesEpoch() - ages[i];
			// 0.1 degree of longitude east of the player on the equator is about 11 km
			p.LocationX = Globals.userself.LocationX + (int)(0.1 * 20037508.34 / 180);
			p.LocationY = Globals.userself.LocationY = 0;
			portals.add(p);
		}
		PortalAdapter a = new PortalAdapter(ctx, portals);
		String[] shown = { "0 min", "30 min", "2 h", "1 d" };
		for (int i = 0; i < ages.length; i++)
			assertEquals(shown[i], cell(a, i, R.id.lblPortalTime));
		// 0.1 degree is 11131.9 units, shown as whole kilometres.
		assertEquals("11km", cell(a, 0, R.id.lblPortalDistance));

		// portals less than a metre apart in distance still sort nearest first
		Globals.userself.LocationX = 0;
		// Distances from (0, 0) are about 2.24, 1.41, 1 and 0, so Sort(3) must reverse the vector
		// in place; the loop below reads that order back through portals.
		int[][] at = { { 2, 1 }, { 1, 1 }, { 1, 0 }, { 0, 0 } };
		for (int i = 0; i < at.length; i++)
		{
			portals.get(i).LocationX = at[i][0];
			portals.get(i).LocationY = at[i][1];
		}
		a.Sort(3);
		for (int i = 1; i < at.length; i++)
			assertTrue(portals.get(i - 1).realDistanceTo(Globals.userself) < portals.get(i).realDistanceTo(Globals.userself));
	}
}
