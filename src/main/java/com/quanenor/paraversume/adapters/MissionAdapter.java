/*
 * Builds a row for each Mission, showing its title, its description, one line per item with
 * progress, one line per reward, and an expiry label. Expired or done missions get a background
 * tint. A fresh row is inflated on every call and convertView is ignored, so the tint and the
 * hidden expiry label never carry over to another position.
 */
package com.quanenor.paraversume.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.paraversume.Globals;
import com.quanenor.paraversume.Mission;
import com.quanenor.paraversume.R;

import java.util.Vector;

public class MissionAdapter extends ArrayAdapter<Mission>
{
	private final Context context;
	private final Vector<Mission> values;

	public MissionAdapter(Context context, Vector<Mission> values) {
		super(context, R.layout.missionrow, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.missionrow, parent, false);

		Mission m;
		
		synchronized (values)
		{
			m = values.elementAt(position);
		}

		((TextView) rowView.findViewById(R.id.lblTitle)).setText(m.Name);
		((TextView) rowView.findViewById(R.id.txtDescription)).setText(m.Description);

		// items
		
		String items = "";
		
		// Each item becomes "Title (Value/TargetValue)" on its own line; an empty list leaves the
		// label empty.
		for (Mission.MissionItem it : m.Items)
			items += String.format("%s (%d/%d)\n", it.Title, it.Value, it.TargetValue);
		
		((TextView) rowView.findViewById(R.id.txtItems)).setText(items);

		// rewards
		
		String rewards = "";
		
		for (Mission.MissionReward r : m.Rewards)
			rewards += String.format("%s: %d\n", r.Description, r.Value, r.Value);
		
		((TextView) rowView.findViewById(R.id.txtRewards)).setText(rewards);

		// Expiry text appears only for unfinished missions with a positive Expiretime; all other
		// missions hide the label.
		if (m.Expiretime > 0 && m.Done == false)
		{
			int now = Globals.SecondsEpoch();
			
			// Remaining seconds are truncated to minutes, so 119 seconds left shows "Expires in 1
			// minutes".
			if (m.Expiretime - now >= 0)
				((TextView) rowView.findViewById(R.id.txtExpires)).setText(String.format("Expires in %d minutes", (m.Expiretime-now)/60));
			else
			{
				((TextView) rowView.findViewById(R.id.txtExpires)).setText("EXPIRED");
				rowView.setBackgroundColor(0x7fff7f7f);
			}
		}
		else
			((TextView) rowView.findViewById(R.id.txtExpires)).setVisibility(View.GONE);

		// A done mission took the else branch above, so its expiry label is hidden and only this
		// tint applies.
		if (m.Done)
			rowView.setBackgroundColor(0x7f7fff7f);
		
		return rowView;
	}
}
