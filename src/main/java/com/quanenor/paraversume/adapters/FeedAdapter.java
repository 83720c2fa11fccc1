/*
 * Fills one feed list row for each StatusMessage, showing the sender tinted by faction, the
 * message body, its age, a comment count and an optional badge. A recycled row is reused when the
 * list offers one; otherwise the feedlistrow layout is inflated. The element is read under the
 * Vector's own lock, which serializes it with any other code that locks the same Vector. The
 * relative age is computed from the current epoch seconds on each bind, so a row shows a newer age
 * only when the list rebinds it.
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
import com.quanenor.paraversume.StatusMessage;

import java.util.Vector;

public class FeedAdapter extends ArrayAdapter<StatusMessage>
{
	private final Context context;
	private final Vector<StatusMessage> values;

	public FeedAdapter(Context context, Vector<StatusMessage> values)
	{
		super(context, R.layout.feedlistrow, values);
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
			rowView = inflater.inflate(R.layout.feedlistrow, parent, false);
		
		StatusMessage message;
		
		synchronized (values)
		{
			message = values.elementAt(position);
		}

		TextView txtLabel = (TextView) rowView.findViewById(R.id.lblUser);
		txtLabel.setText(message.Sender);

		txtLabel = (TextView) rowView.findViewById(R.id.lblMessage);
		// A line break is appended after the body text inside the label.
		txtLabel.setText(message.Message + "\n");
		
		// Each branch, including the fallback, sets a color, so a reused row cannot carry over
		// another sender's tint.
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

		// Both values are in seconds. For example, 90000 seconds is past 86400 and shows "1 d",
		// while 61 seconds shows "1 min".
		int timer = Globals.SecondsEpoch() - message.Stamp;
		
		if (timer <= 60)
			txtLabel.setText("0 min");
		else if (timer < 60*60)
			txtLabel.setText(String.format("%d min", timer/60));
		else if (timer < 60*60*24)
			txtLabel.setText(String.format("%d h", timer/60/60));
		else
			txtLabel.setText(String.format("%d d", timer/60/60/24));

		// The count picks the wording: 0 gives "no comments", 1 gives "1 comment", and any other
		// value, 7 for instance, goes through the format as "7 comments".
		if (message.CommentCount == 0)
			((TextView) rowView.findViewById(R.id.lblComments)).setText("no comments");
		else if (message.CommentCount == 1)
			((TextView) rowView.findViewById(R.id.lblComments)).setText("1 comment");
		else
			((TextView) rowView.findViewById(R.id.lblComments)).setText(String.format("%d comments", message.CommentCount));

		// Only an index below the badge count is drawn; otherwise the image is left unchanged.
		if (message.Badge < Globals.Badges.size())
		{
			ImageView img = (ImageView) rowView.findViewById(R.id.imgBadge);
			img.setImageBitmap(Globals.Badges.elementAt(message.Badge));
		}

		return rowView;
	}
}
