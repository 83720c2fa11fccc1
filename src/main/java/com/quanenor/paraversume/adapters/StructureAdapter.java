/*
 * Shows one row per Target with its type label, place name, and health and energy as value over
 * maximum. A row is reused when the list supplies one, and the element is read under the Vector's
 * lock.
 */
package com.quanenor.paraversume.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.paraversume.ObjectType;
import com.quanenor.paraversume.R;
import com.quanenor.paraversume.targets.Target;

import java.util.Vector;

public class StructureAdapter extends ArrayAdapter<Target>
{
	private final Context context;
	private final Vector<Target> values;

	public StructureAdapter(Context context, Vector<Target> values)
	{
		super(context, R.layout.playerrow, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView;
		
		if (convertView != null)
			rowView = convertView;
		else
			rowView = inflater.inflate(R.layout.structurerow, parent, false);

		Target t;
		
		synchronized (values)
		{
			t = values.elementAt(position);
		}
		
		// A null entry leaves the row exactly as it was inflated or recycled from another
		// position.
		if (t != null)
		{
			TextView txtLabel = (TextView) rowView.findViewById(R.id.lblName);
			
			// object types: 5 portal, 6 siphon, 4 turret
			if (t.OType == ObjectType.Portal)
				txtLabel.setText("Portal");
			else if (t.OType == ObjectType.Siphon)
				txtLabel.setText("Siphon");
			else if (t.OType == ObjectType.Turret)
				txtLabel.setText("Turret");
			
			txtLabel = (TextView) rowView.findViewById(R.id.lblPlacename);
			txtLabel.setText(t.Name);
			
			txtLabel = (TextView) rowView.findViewById(R.id.lblHealth);
			// Both pairs print as value over maximum, for example "40 / 100".
			txtLabel.setText(String.format("%d / %d", t.Health.Value, t.Health.Maximum));

			txtLabel = (TextView) rowView.findViewById(R.id.lblEnergy);
			txtLabel.setText(String.format("%d / %d", t.Energy.Value, t.Energy.Maximum));
		}

		return rowView;
	}
}
