// Stand-in for the AdColony ad service: configuring it succeeds and no ads are ever shown.
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony
{
	public static boolean configure(Activity activity, String appId, String... zoneIds)
	{
		return true;
	}
}
