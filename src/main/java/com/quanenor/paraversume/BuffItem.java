/*
 * Holds one buff record decoded from a server buffer: read consumes a packed ID, a name, a
 * description, a packed type and a packed expiry in that fixed order, advancing the buffer.
 */
package com.quanenor.paraversume;

import java.nio.ByteBuffer;

public class BuffItem
{
        int ID;
	    String Name;
	    String Description;
	    int type;
        int expires;

        void read(final ByteBuffer bb)
        {
          ID = ServerComm.readPacked(bb);
          Name = ServerComm.readString(bb,"");
          Description = ServerComm.readString(bb,"");
          type = ServerComm.readPacked(bb);
          expires = ServerComm.readPacked(bb);
        }
}
