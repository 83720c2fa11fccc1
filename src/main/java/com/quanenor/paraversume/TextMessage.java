/*
 * Holds one chat or server message, with a reader that fills its type, sender and text from a
 * ByteBuffer.
 */
package com.quanenor.paraversume;

import java.nio.ByteBuffer;

public class TextMessage
{
	/**
	 * Each type constant is a distinct single bit.
	 */
	final static byte MSGPublicChat  = 0x01;
	final static byte MSGTeamChat    = 0x02;
	final static byte MSGLocalChat   = 0x04;
	final static byte MSGServerMessage       = 0x08;
	final static byte MSGErrorMessage        = 0x10;
	final static byte MSGStatus      = 0x20;
	final static byte MSGPopupMessage       = 0x40;
	final static int MSGPrivateMessage = 0x80;

	int Type;
	int SenderID;
	public String Sender;
	public String Message;
	public short  Faction;
	public short  Badge;
	public int Stamp;

	void read(ByteBuffer bb)
		{
		// Reads in order one signed type byte, then the sender and message strings; SenderID,
		// Faction, Badge and Stamp are not read here.
		Type = bb.get();
		Sender = ServerComm.readString(bb, "");
		Message = ServerComm.readString(bb, "");
		}
}
