/*
 * Holds one status post with sender, text, faction, badge and timestamp, plus its comments and a
 * comment count.
 */
package com.quanenor.paraversume;

import java.util.Vector;

public class StatusMessage
{
	int ID = 0;
	int Type;
	int SenderID;
	public String Sender;
	public String Message;
	public short Faction;
	public short Badge;
	public int Stamp;
	public int CommentCount = 0;
	Vector<TextMessage> Comments = new Vector<>();
	int LastID;
}
