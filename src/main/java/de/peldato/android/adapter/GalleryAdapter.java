package de.peldato.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows the rows of the gallery table as single-choice items with the gallery name */
public class GalleryAdapter extends CursorAdapter {

	public GalleryAdapter(Context context, Cursor cursor) {
		super(context, cursor, 0);
	}

	/**
	 * Each refresh rebuilds the gallery table with new row ids, so the list keeps the checked row
	 * by position instead of by id.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with the list's context, so the rows take the activity's theme.
		return LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndex("name")));
	}
}
