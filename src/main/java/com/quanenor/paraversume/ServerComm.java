/*
 * Keeps one TCP connection to the game server and translates between its binary frames and the
 * app's shared state in Globals. A background thread reads little-endian frames, each a 4-byte
 * length then a payload that starts with a 16-bit tag, and passes each to HandlePacket.
 * HandlePacket decodes the payload per tag and updates Globals: the nearby target list, own
 * entities, team portals, messages, missions and settings. It then reports through
 * Globals.Responder callbacks or named notifications. The Send and Load methods build outgoing
 * frames with BinaryWriter and hand them to SendPacket, which fills in the length. The handshake
 * runs in order: a good ServerStart sends CheckUpdates, the FileUpdates reply downloads files and
 * sends Login, and a good LoginResponse stores the web hash and may send a launch key.
 */
package com.quanenor.paraversume;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.quanenor.paraversume.targets.NPC;
import com.quanenor.paraversume.targets.Nexus;
import com.quanenor.paraversume.targets.Portal;
import com.quanenor.paraversume.targets.Siphon;
import com.quanenor.paraversume.targets.Target;
import com.quanenor.paraversume.targets.Turret;
import com.quanenor.paraversume.targets.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One instance owns the socket, its two streams and the reader thread. Outgoing calls may run on
 * any thread; incoming data is handled only on the thread named "Server".
 */
public class ServerComm {
    /**
     * The reader thread from the latest Connect call; Connect uses it to shut down the previous
     * connection before opening a new one.
     */
    Thread thread;
    Socket sock;
    /**
     * Receive buffer reused for every frame. It is replaced by a larger array when a frame does
     * not fit and is never shrunk.
     */
    byte[] recvbuf;
    InputStream is;
    OutputStream os;
    /**
     * Sent as a 16-bit field in the Login packet built in the FileUpdates case.
     */
    static final int PROTOCOLVERSION = 0x108;
    /**
     * Both cursors come from the tail of a ChatMessages packet and are echoed back by LoadChat, so
     * each request continues from the last batch; both are 0 until the first batch arrives.
     */
    private int _lastchat;
    private int _laststatus;

    /**
     * Starts a fresh connection on a new daemon thread and returns at once; all socket work
     * happens on that thread.
     */
    void Connect() {
        // Closing the old streams makes the old thread's blocking read throw, so its loop posts
        // LoginFail, closes the socket and exits; join waits up to 3 seconds for that before the
        // fields are reused.
        if (thread != null)
            try {
                is.close();
                os.close();
                thread.join(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Name lookup and the connect, with its 5000 ms timeout, share one try block,
                    // so any failure shows the same login error and ends the thread before the
                    // read loop.
                    InetAddress serverAddr = InetAddress.getByName("game.example");
                    sock = new Socket();
                    sock.connect(new InetSocketAddress(serverAddr, 7272), 5000);
                    is = sock.getInputStream();
                    os = sock.getOutputStream();
                } catch (Exception e) {
                    // The dialog is built inside runOnUiThread because this code runs on the
                    // Server thread, not the UI thread.
                    Globals.Activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder al = new AlertDialog.Builder(Globals.Activity);
                            al.setTitle(R.string.LoginErrorTitle);
                            al.setMessage(R.string.ErrorLoginConnect);
                            al.setNeutralButton("OK", null);
                            al.show();
                            Globals.Notifications.postNotification("LoginFail", null);
                        }
                    });
                    e.printStackTrace();
                    return;
                }

                // Starts at 20480 bytes; a larger frame causes the buffer to be reallocated.
                recvbuf = new byte[20480];
                int pos;
                while (true) {
                    try {
                        // The length header is read in a loop because read may return fewer bytes
                        // than asked for.
                        pos = 0;
                        while (pos < 4)
                            pos += is.read(recvbuf, pos, 4 - pos);
                        ByteBuffer bb = ByteBuffer.wrap(recvbuf, 0, 4);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        // The length counts only the payload after the 4-byte header, the same
                        // rule SendPacket uses when it writes frames.
                        int len = bb.getInt();
                        // The buffer grows to len plus 128 spare bytes. Nothing in it needs to be
                        // kept because the header has already been decoded.
                        if (recvbuf.length < len) {
                            recvbuf = new byte[len + 128];
                        }
                        pos = 0;
                        while (pos < len)
                            pos += is.read(recvbuf, pos, len - pos);
                        // Wraps the whole array, not just len bytes, so the buffer's limit is the
                        // array length. Handlers that need the payload end therefore compare
                        // position() with len instead of using remaining().
                        bb = ByteBuffer.wrap(recvbuf);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        HandlePacket(bb, len);
                    } catch (Exception e) {
                        Globals.Activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Globals.Notifications.postNotification("LoginFail", null);
                            }
                        });
                        e.printStackTrace();
                        Disconnect();
                        break;
                    }
                }
            }
        });
        thread.setName("Server");
        // As a daemon the reader does not keep the process alive once all other threads have
        // finished.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Decodes one payload whose position starts at 0 and whose real end is len. Each case reads
     * its fields in one fixed order that must match the server's layout exactly, since a single
     * extra or missing read shifts every later field.
     */
    private void HandlePacket(ByteBuffer bb, int len) throws IOException {
        int tag = bb.getShort();
        Log.d("ServerComm", String.valueOf(tag));
        switch (tag) {
            // A full snapshot of the surroundings: the list is cleared, location info is read,
            // then groups of type byte, packed count and that many records follow, ending at a
            // zero type byte.
            case MessageID.LocalItems:
                // Every change to Globals.targets is made under its own monitor, the same lock the
                // sorts in this method take.
                synchronized(Globals.targets) {
                    Globals.targets.clear();
                }
                Globals._locinfo.read(bb);
                while (true) {
                    int objectType = bb.get();
                    if (objectType == 0)
                        break;
                    // Count is read before the type switch, so each group's records follow their
                    // count directly.
                    int count = readPacked(bb);
                    switch (objectType) {
                        case ObjectType.User:
                            for (int i = 0; i < count; i++) {
                                User newTarget = new User();
                                newTarget.read(bb);
                                synchronized(Globals.targets) {
                                    Globals.targets.add(newTarget);
                                }
                            }
                            break;
                        case ObjectType.NPC:
                            for (int i = 0; i < count; i++) {
                                NPC newTarget = new NPC();
                                newTarget.read(bb);
                                synchronized(Globals.targets) {
                                    Globals.targets.add(newTarget);
                                }
                            }
                            break;
                        case ObjectType.Nexus:
                            for (int i = 0; i < count; i++) {
                                Nexus newTarget = new Nexus();
                                newTarget.read(bb);
                                synchronized(Globals.targets) {
                                    Globals.targets.add(newTarget);
                                }
                            }
                            break;
                        case ObjectType.Turret:
                            for (int i = 0; i < count; i++) {
                                Turret newTarget = new Turret();
                                newTarget.read(bb);
                                synchronized(Globals.targets) {
                                    Globals.targets.add(newTarget);
                                }
                            }
                            break;
                        case ObjectType.Portal:
                            for (int i = 0; i < count; i++) {
                                Portal newTarget = new Portal();
                                newTarget.read(bb);
                                synchronized(Globals.targets) {
                                    Globals.targets.add(newTarget);
                                }
                            }
                            break;
                        case ObjectType.Siphon:
                            for (int i = 0; i < count; i++) {
                                Siphon newTarget = new Siphon();
                                newTarget.read(bb);
                                synchronized(Globals.targets) {
                                    Globals.targets.add(newTarget);
                                }
                            }
                            break;
                    }
                }

                // Nearest first: targets are ordered by distanceTo the own user, the same measure
                // the 1536 * 1536 checks below compare against.
                synchronized(Globals.targets) {
                    Collections.sort(Globals.targets, new Comparator<Target>() {
                        @Override
                        public int compare(Target lhs, Target rhs) {
                            return Float.compare(lhs.distanceTo(Globals.userself), rhs.distanceTo(Globals.userself));
                        }
                    });
                }

                // Fired once, after the whole snapshot has been read and sorted.
                Globals.Responder.LocationChanged();
                break;
            // The old position is captured before userself.read overwrites it, so movement can be
            // detected afterwards.
            case MessageID.SelfInfo:
                int oldX = Globals.userself.LocationX;
                int oldY = Globals.userself.LocationY;
                Globals.userself.read(bb);
                // Experience follows the self record as a packed value; ExpChanged is posted only
                // when it differs from the stored value.
                int exp = readPacked(bb);
                if (exp != Globals.userself.Experience) {
                    Globals.userself.Experience = exp;
                    Globals.Notifications.postNotification("ExpChanged", null);
                }
                // While the own record has no name, faction, owner and name are copied from the
                // ModelUser looked up by the own ID.
                if (Globals.userself.Name == "") {
                    ModelUser u = Globals.GetUser(Globals.userself.ID);
                    Globals.userself.Faction = u.faction;
                    Globals.userself.Owner = u;
                    Globals.userself.Name = u.name;
                }
                if ((oldX != Globals.userself.LocationX) || (oldY != Globals.userself.LocationY)) {
                    // Only small steps count as movement: both axes must change by less than 2000.
                    // Going from (1000, 1000) to (1500, 2900) gives deltas 500 and 1900, so
                    // ObjectMoved fires; a jump to (5000, 1000) gives 4000 and fires only
                    // SelfChanged.
                    if ((Math.abs(oldX - Globals.userself.LocationX) < 2000) && (Math.abs(oldY - Globals.userself.LocationY) < 2000)) {
                        Globals.Responder.ObjectMoved(Globals.userself, oldX, oldY, 0);
                    }
                }
                Globals.Responder.SelfChanged();
                break;
            case MessageID.ShowMessage:
                TextMessage tm = new TextMessage();
                tm.read(bb);
                Globals.Responder.MessageReceived(tm);
                break;
            // A batch of change records that runs until the position reaches len. Each record is a
            // packed type, a packed action, then a body that begins with the object's packed ID.
            case MessageID.ChangedItem:
                while (bb.position() < len) {
                    int type = readPacked(bb);
                    int action = readPacked(bb);
                    // The ID is peeked and the position restored, because the body that follows is
                    // consumed from the ID onward, either by a read method or by an explicit
                    // readPacked.
                    int prepos = bb.position();
                    int oid = readPacked(bb);
                    bb.position(prepos);

                    // For the own user, only a Parameters change carries a new record; any other
                    // action just skips the ID before notifying.
                    if ((type == ObjectType.User) && (Globals.userself.ID == oid)) {
                        if (action == ChangeType.Parameters)
                            Globals.userself.read(bb);
                        else
                            readPacked(bb);
                        Globals.Responder.ObjectChanged(Globals.userself, action);
                    } else if (action == ChangeType.ActionStarted) {
                        readPacked(bb);//oid
                        // A signed 16-bit angle in degrees turned into radians: 90 gives 90 * π /
                        // 180 ≈ 1.571. It is consumed even when no matching target exists.
                        float tmprot = bb.getShort() * (float)Math.PI / 180;
                        synchronized(Globals.targets) {
                            for (Target target : Globals.targets) {
                                // Only the first target with the same type and ID is updated;
                                // break stops the search there.
                                if ((target.OType == type) && (target.ID == oid)) {
                                    target.rotation = tmprot;
                                    Globals.Responder.ObjectChanged(target, action);
                                    break;
                                }
                            }
                        }
                    } else if (action == ChangeType.ActionStopped) {
                        readPacked(bb);//oid
                        synchronized(Globals.targets) {
                            for (Target target : Globals.targets) {
                                if ((target.OType == type) && (target.ID == oid)) {
                                    Globals.Responder.ObjectChanged(target, action);
                                    break;
                                }
                            }
                        }
                    } else {
                        // A destroyed object is also dropped from the own-entity list (not for
                        // users and NPCs) and from the team portal list. Each remove is followed
                        // by break, so the loop does not go on after the list changed.
                        if (action == ChangeType.Destroyed) { // Delete
                            // Search for owned items
                            if ((type != ObjectType.User) && (type != ObjectType.NPC)) {
                                for (Target ownedTarget : Globals.ownentities) {
                                    if ((ownedTarget.OType == type) && (ownedTarget.ID == oid)) {
                                        Globals.ownentities.remove(ownedTarget);
                                        Globals.Notifications.postNotification("OwnEntitiesChanged", null);
                                        break;
                                    }
                                }
                            }
                            if (type == ObjectType.Portal) {
                                for (Portal ownedPortal : Globals.teamportals) {
                                    if (ownedPortal.ID == oid) {
                                        Globals.teamportals.remove(ownedPortal);
                                        break;
                                    }
                                }
                            }
                        }
                        // Destroyed and Disappeared both remove the object from the visible list;
                        // its body is only the ID.
                        if ((action == ChangeType.Destroyed) || (action == ChangeType.Disappeared)) {
                            readPacked(bb);
                            synchronized(Globals.targets) {
                                for (Target target : Globals.targets) {
                                    if ((target.OType == type) && (target.ID == oid)) {
                                        Globals.targets.remove(target);
                                        // The removed object still reaches ObjectChanged, with its
                                        // screen coordinates set to COORDOFFSCREEN.
                                        target.ScreenY = Globals.COORDOFFSCREEN;
                                        target.ScreenX = Globals.COORDOFFSCREEN;
                                        Globals.Responder.ObjectChanged(target, action);
                                        break;
                                    }
                                }
                            }
                        } else {
                            int prevX = 0;
                            int prevY = 0;
                            float prevRotation = 0;
                            boolean found;
                            // The body start is kept in pos because the same bytes may be read
                            // more than once: into a team portal copy, into an existing target, or
                            // into a new object.
                            if (action == ChangeType.Parameters) { // Update or add
                                int pos = bb.position();
                                // A known team portal is refreshed first; its read moves the
                                // position, which is why later reads start again from pos.
                                if (type == ObjectType.Portal) {
                                    for (Target target : Globals.teamportals) {
                                        if (target.ID == oid) {
                                            target.read(bb);
                                            Globals.Responder.ObjectChanged(target, action);
                                            break;
                                        }
                                    }
                                }
                                found = false;
                                Target target = null;
                                synchronized(Globals.targets) {
                                    for (Target target2 : Globals.targets) {
                                        target = target2;
                                        if ((target.OType == type) && (target.ID == oid)) {
                                            found = true;
                                            // Only users and NPCs have their previous position and
                                            // rotation saved, so only they can trigger
                                            // ObjectMoved.
                                            if ((type == ObjectType.User) || (type == ObjectType.NPC)) {
                                                prevX = target.LocationX;
                                                prevY = target.LocationY;
                                                prevRotation = target.rotation;
                                            }
                                            bb.position(pos);
                                            target.read(bb);
                                            Globals.Responder.ObjectChanged(target, action);
                                            if (((type == ObjectType.User) || (type == ObjectType.NPC))) {
                                                if ((target.LocationX != prevX) ||
                                                        (target.LocationY != prevY) ||
                                                        (target.rotation != prevRotation))
                                                    Globals.Responder.ObjectMoved(target, prevX, prevY, prevRotation);
                                            }
                                            // For an object owned by the own user, a matching own
                                            // entity is swapped for this instance, or the instance
                                            // is appended. Nulling target marks that a swap
                                            // happened, and a Nexus is never appended.
                                            if ((target.Owner.id == Globals.userself.ID)) {
                                                for (Target owned : Globals.ownentities) {
                                                    if ((owned.OType == target.OType) && (owned.ID == target.ID)) {
                                                        Globals.ownentities.remove(owned);
                                                        Globals.ownentities.add(target);
                                                        target = null;
                                                        break;
                                                    }
                                                }
                                                if ((target != null) && (target.OType != ObjectType.Nexus)) {
                                                    Globals.ownentities.add(target);
                                                }
                                                Globals.Notifications.postNotification("OwnEntitiesChanged", null);
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Not in the visible list: a new object of the record's type is
                                // read from pos. It joins the list only when its distanceTo is
                                // below 1536 * 1536 (2359296), but it is still reported.
                                if (!found) {
                                    target = null;
                                    bb.position(pos);
                                    switch (type) {
                                        // A new User gets the Appeared event below but, unlike the
                                        // other types, no event with the original action.
                                        case ObjectType.User:
                                            target = new User();
                                            target.read(bb);
                                            if (target.distanceTo(Globals.userself) < (1536 * 1536))
                                                synchronized(Globals.targets) {
                                                    Globals.targets.add(target);
                                                }
                                            break;
                                        case ObjectType.NPC:
                                            target = new NPC();
                                            target.read(bb);
                                            if (target.distanceTo(Globals.userself) < (1536 * 1536))
                                                synchronized(Globals.targets) {
                                                    Globals.targets.add(target);
                                                }
                                            Globals.Responder.ObjectChanged(target, action);
                                            break;
                                        case ObjectType.Turret:
                                            target = new Turret();
                                            target.read(bb);
                                            if (target.distanceTo(Globals.userself) < (1536 * 1536))
                                                synchronized(Globals.targets) {
                                                    Globals.targets.add(target);
                                                }
                                            Globals.Responder.ObjectChanged(target, action);
                                            break;
                                        // Portals use their own variable and leave target null, so
                                        // the Appeared event and the own-entity code after the
                                        // switch never run for a new portal.
                                        case ObjectType.Portal:
                                            Portal portal = new Portal();
                                            portal.read(bb);
                                            if (portal.distanceTo(Globals.userself) < (1536 * 1536)) {
                                                synchronized(Globals.targets) {
                                                    Globals.targets.add(portal);
                                                }
                                                Globals.Responder.ObjectChanged(portal, action);
                                            }
                                            // The team portal list takes portals of the own
                                            // faction, or every portal when the own faction is
                                            // FactionPPA. An entry with the same type and ID is
                                            // replaced, otherwise the portal is appended.
                                            if ((portal.Faction == Globals.userself.Faction) || (Globals.userself.Faction == FactionType.FactionPPA)) {
                                                for (Target tt : Globals.teamportals) {
                                                    if ((tt.OType == portal.OType) && (tt.ID == portal.ID)) {
                                                        Globals.teamportals.remove(tt);
                                                        Globals.teamportals.add(portal);
                                                        portal = null;
                                                        break;
                                                    }
                                                }
                                                if (portal != null) {
                                                    Globals.teamportals.add(portal);
                                                }
                                            }
                                            break;
                                        case ObjectType.Siphon:
                                            target = new Siphon();
                                            target.read(bb);
                                            if (target.distanceTo(Globals.userself) < (1536 * 1536))
                                                synchronized(Globals.targets) {
                                                    Globals.targets.add(target);
                                                }
                                            Globals.Responder.ObjectChanged(target, action);
                                            break;
                                    }
                                    if (target != null) {
                                        // Added a viewable unit
                                        Globals.Responder.ObjectChanged(target, ChangeType.Appeared);
                                        // New owned objects other than Nexus and NPC go into the
                                        // own-entity list, replacing any entry with the same type
                                        // and ID.
                                        if ((target.OType != ObjectType.Nexus) && (target.OType != ObjectType.NPC) && (target.Owner.id == Globals.userself.ID)) {
                                            for (Target tt : Globals.ownentities) {
                                                if ((tt.OType == target.OType) && (tt.ID == target.ID)) {
                                                    Globals.ownentities.remove(tt);
                                                    Globals.ownentities.add(target);
                                                    target = null;
                                                    break;
                                                }
                                            }
                                            if (target != null)
                                                Globals.ownentities.add(target);
                                            Globals.Notifications.postNotification("OwnEntitiesChanged", null);
                                        }
                                    }
                                }
                            } else {
                                // Any other action: the ID is skipped, and the matching target is
                                // notified and, if owned by the own user, refreshed in the
                                // own-entity list.
                                readPacked(bb);
                                Target target = null;
                                for (Target target2 : Globals.targets) {
                                    target = target2;
                                    if ((target.OType == type) && (target.ID == oid)) {
                                        Globals.Responder.ObjectChanged(target, action);
                                        break;
                                    }
                                }
                                if ((target != null) && (target.Owner.id == Globals.userself.ID)) {
                                    for (Target owned : Globals.ownentities) {
                                        if ((owned.OType == target.OType) && (owned.ID == target.ID)) {
                                            Globals.ownentities.remove(owned);
                                            Globals.ownentities.add(target);
                                            target = null;
                                            break;
                                        }
                                    }
                                    if ((target != null) && (target.OType != ObjectType.Nexus)) {
                                        Globals.ownentities.add(target);
                                    }
                                    Globals.Notifications.postNotification("OwnEntitiesChanged", null);
                                }
                            }
                        }
                    }
                } // end of world update loop

                // Sorted again once all records are applied, because positions and membership may
                // have changed. ObjectsChanged fires once per packet, not per record.
                synchronized(Globals.targets) {
                    Collections.sort(Globals.targets, new Comparator<Target>() {
                        @Override
                        public int compare(Target lhs, Target rhs) {
                            return Float.compare(lhs.distanceTo(Globals.userself), rhs.distanceTo(Globals.userself));
                        }
                    });
                }
                Globals.Responder.ObjectsChanged();
                break;
            case MessageID.ServerStart:
                // Here a nonzero flag means the server refused the client. A message string
                // follows, and an optional URL is read only while bytes remain before len.
                byte flag = bb.get();
                if (flag != 0) { // Login failed
                    final String msg = readString(bb, "");
                    Globals.Activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder al = new AlertDialog.Builder(Globals.Activity);
                            al.setTitle(R.string.LoginErrorTitle);
                            al.setMessage(msg);
                            al.setNeutralButton("OK", null);
                            al.show();
                            Globals.Notifications.postNotification("LoginFail", null);
                        }
                    });
                    String url = "";
                    if (bb.position() < len)
                        url = readString(bb, "");
                    if (url.length() > 0)
                        Globals.Activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    Disconnect();
                } else {
                    // On success the client asks for data updates, sending its stored DataVersion
                    // (0 when never saved) as a 16-bit value.
                    BinaryWriter bw = new BinaryWriter();
                    bw.writeInt32(0);
                    bw.writeInt16(MessageID.CheckUpdates);
                    bw.writeInt16(Globals.prefs.getInt("DataVersion", 0));
                    SendPacket(bw);
                }
                break;
            case MessageID.LoginResponse:
                // Unlike ServerStart, a zero flag here means the login failed; the failure path
                // then matches the one above.
                flag = bb.get();
                if (flag == 0) {
                    final String msg = readString(bb, "");
                    Globals.Activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder al = new AlertDialog.Builder(Globals.Activity);
                            al.setTitle(R.string.LoginErrorTitle);
                            al.setNeutralButton("OK", null);
                            al.setMessage(msg);
                            al.show();
                            Globals.Notifications.postNotification("LoginFail", null);
                        }
                    });
                    String url = "";
                    if (bb.position() < len)
                        url = readString(bb, "");
                    if (url.length() > 0)
                        Globals.Activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    Disconnect();
                } else {
                    // The web hash becomes "-" when the server sends an empty string, since
                    // readString returns its default for a zero length.
                    Globals.webhash = readString(bb, "-");
                    Globals.Notifications.postNotification("LoginOK", null);
                    // A launch key is sent only after a successful login, and only when one is
                    // set.
                    if((Globals.launchkey != null) && (Globals.launchkey != "")) {
                        BinaryWriter bw = new BinaryWriter();
                        bw.writeInt32(0);
                        bw.writeInt16(MessageID.LaunchKey);
                        bw.writeString(Globals.launchkey);
                        SendPacket(bw);
                    }
                }
                break;
            case MessageID.ChatMessages:
                // The leading packed value is skipped. Two lists follow, team chat and then mixed
                // chat, each ending with a zero user ID.
                readPacked(bb);
                int userid;
                while (true) {
                    userid = readPacked(bb);
                    if (userid == 0)
                        break;
                    // Each entry is a packed user ID, a 32-bit stamp and a string. Sender name,
                    // faction and badge come from the user model for that ID.
                    int stamp = bb.getInt();
                    String msg = readString(bb, "");
                    TextMessage tm2 = new TextMessage();
                    ModelUser user = Globals.GetUser(userid);
                    tm2.Sender = user.name;
                    tm2.SenderID = userid;
                    tm2.Faction = user.faction;
                    tm2.Badge = user.badge;
                    tm2.Message = msg;
                    tm2.Stamp = stamp;
                    Globals.MsgTeamChatNew.add(tm2);
                }
                while (true) {
                    userid = readPacked(bb);
                    if (userid == 0)
                        break;
                    int stamp = bb.getInt();
                    String msg = readString(bb, "");
                    TextMessage tm2 = new TextMessage();
                    ModelUser user = Globals.GetUser(userid);
                    tm2.Sender = user.name;
                    tm2.SenderID = userid;
                    tm2.Faction = user.faction;
                    tm2.Badge = user.badge;
                    tm2.Message = msg;
                    tm2.Stamp = stamp;
                    Globals.MsgMixedChatNew.add(tm2);
                }
                // Status cursor first, chat cursor second; LoadChat sends them back in the
                // opposite order.
                _laststatus = bb.getInt();
                _lastchat = bb.getInt();
                Globals.Notifications.postNotification("NewMessagesLoaded", null);
                break;
            case MessageID.NewMessages: // Indicate new messages
                // The count is read as an unsigned byte, so 0 to 255.
                Globals.Responder.NewMessages(bb.get() & 0xFF);
                break;
            case MessageID.PortalList: // Teamportallist
                // The team portal list is replaced, not merged; the 10 spare slots leave room for
                // portals added later by change records.
                Globals.teamportals.clear();
                int portalcnt = readPacked(bb);
                Globals.teamportals.ensureCapacity(portalcnt + 10);
                for (int i=0;i<portalcnt;i++) {
                    Portal p = new Portal();
                    p.read(bb);
                    Globals.teamportals.add(p);
                }
                break;
            // Inserts or replaces ModelUser entries in userlist keyed by ID. Each entry is packed
            // ID, name, faction byte, packed badge and packed ship.
            case MessageID.UserChangeList:
                int cnt = readPacked(bb);
                for (int i=0;i<cnt;i++) {
                    int id=readPacked(bb);
                    String name = readString(bb,"");
                    short faction = bb.get();
                    short badge = (short)readPacked(bb);
                    short ship = (short)readPacked(bb);
                    ModelUser user = new ModelUser();
                    user.id = id;
                    user.name = name;
                    user.faction = faction;
                    user.badge = badge;
                    user.ship = ship;
                    Globals.userlist.put(id, user);
                }
                int lastactive=bb.getInt();
                break;
            // Appends own turrets, portals and siphons until a zero type byte, without clearing
            // the list first. Other type values read nothing.
            case MessageID.UserEntities:
                while (true) {
                    int otype = bb.get();
                    if (otype == 0) // End marker
                        break;
                    Target p;
                    switch (otype) {
                        case ObjectType.Turret:
                            p = new Turret();
                            p.read(bb);
                            Globals.ownentities.add(p);
                            break;
                        case ObjectType.Portal:
                            p = new Portal();
                            p.read(bb);
                            Globals.ownentities.add(p);
                            break;
                        case ObjectType.Siphon:
                            p = new Siphon();
                            p.read(bb);
                            Globals.ownentities.add(p);
                            break;
                    }
                }
                Globals.Notifications.postNotification("OwnEntitiesChanged", null);
                break;
            case MessageID.UserAttributes:
                Globals.attrsuserid = readPacked(bb);
                // The count is a signed byte, so a value above 127 comes out negative and both
                // loops then read nothing.
                int attcount = bb.get();
                for (int i=0;i<attcount;i++) {
                    Globals.attrs[i] = readPacked(bb);
                }
                // Upgrade costs follow the values only when the attributes belong to the own user.
                if(Globals.attrsuserid == Globals.userself.ID) {
                    for (int i = 0; i < attcount; i++) {
                        Globals.attrcosts[i] = readPacked(bb);
                    }
                }
                Globals.Notifications.postNotification("DroneDataLoaded", null);
                break;
            case MessageID.OnlineUsers:
                // The buffer itself goes to the listener, positioned just after the tag, so the
                // listener parses the payload.
                Globals.Notifications.postNotification("OnlineDataLoaded", bb);
                break;
            case MessageID.Missions:
                // A positive count introduces full mission records; a count of 0 is followed by a
                // second count of IDs of missions now done.
                int count = readPacked(bb);
                if (count > 0) {
                    for (int i=0;i<count;i++) {
                        Mission m = new Mission();
                        m.Done = false;
                        m.read(bb);
                        // A mission with the same ID is removed before the new record goes to
                        // index 0, so the last record read ends up first: new X then Y gives [Y,
                        // X, ...].
                        for (int j = 0; j < Globals.Missions.size(); j++) {
                            if (Globals.Missions.elementAt(j).ID == m.ID) {
                                Globals.Missions.remove(j);
                                break;
                            }
                        }
                        Globals.Missions.add(0, m);
                    }
                }
                else {
                    // Each completed mission is marked Done and moved to the front: with [A, B, C]
                    // and C done the result is [C, A, B]. IDs not in the list are ignored.
                    count = readPacked(bb);
                    for (int i=0;i<count;i++) {
                        int mid = readPacked(bb);
                        for (int j = 0; j < Globals.Missions.size(); j++) {
                            if (Globals.Missions.elementAt(j).ID == mid) {
                                Mission m = Globals.Missions.elementAt(j);
                                m.Done = true;
                                Globals.Missions.remove(j);
                                Globals.Missions.add(0, m);
                                break;
                            }
                        }
                    }
                }

                Globals.Notifications.postNotification("MissionsChanged", null);
                break;
            case MessageID.RuleList:
                // The empty entry at index 0 means the received action names are stored from index
                // 1.
                Globals.actiontexts.clear();
                Globals.actiontexts.add("");
                int cnt2 = bb.get();
                for (int i=0;i<cnt2;i++) {
                    String s = readString(bb, "");
                    Globals.actiontexts.add(s);
                    File f = new File(Globals.datadir + "/action" + s);
                    // A missing action image is downloaded only when its path resolves inside the
                    // data directory; the image is then loaded whether or not the download ran.
                    if (!f.exists() && isInDataDir(Globals.datadir + "/action" + s)) {
                        Globals.DownloadFile(
                                String.format("https://map.example/pics/actions/%s.png?version=%d", s, Globals.prefs.getInt("DataVersion", 0)),
                                Globals.datadir + "/action" + s);
                    }
                    Globals.actionimages.put(s, GameRenderer.loadImage("action" + s));
                }
                cnt2 = bb.get();
                for (int i=0;i<cnt2;i++) {
                    // For each action the targets are copied from index 0, then 0xFFFF00 is
                    // written after the last one to mark the end of that row.
                    int cnt3 = bb.get();
                    int j;
                    for (j=0;j<cnt3;j++) {
                        Globals.actiontargets[i][j] = bb.getInt();
                    }
                    Globals.actiontargets[i][j] = 0xFFFF00;
                }
                // Structure costs come as pairs of packed structure index and packed cost, stored
                // directly by index.
                cnt2 = readPacked(bb);
                for (int i=0;i<cnt2;i++) {
                    int struc = readPacked(bb);
                    int cost = readPacked(bb);
                    Globals.structurecosts[struc] = cost;
                }
                break;
            // Statuses arrive newest batch first and end with a zero ID. Inserting at an
            // increasing pos keeps the batch in received order at the top of MsgStatuses.
            case MessageID.StatusList: // StatusMessages
                int pos=0;
                int id=readPacked(bb);
                while(id != 0) {
                    StatusMessage sm = new StatusMessage();
                    sm.ID = id;
                    userid = readPacked(bb);
                    ModelUser user = Globals.GetUser(userid);
                    sm.Faction = user.faction;
                    sm.Sender = user.name;
                    sm.SenderID = userid;
                    sm.Message = readString(bb,"");
                    sm.Stamp = bb.getInt();
                    sm.Badge = user.badge;
                    sm.CommentCount = readPacked(bb);
                    // An existing status with the same ID hands its loaded comments and LastID to
                    // the new record and is removed, so it is not listed twice.
                    for(StatusMessage it : Globals.MsgStatuses) {
                        if(it.ID == sm.ID) {
                            sm.Comments = it.Comments;
                            sm.LastID = it.LastID;
                            Globals.MsgStatuses.remove(it);
                            break;
                        }
                    }
                    // A status with no comments gets itself as the first comment, so a thread view
                    // always starts with the original post.
                    if(sm.Comments.isEmpty()) {
                        TextMessage tm3 = new TextMessage();
                        tm3.Sender = sm.Sender;
                        tm3.SenderID = sm.SenderID;
                        tm3.Faction = sm.Faction;
                        tm3.Stamp = sm.Stamp;
                        tm3.Message = sm.Message;
                        sm.Comments.add(tm3);
                    }
                    Globals.MsgStatuses.insertElementAt(sm, pos);
                    pos++;
                    id=readPacked(bb);
                }
                // The trailing feed cursor is optional and only a positive value replaces
                // lastfeed.
                if(bb.position() < len) {
                    int lastid = readPacked(bb);
                    if (lastid > 0)
                        Globals.lastfeed = lastid;
                }
                Globals.Notifications.postNotification("StatusesLoaded", null);
                break;
            case MessageID.StatusResponse: // Status comments
                // Comments are applied only to the status currently open in feeditem; for any
                // other status ID the rest of the payload is left unread.
                if(Globals.feeditem != null) {
                    int statusid = readPacked(bb);
                    if(statusid == Globals.feeditem.ID) {
                        userid=readPacked(bb);
                        while (userid != 0) {
                            TextMessage sm = new TextMessage();
                            ModelUser user = Globals.GetUser(userid);
                            sm.Faction = user.faction;
                            sm.Sender = user.name;
                            sm.SenderID = userid;
                            sm.Message = readString(bb, "");
                            sm.Stamp = bb.getInt();
                            // Comments are appended, and the optional LastID that follows lets
                            // LoadStatusComments ask only for newer ones.
                            Globals.feeditem.Comments.add(sm);
                            userid = readPacked(bb);
                        }
                        if(bb.position() < len) {
                            int lastid = readPacked(bb);
                            if (lastid > 0)
                                Globals.feeditem.LastID = lastid;
                        }
                        Globals.Notifications.postNotification("StatusesLoaded", null);
                    }
                }
                break;
            // Works like the status list: a merge by ID that keeps comments and LastID and inserts
            // in received order. There is no comment count and no seeded first comment.
            case MessageID.PrivateMessages:
                pos=0;
                id=readPacked(bb);
                while(id != 0) {
                    StatusMessage sm = new StatusMessage();
                    sm.ID = id;
                    userid = readPacked(bb);
                    ModelUser user = Globals.GetUser(userid);
                    sm.Faction = user.faction;
                    sm.Sender = user.name;
                    sm.SenderID = userid;
                    sm.Message = readString(bb,"");
                    sm.Stamp = bb.getInt();
                    for(StatusMessage it : Globals.MsgPrivates) {
                        if(it.ID == sm.ID) {
                            sm.Comments = it.Comments;
                            sm.LastID = it.LastID;
                            Globals.MsgPrivates.remove(it);
                            break;
                        }
                    }
                    Globals.MsgPrivates.insertElementAt(sm, pos);
                    pos++;
                    id=readPacked(bb);
                }
                if(bb.position() < len) {
                    id = readPacked(bb);
                    if (id > 0)
                        Globals.lastprivate = id;
                }
                Globals.Notifications.postNotification("PrivMsgsLoaded", null);
                break;
            case MessageID.PrivateChat: // PrivChat
                // Chat lines are appended only when pmitem is the chat the packet is for.
                if(Globals.pmitem != null) {
                    int chatid = readPacked(bb);
                    if(chatid == Globals.pmitem.ID) {
                        userid=readPacked(bb);
                        while (userid != 0) {
                            TextMessage tm2 = new TextMessage();
                            ModelUser user = Globals.GetUser(userid);
                            tm2.SenderID = userid;
                            tm2.Faction = user.faction;
                            tm2.Sender = user.name;
                            tm2.Message = readString(bb, "");
                            tm2.Stamp = bb.getInt();
                            Globals.pmitem.Comments.add(tm2);
                            userid = readPacked(bb);
                        }
                        if(bb.position() < len) {
                            int lastid = readPacked(bb);
                            if (lastid > 0)
                                Globals.pmitem.LastID = lastid;
                        }
                        Globals.Notifications.postNotification("PrivChatLoaded", null);
                    }
                }
                break;
            case MessageID.FileUpdates: // Data
                // A list of data file names ending with an empty string; when it is not empty, a
                // packed data version follows the list.
                String file = readString(bb, "");
                if (file.length() > 0) {
                    Globals.Notifications.postNotification("DownloadUpdates", null);
                    while (file.length() > 0) {
                        // Names whose canonical path leaves the data directory are logged and
                        // skipped, never downloaded.
                        if (!isInDataDir(Globals.datadir + "/" + file)) {
                            Log.w("SERVERCOMM", "Skipping " + file);
                            file = readString(bb, "");
                            continue;
                        }
                        Log.i("SERVERCOMM", "Downloading " + file);
                        // When a download fails the method returns before saving the version and
                        // before sending Login, so the connection stays open without a login.
                        if (!Globals.DownloadFile(String.format("https://map.example/pics/data/%s?version=%d", file, Globals.prefs.getInt("DataVersion", 0)), Globals.datadir + "/" + file)) {
                            Globals.Activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder al = new AlertDialog.Builder(Globals.Activity);
                                    al.setTitle(R.string.ErrorDownloadDataTitle);
                                    al.setMessage(R.string.ErrorDownloadDataMessage);
                                    al.show();
                                }
                            });
                            Globals.Notifications.postNotification("LoginFail", null);
                            return;
                        }
                        file = readString(bb, "");
                    }
                    // The new version is stored only after every accepted file was downloaded, so
                    // later CheckUpdates requests send it.
                    int newvers = readPacked(bb);
                    SharedPreferences.Editor edit = Globals.prefs.edit();
                    edit.putInt("DataVersion", newvers);
                    edit.apply();
                }
                // Send Login packet
                BinaryWriter bw = new BinaryWriter();
                bw.writeInt32(0);
                // Login is sent here even when no files were listed. The fields are protocol
                // version, stored username, password, a last-update value of 0, flag byte 64 and a
                // zero byte.
                bw.writeInt16(MessageID.Login);
                bw.writeInt16(PROTOCOLVERSION);
                int lastuserupdate = 0;
                bw.writeString(Globals.prefs.getString("Username", ""));
                bw.writeString(Globals.password);
                bw.writeInt32(lastuserupdate);
                byte flags = 64;
                bw.writeByte(flags);
                bw.writeByte((byte) 0);
                SendPacket(bw);
                break;
            case MessageID.StoreItems:
                // Sections are nested: each section name is followed by items until an empty name,
                // and the list ends with an empty section name. Section names are read but not
                // kept, so the result is one flat list.
                Vector<StoreItem> res = new Vector<StoreItem>();
                String sectname = readString(bb,"");
                while (sectname.length() > 0) {
                    String name = readString(bb,"");
                    while (name.length() > 0) {
                        StoreItem storeitem = new StoreItem();
                        storeitem.Title = name;
                        storeitem.Description = readString(bb,"");
                        storeitem.Price = bb.getShort();
                        storeitem.Code = readString(bb,"");
                        res.add(storeitem);
                        name = readString(bb,"");
                    }
                    sectname = readString(bb,"");
                }
                Globals.Notifications.postNotification("StoreItemsLoaded", res);
                break;
            case MessageID.CreditInfo:
                Globals.credits = readPacked(bb);
                // Experience is set directly here, with no ExpChanged notification.
                Globals.userself.Experience = readPacked(bb);
                Globals.Notifications.postNotification("CreditsUpdated", null);
                break;
            case MessageID.BuffInfo:
                // Each buff's ID is peeked and the position restored, because BuffItem.read
                // consumes the record from its ID onward. A buff with a known ID is updated in
                // place, otherwise appended.
                pos = bb.position();
                // The loop ends on an ID of 0, and pos then stays at that terminator.
                while ((id = readPacked(bb)) > 0) {
                    bb.position(pos);
                    boolean found = false;
                    for (int i = 0; i < Globals.BuffItems.size(); i++) {
                        BuffItem buff = Globals.BuffItems.elementAt(i);
                        if (buff.ID == id) {
                            buff.read(bb);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        BuffItem bi = new BuffItem();
                        bi.read(bb);
                        Globals.BuffItems.add(bi);
                    }
                    pos = bb.position();
                }
                Globals.Notifications.postNotification("BuffsChanged", null);
                break;
            case MessageID.UserInfo:
                int uid = readPacked(bb);
                // Only data for the player currently being viewed is read; for any other ID the
                // payload is left unread.
                if (uid == Globals.playerviewid) {
                    UserInfo info = new UserInfo();
                    attcount = bb.get() & 0xFF;
                    for (int i=0;i<attcount;i++) {
                        info.attrs.add(readPacked(bb));
                    }
                    attcount = readPacked(bb);
                    for (int i=0;i<attcount;i++) {
                        // Java evaluates arguments left to right, so the reads inside each
                        // constructor call happen in the order written, which must match the wire
                        // order.
                        info.titles.add(info.new UserTitleInfo(readString(bb,""),readString(bb,""),bb.getInt()));
                    }
                    attcount = readPacked(bb);
                    for (int i=0;i<attcount;i++) {
                        info.medals.add(info.new UserMedalInfo(readPacked(bb),readString(bb,""),readString(bb,""),bb.getInt()));
                    }
                    attcount = readPacked(bb);
                    for (int i=0;i<attcount;i++) {
                        info.realms.add(info.new UserRealmInfo(readString(bb,""), (bb.get() & 0xFF), readPacked(bb)));
                    }
                    attcount = readPacked(bb);
                    for (int i=0;i<attcount;i++) {
                        info.campaigns.add(info.new UserCampaignInfo(bb.getInt(),readString(bb,""), bb.getInt(), (bb.get() & 0xFF)));
                    }
                    Globals.Notifications.postNotification("UserInfoLoaded", info);
                }
                break;
            case MessageID.Settings:
                // The settings come as a JSON array in a string; on a parse error the previous
                // ServerSettings value stays and SettingsLoaded is not posted.
                String setts = readString(bb,"");
                try {
                    Globals.ServerSettings = new JSONArray(setts);
                    Globals.Notifications.postNotification("SettingsLoaded", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                Log.d("ServerComm", "Unhandled: " + String.valueOf(tag));
                break;
        }
    }

    /**
     * True only when path, after canonical resolution of ".." parts and symbolic links, lies under
     * the data directory. Appending the separator stops a sibling such as a directory named
     * "data2" from matching "data".
     */
    private static boolean isInDataDir(String path) throws IOException {
        String base = new File(String.valueOf(Globals.datadir)).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Reads an unsigned varint: 7 bits per byte, least significant group first, and a set high bit
     * means more bytes follow. Bytes 0xAC 0x02 give 0x2C + (2 << 7) = 44 + 256 = 300.
     */
    public static int readPacked(ByteBuffer bb) {
        int len = 0;
        int shift = 0;
        int b;
        do {
            b = (bb.get()) & 0xFF;
            len += ((b & 0x7F) << shift);
            shift += 7;
        } while ((b & 0x80) != 0);
        return len;
    }

    /**
     * The length prefix is decoded like readPacked, then that many UTF-8 bytes follow. A zero
     * length returns s unchanged, which is how callers choose "" or "-" for empty text.
     */
    public static String readString(ByteBuffer bb, String s) {
        String val = s;
        int len = 0;
        int shift = 0;
        int b;
        do {
            b = (bb.get()) & 0xFF;
            len += ((b & 0x7F) << shift);
            shift += 7;
        } while ((b & 0x80) != 0);
        if (len != 0) {
            byte[] buf = new byte[len];
            bb.get(buf, 0, len);
            try {
                val = new String(buf, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                val = "";
            }
        }
        return val;
    }

    /**
     * Sends two points as four 32-bit values.
     */
    void SendLocation(int physx, int physy, int jumpx, int jumpy) {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.ClientLocation);
        bw.writeInt32(physx);
        bw.writeInt32(physy);
        bw.writeInt32(jumpx);
        bw.writeInt32(jumpy);
        SendPacket(bw);
    }

    /**
     * Writes the payload length into bytes 0 to 3, least significant byte first: the array length
     * minus the four leading bytes every builder here writes first. A 10-byte array gives length
     * 6, so bytes 06 00 00 00.
     */
    private void SendPacket(BinaryWriter bw) {
        byte[] buf = bw.getArray();
        int len = buf.length - 4;
        buf[0] = (byte) (len & 0xFF);
        len >>= 8;
        buf[1] = (byte) (len & 0xFF);
        len >>= 8;
        buf[2] = (byte) (len & 0xFF);
        buf[3] = (byte) ((len >> 8) & 0xFF);

        try {
            // Locking on the stream keeps frames from different threads from mixing on the wire;
            // write errors are only printed, and the reader thread ends the connection.
            synchronized (os) {
                os.write(buf);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Closing the socket makes the reader's blocking read fail, which ends its loop; the reader
     * also calls this itself after an error or a refused login.
     */
    public void Disconnect() {
        try {
            sock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no target only a zero type byte is written, without an ID. Rotation goes from radians
     * to whole degrees by truncation: π / 4 gives 45.
     */
    public void SendAction(int action, Target target) {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.UserAction);
        if (target == null)
            bw.writeByte((byte) 0);
        else {
            bw.writeByte((byte) target.OType);
            bw.writePacked(target.ID);
        }
        bw.writeByte((byte) action);
        bw.writeInt16((int) (Globals.roty * 180 / (float)Math.PI));
        SendPacket(bw);
    }

    /**
     * Sends the chat cursor and then the status cursor stored from the last ChatMessages packet.
     */
    void LoadChat() {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.GetMessages);
        bw.writeInt32(_lastchat);
        bw.writeInt32(_laststatus);
        SendPacket(bw);
    }

    void SendMessage(byte type, String msg) {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.SendMessage);
        bw.writeByte(type);
        try {
            bw.writeString(msg);
            SendPacket(bw);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The UserInfo reply is applied only when Globals.playerviewid equals this ID when it arrives.
     */
    void LoadUserInfo(int userid) {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.UserInfo);
        bw.writePacked(userid);
        SendPacket(bw);
    }

    void LoadOnlineUsers(int flags) {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.GetOnlineUsers);
        bw.writePacked(flags);
        SendPacket(bw);
    }


    void UpgradeAttribute(int attribute) {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.UpgradeAttribute);
        bw.writePacked(attribute);
        SendPacket(bw);
    }

    /**
     * Asks for statuses after lastfeed, the cursor the StatusList handler advances.
     */
    void LoadStatuses() {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.GetStatuses);
        bw.writePacked(Globals.lastfeed);
        SendPacket(bw);
    }

    /**
     * Sends nothing when no status is open; otherwise asks for comments after that status's
     * LastID.
     */
    void LoadStatusComments() {
        BinaryWriter bw = new BinaryWriter();
        if(Globals.feeditem != null) {
            bw.writeInt32(0);
            bw.writeInt16(MessageID.GetStatus);
            bw.writePacked(Globals.feeditem.ID);
            bw.writePacked(Globals.feeditem.LastID);
            SendPacket(bw);
        }
    }

    /**
     * Asks for private messages after lastprivate, the cursor the PrivateMessages handler
     * advances.
     */
    void LoadPrivateMessages() {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.GetPrivateMessages);
        bw.writePacked(Globals.lastprivate);
        SendPacket(bw);
    }

    /**
     * Sends nothing when no private chat is open; otherwise asks for lines after its LastID.
     */
    void LoadPrivateChat() {
        BinaryWriter bw = new BinaryWriter();
        if(Globals.pmitem != null) {
            bw.writeInt32(0);
            bw.writeInt16(MessageID.GetPrivateChat);
            bw.writePacked(Globals.pmitem.ID);
            bw.writePacked(Globals.pmitem.LastID);
            SendPacket(bw);
        }
    }

    /**
     * Posts into an existing private chat, given by chatid.
     */
    void SendPrivateMessage(String msg, int chatid) throws IOException {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.SendMessage);
        bw.writeByte((byte)TextMessage.MSGPrivateMessage);
        bw.writePacked(chatid);
        bw.writeString(msg);
        SendPacket(bw);
    }

    /**
     * The zero byte takes the place of the chat ID, and is the same as a packed 0, so it is
     * followed by the ID of the user to write to.
     */
    void SendPrivateMessageForUser(String msg, int userid) throws IOException {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.SendMessage);
        bw.writeByte((byte)TextMessage.MSGPrivateMessage);
        bw.writeByte((byte)0);
        bw.writePacked(userid);
        bw.writeString(msg);
        SendPacket(bw);
    }


    void RequestStoreItems() {
        BinaryWriter bw = new BinaryWriter();
        bw.writeInt32(0);
        bw.writeInt16(MessageID.StoreItems);
        SendPacket(bw);
    }

    /**
     * The leading byte 1 comes before the product code; an IOException while building the packet
     * is ignored, so nothing is sent.
     */
    void PurchaseItem(String product) {
        try {
            BinaryWriter bw = new BinaryWriter();
            bw.writeInt32(0);
            bw.writeInt16(MessageID.Purchase);
            bw.writeByte((byte)1);
            bw.writeString(product);
            SendPacket(bw);
        } catch (IOException e) {
        }
    }

}
