/*
 * The tests drive the in-game panels through Play.enter, which logs in, creates a 320x480 GL
 * surface and sends a GPS fix. Answers from the server arrive on another thread, so each step
 * polls with Play.waitFor, which idles the main looper between checks for up to 15 seconds. The
 * helpers look up views through Globals.Activity and read list rows by asking the adapter to build
 * each row. That way the assertions see the text as the adapter renders it, not as a cached view
 * holds it.
 */
package com.quanenor.paraversume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.paraversume.targets.Target;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The panels over the game, filled from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest
{
	/**
	 * Play.end removes the GPS listener, disconnects and joins the connection thread for up to
	 * three seconds, and then idles the looper, so no packet reaches the next test.
	 */
	@After
	public void end() throws Exception
	{
		Play.end();
	}

	private static View view(int id)
	{
		return Globals.Activity.findViewById(id);
	}

	private static String text(int id)
	{
		return ((TextView)view(id)).getText().toString();
	}

	private static ListView list(int id)
	{
		return (ListView)view(id);
	}

	private static int count(int id)
	{
		return list(id).getAdapter().getCount();
	}

	/** The text of one view in row i of a list, as its adapter binds it. */
	private static String row(int list, int i, int field)
	{
		ListView lv = list(list);
		// Passing a null convertView makes the adapter inflate and bind a new row on every call.
		return ((TextView)lv.getAdapter().getView(i, null, lv).findViewById(field)).getText().toString();
	}

	private static void click(int list, int i)
	{
		ListView lv = list(list);
		// The row view is built fresh for the click, and position and id are both passed as i.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	private static void send(int field, int button, String msg)
	{
		((TextView)view(field)).setText(msg);
		view(button).performClick();
	}

	private static boolean shows(int list, int field, String text)
	{
		// count is read again on each pass because rows can arrive while the loop runs; an empty
		// list gives false.
		for (int i = 0; i < count(list); i++)
			if (row(list, i, field).equals(text))
				return true;
		return false;
	}

	@Test
	public void chatTabsSendIndicatorAndLocalLabels() throws Exception
	{
		Play.enter("alice", "secret", 40, 50);
		// the handle reads "Chat" over its indicator image, and a tap on the word opens the panel
		java.util.ArrayList<View> words = new java.util.ArrayList<View>();
		// Exactly one view in the whole window is expected to carry the word.
		view(R.id.btnHandleChat).getRootView().findViewsWithText(words, "Chat", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, words.size());
		assertTrue(Play.drawnAbove(words.get(0), view(R.id.btnHandleChat)));
		// Play.tap dispatches at the word's centre through the root view, so the panel opens only
		// if the touch routed there reaches the handle's behaviour.
		Play.tap(words.get(0));
		assertEquals(View.VISIBLE, view(R.id.viewChats).getVisibility());
		send(R.id.txtChat, R.id.btnChatSend, "hello team");
		Play.waitFor("team line", () -> shows(R.id.lstChat, R.id.lblMessage, "hello team"));
		assertEquals("alice", row(R.id.lstChat, count(R.id.lstChat) - 1, R.id.lblUser));
		// assertSame checks that the handle shows that exact bitmap object, not just an equal
		// image.
		assertSame(Globals.msgimages[1], ((BitmapDrawable)((ImageButton)view(R.id.btnHandleChat)).getDrawable()).getBitmap());

		view(R.id.btnChatAll).performClick();
		send(R.id.txtChat, R.id.btnChatSend, "hello all");
		Play.waitFor("all line", () -> shows(R.id.lstChat, R.id.lblMessage, "hello all"));
		// Switching to the all channel must replace the team lines rather than add to them.
		assertFalse(shows(R.id.lstChat, R.id.lblMessage, "hello team"));

		view(R.id.btnChatLocal).performClick();
		send(R.id.txtChat, R.id.btnChatSend, "one");
		send(R.id.txtChat, R.id.btnChatSend, "two");
		// Local lines fill two labels as "user: text", with the newer line in the second label and
		// the older one in the first. The second send is waited on because both go out before
		// either is shown.
		Play.waitFor("local lines", () -> text(R.id.lblLocalChat2).equals("alice: two"));
		assertEquals("alice: one", text(R.id.lblLocalChat1));
		assertTrue(shows(R.id.lstChat, R.id.lblMessage, "two"));
		// Every line was sent moments ago, so each age must read "0 min".
		for (int i = 0; i < count(R.id.lstChat); i++)
			assertEquals("0 min", row(R.id.lstChat, i, R.id.lblTime));

		// a chat line leads to its sender's profile
		view(R.id.btnChatTeam).performClick();
		// Row 0 of the team tab is alice's own line, so the profile that opens is her own.
		click(R.id.lstChat, 0);
		assertEquals(View.VISIBLE, view(R.id.viewPlayer).getVisibility());
		assertEquals(Globals.userself.ID, Globals.playerviewid);
	}

	@Test
	public void feedPostAndComments() throws Exception
	{
		Play.enter("alice", "secret", 41, 51);
		view(R.id.btnHandleChat).performClick();
		view(R.id.btnChatFeed).performClick();
		// Feed rows show a status with a trailing newline. Inside a status, row 0 shows it without
		// one, as checked at the end of this test.
		Play.waitFor("statuses", () -> shows(R.id.lstChat, R.id.lblMessage, "Portals up in the north\n"));
		send(R.id.txtChat, R.id.btnChatSend, "Flying south");
		// A new status is expected at row 0, so the feed lists the newest first.
		Play.waitFor("own status", () -> row(R.id.lstChat, 0, R.id.lblMessage).equals("Flying south\n"));
		for (int i = 0; i < count(R.id.lstChat); i++)
			if (row(R.id.lstChat, i, R.id.lblMessage).startsWith("Portals up"))
			{
				// A single comment gives the singular label.
				assertEquals("1 comment", row(R.id.lstChat, i, R.id.lblComments));
				click(R.id.lstChat, i);
				break;
			}
		Play.waitFor("comments", () -> shows(R.id.lstChat, R.id.lblMessage, "Not for long"));
		// When a status is open, row 0 is the status itself and its comments follow.
		assertEquals("Portals up in the north", row(R.id.lstChat, 0, R.id.lblMessage));
		assertEquals("bob", row(R.id.lstChat, 1, R.id.lblUser));
	}

	@Test
	public void privateChatStartedFromProfileListedOpenedAndReplied() throws Exception
	{
		Play.enter("alice", "secret", 42, 52);
		view(R.id.btnHandleChat).performClick();
		view(R.id.btnChatFeed).performClick();
		Play.waitFor("statuses", () -> count(R.id.lstChat) > 0);
		// With the newest first, the last feed row is the oldest status. Row 0 of its comment view
		// is that status, whose author is expected to be carol.
		click(R.id.lstChat, count(R.id.lstChat) - 1);
		Play.waitFor("comments", () -> count(R.id.lstChat) > 1);
		click(R.id.lstChat, 0);

		// carol's profile: her name, and a message field for her
		Play.waitFor("profile", () -> text(R.id.lblPlayerInfo).startsWith("carol"));
		// The message field is shown on another player's profile; it is hidden on one's own, as
		// checked in the profile test.
		assertEquals(View.VISIBLE, view(R.id.txtPlayerMessage).getVisibility());
		send(R.id.txtPlayerMessage, R.id.btnPlayerMessage, "Meet at the portal?");
		// GameServer.Flag sends flag byte 8 to both parties of a private message, and the client
		// is expected to store it in messageflags.
		Play.waitFor("private flag", () -> Globals.messageflags == 8);

		view(R.id.btnHandleChat).performClick();
		view(R.id.btnChatPrivate).performClick();
		Play.waitFor("private chats", () -> shows(R.id.lstChat, R.id.lblMessage, "Meet at the portal?\n"));
		// A private chat row names the other party, not the sender.
		assertEquals("carol", row(R.id.lstChat, 0, R.id.lblUser));
		click(R.id.lstChat, 0);
		Play.waitFor("chat", () -> shows(R.id.lstChat, R.id.lblMessage, "Meet at the portal?"));
		send(R.id.txtChat, R.id.btnChatSend, "Now");
		Play.waitFor("reply", () -> shows(R.id.lstChat, R.id.lblMessage, "Now"));
		// There are exactly two lines: the message that opened the chat and the reply.
		assertEquals(2, count(R.id.lstChat));
	}

	@Test
	public void objectivesListAndACompletedMission() throws Exception
	{
		GameView gv = Play.enter("bob", "hunter2", 43, 53);
		view(R.id.btnHandleObjectives).performClick();
		// The server sends one mission at login while it is not yet done.
		Play.waitFor("missions", () -> count(R.id.lstObjectives) == 1);
		assertEquals("Hunter", row(R.id.lstObjectives, 0, R.id.lblTitle));
		assertEquals("Targets destroyed (0/1)\n", row(R.id.lstObjectives, 0, R.id.txtItems));
		assertEquals("Credits: 100\n", row(R.id.lstObjectives, 0, R.id.txtRewards));
		assertTrue(row(R.id.lstObjectives, 0, R.id.txtExpires).startsWith("Expires in 14"));

		// Closing the panel lets the touches that follow reach the game view.
		back();
		Target npc = Play.find(ObjectType.NPC);
		// GameServer's attack takes 50 of the 100 health, so two presses on segment 0 destroy the
		// target and complete the mission.
		Play.select(gv, npc);
		Play.fire(gv, 0);
		Play.fire(gv, 0);
		Play.waitFor("mission done", () -> Globals.Missions.elementAt(0).Done);
		view(R.id.btnHandleObjectives).performClick();
		// A completed mission hides its expiry line.
		assertEquals(View.GONE, list(R.id.lstObjectives).getAdapter().getView(0, null, list(R.id.lstObjectives)).findViewById(R.id.txtExpires).getVisibility());
	}

	private static void back()
	{
		((Paraversume)Globals.Activity).onBackPressed();
	}

	@Test
	public void portalListWithFlagsInEachSort() throws Exception
	{
		GameView gv = Play.enter("alice", "secret", 44, 54);
		// This point lies near the top right of the 320x480 surface.
		Play.tap(gv, 300, 20);
		Play.waitFor("portal list", () -> view(R.id.viewPortals).getVisibility() == View.VISIBLE);
		int n = count(R.id.lstPortals);
		// one built while the list is open leaves its rows alone (ListView allows no unnotified change) until it opens again
		Play.fire(gv, 3);
		Play.waitFor("own portal", () -> Globals.teamportals.size() == n + 1);
		assertEquals(n, count(R.id.lstPortals));
		back();
		Play.tap(gv, 300, 20);
		Play.waitFor("list opened again", () -> count(R.id.lstPortals) == n + 1);
		ListView lv = list(R.id.lstPortals);
		// The flag image is set on the first row.
		assertTrue(((ImageView)lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgFlag)).getDrawable() != null);
		view(R.id.btnSortName).performClick();
		assertEquals("Team portal", row(R.id.lstPortals, 0, R.id.lblPortalName));
		view(R.id.btnSortOwner).performClick();
		assertEquals("alice", row(R.id.lstPortals, 0, R.id.lblPortalOwner));
		view(R.id.btnSortDistance).performClick();
		// GameServer places a new build 300 units north of the player, and that distance is
		// expected to show as "0km".
		assertEquals("0km", row(R.id.lstPortals, 0, R.id.lblPortalDistance));
		assertEquals("alice's portal", row(R.id.lstPortals, 0, R.id.lblPortalName));
		view(R.id.btnSortTime).performClick();
		assertEquals("0 min", row(R.id.lstPortals, 0, R.id.lblPortalTime));
	}

	@Test
	public void buildListsOwnStructuresAndCosts() throws Exception
	{
		GameView gv = Play.enter("bob", "hunter2", 45, 55);
		view(R.id.btnHandleBuild).performClick();
		// The label is built from the structure costs sent in the rule list at login.
		assertEquals("Turret: 100  Portal: 200  Siphon: 50", text(R.id.lblStructureCosts));
		// The server seeds "Own siphon" at the player's first location update.
		Play.waitFor("own siphon", () -> count(R.id.lstBuild) >= 1 && shows(R.id.lstBuild, R.id.lblPlacename, "Own siphon"));
		int n = count(R.id.lstBuild);
		back();
		// Segment 1 holds the siphon build, which costs 50.
		Play.fire(gv, 1);
		view(R.id.btnHandleBuild).performClick();
		Play.waitFor("built siphon", () -> count(R.id.lstBuild) == n + 1 && shows(R.id.lstBuild, R.id.lblPlacename, "bob's siphon"));
		// The newest build comes first and starts at full health.
		assertEquals("100 / 100", row(R.id.lstBuild, 0, R.id.lblHealth));
	}

	@Test
	public void profileUpgradeAndPurchaseUntilCreditsRunOut() throws Exception
	{
		Play.enter("carol", "secret", 46, 56);
		view(R.id.btnHandlePlayer).performClick();
		// The profile is ready only once the title, the online list, both store items and all four
		// attributes have arrived.
		Play.waitFor("profile", () -> text(R.id.lblPlayerInfo).contains("Title: Pilot") && text(R.id.lblPlayerInfo).contains("Online: carol")
				&& count(R.id.lstStore) == 2 && count(R.id.lstAttributes) == 4);
		assertTrue(text(R.id.lblPlayerInfo).startsWith("carol\nCredits: "));
		assertEquals(View.GONE, view(R.id.txtPlayerMessage).getVisibility());

		// This is a final copy for the lambda below, taken before the upgrade spends credits.
		final int credits = Globals.credits;
		click(R.id.lstAttributes, 0);
		Play.waitFor("upgrade", () -> Globals.credits < credits && text(R.id.lblPlayerInfo).contains("Credits: " + Globals.credits));
		// The attribute row is itself a TextView. Its level goes from 1 to 2.
		assertTrue(((TextView)list(R.id.lstAttributes).getAdapter().getView(0, null, list(R.id.lstAttributes))).getText().toString().contains(": 2 (upgrade"));

		click(R.id.lstStore, 0);
		Play.waitFor("buff", () -> text(R.id.lblPlayerInfo).contains("Buff: Shield boost"));
		// An account starts with 1000 credits. After the 50 upgrade and the 100 shield boost, 850
		// remain, so five buys of the 150 item leave 100 and the sixth is refused. The bound of 20
		// keeps the loop finite if the toast never comes.
		for (int i = 0; i < 20 && !"Not enough credits".equals(ShadowToast.getTextOfLatestToast()); i++)
		{
			click(R.id.lstStore, 1);
			// The sleep gives the server time to answer, and waitFor with a condition that is
			// always true only idles the looper so that a pending toast is shown.
			Thread.sleep(50);
			Play.waitFor("answer", () -> true);
		}
		assertEquals("Not enough credits", ShadowToast.getTextOfLatestToast());
	}
}
