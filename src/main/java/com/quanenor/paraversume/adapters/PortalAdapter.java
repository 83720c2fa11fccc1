/*
 * Lists portals with their name, owner, distance from the player, age and country flag, and lets
 * the caller re-sort the shared Vector. The constructor sorts newest first and captures the
 * current minute once, so the ages shown are measured from adapter creation rather than from each
 * redraw. Sort reorders the Vector in place under its lock and then notifies the list so rows are
 * rebound in the new order.
 */
package com.quanenor.paraversume.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanenor.paraversume.Globals;
import com.quanenor.paraversume.R;
import com.quanenor.paraversume.targets.Portal;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class PortalAdapter extends ArrayAdapter<Portal>
{
	private final Context context;
	private final Vector<Portal> values;
	/**
	 * Minutes since the epoch at construction; each portal's Stamp is subtracted from it, so Stamp
	 * is treated as minutes as well.
	 */
	private final int basetime;

	public PortalAdapter(Context context, Vector<Portal> values)
	{
		super(context, R.layout.portallistrow, values);
		this.context = context;
		this.values = values;
		synchronized (values)
		{
			// newest first
			Collections.sort(this.values, new Comparator<Portal>()
			{
				public int compare(Portal f, Portal s) { return (s.Stamp - f.Stamp); }
			});
		}
		
		basetime = Globals.MinutesEpoch();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView;
		
		if (convertView != null)
			rowView = convertView;
		else
			rowView = inflater.inflate(R.layout.portallistrow, parent, false);

		Portal p;
		
		synchronized (values)
		{
			p = values.elementAt(position);
		}
		
		((TextView) rowView.findViewById(R.id.lblPortalName)).setText(p.Name);
		((TextView) rowView.findViewById(R.id.lblPortalOwner)).setText(p.Owner.name);
		((TextView) rowView.findViewById(R.id.lblPortalDistance)).setText(String.format("%dkm", (int)p.realDistanceTo(Globals.userself) / 1000));

		TextView txtLabel = (TextView) rowView.findViewById(R.id.lblPortalTime);

		// For example, 90 minutes passes the hour band and shows "1 h", and a Stamp at or after
		// basetime shows "0 min".
		int timer = this.basetime - p.Stamp;
		
		if (timer <= 0)
			txtLabel.setText("0 min");
		else if (timer < 60)
			txtLabel.setText(String.format("%d min", timer));
		else if (timer < 60*24)
			txtLabel.setText(String.format("%d h", timer/60));
		else
			txtLabel.setText(String.format("%d d", timer/60/24));

		((ImageView) rowView.findViewById(R.id.imgFlag)).setImageBitmap(Globals.GetFlag(p.Country & 0xff));
		
		return rowView;
	}
	
	/**
	 * The value of f selects the order: 0 puts the newest Stamp first, 1 sorts by Name, 2 by owner
	 * name, and 3 puts the portal nearest Globals.userself first. Any other value leaves the
	 * Vector and the list untouched.
	 */
	public void Sort(int f)
	{
		switch (f)
		{
			case 0: // time
			{
				synchronized (values)
				{
					Collections.sort(this.values, new Comparator<Portal>()
					{
						public int compare(Portal f, Portal s) { return (s.Stamp - f.Stamp); }
					});
					notifyDataSetChanged();
					
				}
				break;
			}
			case 1: // name
			{
				synchronized (values)
				{
					Collections.sort(this.values, new Comparator<Portal>()
					{
						// String.compareTo orders by character code, so uppercase names sort
						// before lowercase ones.
						public int compare(Portal f, Portal s) { return f.Name.compareTo(s.Name); }
					});
					notifyDataSetChanged();
				}
				break;
			}
			case 2: // owner
			{
				synchronized (values)
				{
					Collections.sort(this.values, new Comparator<Portal>()
					{
						public int compare(Portal f, Portal s) { return f.Owner.name.compareTo(s.Owner.name); }
					});
					notifyDataSetChanged();
				}
				break;
			}
			case 3: // distance
			{
				synchronized (values)
				{
					Collections.sort(this.values, new Comparator<Portal>()
					{
						// Distances are computed against the player's position at sort time; later
						// movement does not re-sort the list.
						public int compare(Portal f, Portal s) { return Float.compare(f.realDistanceTo(Globals.userself), s.realDistanceTo(Globals.userself)); }
					});
					notifyDataSetChanged();
				}
				break;
			}
				
		}
	}
}
