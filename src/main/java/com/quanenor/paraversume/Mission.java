/*
 * Holds a mission as decoded from a server ByteBuffer. read consumes, in order, the id, name,
 * description and expiry time, then a count-prefixed list of items and a count-prefixed list of
 * rewards, using ServerComm's packed-integer and string readers.
 */
package com.quanenor.paraversume;

import java.nio.ByteBuffer;
import java.util.Vector;

public class Mission {
    public int ID;
    public String Name;
    public String Description;
    public int Expiretime;
    public Vector<MissionItem> Items;
    public Vector<MissionReward> Rewards;
    /**
     * Not set by read, so it stays null until other code assigns it.
     */
    public Boolean Done;

    public Mission()
    {
        this.Items = new Vector<MissionItem>();
        this.Rewards = new Vector<MissionReward>();
    }

    /**
     * Non-static, so it can only be created through a Mission instance, as read does.
     */
    public class MissionItem
    {
        public String Title;
        public int Value;
        public int TargetValue;

        public void read(ByteBuffer bb)
        {
            this.Title = ServerComm.readString(bb, "");
            this.Value = ServerComm.readPacked(bb);
            this.TargetValue = ServerComm.readPacked(bb);
        }
    }

    public class MissionReward
    {
        public int Type;
        public String Description;
        public int Value;

        public void read(ByteBuffer bb)
        {
            this.Type = ServerComm.readPacked(bb);
            this.Description = ServerComm.readString(bb, "");
            this.Value = ServerComm.readPacked(bb);
        }
    }

    /**
     * Appends to Items and Rewards instead of replacing them, so calling read twice on one Mission
     * duplicates entries; a zero count leaves that list empty.
     */
    public void read(ByteBuffer bb)
    {
        this.ID = ServerComm.readPacked(bb);
        this.Name = ServerComm.readString(bb, "");
        this.Description = ServerComm.readString(bb, "");
        this.Expiretime = ServerComm.readPacked(bb);
        int count = ServerComm.readPacked(bb);
        int i = 0;

        while(i < count)
        {
            MissionItem mi = new MissionItem();
            mi.read(bb);
            this.Items.add(mi);
            i = i  + 1;
        }

        count = ServerComm.readPacked(bb);
        i = 0;

        while(i < count)
        {
            MissionReward mr = new MissionReward();
            mr.read(bb);
            this.Rewards.add(mr);
            i = i  + 1;
        }
    }
}
