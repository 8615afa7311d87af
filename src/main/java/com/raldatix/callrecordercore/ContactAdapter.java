/*
 * Binds RecordingInfo entries to rows inflated from the contact layout. Each row shows the entry's
 * path as the top text, and either a cached contact photo or a theme-supplied action icon as its
 * image. getItem and getContact read the same list handed to the constructor, so positions line up
 * with rows.
 */
package com.raldatix.callrecordercore;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldatix.callrecorder.R;

import java.util.ArrayList;

public class ContactAdapter extends ArrayAdapter
{
	private ArrayList<RecordingInfo> contacts;
	
	/**
	 * resource of the contact action icon
	 */
	private int actionIconRes;

	/**
	 * Returns the RecordingInfo entry from this adapter's own list instead of the base class item.
	 */
	@Override
	public Object getItem(int position)
	{
		return getContact(position);
	}

	public ContactAdapter(Context context, int textViewResourceId, ArrayList<RecordingInfo> contacts)
	{
		super(context, textViewResourceId, contacts);
		this.contacts = contacts;
		
		// get the contact action icon from the theme
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{R.attr.contactActionIcon});
		// Falls back to 0 when the current theme does not define the attribute.
		actionIconRes = a.getResourceId(0, 0);
		a.recycle();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// A row is inflated only when no recycled view is given. Otherwise the recycled row is
		// rebound with this position's data.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.contact, null);
		}
		RecordingInfo c = contacts.get(position);
		if (c != null)
		{
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			ImageView i = (ImageView) v.findViewById(R.id.icon);
			if (tt != null)
			{
				tt.setTextSize(20);
				tt.setText(c.getPath());
			}
			if (i != null)
			{
				// The name field serves as the photo lookup key. An empty key skips the lookup and
				// shows the action icon.
				String key = c.getName();
				if (!key.isEmpty())
				{
					Bitmap contactPhoto = Recording.loadPhotoCached(key, getContext(), 0);
					// A missing photo falls back to the same theme icon used for an empty key.
					if (contactPhoto != null)
					{
						i.setImageBitmap(contactPhoto);
					}
					else
					{
						i.setImageResource(actionIconRes);
					}
				}
				else
				{
					i.setImageResource(actionIconRes);
				}
				
				// Padding is applied on every bind, so recycled rows look alike whichever image
				// they end up showing.
				i.setPadding(0, 4, 11, 6);
			}
		}
		return v;
	}
	
	/**
	 * pos must lie in 0..size-1, because ArrayList.get throws otherwise.
	 */
	public RecordingInfo getContact(int pos)
	{
		return contacts.get(pos);
	}
}
