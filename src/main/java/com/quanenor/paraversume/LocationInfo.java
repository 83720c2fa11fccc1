/*
 * Decodes a location: ints x and y in the buffer's byte order, a name string, then one country
 * byte.
 */
package com.quanenor.paraversume;

import java.nio.ByteBuffer;

public class LocationInfo
{
        int x;
        int y;
	    String Name;
        int Country;
		
        void read(final ByteBuffer bb)
        {
			x = bb.getInt();
			y = bb.getInt();
          Name = ServerComm.readString(bb,"");
          // get returns a signed byte, so codes above 127 arrive negative.
          Country = bb.get();
        }

}
