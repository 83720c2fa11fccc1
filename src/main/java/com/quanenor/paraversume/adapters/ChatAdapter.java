/*
 * Fills one chat list row for each TextMessage in the shared Vector, showing the sender name
 * tinted by faction, the message text, a coarse age label and an optional badge image. getView
 * reuses a recycled row when the list supplies one and otherwise inflates the chatlistrow layout.
 * The element is read while holding the Vector's own lock, so the read is serialized with any
 * other code that synchronizes on that same Vector.
 */
package com.quanenor.paraversume.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanenor.paraversume.FactionType;
import com.quanenor.paraversume.Globals;
import com.quanenor.paraversume.R;
import com.quanenor.paraversume.TextMessage;

import java.util.Vector;

public class ChatAdapter extends ArrayAdapter<TextMessage>
{
	private final Context context;
	/**
	 * This is the same Vector handed to ArrayAdapter, kept here so getView can lock on it while
	 * reading.
	 */
	private final Vector<TextMessage> values;

	public ChatAdapter(Context context, Vector<TextMessage> values)
	{
		super(context, R.layout.chatlistrow, values);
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
			rowView = inflater.inflate(R.layout.chatlistrow, parent, false);
		
		TextMessage message;
		
		synchronized (values)
		{
			message = values.elementAt(position);
		}

		TextView txtLabel = (TextView) rowView.findViewById(R.id.lblUser);
		txtLabel.setText(message.Sender);

		txtLabel = (TextView) rowView.findViewById(R.id.lblMessage);
		txtLabel.setText(message.Message);
		
		// Every branch sets a color, the fallback included, so a recycled row never keeps the
		// previous message's sender color.
		if (message.Faction == FactionType.FactionAnarchists)
		{
			txtLabel = (TextView) rowView.findViewById(R.id.lblUser);
			txtLabel.setTextColor(Globals.colorFactionAnarchists);
		}
		else if (message.Faction == FactionType.FactionRadicals)
		{
			txtLabel = (TextView) rowView.findViewById(R.id.lblUser);
			txtLabel.setTextColor(Globals.colorFactionRadicals);
		}
		else if (message.Faction == FactionType.FactionPPA)
		{
			txtLabel = (TextView) rowView.findViewById(R.id.lblUser);
			txtLabel.setTextColor(Globals.colorFactionPPA);
		}
		else
		{
			txtLabel = (TextView) rowView.findViewById(R.id.lblUser);
			txtLabel.setTextColor(Globals.colorFactionUndefined);
		}
		
		txtLabel = (TextView) rowView.findViewById(R.id.lblTime);

		// Stamp and SecondsEpoch are both in seconds, and integer division truncates. For example,
		// 5400 seconds falls in the hour band and shows "1 h", and anything up to 60 seconds shows
		// "0 min".
		int timer = Globals.SecondsEpoch() - message.Stamp;
		
		if (timer <= 60)
			txtLabel.setText("0 min");
		else if (timer < 60*60)
			txtLabel.setText(String.format("%d min", timer/60));
		else if (timer < 60*60*24)
			txtLabel.setText(String.format("%d h", timer/60/60));
		else
			txtLabel.setText(String.format("%d d", timer/60/60/24));
		
		// A badge is drawn only when the index is below the badge count; otherwise the image view
		// is left as it was.
		if (message.Badge < Globals.Badges.size())
		{
			ImageView img = (ImageView) rowView.findViewById(R.id.imgBadge);
			img.setImageBitmap(Globals.Badges.elementAt(message.Badge));
		}

		return rowView;
	}
}
