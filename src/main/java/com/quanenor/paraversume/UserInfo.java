/*
 * Collects a user's profile data: integer attributes plus lists of titles, medals, realms and
 * campaigns, each entry an inner class filled through its constructor.
 */
package com.quanenor.paraversume;

import java.util.Vector;

public class UserInfo
{
	Vector<Integer> attrs = new Vector<>();
	Vector<UserTitleInfo> titles = new Vector<>();
	Vector<UserMedalInfo> medals = new Vector<>();
	Vector<UserRealmInfo> realms = new Vector<>();
	Vector<UserCampaignInfo> campaigns = new Vector<>();

	/**
	 * The entry classes are non-static inner classes, so each instance needs an enclosing UserInfo
	 * to be created.
	 */
	public class UserTitleInfo
	{
	public int Stamp;
	public String Title;
	public String Description;

	public UserTitleInfo(String title, String desc, int stamp)
		{
		Title = title;
		Description = desc;
		Stamp = stamp;
		}
	}

	public class UserMedalInfo
	{
	public	int Stamp;
	public	int Medal;
	public	String Title;
	public	String Description;

	/**
	 * The arguments run medal, title, description, stamp, which differs from the field order.
	 */
	public UserMedalInfo(int medal, String title, String desc, int stamp)
		{
		Medal = medal;
		Title = title;
		Description = desc;
		Stamp = stamp;
		}
	}

	public class UserRealmInfo
	{
	public int Claim;
	public int Country;
	public String Name;

	/**
	 * The arguments run name, country, claim; both ints can be swapped without a compile error.
	 */
	public UserRealmInfo(String name, int country, int claim)
		{
		Name = name;
		Country = country;
		Claim = claim;
		}
	}

	public class UserCampaignInfo
	{
	public int Faction;
	public int Points;
	public int Campaign;
	public String Name;

	/**
	 * The arguments run campaign, name, points, faction; three are ints, so callers must keep this
	 * order.
	 */
	public UserCampaignInfo(int cmp, String name, int pts, int fac)
		{
		Campaign = cmp;
		Name = name;
		Points = pts;
		Faction = fac;
		}
	}
}
