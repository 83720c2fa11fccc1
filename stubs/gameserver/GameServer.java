// Stand-in for the game's server (the real one is not rebuilt): a small in-memory world that answers
// the client's binary protocol on 127.0.0.1:7272 and serves the data files, action images and map
// tiles over HTTPS on 127.0.0.1:443, following shared/PROTOCOL.md's rules and nothing more.
package gameserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer
{
	public static final int DATAVERSION = 1;
	static final String REGISTERURL = "https://map.game-server.example/Game/Register/";
	static final File DIR = new File(System.getProperty("gameserver.dir", "stubs"));
	static final int RANGE = 1536;
	// action ids and their names (RuleList: name i+1 belongs to action id i+1)
	static final int ATTACK = 1, JUMP = 2, DEWARP = 3, REPAIR = 4, TURRET = 64, SIPHON = 65, PORTAL = 66;
	static final Map<Integer, String> ACTIONS = Map.of(ATTACK, "Attack", JUMP, "Jump", DEWARP, "Dewarp", REPAIR, "Repair", TURRET, "Turret", SIPHON, "Siphon", PORTAL, "Portal");
	// structure costs, indexed by object type; build actions and the types they place
	static final int[] COSTS = { 0, 0, 0, 0, 100, 200, 50 };
	static final Map<Integer, Integer> BUILDS = Map.of(TURRET, 4, SIPHON, 6, PORTAL, 5);
	static final String[][] STORE = { { "Shield boost", "Faster shield regeneration for a day", "100", "shield" }, { "Energy boost", "Faster energy regeneration for a day", "150", "energy" } };

	static class Obj
	{
		int type, id, x, y, kind, owner, rotation, stamp;
		String name = "";
		int[] energy = { 100, 100, 1, 10 }, health = { 100, 100, 1, 10 };
	}

	static class Account
	{
		int id, faction, ship, credits = 1000, experience, destroyed;
		String name, password;
		int[] attrs = { 1, 1, 1, 1 }, costs = { 50, 50, 50, 50 };
		List<String[]> buffs = new ArrayList<>();
		boolean missiondone;
		Obj self;
	}

	static class Line
	{
		int id, user, stamp, faction;
		String text;
		List<Line> comments = new ArrayList<>();
		int other;
	}

	static final Map<Integer, Account> accounts = new HashMap<>();
	static final List<Obj> world = new ArrayList<>();
	static final List<Conn> conns = new ArrayList<>();
	static final List<Line> chat = new ArrayList<>(), statuses = new ArrayList<>(), privates = new ArrayList<>();
	static int nextid = 100, nextline = 1;
	static ServerSocket tcp;
	static HttpsServer https;

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("Stand-in game server on 127.0.0.1:7272 and https://127.0.0.1:443");
		Thread.currentThread().join();
	}

	/** Starts both servers; a call while they run does nothing. The world is kept across restarts. */
	public static synchronized void start() throws Exception
	{
		if (tcp != null)
			return;
		if (accounts.isEmpty())
			Load();

		InetAddress lo = InetAddress.getByName("127.0.0.1");
		final ServerSocket ss = tcp = new ServerSocket(7272, 50, lo);
		daemon(new Runnable() {
			public void run()
			{
				try
				{
					while (true)
					{
						Conn c = new Conn(ss.accept());
						synchronized (GameServer.class)
						{
							conns.add(c);
						}
						daemon(c);
					}
				}
				catch (IOException e)
				{
					// closed by stop()
				}
			}
		});

		char[] pw = "paraversume".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(DIR, "server.p12")))
		{
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			File f = null;
			if (p.startsWith("/pics/data/"))
				f = new File(new File(DIR, "data"), new File(p).getName());
			else if (p.startsWith("/pics/actions/"))
				f = new File(DIR, "action.png");
			else if (p.startsWith("/Map/piece/"))
				f = new File(DIR, "tile.png");
			ex.getRequestBody().readAllBytes();
			if (f == null || !f.isFile())
				ex.sendResponseHeaders(404, -1);
			else
			{
				byte[] b = Files.readAllBytes(f.toPath());
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
			}
			ex.close();
		});
		https.start();
	}

	/** Stops listening and drops every client. */
	public static synchronized void stop() throws IOException
	{
		if (tcp == null)
			return;
		tcp.close();
		tcp = null;
		https.stop(0);
		for (Conn c : new ArrayList<>(conns))
			c.sock.close();
	}

	static void Load() throws IOException
	{
		for (String l : Files.readAllLines(new File(DIR, "accounts.txt").toPath()))
		{
			String[] f = l.trim().split("\\s+");
			if (l.startsWith("#") || f.length < 5)
				continue;
			Account a = new Account();
			a.id = Integer.parseInt(f[0]);
			a.name = f[1];
			a.password = f[2];
			a.faction = Integer.parseInt(f[3]);
			a.ship = Integer.parseInt(f[4]);
			accounts.put(a.id, a);
		}
		Account w = new Account();
		w.name = "World";
		w.password = "";
		accounts.put(0, w);

		// one status with a comment, so the feed has something to open
		Line st = line(statuses, 3, 0, "Portals up in the north");
		Line cm = new Line();
		cm.id = 1;
		cm.user = 2;
		cm.text = "Not for long";
		cm.stamp = st.stamp;
		st.comments.add(cm);
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r, "GameServer");
		t.setDaemon(true);
		t.start();
	}

	static int now()
	{
		return (int)(System.currentTimeMillis() / 1000 - 1325376000);
	}

	static Line line(List<Line> list, int user, int faction, String text)
	{
		Line l = new Line();
		l.id = nextline++;
		l.user = user;
		l.faction = faction;
		l.text = text;
		l.stamp = now();
		list.add(l);
		return l;
	}

	static Obj obj(int type, int x, int y, int owner, String name)
	{
		Obj o = new Obj();
		o.type = type;
		o.id = nextid++;
		o.x = x;
		o.y = y;
		o.owner = owner;
		o.name = name;
		o.stamp = now() / 60;
		world.add(o);
		return o;
	}

	static Obj find(int type, int id)
	{
		for (Obj o : world)
			if (o.type == type && o.id == id)
				return o;
		return null;
	}

	static int faction(Obj o)
	{
		return o.type == 2 ? 3 : accounts.get(o.type == 1 ? o.id : o.owner).faction;
	}

	/** Little-endian packet writer; the tag goes first. */
	static class Out extends ByteArrayOutputStream
	{
		Out(int tag)
		{
			i16(tag);
		}

		Out b(int v)
		{
			write(v);
			return this;
		}

		Out i16(int v)
		{
			return b(v).b(v >> 8);
		}

		Out i32(int v)
		{
			return i16(v).i16(v >> 16);
		}

		Out packed(int v)
		{
			do
			{
				int b = v & 0x7f;
				v >>>= 7;
				write(v != 0 ? b | 0x80 : b);
			} while (v != 0);
			return this;
		}

		Out str(String s)
		{
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			packed(b.length);
			write(b, 0, b.length);
			return this;
		}

		Out record(Obj o)
		{
			packed(o.id).i32(o.x).i32(o.y).str(o.name);
			for (int v : o.energy)
				packed(v);
			for (int v : o.health)
				packed(v);
			i16(o.rotation);
			if (o.type == 2)
				b(o.kind);
			else if (o.type == 4)
				b(o.kind).i32(o.owner);
			else if (o.type == 5)
				i32(o.owner).packed(o.stamp).b(0);
			else if (o.type != 1)
				i32(o.owner);
			return this;
		}
	}

	static class Conn implements Runnable
	{
		final Socket sock;
		final OutputStream os;
		Account acc;
		boolean seeded;

		Conn(Socket s) throws IOException
		{
			sock = s;
			os = s.getOutputStream();
		}

		synchronized void send(Out o)
		{
			byte[] b = o.toByteArray();
			try
			{
				os.write(new byte[] { (byte)b.length, (byte)(b.length >> 8), (byte)(b.length >> 16), (byte)(b.length >> 24) });
				os.write(b);
			}
			catch (IOException e)
			{
				// the client went away; its reader ends the connection
			}
		}

		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(sock.getInputStream());
				send(new Out(9).b(0));
				while (true)
				{
					byte[] h = new byte[4];
					in.readFully(h);
					byte[] b = new byte[ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt()];
					in.readFully(b);
					ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
					synchronized (GameServer.class)
					{
						handle(bb.getShort(), bb);
					}
				}
			}
			catch (IOException e)
			{
				// disconnected
			}
			finally
			{
				synchronized (GameServer.class)
				{
					conns.remove(this);
				}
				try
				{
					sock.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		static int packed(ByteBuffer bb)
		{
			int v = 0, shift = 0, b;
			do
			{
				b = bb.get() & 0xff;
				v |= (b & 0x7f) << shift;
				shift += 7;
			} while ((b & 0x80) != 0);
			return v;
		}

		static String str(ByteBuffer bb)
		{
			byte[] b = new byte[packed(bb)];
			bb.get(b);
			return new String(b, StandardCharsets.UTF_8);
		}

		void handle(int tag, ByteBuffer bb) throws IOException
		{
			if (tag == 0x29)
			{
				Out o = new Out(42);
				if (bb.getShort() < DATAVERSION)
				{
					for (String f : new File(DIR, "data").list())
						o.str(f);
					o.str("").packed(DATAVERSION);
				}
				else
					o.str("");
				send(o);
				return;
			}
			if (tag == 0x0A)
			{
				bb.getShort();
				String user = str(bb), password = str(bb);
				for (Account a : accounts.values())
					if (a.id != 0 && a.name.equals(user) && a.password.equals(password))
						acc = a;
				if (acc == null)
				{
					send(new Out(11).b(0).str("Wrong username or password").str(REGISTERURL));
					return;
				}
				LoggedIn();
				return;
			}
			if (acc == null)
				return;

			switch (tag)
			{
			case 1:
				bb.getInt();
				bb.getInt();
				acc.self.x = bb.getInt();
				acc.self.y = bb.getInt();
				boolean first = !seeded;
				if (first)
					Seed();
				SendWhereabouts();
				// the client keeps its own attribute costs only once SelfInfo has told it its id
				if (first)
					SendAttributes();
				Changed(acc.self, 2, this);
				break;
			case 18:
				int type = bb.get(), id = type == 0 ? 0 : packed(bb), action = bb.get() & 0xff;
				acc.self.rotation = bb.getShort();
				Action(type == 0 ? null : find(type, id), action);
				break;
			case 13:
				int lastchat = bb.getInt();
				bb.getInt();
				Out o = new Out(14).packed(0);
				for (int team = 1; team >= 0; team--)
				{
					for (Line l : chat)
						if (l.id > lastchat && (team == 1 ? l.faction == acc.faction : l.faction < 0))
							o.packed(l.user).i32(l.stamp).str(l.text);
					o.packed(0);
				}
				send(o.i32(statuses.isEmpty() ? 0 : statuses.get(statuses.size() - 1).id).i32(nextline - 1));
				break;
			case 12:
				Message(bb.get() & 0xff, bb);
				break;
			case 32:
				int last = packed(bb);
				o = new Out(34);
				for (int i = statuses.size() - 1; i >= 0; i--)
				{
					Line l = statuses.get(i);
					if (l.id > last)
						o.packed(l.id).packed(l.user).str(l.text).i32(l.stamp).packed(l.comments.size());
				}
				send(o.packed(0).packed(nextline - 1));
				break;
			case 33:
			case 39:
				id = packed(bb);
				last = packed(bb);
				Line item = null;
				for (Line l : tag == 33 ? statuses : privates)
					if (l.id == id && (tag == 33 || l.user == acc.id || l.other == acc.id))
						item = l;
				if (item == null)
					break;
				o = new Out(tag == 33 ? 35 : 40).packed(id);
				for (int i = 0; i < item.comments.size(); i++)
				{
					Line c = item.comments.get(i);
					if ((tag == 33 ? i + 1 : c.id) > last)
						o.packed(c.user).str(c.text).i32(c.stamp);
				}
				send(o.packed(0).packed(tag == 33 ? item.comments.size() : nextline - 1));
				break;
			case 37:
				last = packed(bb);
				o = new Out(38);
				for (Line l : privates)
				{
					Line m = l.comments.get(l.comments.size() - 1);
					if ((l.user == acc.id || l.other == acc.id) && m.id > last)
						o.packed(l.id).packed(l.user == acc.id ? l.other : l.user).str(m.text).i32(m.stamp);
				}
				send(o.packed(0).packed(nextline - 1));
				break;
			case 49:
				Account u = accounts.get(packed(bb));
				if (u == null)
					break;
				o = new Out(49).packed(u.id).b(u.attrs.length);
				for (int v : u.attrs)
					o.packed(v);
				int t = now();
				o.packed(1).str("Pilot").str("Flew for the " + (u.faction == 1 ? "Anarchists" : "Radicals")).i32(t);
				o.packed(1).packed(1).str("First flight").str("Logged in once").i32(t);
				o.packed(1).str("Home").b(0).packed(10);
				o.packed(1).i32(1).str("Opening").i32(u.experience).b(u.faction);
				send(o);
				break;
			case 24:
				o = new Out(25);
				for (Conn c : conns)
					if (c.acc != null)
						o.packed(c.acc.id);
				send(o.packed(0));
				break;
			case 23:
				int i = packed(bb);
				if (i < acc.attrs.length && Spend(acc.costs[i]))
				{
					acc.attrs[i]++;
					acc.costs[i] += 50;
					SendAttributes();
					SendCredits();
				}
				break;
			case 45:
				o = new Out(45).str("Boosts");
				for (String[] s : STORE)
					o.str(s[0]).str(s[1]).i16(Integer.parseInt(s[2])).str(s[3]);
				send(o.str("").str(""));
				break;
			case 43:
				bb.get();
				String code = str(bb);
				for (String[] s : STORE)
					if (s[3].equals(code) && Spend(Integer.parseInt(s[2])))
					{
						String[] buff = { String.valueOf(nextid++), s[0], s[1] };
						acc.buffs.add(buff);
						send(new Out(47).packed(Integer.parseInt(buff[0])).str(buff[1]).str(buff[2]).packed(1).packed(now() + 86400).packed(0));
						SendCredits();
					}
				break;
			}
		}

		void LoggedIn()
		{
			if (acc.self == null)
			{
				acc.self = new Obj();
				acc.self.type = 1;
				acc.self.id = acc.id;
				world.add(acc.self);
			}
			seeded = false;
			send(new Out(11).b(1).str("hash" + acc.id));

			Out o = new Out(19).packed(accounts.size());
			for (Account a : accounts.values())
				o.packed(a.id).str(a.name).b(a.faction).packed(0).packed(a.ship);
			send(o.i32(now()));

			o = new Out(31).b(PORTAL);
			for (int i = 1; i <= PORTAL; i++)
				o.str(ACTIONS.getOrDefault(i, ""));
			int none = 1 << 20, own = 1 << 16, other = 1 << 17, npc = 1 << 18, neutral = 1 << 19, structures = 0xf << 10;
			int[][] rows = { { ATTACK | 0x3f << 8 | other | npc, TURRET | none }, { JUMP | 1 << 12 | own, JUMP | 1 << 10 | neutral, SIPHON | none },
					{ DEWARP | none }, { REPAIR | structures | own, PORTAL | none }, {} };
			o.b(rows.length);
			for (int[] r : rows)
			{
				o.b(r.length);
				for (int rule : r)
					o.i32(rule);
			}
			o.packed(3);
			for (int t = 4; t <= 6; t++)
				o.packed(t).packed(COSTS[t]);
			send(o);

			SendAttributes();
			SendCredits();
			o = new Out(47);
			for (String[] b : acc.buffs)
				o.packed(Integer.parseInt(b[0])).str(b[1]).str(b[2]).packed(1).packed(now() + 86400);
			send(o.packed(0));
			if (!acc.missiondone)
				SendMission();
			List<Obj> mine = new ArrayList<>();
			for (Obj w : world)
				if (w.type > 3 && w.owner == acc.id)
					mine.add(w);
			SendEntities(mine);

			SendPortals(this);
			send(new Out(50).str("[]"));
		}

		/** The team's whole portal list (the client replaces its own with it). */
		static void SendPortals(Conn c)
		{
			List<Obj> portals = new ArrayList<>();
			for (Obj w : world)
				if (w.type == 5 && faction(w) == c.acc.faction)
					portals.add(w);
			Out o = new Out(16).packed(portals.size());
			for (Obj p : portals)
				o.record(p);
			c.send(o);
		}

		void SendAttributes()
		{
			Out o = new Out(22).packed(acc.id).b(acc.attrs.length);
			for (int v : acc.attrs)
				o.packed(v);
			for (int v : acc.costs)
				o.packed(v);
			send(o);
		}

		void SendCredits()
		{
			send(new Out(46).packed(acc.credits).packed(acc.experience));
		}

		void SendMission()
		{
			send(new Out(26).packed(1).packed(acc.id).str("Hunter").str("Destroy one target").packed(now() + 86400)
					.packed(1).str("Targets destroyed").packed(acc.destroyed).packed(1).packed(1).packed(1).str("Credits").packed(100));
		}

		void SendEntities(List<Obj> list)
		{
			Out o = new Out(20);
			for (Obj w : list)
				o.b(w.type).record(w);
			send(o.b(0));
		}

		boolean Spend(int cost)
		{
			if (acc.credits < cost)
			{
				send(new Out(7).b(0x10).str("").str("Not enough credits"));
				return false;
			}
			acc.credits -= cost;
			return true;
		}

		/** One object of each type near the player: in front of the camera, a little north. */
		void Seed()
		{
			seeded = true;
			int x = acc.self.x, y = acc.self.y;
			Account enemy = null, mate = acc;
			for (Account a : accounts.values())
				if (a.id != 0 && a.faction != acc.faction)
					enemy = a;
				else if (a.id != acc.id && a.faction == acc.faction)
					mate = a;
			obj(2, x - 300, y + 600, 0, "Drone");
			obj(3, x - 120, y + 700, 0, "Nexus");
			obj(4, x + 60, y + 800, enemy.id, "Enemy turret");
			obj(5, x + 240, y + 900, mate.id, "Team portal");
			Obj s = obj(6, x + 420, y + 1000, acc.id, "Own siphon");
			SendEntities(List.of(s));
			for (Conn c : conns)
				if (c.acc != null && c.acc.faction == acc.faction)
					SendPortals(c);
		}

		void SendWhereabouts()
		{
			send(new Out(3).record(acc.self).packed(acc.experience));
			Out o = new Out(2).i32(acc.self.x).i32(acc.self.y).str("Stand-in place").b(0);
			for (int t = 1; t <= 6; t++)
			{
				List<Obj> near = new ArrayList<>();
				for (Obj w : world)
					if (w.type == t && w != acc.self && Math.abs(w.x - acc.self.x) < RANGE && Math.abs(w.y - acc.self.y) < RANGE)
						near.add(w);
				o.b(t).packed(near.size());
				for (Obj w : near)
					o.record(w);
			}
			send(o.b(0));
		}

		/** ChangedItem to every logged-in client; the receiver's own user gets its own layout. */
		static void Changed(Obj w, int change, Conn except)
		{
			for (Conn c : conns)
			{
				if (c.acc == null || c == except)
					continue;
				Out o = new Out(8).packed(w.type).packed(change);
				if (change == 2)
					o.record(w);
				else
				{
					o.packed(w.id);
					if (change == 6 && c.acc.self != w)
						o.i16(w.rotation);
				}
				c.send(o);
			}
		}

		void Action(Obj target, int action)
		{
			Changed(acc.self, 6, this);
			if (action == ATTACK && target != null)
			{
				target.health[0] = Math.max(0, target.health[0] - 50);
				Changed(target, 3, null);
				Changed(target, 2, null);
				if (target.health[0] == 0)
				{
					Changed(target, 4, null);
					if (target.type != 1)
						world.remove(target);
					acc.destroyed++;
					acc.experience += 10;
					if (!acc.missiondone)
					{
						acc.missiondone = true;
						send(new Out(26).packed(0).packed(1).packed(acc.id));
						acc.credits += 100;
						SendCredits();
					}
				}
			}
			else if (action == REPAIR && target != null)
			{
				target.health[0] = Math.min(target.health[1], target.health[0] + 30);
				Changed(target, 5, null);
				Changed(target, 2, null);
			}
			else if (action == JUMP && target != null)
			{
				acc.self.x = target.x;
				acc.self.y = target.y;
				SendWhereabouts();
				Changed(acc.self, 2, this);
			}
			else if (BUILDS.containsKey(action) && Spend(COSTS[BUILDS.get(action)]))
			{
				Obj s = obj(BUILDS.get(action), acc.self.x, acc.self.y + 300, acc.id, acc.name + "'s " + ACTIONS.get(action).toLowerCase());
				Changed(s, 2, null);
				SendCredits();
			}
			Changed(acc.self, 7, this);
		}

		void Message(int type, ByteBuffer bb)
		{
			if (type == 0x80)
			{
				int chatid = packed(bb), other = chatid == 0 ? packed(bb) : 0;
				String text = str(bb);
				Line pm = null;
				for (Line l : privates)
					if (chatid != 0 ? l.id == chatid : (l.user == acc.id && l.other == other) || (l.user == other && l.other == acc.id))
						pm = l;
				if (pm == null)
				{
					if (chatid != 0 || !accounts.containsKey(other))
						return;
					pm = line(privates, acc.id, 0, text);
					pm.other = other;
				}
				line(pm.comments, acc.id, 0, text);
				Flag(8, pm.user, pm.other);
				return;
			}
			String text = str(bb);
			if (type == 4)
			{
				for (Conn c : conns)
					if (c.acc != null)
						c.send(new Out(7).b(4).str(acc.name).str(text));
			}
			else if (type == 0x20)
				line(statuses, acc.id, 0, text);
			else if (type == 1 || type == 2)
			{
				line(chat, acc.id, type == 2 ? acc.faction : -1, text);
				for (Conn c : conns)
					if (c.acc != null && (type == 1 || c.acc.faction == acc.faction))
						c.send(new Out(15).b(type == 2 ? 1 : 2));
			}
		}

		static void Flag(int flag, int a, int b)
		{
			for (Conn c : conns)
				if (c.acc != null && (c.acc.id == a || c.acc.id == b))
					c.send(new Out(15).b(flag));
		}
	}
}
