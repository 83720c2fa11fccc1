/*
 * Serializes values into a growing in-memory byte buffer, integers low byte first and strings and
 * packed integers as 7-bit variable-length groups. Bytes are appended in call order, so the
 * writer's calls must follow the field order the receiver reads, and getArray copies out
 * everything written so far.
 */
package com.quanenor.paraversume;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BinaryWriter
{
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    public void writeByte(byte b)
    {
        bos.write(b);
    }
    public void writeInt32(int s)
    {
        // Low byte first, each later byte shifted a further 8 bits: 0x12345678 writes 78 56 34 12.
        bos.write(s & 0xff);
        bos.write((s >>= 8) & 0xff);
        bos.write((s >>= 8) & 0xff);
        bos.write((s >> 8) & 0xff);
    }
    public void writeInt16(int s)
    {
        bos.write(s & 0xff);
        bos.write((s >> 8) & 0xff);
    }
    public byte [] getArray(){
        return bos.toByteArray();
    }

    public void writeString(String str) throws IOException
    {
        byte[] strBytes = str.getBytes("UTF-8");
        int len = strBytes.length;
        byte b;
        do {
            // The length prefix uses 7-bit groups, low group first, with the high bit set while
            // more follow: a 300-byte string writes 0xAC 0x02 before its bytes.
            b = (byte)(len & 0x7f);
            len >>= 7;
            if (len > 0)
                b |= 0x80;
            bos.write(b);
        } while (len > 0);
        bos.write(strBytes);
    }

    public void writePacked(int v)
    {
        byte b;
        do
        {
            // Same group encoding as the string length prefix, for non-negative v: 5 writes the
            // single byte 0x05.
            b = (byte)(v & 0x7f);
            v >>= 7;
            if (v != 0)
                b |= 0x80;

            bos.write(b);
        }  while (v != 0);
    }
}
