/*
 * Connects the game's GL surface to the rest of the app: touches go straight to the GameRenderer,
 * while named notifications, GPS fixes and calls from the game side arrive here and become
 * renderer state, effects, sounds and panel contents. Renderer work is either queued onto the GL
 * thread with queueEvent or added to the renderer's vectors while holding each vector's lock.
 * Widget work is posted to the UI thread. S_LOGINOK is the step that starts the renderer, wires
 * the buttons and lists and starts location updates. At most one overlay panel is visible at a
 * time, and RefreshPanel redraws whichever one is open after a notification or an incoming
 * message.
 */
package com.quanenor.paraversume;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanenor.paraversume.adapters.ChatAdapter;
import com.quanenor.paraversume.adapters.FeedAdapter;
import com.quanenor.paraversume.adapters.MissionAdapter;
import com.quanenor.paraversume.adapters.PortalAdapter;
import com.quanenor.paraversume.adapters.StructureAdapter;
import com.quanenor.paraversume.effects.ExploEffect;
import com.quanenor.paraversume.effects.FadeFromWhiteEffect;
import com.quanenor.paraversume.effects.FadeInEffect;
import com.quanenor.paraversume.effects.HealEffect;
import com.quanenor.paraversume.effects.ScaleEffect;
import com.quanenor.paraversume.effects.VisualEffect;
import com.quanenor.paraversume.effects.ZapEffect;
import com.quanenor.paraversume.targets.Portal;
import com.quanenor.paraversume.targets.Target;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * The game's surface: owns the GameRenderer, hands it touches, and is the Responder that server,
 * GL and timer threads report to. It also shows the panels over the game, one at a time.
 */
public class GameView extends GLSurfaceView implements Observer, LocationListener, View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Shared with the GL thread: its movers and effect lists are locked while adding, and calls
	 * into its GL state go through queueEvent.
	 */
	GameRenderer renderer;
	/**
	 * True while the server position equals the last GPS fix. LocationChanged recomputes it, and
	 * onLocationChanged reads it to choose which position to report.
	 */
	boolean islocal = true;
	/**
	 * Last GPS fix in Mercator units, as computed in onLocationChanged.
	 */
	int _prevx, _prevy;

	/**
	 * The one visible panel, or null when only the game shows. ShowPanel and BackPressed keep at
	 * most one panel visible.
	 */
	private View _panel;
	/**
	 * Chat tab: 0 team, 1 mixed, 2 local, 3 status feed, 4 private messages. It picks the adapter,
	 * the server load and, in onClick, the message type.
	 */
	private int _chattab;
	/**
	 * Feed item or private thread opened from tab 3 or 4. It is cleared on every tab change, so a
	 * send on tab 4 only goes to a thread opened since.
	 */
	private StatusMessage _chatitem;
	/**
	 * Stays null from ShowProfile until S_USERINFOLOADED delivers the profile.
	 */
	private UserInfo _userinfo;
	private String _online = "";
	/**
	 * Kept in the order the store rows are added, so a row's position indexes this vector in
	 * onItemClick.
	 */
	private Vector<StoreItem> _store = new Vector<StoreItem>();
	/**
	 * Copy of Globals.ownentities. The StructureAdapter made in ShowBuild holds this very vector,
	 * so it is refilled in place rather than replaced.
	 */
	private Vector<Target> _structures = new Vector<Target>();

	public GameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Requests an OpenGL ES 2 context; GLSurfaceView needs this before setRenderer.
		setEGLContextClientVersion(2);
		renderer = new GameRenderer(context);
		setRenderer(renderer);

		// Every listed name ends up in update. Names without a branch of their own there only
		// trigger RefreshPanel.
		for (String s : new String[] { Globals.S_LOGINOK, Globals.S_NEWMESSAGESLOADED, Globals.S_STATUSESLOADED,
				Globals.S_PRIVMSGSLOADED, Globals.S_PRIVCHATLOADED, Globals.S_MISSIONSCHANGED,
				Globals.S_OWNENTITIESCHANGED, Globals.S_USERINFOLOADED, Globals.S_ONLINEDATALOADED,
				Globals.S_DRONEDATALOADED, Globals.S_STOREITEMSLOADED, Globals.S_CREDITSUPDATED,
				Globals.S_BUFFSCHANGED, Globals.S_EXPCHANGED })
			Globals.Notifications.addObserver(s, this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// The renderer handles every gesture itself; its return value tells Android whether the
		// event was consumed.
		return renderer.onTouchEvent(e);
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Views of an earlier activity stay registered; only the one that logged in answers.
		if (Globals.Responder != this)
			return;

		// All registered names come through this one Observer; the observable's Name tells them
		// apart.
		String name = ((NotificationService.Obs)observable).Name;

		if (name.equals(Globals.S_LOGINOK))
		{
			// Start runs on the GL thread, where the renderer's GL context lives.
			queueEvent(new Runnable() {
				public void run()
				{
					renderer.Start();
				}
			});
			Globals.InitSounds();
			Globals.userself.Energy.addObserver(renderer);
			Globals.userself.Health.addObserver(renderer);

			// The handle buttons and the two local chat lines go to the activity's click handler.
			// The panel buttons and lists below come to this view.
			for (int id : new int[] { R.id.btnHandlePlayer, R.id.btnHandleBuild, R.id.btnHandleChat, R.id.btnHandleObjectives, R.id.lblLocalChat1, R.id.lblLocalChat2 })
				Globals.Activity.findViewById(id).setOnClickListener((View.OnClickListener)Globals.Activity);
			for (int id : new int[] { R.id.btnChatTeam, R.id.btnChatAll, R.id.btnChatLocal, R.id.btnChatFeed, R.id.btnChatPrivate, R.id.btnChatSend,
					R.id.btnSortTime, R.id.btnSortName, R.id.btnSortOwner, R.id.btnSortDistance, R.id.btnPlayerMessage })
				Globals.Activity.findViewById(id).setOnClickListener(this);
			for (int id : new int[] { R.id.lstChat, R.id.lstAttributes, R.id.lstStore })
				((ListView)Globals.Activity.findViewById(id)).setOnItemClickListener(this);

			Criteria c = new Criteria();
			c.setAccuracy(Criteria.ACCURACY_FINE);
			// Fine accuracy from an enabled provider, with updates requested at 1000 ms or 1 m
			// intervals.
			Globals.LocMgr.requestLocationUpdates(Globals.LocMgr.getBestProvider(c, true), 1000, 1, this);
			return;
		}

		if (name.equals(Globals.S_NEWMESSAGESLOADED))
		{
			// one line at a time, so a line the server thread adds meanwhile is not lost
			while (!Globals.MsgTeamChatNew.isEmpty())
				Globals.MsgTeamChat.add(Globals.MsgTeamChatNew.remove(0));
			while (!Globals.MsgMixedChatNew.isEmpty())
				Globals.MsgMixedChat.add(Globals.MsgMixedChatNew.remove(0));
		}
		else if (name.equals(Globals.S_OWNENTITIESCHANGED))
		{
			_structures.clear();
			_structures.addAll(Globals.ownentities);
		}
		else if (name.equals(Globals.S_USERINFOLOADED))
			_userinfo = (UserInfo)data;
		else if (name.equals(Globals.S_ONLINEDATALOADED))
		{
			ByteBuffer bb = (ByteBuffer)data;
			_online = "";
			// The payload is a run of packed user ids ended by 0, and ids with no known user are
			// skipped. For example, ids 5, 9, 0 with both users known give "ann, bo".
			for (int id = ServerComm.readPacked(bb); id != 0; id = ServerComm.readPacked(bb))
			{
				ModelUser u = Globals.GetUser(id);
				if (u != null)
					_online += (_online.length() > 0 ? ", " : "") + u.name;
			}
		}
		else if (name.equals(Globals.S_STOREITEMSLOADED))
		{
			_store.clear();
			_store.addAll((Vector<StoreItem>)data);
		}
		// All remaining names, including those with no branch above, end here.
		RefreshPanel();
	}

	@Override
	public void onLocationChanged(Location loc)
	{
		// Spherical Mercator. Longitude 180 gives x 20037508. Latitude 0 gives y 0, since
		// tan(pi/4) is 1 and log 1 is 0.
		_prevx = (int)(loc.getLongitude() * 20037508.34 / 180);
		_prevy = (int)(Math.log(Math.tan((90 + loc.getLatitude()) * Math.PI / 360)) * 20037508.34 / Math.PI);

		// At the GPS position both pairs are the fix. After a jump, the second pair stays the
		// server position, so a new fix does not pull the player back.
		if (islocal)
			Globals.Server.SendLocation(_prevx, _prevy, _prevx, _prevy);
		else
			Globals.Server.SendLocation(_prevx, _prevy, Globals.userself.LocationX, Globals.userself.LocationY);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	void LocationChanged()
	{
		// Compares the server position with the last fix; after a jump to a portal they differ and
		// islocal turns false.
		islocal = Globals.userself.LocationX == _prevx && Globals.userself.LocationY == _prevy;
		// inwarp marks a jump in progress; the jump sound plays for it, and the flag is cleared
		// below.
		if (renderer.inwarp)
			Globals.PlaySound(Globals.SoundsJump, 0, 0);
		Globals.Mapper.MoveTo(Globals.userself.LocationX, Globals.userself.LocationY);
		renderer.inwarp = false;
		// The matrices belong to the GL thread, so the recalculation is queued there instead of
		// run here.
		queueEvent(new Runnable() {
			public void run()
			{
				renderer.RecalcMatrices();
			}
		});
		// A move changes which targets are near, so the radar and minimap are rechecked.
		ObjectsChanged();
	}

	void ObjectMoved(Target target, int oldX, int oldY, float oldRotation)
	{
		// Records the old and new pose for the renderer. The movers vector is locked while adding,
		// as are the other vectors shared with the renderer.
		MoverInfo mi = new MoverInfo();
		mi.target = target;
		mi.ox = oldX;
		mi.oy = oldY;
		mi.orot = oldRotation;
		mi.x = target.LocationX;
		mi.y = target.LocationY;
		mi.r = target.rotation;
		synchronized (renderer.movers)
		{
			renderer.movers.add(mi);
		}
		if (target == Globals.userself)
			Globals.PlaySound(Globals.SoundsEngine, 0, 0);
	}

	void ObjectChanged(Target target, int change)
	{
		boolean self = target == Globals.userself;

		// Zapped adds to both effect lists. When the player is the one hit, the view shakes and a
		// different hit sound plays.
		switch (change)
		{
		case ChangeType.Zapped:
			AddEffect(renderer.effects, new ZapEffect(), target);
			AddEffect(renderer.effects2, new FadeFromWhiteEffect(), target);
			if (self)
				renderer.attackshaker = Globals.ATTACKSHAKELENGTH;
			Globals.PlaySound(self ? Globals.SoundsSelfHit : Globals.SoundsZap, 0.2f, 1);
			break;
		case ChangeType.Destroyed:
			AddEffect(renderer.effects, new ExploEffect(), target);
			Globals.PlaySound(self ? Globals.SoundsSelfExplode : Globals.SoundsExplode, 0.2f, 1);
			break;
		case ChangeType.Healed:
			AddEffect(renderer.effects, new HealEffect(), target);
			if (self)
				Globals.PlaySound(Globals.SoundsSelfRepair, 0, 1);
			break;
		case ChangeType.Appeared:
			AddEffect(renderer.effects2, new FadeInEffect(), target);
			break;
		case ChangeType.Disappeared:
			AddEffect(renderer.effects2, new ScaleEffect(), target);
			break;
		case ChangeType.ActionStarted:
			target.actionon = true;
			Globals.PlaySound(Globals.SoundsActionStart, 0, 1);
			break;
		case ChangeType.ActionStopped:
			target.actionon = false;
			Globals.PlaySound(Globals.SoundsActionEnd, 0, 1);
			break;
		}

		// A target that is gone cannot stay selected, so Globals.target is cleared through the
		// renderer.
		if ((change == ChangeType.Destroyed || change == ChangeType.Disappeared) && target == Globals.target)
			renderer.SetTarget(null);
	}

	/**
	 * Pins the effect at the target's position at the time of the event, at player or NPC height,
	 * and adds it under the list's lock because the renderer walks the same vector.
	 */
	private void AddEffect(Vector<VisualEffect> list, VisualEffect effect, Target target)
	{
		effect.target = target;
		effect.x = target.LocationX;
		effect.y = target.LocationY;
		effect.z = target.OType == ObjectType.User ? Globals.PLAYERHEIGHT : Globals.NPCHEIGHT;
		synchronized (list)
		{
			list.add(effect);
		}
	}

	void ObjectsChanged()
	{
		// Hostile means a faction other than undefined, PPA or the player's own. The radar sound
		// plays only when hostiles go from none to some, not on every update.
		boolean baddies = false;
		synchronized (Globals.targets)
		{
			for (Target t : Globals.targets)
				if (t.Faction != FactionType.FactionUndefined && t.Faction != FactionType.FactionPPA && t.Faction != Globals.userself.Faction)
					baddies = true;
		}
		if (baddies && !renderer.baddiesnear)
			Globals.PlaySound(Globals.SoundsRadar, 0, 0);
		renderer.baddiesnear = baddies;
		renderer.updateminimap = true;
	}

	void SelfChanged()
	{
		// Callers may be off the UI thread, so the labels are set in a posted Runnable.
		post(new Runnable() {
			public void run()
			{
				((TextView)Globals.Activity.findViewById(R.id.lblEnergy)).setText(String.valueOf(Globals.userself.Energy.Value));
				((TextView)Globals.Activity.findViewById(R.id.lblShields)).setText(String.valueOf(Globals.userself.Health.Value));
			}
		});
	}

	void MessageReceived(final TextMessage tm)
	{
		post(new Runnable() {
			public void run()
			{
				switch (tm.Type)
				{
				case TextMessage.MSGLocalChat:
					// Local lines are stamped with the local receive time. The two labels show the
					// previous line and the newest one, so after the first line label 1 is blank.
					tm.Stamp = Globals.SecondsEpoch();
					Globals.MsgLocalChat.add(tm);
					int n = Globals.MsgLocalChat.size();
					((TextView)Globals.Activity.findViewById(R.id.lblLocalChat1)).setText(n > 1 ? ChatLine(Globals.MsgLocalChat.elementAt(n - 2)) : "");
					((TextView)Globals.Activity.findViewById(R.id.lblLocalChat2)).setText(ChatLine(tm));
					break;
				// These three kinds only show as a toast and are kept in no list.
				case TextMessage.MSGPopupMessage:
				case TextMessage.MSGServerMessage:
				case TextMessage.MSGErrorMessage:
					Toast.makeText(getContext(), tm.Message, Toast.LENGTH_LONG).show();
					break;
				case TextMessage.MSGTeamChat:
					Globals.MsgTeamChat.add(tm);
					break;
				// Any other type goes to the mixed list that tab 1 shows.
				default:
					Globals.MsgMixedChat.add(tm);
					break;
				}
				// Refreshing lets an open chat list show the new line.
				RefreshPanel();
			}
		});
	}

	private static String ChatLine(TextMessage tm)
	{
		return tm.Sender + ": " + tm.Message;
	}

	void NewMessages(final int flags)
	{
		// flags is used directly as an index into msgimages, so it must lie within that array.
		Globals.messageflags = flags;
		post(new Runnable() {
			public void run()
			{
				((ImageButton)Globals.Activity.findViewById(R.id.btnHandleChat)).setImageBitmap(Globals.msgimages[flags]);
				// The current tab is reloaded only while the chat panel is open.
				if (_panel != null && _panel.getId() == R.id.viewChats)
					LoadChatTab();
			}
		});
	}

	// Panels; every Show* runs on the UI thread.

	private void ShowPanel(int id)
	{
		// Hides the previous panel, so only the new one is visible.
		if (_panel != null)
			_panel.setVisibility(View.INVISIBLE);
		_panel = Globals.Activity.findViewById(id);
		_panel.setVisibility(View.VISIBLE);
		_panel.bringToFront();
		Globals.PlaySound(Globals.SoundsTabOpen, 0, 0);
	}

	boolean BackPressed()
	{
		// false means no panel was open, so the caller goes on with its own back handling.
		if (_panel == null)
			return false;
		_panel.setVisibility(View.INVISIBLE);
		_panel = null;
		Globals.PlaySound(Globals.SoundsTabClose, 0, 0);
		return true;
	}

	void ShowChat()
	{
		ShowPanel(R.id.viewChats);
		// Reopens the tab used last.
		ShowChatTab(_chattab);
	}

	void ShowLocalChat()
	{
		ShowPanel(R.id.viewChats);
		ShowChatTab(2);
	}

	private void ShowChatTab(int tab)
	{
		_chattab = tab;
		_chatitem = null;
		ListView lv = (ListView)Globals.Activity.findViewById(R.id.lstChat);
		// Any tab outside 0 to 3 shows private messages. The adapters wrap the shared Globals
		// vectors, so later additions appear once RefreshPanel notifies them.
		if (tab == 0)
			lv.setAdapter(new ChatAdapter(getContext(), Globals.MsgTeamChat));
		else if (tab == 1)
			lv.setAdapter(new ChatAdapter(getContext(), Globals.MsgMixedChat));
		else if (tab == 2)
			lv.setAdapter(new ChatAdapter(getContext(), Globals.MsgLocalChat));
		else if (tab == 3)
			lv.setAdapter(new FeedAdapter(getContext(), Globals.MsgStatuses));
		else
			lv.setAdapter(new FeedAdapter(getContext(), Globals.MsgPrivates));
		LoadChatTab();
	}

	private void LoadChatTab()
	{
		// Tabs 0 and 1 share one chat load. Local chat, tab 2, has no load and is filled only by
		// MessageReceived.
		if (_chattab < 2)
			Globals.Server.LoadChat();
		else if (_chattab == 3)
			Globals.Server.LoadStatuses();
		else if (_chattab == 4)
			Globals.Server.LoadPrivateMessages();
	}

	private void OpenChatItem(StatusMessage item)
	{
		_chatitem = item;
		// Tab 3 opens a status's comments; any other tab treats the item as a private thread.
		if (_chattab == 3)
		{
			Globals.feeditem = item;
			Globals.Server.LoadStatusComments();
		}
		else
		{
			Globals.pmitem = item;
			Globals.Server.LoadPrivateChat();
		}
		((ListView)Globals.Activity.findViewById(R.id.lstChat)).setAdapter(new ChatAdapter(getContext(), item.Comments));
	}

	void ShowObjectives()
	{
		ShowPanel(R.id.viewObjectives);
		((ListView)Globals.Activity.findViewById(R.id.lstObjectives)).setAdapter(new MissionAdapter(getContext(), Globals.Missions));
	}

	void ShowPortalList()
	{
		// The adapter gets a copy of teamportals, so sorting the list leaves the global order as
		// it is.
		ShowPanel(R.id.viewPortals);
		((ListView)Globals.Activity.findViewById(R.id.lstPortals)).setAdapter(new PortalAdapter(getContext(), new Vector<Portal>(Globals.teamportals)));
	}

	void ShowBuild()
	{
		// The StructureAdapter shares _structures; the costs are indexed by object type.
		ShowPanel(R.id.viewBuild);
		((ListView)Globals.Activity.findViewById(R.id.lstBuild)).setAdapter(new StructureAdapter(getContext(), _structures));
		((TextView)Globals.Activity.findViewById(R.id.lblStructureCosts)).setText(String.format("Turret: %d  Portal: %d  Siphon: %d",
				Globals.structurecosts[ObjectType.Turret], Globals.structurecosts[ObjectType.Portal], Globals.structurecosts[ObjectType.Siphon]));
	}

	void ShowPlayer()
	{
		ShowProfile(Globals.userself.ID);
	}

	private void ShowProfile(int id)
	{
		ShowPanel(R.id.viewPlayer);
		// playerviewid tells RefreshPanel and the message and upgrade handlers whose profile is
		// open.
		Globals.playerviewid = id;
		// Cleared so that the previous profile's data does not show while the new one loads.
		_userinfo = null;
		_online = "";
		// Your own profile has no message box.
		int vis = id == Globals.userself.ID ? View.GONE : View.VISIBLE;
		Globals.Activity.findViewById(R.id.txtPlayerMessage).setVisibility(vis);
		Globals.Activity.findViewById(R.id.btnPlayerMessage).setVisibility(vis);
		((ListView)Globals.Activity.findViewById(R.id.lstAttributes)).setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1));
		((ListView)Globals.Activity.findViewById(R.id.lstStore)).setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1));
		// The answers arrive later through update. Until then, RefreshPanel shows just the name
		// and an empty online line.
		Globals.Server.LoadUserInfo(id);
		Globals.Server.RequestStoreItems();
		Globals.Server.LoadOnlineUsers(0);
		RefreshPanel();
	}

	private void RefreshPanel()
	{
		if (_panel == null)
			return;
		// Panels other than the player view are plain lists; notifying each adapter that is set
		// redraws them.
		if (_panel.getId() != R.id.viewPlayer)
		{
			for (int id : new int[] { R.id.lstChat, R.id.lstObjectives, R.id.lstPortals, R.id.lstBuild })
			{
				BaseAdapter a = (BaseAdapter)((ListView)Globals.Activity.findViewById(id)).getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			return;
		}

		boolean own = Globals.playerviewid == Globals.userself.ID;
		ModelUser u = Globals.GetUser(Globals.playerviewid);
		// The name comes first; an unknown user gives an empty first line.
		String s = (u != null ? u.name : "") + "\n";
		if (own)
		{
			s += String.format("Credits: %d\nExperience: %d\n", Globals.credits, Globals.userself.Experience);
			for (BuffItem b : Globals.BuffItems)
				s += "Buff: " + b.Name + " - " + b.Description + "\n";
		}
		// The player view's adapters are the ArrayAdapters set in ShowProfile, the only method
		// that opens this panel.
		ArrayAdapter<String> attrs = (ArrayAdapter<String>)((ListView)Globals.Activity.findViewById(R.id.lstAttributes)).getAdapter();
		attrs.clear();
		if (_userinfo != null)
		{
			for (UserInfo.UserTitleInfo t : _userinfo.titles)
				s += "Title: " + t.Title + " - " + t.Description + "\n";
			for (UserInfo.UserMedalInfo m : _userinfo.medals)
				s += "Medal: " + m.Title + " - " + m.Description + "\n";
			for (UserInfo.UserRealmInfo r : _userinfo.realms)
				s += String.format("Realm: %s (claim %d)\n", r.Name, r.Claim);
			for (UserInfo.UserCampaignInfo c : _userinfo.campaigns)
				s += String.format("Campaign: %s (%d points)\n", c.Name, c.Points);
			// The row count follows the loaded info. On your own profile, when attrsuserid shows
			// the global attrs belong to you, each row shows Globals.attrs with the upgrade cost
			// at the same index. Rows are numbered from 1.
			for (int i = 0; i < _userinfo.attrs.size(); i++)
			{
				if (own && Globals.attrsuserid == Globals.userself.ID)
					attrs.add(String.format("Attribute %d: %d (upgrade: %d credits)", i + 1, Globals.attrs[i], Globals.attrcosts[i]));
				else
					attrs.add(String.format("Attribute %d: %d", i + 1, _userinfo.attrs.elementAt(i)));
			}
		}
		s += "Online: " + _online;
		((TextView)Globals.Activity.findViewById(R.id.lblPlayerInfo)).setText(s);

		ArrayAdapter<String> store = (ArrayAdapter<String>)((ListView)Globals.Activity.findViewById(R.id.lstStore)).getAdapter();
		store.clear();
		// Rows are added in _store order, so onItemClick can index _store by row position.
		for (StoreItem it : _store)
			store.add(String.format("%s - %s (%d credits)", it.Title, it.Description, it.Price));
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// The five tab buttons map to tabs 0 to 4 in order.
		if (id == R.id.btnChatTeam)
			ShowChatTab(0);
		else if (id == R.id.btnChatAll)
			ShowChatTab(1);
		else if (id == R.id.btnChatLocal)
			ShowChatTab(2);
		else if (id == R.id.btnChatFeed)
			ShowChatTab(3);
		else if (id == R.id.btnChatPrivate)
			ShowChatTab(4);
		else if (id == R.id.btnSortTime || id == R.id.btnSortName || id == R.id.btnSortOwner || id == R.id.btnSortDistance)
		{
			PortalAdapter a = (PortalAdapter)((ListView)Globals.Activity.findViewById(R.id.lstPortals)).getAdapter();
			// Sort keys: 0 time, 1 name, 2 owner, 3 distance.
			a.Sort(id == R.id.btnSortTime ? 0 : id == R.id.btnSortName ? 1 : id == R.id.btnSortOwner ? 2 : 3);
		}
		else if (id == R.id.btnChatSend || id == R.id.btnPlayerMessage)
		{
			// Both send buttons share this path, and each reads its own text field.
			TextView txt = (TextView)Globals.Activity.findViewById(id == R.id.btnChatSend ? R.id.txtChat : R.id.txtPlayerMessage);
			String msg = txt.getText().toString().trim();
			// Text that is blank after trimming sends nothing and leaves the field as it is.
			if (msg.length() == 0)
				return;
			txt.setText("");
			try
			{
				// From a profile, the message goes to that user. On tab 4 it goes to the open
				// thread, which is then reloaded, and with no thread open nothing is sent. On tabs
				// 0 to 3 the tab picks the message type.
				if (id == R.id.btnPlayerMessage)
					Globals.Server.SendPrivateMessageForUser(msg, Globals.playerviewid);
				else if (_chattab == 4 && _chatitem != null)
				{
					Globals.Server.SendPrivateMessage(msg, _chatitem.ID);
					Globals.Server.LoadPrivateChat();
				}
				else if (_chattab != 4)
				{
					// Indexed by tab: team, public, local, status.
					byte[] types = { TextMessage.MSGTeamChat, TextMessage.MSGPublicChat, TextMessage.MSGLocalChat, TextMessage.MSGStatus };
					Globals.Server.SendMessage(types[_chattab], msg);
					if (_chattab == 3)
						Globals.Server.LoadStatuses();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowid)
	{
		// Lists are told apart by id. Attribute rows upgrade by position, and only on your own
		// profile. In the chat list a status or thread opens, and a line with a non-zero SenderID
		// opens the sender's profile.
		Object item = parent.getItemAtPosition(position);
		if (parent.getId() == R.id.lstAttributes)
		{
			if (Globals.playerviewid == Globals.userself.ID)
				Globals.Server.UpgradeAttribute(position);
		}
		else if (parent.getId() == R.id.lstStore)
			Globals.Server.PurchaseItem(_store.elementAt(position).Code);
		else if (item instanceof StatusMessage)
			OpenChatItem((StatusMessage)item);
		else if (((TextMessage)item).SenderID != 0)
			ShowProfile(((TextMessage)item).SenderID);
	}
}
