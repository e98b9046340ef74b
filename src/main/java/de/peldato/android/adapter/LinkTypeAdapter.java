package de.peldato.android.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.peldato.android.data.LinkType;

import java.util.List;

/** Lists link types by name */
public class LinkTypeAdapter extends ArrayAdapter<LinkType> {

	public LinkTypeAdapter(Context context, List<LinkType> linkTypes) {
		// LinkType.toString returns the name, which the simple item shows.
		super(context, android.R.layout.simple_list_item_1, linkTypes);
	}
}
